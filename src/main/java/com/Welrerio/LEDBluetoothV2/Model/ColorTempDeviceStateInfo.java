/*
 * Holds the readings of a colour-temperature bulb on top of the common state. Mode and brightness
 * can be read back; the warm and cold values can only be set.
 */
package com.Welrerio.LEDBluetoothV2.Model;

/**
 * State of a colour-temperature bulb: mode is the warm level, brightness the cool level.
 */
public class ColorTempDeviceStateInfo extends DeviceStateInfoBase {

    /**
     * Written by its setter, like coldValue, but never read in this class.
     */
    private int warmValue;
    private int coldValue;
    private int mode;
    private int brightness;

    public void setWarmValue(int warmValue) {
        this.warmValue = warmValue;
    }

    public void setColdValue(int coldValue) {
        this.coldValue = coldValue;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getBrightness() {
        return brightness;
    }
}
