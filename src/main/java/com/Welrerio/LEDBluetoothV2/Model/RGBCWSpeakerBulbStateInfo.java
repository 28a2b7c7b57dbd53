package com.Welrerio.LEDBluetoothV2.Model;

/**
 * State of a speaker bulb (types 0xF5 / 0xF7). Its colour is the RGBW colour index; speakerMode is the
 * effect index the screen reads (2 = FM, 3 = ring) and speakerEnabled the music mode.
 */
public class RGBCWSpeakerBulbStateInfo extends RGBWDeviceStateInfo {

    private int deviceType;
    private int mode;
    private int warmWhite;
    private int coolWhite;
    private int firmwareVersion;
    private boolean speakerEnabled;
    private int speakerMode;
    private int volume;

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public int getDeviceType() {
        return deviceType;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setColor(int color) {
        setColorIndex(color);
    }

    public void setWarmWhite(int warmWhite) {
        this.warmWhite = warmWhite;
    }

    public void setCoolWhite(int coolWhite) {
        this.coolWhite = coolWhite;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setSpeakerEnabled(boolean speakerEnabled) {
        this.speakerEnabled = speakerEnabled;
    }

    public boolean getMusicMode() {
        return speakerEnabled;
    }

    public void setSpeakerMode(int speakerMode) {
        this.speakerMode = speakerMode;
    }

    public int getEffectIndex() {
        return speakerMode;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}
