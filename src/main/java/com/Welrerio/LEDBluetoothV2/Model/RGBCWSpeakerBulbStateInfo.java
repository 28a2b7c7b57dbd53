/*
 * Holds the full state of a speaker bulb on top of the RGBW fields. Its colour goes into the
 * inherited colour index, and getDeviceType returns this class's own deviceType field instead of
 * the base level.
 */
package com.Welrerio.LEDBluetoothV2.Model;

/**
 * State of a speaker bulb (types 0xF5 / 0xF7). Its colour is the RGBW colour index; effectIndex is the
 * effect the screen reads (2 = FM, 3 = ring) and musicMode the music mode.
 */
public class RGBCWSpeakerBulbStateInfo extends RGBWDeviceStateInfo {

    private int deviceType;
    private int mode;
    private int warmWhite;
    private int coolWhite;
    private int firmwareVersion;
    private boolean musicMode;
    private int effectIndex;
    private int volume;

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * A state filled only through the base setLevel reports 0 here, because this method returns
     * the field set by setDeviceType.
     */
    @Override
    public int getDeviceType() {
        return deviceType;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setColor(int color) {
        // Only forwards to setColorIndex, so getColorIndex returns the colour set here.
        setColorIndex(color);
    }

    /**
     * mode, warmWhite, coolWhite, firmwareVersion and volume have setters only, with no getter in
     * this class.
     */
    public void setWarmWhite(int warmWhite) {
        this.warmWhite = warmWhite;
    }

    public void setCoolWhite(int coolWhite) {
        this.coolWhite = coolWhite;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setMusicMode(boolean musicMode) {
        this.musicMode = musicMode;
    }

    public boolean getMusicMode() {
        return musicMode;
    }

    public void setEffectIndex(int effectIndex) {
        this.effectIndex = effectIndex;
    }

    public int getEffectIndex() {
        return effectIndex;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}
