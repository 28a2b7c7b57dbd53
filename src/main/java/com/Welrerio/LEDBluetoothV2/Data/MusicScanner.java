/*
 * Reads the audio entries of the device's external media store into MusicTrack objects. scanMusic
 * queries MediaStore sorted by title and copies title, artist, album, size, duration, data path
 * and display name from each row. It returns a new list each call and does not touch the static
 * tracks list.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

public class MusicScanner  {

	public static ArrayList<MusicTrack> tracks = new ArrayList<MusicTrack>();

    public static ArrayList<MusicTrack> scanMusic(Context context) {
		ArrayList<MusicTrack> musicTracks = new ArrayList<MusicTrack>();
		ContentResolver resolver = context.getContentResolver();
		if (resolver == null) {
			// No resolver or no cursor gives an empty list instead of an exception.
			return musicTracks;
		}
		Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
				MediaStore.Audio.AudioColumns.TITLE);
		if (cursor == null) {
			return musicTracks;
		}
		int count = cursor.getCount();
		// moveToPosition walks rows 0 to count-1; with 0 rows the loop does not run and the list
		// stays empty.
		for (int i = 0; i < count; i++) {
			cursor.moveToPosition(i);
			MusicTrack musicTrack = new MusicTrack();
			String title = cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
			String artist = cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
			// The media store's placeholder artist is replaced by readable text; any other artist
			// value, null included, is kept as is.
			if ("<unknown>".equals(artist)) {
				artist = "Unknown Artist";
			}
			String album = cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
			long size = cursor.getLong(cursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE));
			long duration = cursor.getLong(cursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
			String url = cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
			String displayName = cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME));
			musicTrack.setTitle(title);
			musicTrack.setArtist(artist);
			musicTrack.setAlbum(album);
			musicTrack.setSize(size);
			musicTrack.setDuration(duration);
			musicTrack.setPath(url);
			musicTrack.setDisplayName(displayName);
			musicTracks.add(musicTrack);
		}
		// Closed only after the loop; the early returns above happen before any cursor exists.
		cursor.close();
		return musicTracks;
	}

}
