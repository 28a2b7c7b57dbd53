/*
 * A background task that visits each given device in turn and switches its power. For each device
 * it opens a BLE client chosen by broadcast name, connects with retries, sends the command, and
 * closes the client before moving on. Subclasses decide the power state and the raw bytes to
 * write. Timer clients with protocol version 3 or higher are switched through DeviceCommands;
 * every other connected client gets the subclass payload written. The loop stops between devices
 * once the task is cancelled.
 */
package com.Welrerio.LEDBluetoothV2.task;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.DeviceUtils;
import com.Welrerio.LEDBluetoothV2.Common.Logger;
import com.Welrerio.LEDBluetoothV2.command.DeviceCommands;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;

import java.util.Collection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BleOperateTask extends BleConnectTask {
    Lock lock2 = new ReentrantLock();
    Context context2;
    BluetoothAdapter bluetoothAdapter2;

    public BleOperateTask(Context context) {
        super(context);
        this.context2 = context;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter2 = bluetoothManager.getAdapter();
    }

    BLEPeripheralClient client2;

    /**
     * A device the adapter cannot resolve is skipped. Otherwise the client is closed at the end,
     * whether or not the connection succeeded.
     */
    private void operateDevice(LedDeviceInfo deviceInfo) {
        BluetoothDevice bluetoothDevice = bluetoothAdapter2.getRemoteDevice(deviceInfo.getAddress());
        if (bluetoothDevice == null) {
            return;
        }
        String broadcastName = deviceInfo.getBroadcastName();

        lock2.lock();
        // A missing broadcast name gets the plain client with the flag false. Names that
        // DeviceUtils judges unknown get the timer client. The four listed prefixes set the flag
        // true, and any other name gets false.
        if(broadcastName==null)
            client2 = new BLEPeripheralClient(bluetoothDevice,false);
        else if(DeviceUtils.isUnknownDevice(broadcastName))
            client2 = new BLEPeripheralClientTimer(bluetoothDevice);
        else if(broadcastName.startsWith("LEDBLE") || broadcastName.startsWith("LEDSpeaker")  ||
                broadcastName.startsWith("LEDShoe") || broadcastName.startsWith("TIBURN")) {
            client2 = new BLEPeripheralClient(bluetoothDevice, true);
        } else {
            client2 = new BLEPeripheralClient(bluetoothDevice, false);
        }
        lock2.unlock();
        if (connectWithRetry(client2)) {
            // This is an exact class check, so only a BLEPeripheralClientTimer itself takes this
            // path. For example, a timer client reporting protocol version 2 still goes through
            // sendCommand.
            if(client2.getClass()==BLEPeripheralClientTimer.class && deviceInfo.getProtocolVersion()>=3){
                DeviceCommands.setPower((BLEPeripheralClientTimer) client2, isPowerOn());
            }else{
                sendCommand(deviceInfo);
            }
            try {
                // Pauses after the command before the client is closed; an interruption just ends
                // the pause early.
                Thread.sleep(300L);
            } catch (InterruptedException interruptedException) {

            }
        } else {
            Logger.debug("BLEDeviceOperateTask operateDevice：无法连接设备：" + deviceInfo.getBroadcastName());
        }
        client2.close();


    }

    private void sendCommand(LedDeviceInfo deviceInfo) {
        byte[] arrayOfByte = buildPayload(deviceInfo);
        // A null payload means nothing is written to the device.
        if (arrayOfByte != null) {
            try {
                Thread.sleep(150);
            } catch (InterruptedException interruptedException) {
            }
            client2.sendData(arrayOfByte, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
    }

    @Override
    protected Void doInBackground(Collection<LedDeviceInfo>... src) {
        // Only the first argument collection is read, so execute must be given the devices as its
        // first argument.
        for (LedDeviceInfo ins : src[0]) {
            if (isCancelled())// 已经取消
                break;
            Logger.debug("BLEDeviceOperateTask Operate:" + ins.getAddress() + " Name:" + ins.getBroadcastName());
            operateDevice(ins);
        }
        Logger.debug("BLEDeviceOperateTask operateDevice 完成");
        return null;
    }

    public abstract boolean isPowerOn();

    public abstract byte[] buildPayload(LedDeviceInfo deviceInfo);

}
