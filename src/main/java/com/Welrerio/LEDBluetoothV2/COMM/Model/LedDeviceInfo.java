/*
 * Holds what is known about one LED Bluetooth device: type, name, address, model, protocol
 * version, broadcast name, colour order and connection state. Setters fill it in, and some getters
 * substitute a default when a field is unset, such as an empty broadcast name or RGB order. Two
 * static checks decide whether a broadcast name has an LED device prefix and whether a protocol
 * version number is supported. It is Serializable, so an instance can be passed as one object.
 */
package com.Welrerio.LEDBluetoothV2.COMM.Model;

import java.io.Serializable;

public class LedDeviceInfo implements Serializable {

    int deviceType = 0;
    String name;
    String address;
    String model;
    int protocolVersion = 0;
    String broadcastName;
    /**
     * Codes 1 to 6 select a channel order in getColorOrder; the default 1 means RGB.
     */
    int colorOrder = 1;

    public boolean selected = false;

    public String getName() {
        return name;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getModel() {
        return model;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public String getBroadcastName() {
        if(broadcastName==null) return "";
        return broadcastName;
    }

    public String getAddress() {
        return address;
    }

    /**
     * The name a newly added device is offered: its broadcast name.
     */
    public String getDefaultName() {
        return getBroadcastName();
    }

    public String getAlias() { //alias for a device is not implemented at the moment
        return alias;
    }

    /**
     * A code outside 1..6 falls back to "RGB", the same as code 1; for example, code 3 yields
     * "GRB".
     */
    public String getColorOrder() {
        if (colorOrder == 1) return "RGB";
        if (colorOrder == 2) return "RBG";
        if (colorOrder == 3) return "GRB";
        if (colorOrder == 4) return "GBR";
        if (colorOrder == 5) return "BRG";
        if (colorOrder == 6) return "BGR";
        return "RGB";
    }

    private String alias = "";

    public enum DeviceState {
        STATE_NO_CONNECT,
        STATE_CONNECTED,
        STATE_CONNECTING
    }

    /**
     * A new instance starts disconnected, and only setState changes this private field.
     */
    private DeviceState state = DeviceState.STATE_NO_CONNECT;

    public DeviceState getState() {
        return state;
    }

    /**
     * Matching is a case-sensitive prefix test, so "ledble1" fails while "LEDBLE-1" passes; a null
     * name throws NullPointerException.
     */
    public static boolean isLedBroadcastName(String name) {
        return name.startsWith("LEDBLE") || name.startsWith("LEDSpeaker") || name.startsWith("LEDShoe") || name.startsWith("TIBURN");
    }

    public boolean isLedDevice() {
        // A device whose broadcast name was never set is not an LED device.
        return broadcastName != null && isLedBroadcastName(broadcastName);
    }

    /**
     * Only the two listed values pass; any other value fails, including the field's default of 0.
     */
    public static boolean isSupportedProtocol(int protVer) {
        return protVer == 0x42 || protVer == 0x41;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setBroadcastName(String broadcastName) {
        this.broadcastName = broadcastName;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setState(DeviceState state) {
        this.state = state;
    }


}
