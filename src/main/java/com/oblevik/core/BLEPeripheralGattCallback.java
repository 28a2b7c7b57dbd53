/*
 * Turns Android GATT callbacks into state changes on one BLEPeripheralClient. A connect event
 * triggers service discovery after a short pause. Discovery records the FFE0 receive and FFE5 send
 * services and enables notifications on the receive characteristic; once both services are
 * present, it sets connectResult to true and notifies connectWait. A disconnect clears the
 * services, closes the client and notifies connectWait with false. Values changed on or read from
 * the receive characteristic go to the client's observers as an ObserversMessage with what 0.
 */
package com.oblevik.core;

import app.bytes.ByteUtils;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.UUID;

/**
 * 对BluetoothGattCallback的包装处理。
 */
final class BLEPeripheralGattCallback extends BluetoothGattCallback
{

    /**
     * Every callback reads and writes this client's fields directly, sharing gatt, the service
     * fields and connectWait with any thread waiting to connect.
     */
    private BLEPeripheralClient client;

    BLEPeripheralGattCallback(BLEPeripheralClient client)
    {
        super();
        this.client = client;
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        //-------通知接收
        String sss = "---------BLEPeripheralClient onCharacteristicChanged：" + ByteUtils.bytesToHex(characteristic.getValue());

        //只处理接收特征
        if (characteristic == client.receiveCharacteristic)
        {
            // The comparison is by reference, so only the characteristic object stored during
            // discovery passes. setChanged must come first or Observable.notifyObservers does
            // nothing.
            client.self.setChanged();
            client.self.notifyObservers(new ObserversMessage(0, characteristic.getValue()));
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        //读数据通知
        String sss = "---------BLEPeripheralClient onCharacteristicRead：" + ByteUtils.bytesToHex(characteristic.getValue());

        //只处理接收特征
        if (characteristic == client.receiveCharacteristic)
        {
            // Reads of any other characteristic are not forwarded.
            client.self.setChanged();
            client.self.notifyObservers(new ObserversMessage(0, characteristic.getValue()));
        }

    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        if (newState == BluetoothProfile.STATE_CONNECTED)
        {
            client.connected = true;

            try {
                // Discovery starts half a second after the connected state is reported, on the
                // callback's thread; an interrupt only shortens the pause.
                Thread.sleep(500);
            } catch (InterruptedException e) {

            }

            client.gatt.discoverServices();
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED)
        {
            client.connected = false;
            client.receiveService = null;
            client.sendService = null;

            // After closing, connectWait is notified with false, so a connect waiting on it wakes
            // with failure before its timeout. notify wakes a single waiter.
            client.close();
            synchronized (client.connectWait)
            {
                //清空连接结果并通知连接等待其返回连接结果
                client.connectResult = false;
                client.connectWait.notify();
            }
        } else {
            String neww = "onConnectionStateChange other:" + status;
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {

        // A failed discovery signals nothing here.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            //确定数据收发的服务和特征。
            for (BluetoothGattService service : gatt.getServices()) {
                // Same four-hex-digit match as the client's characteristic lookups, so the
                // base-UUID service 0000FFE0-0000-1000-8000-00805F9B34FB yields ffe0.
                String uuid = Long.toHexString(service.getUuid().getMostSignificantBits()).substring(0, 4);

                //收发服务
                if (uuid.equalsIgnoreCase("FFE0")) {
                    client.receiveService = service;
                    // receiveService must be stored first, because the FFE4 lookup scans it.
                    client.receiveCharacteristic = client.getReceiveDataCharacteristic();

                    //设置接收通知
                    if (client.autoConnect) {
                        // receiveCharacteristic must exist here or this throws. Besides the local
                        // flag, both branches write the standard 2902 client configuration
                        // descriptor so the peripheral starts sending notifications.
                        BluetoothGattCharacteristic cc = client.receiveCharacteristic;
                        //--接收通知
                        client.gatt.setCharacteristicNotification(cc, true);

                        BluetoothGattDescriptor descriptor = cc.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        client.gatt.writeDescriptor(descriptor);
                    } else {
                        //--接收通知
                        client.gatt.setCharacteristicNotification(client.receiveCharacteristic, true);
                        BluetoothGattDescriptor descriptor = client.receiveCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        client.gatt.writeDescriptor(descriptor);
                    }
                }
                else if (uuid.equalsIgnoreCase("FFE5")) {
                    client.sendService = service;
                }

                // Stops scanning once both services are known.
                if (client.receiveService != null && client.sendService != null)
                {
                    break;
                }
            }

            //收发服务都找到
            if (client.receiveService != null && client.sendService != null)
            {
                // Success needs both services; if either is missing, no notify happens.
                synchronized (client.connectWait)
                {
                    //设置连接结果并通知连接等待其返回连接结果
                    client.connectResult = true;
                    client.connectWait.notify();
                }
            }
        }
    }
}
