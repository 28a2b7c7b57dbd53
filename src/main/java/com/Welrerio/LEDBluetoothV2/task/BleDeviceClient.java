/*
 * Connects to a BLE peripheral through FastBle's BleManager, finds its notify and write
 * characteristics by the leading hex digits of their UUIDs, and passes every notification payload
 * on to this client's observers. ConnectSynch starts the connection and then blocks on lock until
 * notifications are enabled, the connection fails or the timeout runs out. onConnectSuccess finds
 * the characteristics and schedules notify setup, and that setup's success wakes the waiter. The
 * client counts as connected only once notify is on and a write characteristic is set. Writes and
 * notify attempts run on the main looper, and onDisConnected clears the found gatt and UUIDs.
 */
package com.Welrerio.LEDBluetoothV2.task;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;

import app.bytes.ByteUtils;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.ObserversMessage;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.List;

public class BleDeviceClient extends BLEPeripheralClient {

    /**
     * FastBle wrapper of the peripheral. Every BleManager call and device-state update is keyed on
     * it.
     */
    private BleDevice device;
    /**
     * Set in onConnectSuccess and cleared in onDisConnected.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Lets the anonymous notify callback call setChanged and notifyObservers on this client.
     */
    private BleDeviceClient selfRef = this;
    private boolean autoConnect = false;
    /**
     * Recomputed from the device name on each ConnectSynch call. It decides which path writeData
     * takes.
     */
    private boolean isLedDevice = true;
    private String writeServiceUuid;
    private String writeCharacteristicUuid;

    public BleDeviceClient(BleDevice device, boolean autoConnect) {
        super(device.getDevice(), autoConnect);
        this.device = device;
        this.autoConnect = autoConnect;
    }

    /**
     * Main-looper handler, so writes and notify retries run on the main thread rather than on the
     * caller's thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * ConnectSynch waits on this monitor, and onConnectFail and notifyWaiters wake it.
     */
    private final Object lock = new Object();

    private boolean connected = false;
    private String notifyServiceUuid;
    private String notifyCharacteristicUuid;
    /**
     * Set by onNotifySuccess and read after the wait in ConnectSynch.
     */
    private boolean notifyEnabled = false;

    /**
     * Reports the link state held by BleManager, not the local connected flag.
     */
    @Override
    public boolean getIsConnectedGatt() {
        return BleManager.getInstance().isConnected(device);
    }

    /**
     * True once services have been found, whether or not notifications are enabled yet.
     */
    @Override
    public boolean isConnectedDataService() {
        return gatt != null && notifyServiceUuid != null && writeServiceUuid != null;
    }

    @Override
    public boolean ConnectSynch(final Context context, final int connectTimeout) {
        // Locks on the class, so only one client across all instances can run a connect at a time.
        synchronized (BleDeviceClient.class) {
            // A name starting with any of these four prefixes marks an LED device, whose writes
            // always go through BleManager.write.
            isLedDevice = device.getName().startsWith("LEDBLE") || device.getName().startsWith("LEDShoe") || device.getName().startsWith("LEDSpeaker") || device.getName().startsWith("TIBURN");
            if (!BleManager.getInstance().isConnected(device)) {
                BleManager.getInstance().connect(device, new BleGattCallback() {
                    // Wakes the waiter at once, so a failed connect does not wait out the full
                    // timeout.
                    @Override
                    public void onConnectFail(BleDevice bleDevice, BleException e) {
                        Log.e(bleDevice.getName() + " onConnectFail", e.toString());
                        connected = false;
                        BleManager.getInstance().disconnect(bleDevice);
                        ConnectionManager.getInstance().updateDeviceState(bleDevice.getMac(), LedDeviceInfo.DeviceState.STATE_NO_CONNECT);
                        synchronized (lock) {
                            lock.notify();
                        }
                    }

                    @Override
                    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt bluetoothGatt, int i) {
                        Log.e("BleConnect", "onConnectSuccess:" + bleDevice.getMac());
                        gatt = bluetoothGatt;
                        List<BluetoothGattService> services = bluetoothGatt.getServices();
                        // FFE0/FFD0 carries the notify characteristic, FFE5/FFD5 the write characteristic
                        for (BluetoothGattService service : services) {
                            // Takes the first four hex digits of the UUID's upper 64 bits. For
                            // 0000FFE0-0000-1000-…, toHexString drops the leading zeros and yields
                            // ffe000001000, giving ffe0.
                            String shortUuid = Long.toHexString(service.getUuid().getMostSignificantBits()).substring(0, 4);
                            if (shortUuid.equalsIgnoreCase("FFE0") || shortUuid.equalsIgnoreCase("FFD0")) {
                                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                                for (BluetoothGattCharacteristic characteristic : characteristics) {
                                    String characteristicShortUuid = Long.toHexString(characteristic.getUuid().getMostSignificantBits()).substring(0, 4);
                                    if (characteristicShortUuid.equalsIgnoreCase("FFE4") || characteristicShortUuid.equalsIgnoreCase("FFD4")) {
                                        notifyServiceUuid = service.getUuid().toString();
                                        notifyCharacteristicUuid = characteristic.getUuid().toString();
                                        // Called for each matching characteristic, and notify
                                        // setup starts 200 ms later on the main looper.
                                        retryNotify();
                                    }
                                }
                            } else if (shortUuid.equalsIgnoreCase("FFE5") || shortUuid.equalsIgnoreCase("FFD5")) {
                                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                                for (BluetoothGattCharacteristic characteristic : characteristics) {
                                    String characteristicShortUuid = Long.toHexString(characteristic.getUuid().getMostSignificantBits()).substring(0, 4);
                                    if (characteristicShortUuid.equalsIgnoreCase("FFE9") || characteristicShortUuid.equalsIgnoreCase("FFD9")) {
                                        writeServiceUuid = service.getUuid().toString();
                                        writeCharacteristicUuid = characteristic.getUuid().toString();
                                        // Kept so writeData can write long non-LED payloads
                                        // directly through gatt.
                                        writeCharacteristic = characteristic;
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onDisConnected(boolean b, BleDevice bleDevice, BluetoothGatt bluetoothGatt, int i) {
                        Log.e("onDisConnected", device.getName());
                        ConnectionManager.getInstance().updateDeviceState(device.getMac(), LedDeviceInfo.DeviceState.STATE_NO_CONNECT);
                        connected = false;
                        notifyEnabled = false;
                        gatt = null;
                        notifyServiceUuid = null;
                        writeServiceUuid = null;
                        writeCharacteristicUuid = null;
                        notifyCharacteristicUuid = null;
                    }

                    @Override
                    public void onStartConnect() {
                        Log.e("BleConnect", "onStartConnect-");
                        ConnectionManager.getInstance().updateDeviceState(device.getMac(), LedDeviceInfo.DeviceState.STATE_CONNECTING);

                    }
                });
                // Wait until notifications are enabled, the connection fails or the timeout elapses
                synchronized (lock) {
                    try {
                        // A connectTimeout of 0 makes the wait block until notified.
                        lock.wait(connectTimeout);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    // Read after waking, so when onNotifySuccess caused the wake, notifyEnabled is
                    // already true.
                    connected = notifyEnabled && (writeCharacteristic != null);
                    ConnectionManager.getInstance().updateDeviceState(device.getMac(), connected ? LedDeviceInfo.DeviceState.STATE_CONNECTED : LedDeviceInfo.DeviceState.STATE_NO_CONNECT);
                    // Allows up to 5 retries, so 6 attempts in all. Each retry closes, sleeps 300
                    // ms and recurses while still holding both monitors. An interrupt during the
                    // wait or the sleep skips the retry and returns the current result.
                    if (!connected && retryCount < 5) {
                        retryCount++;
                        // close stops notify and disconnects before the next attempt.
                        close();
                        Log.e("ConnectSynch", device.getName() + "重试连接：" + retryCount);
                        try {
                            Thread.sleep(300);
                            return ConnectSynch(context, connectTimeout);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    // Reset before any return from the wait branch, so the next ConnectSynch call
                    // again gets five retries. The outer recursive call returns the inner call's
                    // result unchanged.
                    retryCount = 0;
                    return connected;
                }
            }
            // An already-connected device counts as connected only once notify and write are set up.
            connected = notifyEnabled && (writeCharacteristic != null);
            ConnectionManager.getInstance().updateDeviceState(device.getMac(), connected ? LedDeviceInfo.DeviceState.STATE_CONNECTED : LedDeviceInfo.DeviceState.STATE_NO_CONNECT);
            return connected;
        }
    }
    /**
     * Counts retries across the recursive ConnectSynch calls.
     */
    private int retryCount = 0;

    /**
     * Returns before the write happens, and writes go out in the handler's queue order.
     */
    @Override
    public void sendData(byte[] bytes) {
        handler.post(() -> writeData(bytes));
    }

    private void writeData(final byte[] data) {
        // The hex form is built only for the log lines below.
        String hexData = ByteUtils.bytesToHex(data);
        // Payloads over 20 bytes for non-LED devices are written straight to the GATT characteristic
        if (data.length > 20 && (!isLedDevice)) {
            // If either is missing, the payload is dropped with no log line.
            if(writeCharacteristic!=null && gatt!=null) {
                // WRITE_TYPE_DEFAULT is a write that the peripheral acknowledges.
                writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                writeCharacteristic.setValue(data);
                gatt.writeCharacteristic(writeCharacteristic);
                Log.e("sendCharacteristic", "data:" + hexData);
            }
        } else {
            // LED devices, and payloads of 20 bytes or less, use the found UUIDs. For example, a
            // 25-byte payload comes here for an LEDBLE device but goes straight to gatt otherwise.
            // The callback only logs, so write failures never reach the caller.
            BleManager.getInstance().write(device, writeServiceUuid, writeCharacteristicUuid, data, new BleWriteCallback() {
                @Override
                public void onWriteFailure(BleException e) {
                    Log.e("onWriteFailure", "Device:" + device.getName() + "data:" + hexData + "  exception:" + e.toString());
                }

                @Override
                public void onWriteSuccess(int i, int i1, byte[] bytes) {
                    Log.e("onWriteSuccess", "data:" + hexData + "  to:" + device.getName() + " total:" + i1);
                }
            });
        }
    }

    private void enableNotify() {
        // Needs both UUIDs from service discovery; without them nothing is requested.
        if (notifyCharacteristicUuid != null && notifyServiceUuid != null) {
            BleManager.getInstance().notify(device, notifyServiceUuid, notifyCharacteristicUuid, new BleNotifyCallback() {
                @Override
                public void onCharacteristicChanged(byte[] bytes) {
                    // Each payload is forwarded unchanged as an ObserversMessage with code 0.
                    Log.e("Notify", "data:" + ByteUtils.bytesToHex(bytes) + "  by:" + device.getName());
                    selfRef.setChanged();
                    selfRef.notifyObservers(new ObserversMessage(0, bytes));
                }

                @Override
                public void onNotifyFailure(BleException e) {
                    // Schedules another attempt after 200 ms with no limit, so while failures
                    // continue, the waiter in ConnectSynch ends only by timeout.
                    notifyEnabled = false;
                    retryNotify();
                    Log.e("Notify", device.getName() + "BleException:" + e.toString());
                }

                @Override
                public void onNotifySuccess() {
                    // Set before waking the waiter, so the check after the wait sees it.
                    notifyEnabled = true;
                    notifyWaiters();
                    Log.e("Notify", "onNotifySuccess");
                }
            });
        }
    }

    private void retryNotify() {
        // Every notify attempt, first or retry, starts 200 ms later on the main looper.
        handler.postDelayed(this::enableNotify, 200);
    }

    private void notifyWaiters() {
        synchronized (lock) {
            lock.notify();
        }
    }

    private void disableNotify() {
        // Resets notifyEnabled only when the UUIDs are known.
        if (notifyCharacteristicUuid != null && notifyServiceUuid != null) {
            BleManager.getInstance().stopNotify(device, notifyServiceUuid, notifyCharacteristicUuid);
            notifyEnabled = false;
        }
    }

    /**
     * writeType is ignored here and in sendDataWithSpliteData, and both go through the same queued
     * write.
     */
    @Override
    public void sendData(byte[] data, int writeType) {
        sendData(data);
    }

    @Override
    public void sendDataWithSpliteData(byte[] data, int writeType) {
        sendData(data);
    }

    @Override
    public BluetoothGatt getBluetoothGatt() {
        return gatt;
    }

    /**
     * Used by ConnectSynch between retries as well as by callers. It stops notify before
     * disconnecting.
     */
    @Override
    public synchronized void close() {
        disableNotify();
        BleManager.getInstance().disconnect(device);
    }
}
