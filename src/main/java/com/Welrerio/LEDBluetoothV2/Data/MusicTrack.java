package com.Welrerio.LEDBluetoothV2.Data;

/**
 * Plain holder for one audio track as filled in by MusicScanner: size, duration, title, album,
 * artist, file path and display name. It also has a selected flag that starts false and is changed
 * only through setSelected.
 */
public class MusicTrack {
	public MusicTrack() {
		
	}
	
	private long size;
    /**
     * Copied from the media store's DURATION column by MusicScanner.
     */
    private long duration;
	private String title;
	private String album;
	private String artist;
	/**
	 * Filled from the media store's DATA column, which MusicScanner stores as the file path.
	 */
	private String path;
    private String displayName;
	private int reserved=0;
	boolean selected=false;
	
	public String getDisplayName() {
		return displayName;
	}
	public String getArtist() {
		return artist;
	}
	public long getDuration() {
		return duration;
	}
	public String getPath() {
		return path;
	}
	public boolean isSelected() {
		return selected;
	}

	public void setAlbum(String album) {
		this.album = album;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public void setArtist(String artist) {
		this.artist = artist;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setPath(String path) {
		this.path = path;
	}
}
