/*
 * Handles Android GATT events for one BLEPeripheralClientTimer, storing the results in its fields
 * and signalling it through waitLock and self2. A connect triggers service discovery, and
 * onServicesDiscovered records the FFE0, FFE5, FFF0 and FE00 services by short UUID. It then picks
 * the receive characteristic, enables its notification, and reports success once all four services
 * are present. A disconnect clears state, closes the timer and reports failure. Data from the
 * receive characteristic, and read results from FFF3 and FE01, reach observers as ObserversMessage
 * tagged 0, 1 and 2.
 */
package com.oblevik.core;

import app.bytes.ByteUtils;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.List;

final class BLEPeripheralClientCallback extends BluetoothGattCallback {
    /**
     * Shared state holder: this callback reads and writes its fields directly, including the GATT
     * handle, the services, the connect flags and waitLock.
     */
    private BLEPeripheralClientTimer timer;

    BLEPeripheralClientCallback(BLEPeripheralClientTimer timer) {
        super();
        this.timer = timer;
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic chara) {
        String logMessage = "---------BLEPeripheralClientTimer onCharacteristicChanged：" + ByteUtils.bytesToHex(chara.getValue());
        // This is an identity comparison, so only the exact object stored by onServicesDiscovered
        // counts, and its values go to observers tagged 0.
        if (chara == this.timer.receiveCharacteristic) {
            this.timer.self2.setChanged();
            this.timer.self2.notifyObservers(new ObserversMessage(0, chara.getValue()));
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic chara, int state) {
        // For a 16-bit UUID on the Bluetooth base, such as 0000FFF3-0000-1000-8000-00805F9B34FB,
        // the high bits print as fff300001000, so the first four characters give the short id
        // compared below.
        final String characteristicUuid = Long.toHexString(chara.getUuid()
                .getMostSignificantBits()).substring(0, 4);
        String logMessage = "---------BLEPeripheralClientTimer onCharacteristicRead：" + ByteUtils.bytesToHex(chara.getValue()) + "    Characteristic:" + characteristicUuid;
        // 上传数据
        if (chara == this.timer.receiveCharacteristic) {
            this.timer.self2.setChanged();
            this.timer.self2.notifyObservers(new ObserversMessage(0, chara.getValue()));
        }
        else if (characteristicUuid.equalsIgnoreCase("FFF3")) {  // 取电量
            this.timer.self2.setChanged();
            this.timer.self2.notifyObservers(new ObserversMessage(1, chara.getValue()));
        }
        else if (characteristicUuid.equalsIgnoreCase("FE01")) {  // 取时钟
            this.timer.self2.setChanged();
            this.timer.self2.notifyObservers(new ObserversMessage(2, chara.getValue()));
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int state, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {  // 发现GATT服务器
            this.timer.gattConnected = true;
            try {
                // Waits half a second after connecting before starting discovery; an interrupt
                // only ends the wait early.
                Thread.sleep(500);
            } catch (InterruptedException e) {}
            this.timer.gatt.discoverServices();
            return;
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {  // 连接断开
            this.timer.gattConnected = false;
            this.timer.receiveService = null;
            this.timer.sendService = null;
            this.timer.close();
            // Wakes the thread waiting on waitLock with connectSucceeded set to false, so the
            // waiter sees a failed connection.
            synchronized (this.timer.waitLock) {
                this.timer.connectSucceeded = false;
                this.timer.waitLock.notify();
            }
            return;
        } else {
            String logMessage = "onConnectionStateChange other:" + state;
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int state) {
        if (state == BluetoothGatt.GATT_SUCCESS) {
            final List<BluetoothGattService> services = gatt.getServices();
            for (BluetoothGattService ser : services) {
                final String serviceUuid = Long.toHexString(ser.getUuid().getMostSignificantBits()).substring(0, 4);
                if (serviceUuid.equalsIgnoreCase("FFE0")) {  // 接收发送服务
                    this.timer.receiveService = ser;
                    // Enabling notification on the receive characteristic is needed for its later
                    // value changes to arrive in onCharacteristicChanged.
                    this.timer.receiveCharacteristic = this.timer.getReceiveDataCharacteristic();
                    this.timer.gatt.setCharacteristicNotification(this.timer.receiveCharacteristic, true);
                }
                else if (serviceUuid.equalsIgnoreCase("FFE5")) {
                    this.timer.sendService = ser;
                } else if (serviceUuid.equalsIgnoreCase("FFF0")) {  // 读取电量
                    this.timer.powerService = ser;
                }
                else if (serviceUuid.equalsIgnoreCase("FE00")) {  // 校准时钟
                    this.timer.timerService = ser;
                }

                // Stops scanning the service list once all four services are known.
                if ((this.timer.receiveService != null) && (this.timer.sendService != null) && (this.timer.powerService != null)  && (this.timer.timerService != null)) {
                    break;
                }
            }

            // Success is signalled only when all four services were found; otherwise nothing wakes
            // the waiter from here.
            if ((this.timer.receiveService != null) && (this.timer.sendService != null) && (this.timer.powerService != null)  && (this.timer.timerService != null)) {
                synchronized (this.timer.waitLock) {
                    this.timer.connectSucceeded = true;
                    this.timer.waitLock.notify();
                }
            }
        }
    }
}
