/*
 * Drives one BLE timer-clock peripheral over a single BluetoothGatt. Characteristics are found by
 * scanning the timer, power, receive and send services and matching the first four hex digits of
 * each UUID's upper 64 bits; reads and writes are then issued asynchronously on gatt. ConnectSynch
 * creates or reuses gatt, then blocks on waitLock until it is notified or times out, and returns
 * whatever connectSucceeded holds at that point. Lookups return null until the service fields are
 * filled, and close resets the connection, the data services and the send cache so a later connect
 * starts fresh.
 */
package com.oblevik.core;

import app.bytes.ByteUtils;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

/**
 * ble灯钟的专用实现.
 */
public class BLEPeripheralClientTimer extends BLEPeripheralClient
{
    /**
     * BLEPeripheralClientCallback.onServicesDiscovered assigns timerService and powerService. Until
     * they are set, every timer and power characteristic lookup returns null.
     */
    BluetoothGattService timerService;
    BluetoothGattService powerService;
    /**
     * Static, so connect attempts on every instance of this class run one at a time, not just
     * those on one device.
     */
    private static Object connectLock = new Object();
    BLEPeripheralClientTimer self2 = this;
    private BluetoothGattCallback gattCallback;
    /**
     * Read by getIsConnectedGatt and ConnectSynch; while true, ConnectSynch skips gatt.connect()
     * and only waits. close resets it to false.
     */
    boolean gattConnected = false;

    public BLEPeripheralClientTimer(BluetoothDevice device)
    {
        super(device, false);

        this.device = device;
        gattCallback = new BLEPeripheralClientCallback(this);
    }

    //是否连接GATT(不包括discoveryService）
    @Override
    public boolean getIsConnectedGatt()
    {
        return gattConnected;
    }

    private BluetoothGattCharacteristic getPowerEnableCharacteristic()
    {

        if (powerService == null)
            return null;
        // Long.toHexString drops leading zeros. A UUID built on the Bluetooth base, such as
        // 0000FFF1-0000-1000-8000-00805F9B34FB, has upper bits 0x0000FFF100001000, which print as
        // fff100001000, whose first four characters are fff1. The first match in service order
        // wins.
        for (BluetoothGattCharacteristic c: powerService.getCharacteristics())
        {
            String uuid = Long.toHexString(c.getUuid().getMostSignificantBits()).substring(0, 4);
            if (uuid.equalsIgnoreCase("FFF1"))
                return c;
        }
        return null;
    }

    /**
     * Same scan as the enable lookup but for FFF3; ReadPowerStateAnsy caches its result.
     */
    private BluetoothGattCharacteristic getPowerReadCharacteristic()
    {

        if (powerService == null)
            return null;
        for (BluetoothGattCharacteristic c: powerService.getCharacteristics())
        {
            String uuid = Long.toHexString(c.getUuid().getMostSignificantBits()).substring(0, 4);
            if (uuid.equalsIgnoreCase("FFF3"))
                return c;
        }
        return null;

    }

    private BluetoothGattCharacteristic getPowerWriteCharacteristic()
    {

        if (powerService == null)
            return null;
        for (BluetoothGattCharacteristic c: powerService.getCharacteristics())
        {
            String uuid = Long.toHexString(c.getUuid().getMostSignificantBits()).substring(0, 4);
            if (uuid.equalsIgnoreCase("FFF2"))
                return c;
        }
        return null;
    }

    /**
     * Looks up FFE4 in receiveService. It returns null while receiveService is unset and does not
     * cache the match.
     */
    final BluetoothGattCharacteristic getReceiveDataCharacteristic()
    {
        if (receiveService == null)
            return null;
        for (BluetoothGattCharacteristic c: receiveService.getCharacteristics())
        {
            String uuid = Long.toHexString(c.getUuid().getMostSignificantBits()).substring(0, 4);
            if (uuid.equalsIgnoreCase("FFE4"))
                return c;
        }
        return null;
    }

    /**
     * Caches the FFE9 match in sendCharacteristic so later sends skip the scan. sendService must
     * already be set while the cache is empty, and close clears the cache.
     */
    private BluetoothGattCharacteristic getSendCharacteristic()
    {
        if (sendCharacteristic != null)
            return sendCharacteristic;
        for (BluetoothGattCharacteristic c: sendService.getCharacteristics())
        {
            String uuid = Long.toHexString(c.getUuid().getMostSignificantBits()).substring(0, 4);
            if (uuid.equalsIgnoreCase("FFE9"))
            {
                sendCharacteristic = c;
                return sendCharacteristic;
            }
        }
        return null;
    }

    Object waitLock = new Object();
    /**
     * Set to false before each wait and again after it is read, so each ConnectSynch call can only
     * see a true value set during its own wait.
     */
    boolean connectSucceeded = false;
    @Override
    public boolean ConnectSynch(Context context) throws Exception
    {
        // Waits at most 5000 ms.
        return ConnectSynch(context, 5000);
    }

    @Override
    public boolean ConnectSynch(Context context, int timeout) throws Exception
    {
        synchronized (connectLock)
        {

            synchronized (waitLock)
            {
                // gatt is created once and reused by later calls until close sets it back to null;
                // autoConnect is passed as false.
                if (gatt == null)
                    gatt = device.connectGatt(context, false, gattCallback);

                //已连接GATT时不再调用connect()
                if (gattConnected || gatt.connect())
                {
                    connectSucceeded = false;
                    // wait releases waitLock but keeps connectLock, so a second connect attempt
                    // stays blocked until this one returns.
                    waitLock.wait(timeout);
                } else {
                    // Thrown only when gatt was not already connected and connect() refused to
                    // start an attempt.
                    throw new Exception("the connection attempt initiated failed.");
                }
            }
            // wait also returns on timeout with no notify; connectSucceeded is then still false
            // and the call reports failure.
            boolean result = connectSucceeded;
            connectSucceeded = false;
            return result;

        }
    }

    private BluetoothGattCharacteristic timeReadWriteCharacteristic;

    /**
     * The value arrives later through the GATT callback, not as a return value. The FE01 lookup is
     * cached only once it succeeds, so a null result is retried on the next call.
     */
    public void ReadDeviceTimeAnsy()
    {
        if (timeReadWriteCharacteristic == null)
            timeReadWriteCharacteristic = getTimeReadAndWriteCharacteristic();
        gatt.readCharacteristic(timeReadWriteCharacteristic);
    }

    private BluetoothGattCharacteristic powerReadCharacteristic;

    /**
     * Same pattern as ReadDeviceTimeAnsy, for the FFF3 power-state characteristic.
     */
    public void  ReadPowerStateAnsy()
    {
        if (powerReadCharacteristic == null)
            powerReadCharacteristic = getPowerReadCharacteristic();
        gatt.readCharacteristic(powerReadCharacteristic);
    }

    @Override
    public boolean isConnectedDataService()
    {
        // Checks only that the handle and both data services exist, not gattConnected.
        return gatt != null && receiveService != null && sendService != null;
    }

    @Override
    public void sendData(byte[] data)
    {
        // Payloads of up to 20 bytes, the room left by the default 23-byte ATT MTU, go without
        // response; longer ones use the acknowledged type. So 20 bytes gives
        // WRITE_TYPE_NO_RESPONSE and 21 gives WRITE_TYPE_DEFAULT.
        int writeType = data.length <= 20 ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        sendData(data, writeType);
    }

    @Override
    public void sendDataWithResponse(byte[] data)
    {
        sendData(data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    @Override
    public void sendData(byte[] data, int writeType)
    {
        // If FFE9 is not found, the data is dropped without error.
        BluetoothGattCharacteristic characteristic = getSendCharacteristic();
        if (characteristic != null)
        {

            // writeCharacteristic sends the value and write type stored on the characteristic
            // object, so both must be set on it before each write.
            characteristic.setWriteType(writeType);
            characteristic.setValue(data);

            gatt.writeCharacteristic(characteristic);

            //发送数据log
            String uuid = characteristic.getUuid().toString();
            String sss = "---sendData:" + ByteUtils.bytesToHex(data) + "   by:" + uuid;
        }
    }

    /**
     * Sends data to FFF2 as an acknowledged write. Nothing happens if powerService is unset or
     * lacks FFF2.
     */
    public void writeValueToPowerWriteCharacteristic(byte[] data)
    {
        BluetoothGattCharacteristic characteristic =  getPowerWriteCharacteristic();
        if (characteristic != null) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            characteristic.setValue(data);

            gatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Despite its name, this targets the FE01 characteristic that ReadDeviceTimeAnsy reads, not
     * FE03.
     */
    public void writeValueToTimerDataWriteCharacteristic(byte[] data)
    {
        BluetoothGattCharacteristic characteristic = getTimeReadAndWriteCharacteristic();
        if (characteristic != null) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            characteristic.setValue(data);

            gatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Acknowledged write to FFF1; skipped when that characteristic cannot be found.
     */
    public void writeValueToPowerEnableCharacteristic(byte[] data)
    {
        BluetoothGattCharacteristic characteristic =  getPowerEnableCharacteristic();
        if (characteristic != null) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            characteristic.setValue(data);

            gatt.writeCharacteristic(characteristic);
        }
    }

    //获取发现的BLE client gatt
    @Override
    public BluetoothGatt getBluetoothGatt()
    {
        return gatt;
    }

    @Override
    public void close() {

        // disconnect comes before close. Any exception from close is swallowed so the fields below
        // are still reset.
        if (gatt != null) {

            gatt.disconnect();
            try {
                gatt.close();
            } catch (Exception e) {}
            gatt = null;
        }

        // Clearing sendCharacteristic makes getSendCharacteristic rescan sendService after a
        // reconnect. timerService, powerService and the two cached read characteristics are left
        // as they are.
        receiveService = null;
        sendService = null;
        sendCharacteristic = null;
        gattConnected = false;

    }

    /**
     * Timer lookups scan timerService on every call without caching: FE01 here, then FE03, FE05
     * and FE06 below. Each returns null while timerService is unset or when nothing matches.
     */
    public BluetoothGattCharacteristic getTimeReadAndWriteCharacteristic()
    {
        if (timerService == null)
            return null;
        for (BluetoothGattCharacteristic c: timerService.getCharacteristics())
        {
            String uuid = Long.toHexString(c.getUuid().getMostSignificantBits()).substring(0, 4);
            if (uuid.equalsIgnoreCase("FE01"))
                return c;
        }
        return null;

    }

    public BluetoothGattCharacteristic getTimerDataCharacteristic()
    {
        if (timerService == null)
            return null;
        for (BluetoothGattCharacteristic c: timerService.getCharacteristics())
        {
            String uuid = Long.toHexString(c.getUuid().getMostSignificantBits()).substring(0, 4);
            if (uuid.equalsIgnoreCase("FE03"))
                return c;
        }
        return null;
    }

    public BluetoothGattCharacteristic getTimerEventEnableCharacteristic()
    {
        if (timerService == null)
            return null;
        for (BluetoothGattCharacteristic c: timerService.getCharacteristics())
        {
            String uuid = Long.toHexString(c.getUuid().getMostSignificantBits()).substring(0, 4);
            if (uuid.equalsIgnoreCase("FE05"))
                return c;
        }
        return null;
    }

    public BluetoothGattCharacteristic getTimerPortEnableCharacteristic()
    {
        if (timerService == null)
            return null;
        for (BluetoothGattCharacteristic c: timerService.getCharacteristics())
        {
            String uuid = Long.toHexString(c.getUuid().getMostSignificantBits()).substring(0, 4);
            if (uuid.equalsIgnoreCase("FE06"))
                return c;
        }
        return null;
    }
}
