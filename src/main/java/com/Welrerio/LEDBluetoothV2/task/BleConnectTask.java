/*
 * A base background task that connects to BLE peripherals with bounded retries and closes its
 * client and request on release. connectWithRetry makes up to four synchronous connection attempts
 * of 5000 ms each. It stops early on success, on cancellation, or when a failed attempt took
 * longer than that timeout. Subclasses supply doInBackground and the clients they connect. release
 * cancels the task, then closes under the lock whichever client and request fields are set.
 */
package com.Welrerio.LEDBluetoothV2.task;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.AsyncTask;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.Logger;
import com.oblevik.core.BLECommandRequest;
import com.oblevik.core.BLEPeripheralClient;

import java.util.Collection;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BleConnectTask extends AsyncTask<Collection<LedDeviceInfo>, Void, Void> {

    /**
     * Held by release while it closes the client and the request.
     */
    Lock lock = new ReentrantLock();
    Context context;
    BluetoothAdapter bluetoothAdapter;
    BLEPeripheralClient client;
    BLECommandRequest request;

    public BleConnectTask(Context context) {
        this.context = context;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Returns true at once when the data service is already connected. It returns false for a null
     * client, after all attempts fail, or when any exception ends the retries.
     */
    public boolean connectWithRetry(BLEPeripheralClient blePeripheralClient) {
        if (blePeripheralClient == null)
            return false;
        if (blePeripheralClient.isConnectedDataService())//已经连接好了服务，直接返回成功
            return true;

        try {
            for (int i = 0; i < 4; ++i) {
                Date date = new Date();
                if (isCancelled()) {
                    Logger.debug("ConnectionManager ConnectDeviceByUniIDSyna(i=" + i + ")  ----cancal");
                    break;
                }
                Logger.debug("ConnectionManager ConnectDeviceByUniIDSyna(i=" + i + ")  ----start");
                final boolean bl = blePeripheralClient.ConnectSynch(context, 5000);
                Logger.debug("ConnectionManager ConnectDeviceByUniIDSyna(i=" + i + ")  ----end:" + bl);
                if (bl) {
                    return true;
                }
                // The GATT link is up but the data service was not found, so the loop moves to the
                // next attempt whatever the elapsed time.
                if (blePeripheralClient.getIsConnectedGatt()) {
                    Logger.debug("ConnectionManager ConnectDeviceByUniIDSyna(i=" + i + ")  ----connected but can not found server continue");
                } else {
                    Logger.debug("ConnectionManager ConnectDeviceByUniIDSyna(i=" + i + ")  ----can not connect continue");
                    // Retries only when the failed attempt returned within 5000 ms. For example,
                    // an attempt that failed after 1200 ms retries, while one that took 6000 ms
                    // ends the loop.
                    if (new Date().getTime() - date.getTime() <= 5000) continue;
                    break;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }

    public void release() {
        // Cancelling first lets a running retry loop see isCancelled and stop before its next
        // attempt.
        cancel(true);
        lock.lock();
        if (client != null) client.close();
        if (request != null) request.Close();
        lock.unlock();
    }
}
