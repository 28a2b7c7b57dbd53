/*
 * Sends one-byte power commands through a BLEPeripheralClientTimer and asks it whether power is
 * on. The object registers as an observer of the client. startRequestIsPowerOn starts an
 * asynchronous read of the power-state characteristic and blocks on responseLock until update
 * stores an ObserversMessage with what 1 or the timeout passes. Close unregisters it.
 */
package com.oblevik.core;

import java.util.Observable;
import java.util.Observer;

public class BLEPowerCommandRequest implements  Observer
{
    /**
     * Static, so power-state requests from all instances run one at a time.
     */
    private static Object requestLock = new Object();
    private BLEPeripheralClientTimer timerClient;

    public BLEPowerCommandRequest(BLEPeripheralClientTimer timerClient)
    {
        this.timerClient = timerClient;
        timerClient.addObserver(this);
    }

    public synchronized void Close()
    {
        if (timerClient != null)
        {

            timerClient.deleteObserver(this);
            timerClient = null;
        }
    }

    public void sendOpenIO2()
    {
        byte[] data = new byte[1];
        // The single byte 0x04 goes to the FFF1 power-enable characteristic.
        data[0] = (byte)0x04;

        timerClient.writeValueToPowerEnableCharacteristic(data);
    }

    public void sendPowerOn(boolean isPowerOn)
    {
        if (isPowerOn)
        {
            byte[] data = new byte[1];
            data[0] = (byte) 0x3f;

            timerClient.writeValueToPowerWriteCharacteristic(data);
        } else {
            // Power off sends one zero byte, since new arrays start zeroed; power on sends 0x3F.
            // Both go to FFF2.
            byte[] data = new byte[1];
            timerClient.writeValueToPowerWriteCharacteristic(data);
        }
    }

    public boolean startRequestIsPowerOn() throws Exception {
       return startRequestIsPowerOn(5000);
    }

    public boolean startRequestIsPowerOn(int timeoutMillis) throws Exception {

        synchronized (requestLock) {
            synchronized (responseLock)
            {
                // Clearing the field and issuing the read while holding responseLock means update
                // cannot store the reply until wait releases the lock, so a fast reply is not
                // lost.
                responseData = null;
                timerClient.ReadPowerStateAnsy();

                responseLock.wait(timeoutMillis);
            }
            byte[] data = responseData;
            // Null means no reply arrived before the wait ended.
            if (data == null)
                throw new Exception("request time out:startRequestIsPowerOn!");
            boolean result = false;
            // Only the first byte counts: 0x3F or 0xFF means on, so {0x3F} gives true and {0x00}
            // gives false.
            if (data[0] == 0x3f || data[0] == (byte) 0xff)
                result = true;
            responseData = null;
            return result;
        }
    }

    private Object responseLock = new Object();
    private byte[] responseData;
    @Override
    public void update(Observable observable, Object data) {

        // Messages whose what is not 1 are ignored; an argument that is not an ObserversMessage
        // fails this cast.
        ObserversMessage message = (ObserversMessage)data;
        if (message == null)
            return;
        if (message.what != 1) {
            return;
        }
        synchronized (responseLock)
        {
            responseData = message.data;
            if (responseData != null)
                responseLock.notify();
        }

    }
}
