/*
 * Holds the current effect code and brightness of a Xmas light string, on top of the common device
 * state.
 */
package com.Welrerio.LEDBluetoothV2.Model;

/**
 * State of a Xmas light string: effect code and brightness.
 */
public class GVXmasDeviceStateInfo extends DeviceStateInfoBase {

    private int effect;
    private int brightness;

    public void setEffect(int effect) {
        this.effect = effect;
    }

    public int getEffect() {
        return effect;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getBrightness() {
        return brightness;
    }
}
