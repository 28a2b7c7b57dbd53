// Small stand-in for the FastBle library's BleDevice, doing the work over android.bluetooth.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/** A scanned (or known) BLE peripheral: the BluetoothDevice plus what the scan saw. */
public class BleDevice {
    private final BluetoothDevice device;
    private final int rssi;
    private final byte[] scanRecord;
    private final long timestampNanos;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.timestampNanos = timestampNanos;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The device's MAC address, or null without a device. */
    public String getMac() {
        return device == null ? null : device.getAddress();
    }

    /** The device's name, or null when unknown or when the name permission is missing. */
    public String getName() {
        // FastBle's own getName calls device.getName() without a catch; this stub turns a
        // SecurityException into null.
        try {
            return device == null ? null : device.getName();
        } catch (SecurityException e) {
            return null;
        }
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public long getTimestampNanos() {
        return timestampNanos;
    }

    @Override
    public String toString() {
        return "BleDevice{" + getName() + ", " + getMac() + ", rssi=" + rssi + "}";
    }
}
