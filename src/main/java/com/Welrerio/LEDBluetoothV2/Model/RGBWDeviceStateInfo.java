/*
 * Adds the colour index and white level to the common state. speed2 and effectMode are stored but
 * cannot be read back through this class.
 */
package com.Welrerio.LEDBluetoothV2.Model;

/**
 * State of an RGB / RGBW controller.
 */
public class RGBWDeviceStateInfo extends DeviceStateInfoBase {

    private int speed2;
    private int effectMode;
    private int colorIndex;
    private int white;

    public void setSpeed2(int speed2) {
        this.speed2 = speed2;
    }

    public void setEffectMode(int effectMode) {
        this.effectMode = effectMode;
    }

    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public void setWhite(int white) {
        this.white = white;
    }

    public int getWhite() {
        return white;
    }
}
