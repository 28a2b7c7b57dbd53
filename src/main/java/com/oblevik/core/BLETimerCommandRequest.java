/*
 * Builds and sends the byte commands for the timer characteristics and reads the device clock
 * back. The static builders lay out each payload, and the send methods write it through the
 * client's gatt: FE03 for a daily event, FE01 for the current time, FE05 for event enable and FE06
 * for ports. startRequestDateTime starts an asynchronous FE01 read, then blocks until update
 * stores an ObserversMessage with what 2 or the timeout passes. The instance observes the client
 * from construction until Close.
 */
package com.oblevik.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

public class BLETimerCommandRequest implements Observer {

    /**
     * Static, so clock requests from all instances run one at a time.
     */
    private static Object requestLock = new Object();
    private BLEPeripheralClientTimer timerClient;

    public BLETimerCommandRequest(BLEPeripheralClientTimer timerClient)
    {
        this.timerClient = timerClient;
        timerClient.addObserver(this);
    }

    /**
     * The 12 bytes are: index, 0, start hour, start minute, stop hour, stop minute, two 0xFF
     * bytes, repeat flag (2 or 1), three zeros. All-day puts 0xFF in bytes 4 to 7 instead. Each
     * int is narrowed to its low byte. Example: index 1 from 07:30 to 22:15, repeating, gives 01
     * 00 07 1E 16 0F FF FF 02 00 00 00.
     */
    public static byte[] getCommandDataForEveryDayEvent(int eventIndex, int startMinute, int startHour, int stopDay, int stopMinute, int stopHour, boolean isAgain, boolean isAllDay)
    {
        byte[] data = new byte[12];

        data[0] = (byte)eventIndex;
        data[1] = (byte)0x00;

        //分
        data[3] = (byte)startMinute;
        //时
        data[2] = (byte)startHour;
        if (isAllDay)
        {
            data[4] = (byte) 0xff;
            data[5] = (byte) 0xff;
            data[6] = (byte) 0xff;
            data[7] = (byte) 0xff;
        } else {
            //分
            data[5] = (byte) stopMinute;
            //时
            data[4] = (byte) stopHour;
            data[6] = (byte) 0xff;
            data[7] = (byte) 0xff;
        }

        data[8] = isAgain ? (byte)0x02 : (byte)0x01;

        data[9] = (byte)0x00;
        data[10] = (byte)0x00;
        data[11] = (byte)0x00;
        return data;
    }

    /**
     * Uses the default time zone through Calendar.getInstance; the month is shifted from
     * Calendar's 0-based value to 1-based.
     */
    public static byte[] getCommandDataForSetCurrentTime()
    {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);

        byte[] data = new byte[7];
        // Order is second, minute, hour, day, month, then the year as two bytes.
        data[0] = (byte)second;
        data[1] = (byte)minute;
        data[2] = (byte)hour;
        data[3] = (byte)day;
        data[4] = (byte)month;
        //年
        byte[] bb = new byte[2];
        // The year is little-endian and only its low 16 bits are kept: 0x1234 is stored as 34 then
        // 12.
        bb[1] = (byte)(year >> 8);
        bb[0] = (byte)year;

        data[5] = bb[0];
        data[6] = bb[1];

        return data;
    }

    /**
     * Each index sets one bit of a single byte, so indexes 0 to 7 are usable; a higher shift lands
     * outside the byte and is lost in the narrowing done by the compound OR. Duplicates are
     * harmless and an empty list gives 0. Example: {0, 2} gives flags 0x05 and payload 02 05 00 00
     * 00.
     */
    public static byte[] getCommandDataForOpenEvents(ArrayList<Integer> eventIndexs)
    {
        byte openEventFlags = 0;
        for (Integer eventIndex:eventIndexs) {
            openEventFlags |= (1 << eventIndex);
        }

        byte[] data = new byte[5];
        data[0] = (byte)0x02;
        data[1] = openEventFlags;

        data[2] = (byte)0x00;
        data[3] = (byte)0x00;
        data[4] = (byte)0x00;
        return data;
    }

    /**
     * Inverse of getCommandDataForSetCurrentTime. It returns null for fewer than 7 bytes and
     * ignores any bytes beyond them. Masking with 0xff makes bytes above 127 read as positive.
     */
    public static Calendar getTimeByData(byte[] data) {

        if (data.length < 7)
        {
            return null;
        }
        int offsetIndex = 0;
        int second = data[offsetIndex++] & 0xff;
        int minute = data[offsetIndex++] & 0xff;
        int hour = data[offsetIndex++] & 0xff;
        int day = data[offsetIndex++] & 0xff;
        // Back to Calendar's 0-based month, so a stored 1 becomes 0.
        int month = (data[offsetIndex++] & 0xff) - 1;


        // The two year bytes are padded to four, reversed and folded big-endian, which rebuilds
        // low plus high times 256. For example, bytes 34 12 become {00,00,12,34} and then 0x1234.
        byte[] yearDdata = new byte[] {data[offsetIndex++], data[offsetIndex++], (byte)0x00, (byte)0x00};
        byte[] yearDataLittleEndian = new byte[yearDdata.length];
        for (int i = 0; i <= 3; i++) {
            int j = 3 - i;
            yearDataLittleEndian[i] = yearDdata[j];
        }

        int year = 0;
        for (int i=0; i < 4; i++)
        {
            year = year << 8 | yearDataLittleEndian[i] & 0xff;
        }

        // Starts from the current time, so milliseconds keep their present value; fields are set
        // without range checks.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);

        return cal;
    }

    public synchronized void Close()
    {
        if (timerClient != null)
        {

            timerClient.deleteObserver(this);
            timerClient = null;
        }
    }

    /**
     * eventIndex comes last here but first in the builder. Returns silently when the client has no
     * gatt. The FE03 lookup must have succeeded, and no write type is set, so the characteristic's
     * current one is used.
     */
    public void sendTimerEventByHour(int startMinute, int startHour, int stopDay, int stopMinute, int stopHour, boolean isAgain, boolean isAllDay, int eventIndex) {
        byte[] data = getCommandDataForEveryDayEvent(eventIndex, startMinute, startHour, stopDay, stopMinute, stopHour, isAgain, isAllDay);

        BluetoothGattCharacteristic timerDataWriteCharacteristic = timerClient.getTimerDataCharacteristic();
        BluetoothGatt gatt = timerClient.getBluetoothGatt();
        if (gatt == null)
            return;

        timerDataWriteCharacteristic.setValue(data);
        gatt.writeCharacteristic(timerDataWriteCharacteristic);
    }

    /**
     * Writes the current time to FE01 through the client's acknowledged write, which skips the
     * write when FE01 is missing.
     */
    public void sendTimingDeviceTime() {
        byte[] data = getCommandDataForSetCurrentTime();

        timerClient.writeValueToTimerDataWriteCharacteristic(data);
    }

    /**
     * Same flow as sendTimerEventByHour, writing the event bitmask to FE05.
     */
    public void sendOpenEventsByIndexs(ArrayList<Integer> eventIndexs) {
        byte[] data = getCommandDataForOpenEvents(eventIndexs);

        BluetoothGattCharacteristic timerDataWriteCharacteristic = timerClient.getTimerEventEnableCharacteristic();
        BluetoothGatt gatt = timerClient.getBluetoothGatt();
        if (gatt == null)
            return;

        timerDataWriteCharacteristic.setValue(data);
        gatt.writeCharacteristic(timerDataWriteCharacteristic);
    }

    public void sendOpenPorts()
    {
        // Payload is 09 00; the second byte keeps its zero default.
        byte[] data = new byte[2];
        data[0] = 0x09;


        BluetoothGattCharacteristic timerPortEnableCharacteristic = timerClient.getTimerPortEnableCharacteristic();
        BluetoothGatt gatt = timerClient.getBluetoothGatt();
        if (gatt == null)
            return;

        timerPortEnableCharacteristic.setValue(data);
        gatt.writeCharacteristic(timerPortEnableCharacteristic);
    }

    public Calendar startRequestDateTime() throws Exception {
        return startRequestDateTime(5000);
    }

    public Calendar startRequestDateTime(int timeoutMillis) throws Exception {

        // Same lock pattern as the power request: responseData is cleared and the FE01 read is
        // issued under responseLock, so the reply cannot slip in before wait.
        synchronized (requestLock) {
            synchronized (responseLock)
            {
                responseData = null;
                timerClient.ReadDeviceTimeAnsy();

                responseLock.wait(timeoutMillis);
            }
            byte[] data = responseData;
            if (data == null)
                throw new Exception("request time out:startRequestIsPowerOn!");
            // Can be null when the reply is shorter than 7 bytes.
            Calendar result = getTimeByData(data);
            responseData = null;
            return result;
        }
    }

    private Object responseLock = new Object();
    private byte[] responseData;

    @Override
    public void update(Observable observable, Object data) {

        ObserversMessage message = (ObserversMessage)data;
        if (message == null)
            return;

        // Only what 2 is accepted; the waiting request is woken only when the message carries
        // data.
        if (message.what != 2) {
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
