/*
 * Holds the state that every device type shares. It is Serializable so it can travel in intent
 * extras, as the "DevStateInfo" extra does.
 */
package com.Welrerio.LEDBluetoothV2.Model;

import java.io.Serializable;

/**
 * State read from a device's 0x66 ... 0x99 reply. Byte 1, stored as level, is the device type; byte 10,
 * stored as speed, is the firmware version.
 */
public class DeviceStateInfoBase implements Serializable {

    /**
     * Returned by getDeviceType, which subclasses may override with their own field.
     */
    private int level;
    private boolean powerOn;
    /**
     * Has a setter only; nothing in this class reads it.
     */
    private boolean online;
    /**
     * getSpeed and getVersion both return this field, so they always give the same number.
     */
    private int speed;

    public void setLevel(int level) {
        this.level = level;
    }

    public int getDeviceType() {
        return level;
    }

    public void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }

    public boolean getPowerOn() {
        return powerOn;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getSpeed() {
        return speed;
    }

    public int getVersion() {
        return speed;
    }
}
