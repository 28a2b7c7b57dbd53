/*
 * Wraps one BluetoothDevice's GATT connection as an Observable that BLECommandRequest and others
 * watch. ConnectSynch opens or reuses the gatt and blocks on connectWait up to a timeout, then
 * returns whatever connectResult holds. Writes go to the characteristic in sendService whose UUID
 * starts with FFE9; the receive lookup searches receiveService for FFE4. Both services are package
 * fields that the methods here only read or clear. close disconnects and clears that state, so a
 * later connect starts over.
 */
package com.oblevik.core;

import app.bytes.ByteUtils;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.Observable;

public class BLEPeripheralClient extends Observable{
    BLEPeripheralClient self = this;
    boolean autoConnect = false;
    private BluetoothGattCallback gattCallback = new BLEPeripheralGattCallback(this);
    boolean connected = false;
    BluetoothGatt gatt;
    BluetoothDevice device;
    /**
     * Static, so connection attempts on all clients run one at a time.
     */
    private static Object connectLock = new Object();
    /**
     * Per-client monitor that ConnectSynch waits on; to end the wait early, other code must notify
     * it while holding it.
     */
    Object connectWait = new Object();
    boolean connectResult = false;

    public BLEPeripheralClient(BluetoothDevice device, boolean autoConnect) {
        this.device = device;
        this.autoConnect = autoConnect;
    }

    /**
     * Opened up so that the gatt callbacks of this package can mark the client changed.
     */
    @Override
    public synchronized void setChanged() {
        super.setChanged();
    }

    BluetoothGattService receiveService;
    BluetoothGattService sendService;
    BluetoothGattCharacteristic sendCharacteristic;
    BluetoothGattCharacteristic receiveCharacteristic;

    /**
     * Returns the first characteristic of receiveService whose UUID's top 64 bits in hex begin
     * with FFE4, or null; unlike the send lookup, the result is not cached.
     */
    BluetoothGattCharacteristic getReceiveDataCharacteristic() {
        if (this.receiveService == null) {
            return null;
        }
        for (BluetoothGattCharacteristic characteristic : this.receiveService.getCharacteristics()) {
            // toHexString drops leading zeros, so 0000ffe4-0000-1000-8000-00805f9b34fb gives
            // ffe400001000 and its first four characters are ffe4.
            String uuid = Long.toHexString(characteristic.getUuid().getMostSignificantBits());
            String headCode = uuid.substring(0, 4);
            if (headCode.equalsIgnoreCase("FFE4")) {
                return characteristic;
            }
        }
        return null;
    }

    /**
     * The first match is cached and returned on every later call until close clears it.
     */
    private BluetoothGattCharacteristic getSendCharacteristic() {
        if (sendCharacteristic != null) {
            return sendCharacteristic;
        }
        if (this.sendService == null) {
            return null;
        }
        for (BluetoothGattCharacteristic characteristic : this.sendService.getCharacteristics()) {
            String uuid = Long.toHexString(characteristic.getUuid().getMostSignificantBits());
            String headCode = uuid.substring(0, 4);
            if (headCode.equalsIgnoreCase("FFE9")) {
                sendCharacteristic = characteristic;
                break;
            }
        }
        return sendCharacteristic;
    }

    public boolean ConnectSynch(Context context) throws Exception {
        return ConnectSynch(context, 8000);
    }

    /**
     * Waits without calling connect() when the client is already marked connected; otherwise it
     * calls connect() on the existing gatt. connectResult is reset before waiting so a stale true
     * from an earlier attempt is never returned, and it is reset again after being read.
     */
    public boolean ConnectSynch(Context context, int timeout) throws Exception {
        boolean result = false;
        synchronized (connectLock) {
            synchronized (connectWait) {
                if (gatt == null) {
                    // The gatt is created once and reused until close sets it to null.
                    gatt = device.connectGatt(context, false, gattCallback);
                }
                if (!this.connected) {
                    if (!gatt.connect())
                        throw new Exception("the connection attempt initiated failed.");
                }
                connectResult = false;
                // Waits up to timeout milliseconds, 8000 by default; if nothing sets
                // connectResult, the call returns false.
                connectWait.wait(timeout);
            }
            result = connectResult;
            connectResult = false;
        }
        return result;
    }

    public void close() {
        if (gatt != null) {
            // Errors from disconnect or close are ignored, so the fields below are cleared either
            // way.
            try {
                gatt.disconnect();
                gatt.close();
            } catch (Exception ex) {
            }
            gatt = null;
        }
        receiveService = null;
        sendService = null;
        sendCharacteristic = null;
        connected = false;
    }

    public BluetoothGatt getBluetoothGatt() {
        return gatt;
    }

    public boolean getIsConnectedGatt() {
        return connected;
    }

    public boolean isConnectedDataService() {
        // True only when the gatt and both services are present.
        return gatt != null && receiveService != null && sendService != null;
    }

    public void sendData(byte[] dataToSend) {
        // Payloads of up to 20 bytes, the default BLE write payload, go without acknowledgement
        // and longer ones use an acknowledged write; for example, 12 bytes goes without response
        // and 21 bytes uses the default type.
        sendData(dataToSend, dataToSend.length <= 20 ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    public void sendData(byte[] dataToSend, int writeType) {
        //Get the Send characteristic
        BluetoothGattCharacteristic gattCharacteristic = getSendCharacteristic();
        // Without the FFE9 characteristic the data is dropped silently.
        if (gattCharacteristic != null) {
            gattCharacteristic.setWriteType(writeType);
            gattCharacteristic.setValue(dataToSend);
            gatt.writeCharacteristic(gattCharacteristic);
            String logstr="---sendData:" + ByteUtils.bytesToHex(dataToSend) + "   by:" + gattCharacteristic.getUuid();
        }
    }

    public void sendDataWithResponse(byte[] cmd) {
        sendData(cmd, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    /**
     * Up to 20 bytes are written in one call with the given type. Longer data goes out as 20-byte
     * chunks without response, with a 60 ms pause between writes; for example, 45 bytes gives
     * chunks of 20, 20 and 5.
     */
    public void sendDataWithSpliteData(byte[] dataToSend, int writeType) {
        //Get the Send characteristic
        BluetoothGattCharacteristic gattCharacteristic = getSendCharacteristic();
        if (gattCharacteristic == null) {
            return;
        }
        if (dataToSend.length <= 20) {
            gattCharacteristic.setWriteType(writeType);
            gattCharacteristic.setValue(dataToSend);
            gatt.writeCharacteristic(gattCharacteristic);
        } else {
            // send in chunks of at most 20 bytes
            int idx = 0;
            int sc = 20;
            while (idx < dataToSend.length) {
                // Shrinks only the final chunk to the bytes that remain.
                if (idx + 20 > dataToSend.length) sc = dataToSend.length - idx;
                byte[] dst = new byte[sc];
                for (int i = 0; i < dst.length; i++, idx++) {
                    dst[i] = dataToSend[idx];
                }
                gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                gattCharacteristic.setValue(dst);
                gatt.writeCharacteristic(gattCharacteristic);
                try {
                    // An interruption only cuts this pause short, and the loop goes on to the next
                    // chunk.
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                }
            }
        }


    }
}
