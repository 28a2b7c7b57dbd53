/*
 * Static helpers that run one exchange, or a fixed sequence of them, with a BLE peripheral and
 * report the outcome in an OperationResult. Each reading method wraps the client in a request
 * object, sends a command built by DeviceProtocol, parses the reply and closes the request in
 * finally, so early returns and exceptions also close it. A null parse result sets the message
 * "Response empty" and leaves data unset, a thrown exception sets its message instead, and only
 * success sets data. Command sequences put fixed sleeps between sends. The two time-sync methods
 * use no request object and send one set-time command through ConnectionManager.
 */
package com.Welrerio.LEDBluetoothV2.command;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerSchedule;
import com.Welrerio.LEDBluetoothV2.Data.CDTimer;
import com.Welrerio.LEDBluetoothV2.Model.ColorTempDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.DeviceStateInfoBase;
import com.Welrerio.LEDBluetoothV2.Model.GVXmasDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;
import com.oblevik.core.BLECommandRequest;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;
import com.oblevik.core.BLEPowerCommandRequest;
import com.oblevik.core.BLETimerCommandRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds no state: every method is static and builds its own request objects, so calls share
 * nothing but the client passed in.
 */
public class DeviceCommands {

    /**
     * Sends the general query with a 1500 ms timeout and reads the reply as colour-temperature
     * state. getDeviceState, getGVXmasState and getRGBWState send the same query and differ only
     * in parser and in taking the timeout from the caller.
     */
    public static OperationResult<ColorTempDeviceStateInfo> getColorTempState(BLEPeripheralClient client) {
        OperationResult<ColorTempDeviceStateInfo> result = new OperationResult<>();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            byte[] bData = request.startRequest(DeviceProtocol.buildQueryCommand(), 1500);
            ColorTempDeviceStateInfo info = DeviceProtocol.parseColorTempState(bData);
            if (info == null) {
                result.setMessage("Response empty");
                return result;
            }
            result.setData(info);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return result;
    }

    /**
     * Uses the startRequest overload without a timeout argument, so the wait is the request
     * class's own default.
     */
    public static OperationResult<Calendar> getClock(BLEPeripheralClient client) {
        OperationResult<Calendar> result = new OperationResult<>();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            byte[] bData = request.startRequest(DeviceProtocol.buildQueryTimeCommand());
            Calendar cal = DeviceProtocol.parseDateTime(bData);
            if (cal == null) {
                result.setMessage("Response empty");
                return result;
            }
            result.setData(cal);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return result;
    }

    /**
     * Works on the timer-capable client and gets the clock from the request's own date-time call
     * rather than from a DeviceProtocol command and parser.
     */
    public static OperationResult<Calendar> getTimerClock(BLEPeripheralClientTimer timer) {
        OperationResult<Calendar> result = new OperationResult<>();
        BLETimerCommandRequest request = new BLETimerCommandRequest(timer);
        try {
            Calendar cal = request.startRequestDateTime();
            if (cal == null) {
                result.setMessage("Response empty");
                return result;
            }
            result.setData(cal);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return result;
    }

    /**
     * Reads the timer table and then the device clock over one request. The type picks the reply
     * size and parser: 245 and 247 expect 117 bytes and use BulbCommands.parseTimerList. Other
     * types expect 87 bytes and use parseTimersValidated for type 21 or 52 up to version 6 or type
     * 68 up to version 7, else parseTimers. For example, type 68 version 7 goes to the validated
     * parser and version 8 to parseTimers.
     */
    public static OperationResult<TimerSchedule> getTimerList(BLEPeripheralClient client, int type, int version) {
        OperationResult<TimerSchedule> result = new OperationResult<>();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            ArrayList<TimerDetailItem> timers = new ArrayList<>();
            // A failed timer read still lets the clock be read below
            try {
                int responseSize = 117;
                if (type != 245 && type != 247) {
                    responseSize = 87;
                }
                byte[] bData = request.startRequest(DeviceProtocol.buildQueryTimersCommand(), 5000, responseSize);
                // A null timer reply returns at once without querying the clock. An exception is
                // only printed, and the clock is still read.
                if (bData == null) {
                    result.setMessage("Response empty");
                    return result;
                }
                List<TimerDetailItem> times;
                if ((type == 21 && version <= 6) || (type == 52 && version <= 6) || (type == 68 && version <= 7)) {
                    times = DeviceProtocol.parseTimersValidated(bData);
                } else if (type == 245 || type == 247) {
                    times = BulbCommands.parseTimerList(bData);
                } else {
                    times = DeviceProtocol.parseTimers(bData);
                }
                if (times != null) {
                    // Only entries whose isInFuture is true are kept in the schedule.
                    for (TimerDetailItem timerItem : times) {
                        if (timerItem.isInFuture()) {
                            timers.add(timerItem);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Short pause before the second query on the same request.
            Thread.sleep(200);
            // The clock query waits up to 3000 ms. If it parses to null, the timers already
            // collected are dropped and only the message is returned.
            Calendar cal = DeviceProtocol.parseDateTime(request.startRequest(DeviceProtocol.buildQueryTimeCommand(), 3000));
            if (cal == null) {
                result.setMessage("Response empty");
                return result;
            }

            TimerSchedule schedule = new TimerSchedule();
            schedule.items = timers;
            schedule.time = cal;
            result.setData(schedule);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return result;
    }

    /**
     * Same flow as getTimerList without type or version. It always expects an 87-byte timer reply
     * and uses the MonthFix parsers for both the timers and the clock.
     */
    public static OperationResult<TimerSchedule> getTimerListSimple(BLEPeripheralClient client) {
        OperationResult<TimerSchedule> result = new OperationResult<>();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            ArrayList<TimerDetailItem> timers = new ArrayList<>();
            try {
                byte[] bData = request.startRequest(DeviceProtocol.buildQueryTimersCommand(), 5000, 87);
                if (bData == null) {
                    result.setMessage("Response empty");
                    return result;
                }
                List<TimerDetailItem> times = DeviceProtocol.parseTimersMonthFix(bData);
                if (times != null) {
                    for (TimerDetailItem timerItem : times) {
                        if (timerItem.isInFuture()) {
                            timers.add(timerItem);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Thread.sleep(200);
            Calendar cal = DeviceProtocol.parseDateTimeMonthFix(request.startRequest(DeviceProtocol.buildQueryTimeCommand(), 3000));
            if (cal == null) {
                result.setMessage("Response empty");
                return result;
            }

            TimerSchedule schedule = new TimerSchedule();
            schedule.items = timers;
            schedule.time = cal;
            result.setData(schedule);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return result;
    }

    /**
     * Parses the query reply into the base state type using the caller's timeout. togglePower
     * reuses this parser to read the power flag.
     */
    public static OperationResult<DeviceStateInfoBase> getDeviceState(BLEPeripheralClient client, int timeout) {
        OperationResult<DeviceStateInfoBase> result = new OperationResult<>();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            byte[] bData = request.startRequest(DeviceProtocol.buildQueryCommand(), timeout);
            DeviceStateInfoBase info = DeviceProtocol.parseDeviceState(bData);
            if (info == null) {
                result.setMessage("Response empty");
                return result;
            }
            result.setData(info);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return result;
    }

    /**
     * Same query as getDeviceState, parsed into the GVXmas state type.
     */
    public static OperationResult<GVXmasDeviceStateInfo> getGVXmasState(BLEPeripheralClient client, int timeout) {
        OperationResult<GVXmasDeviceStateInfo> result = new OperationResult<>();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            byte[] bData = request.startRequest(DeviceProtocol.buildQueryCommand(), timeout);
            GVXmasDeviceStateInfo info = DeviceProtocol.parseGVXmasState(bData);
            if (info == null) {
                result.setMessage("Response empty");
                return result;
            }
            result.setData(info);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return result;
    }

    /**
     * Same query again, parsed into the RGBW state type.
     */
    public static OperationResult<RGBWDeviceStateInfo> getRGBWState(BLEPeripheralClient client, int timeout) {
        OperationResult<RGBWDeviceStateInfo> result = new OperationResult<>();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            byte[] bData = request.startRequest(DeviceProtocol.buildQueryCommand(), timeout);
            RGBWDeviceStateInfo info = DeviceProtocol.parseRGBWState(bData);
            if (info == null) {
                result.setMessage("Response empty");
                return result;
            }
            result.setData(info);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return result;
    }

    /**
     * Opens IO2 and then sends the requested power state, waiting 300 ms before each send. Data
     * true means only that both sends returned without throwing, since no reply is read to confirm
     * the new state. A failure is also printed as a stack trace.
     */
    public static OperationResult<Boolean> setPower(BLEPeripheralClientTimer timer, Boolean state) {
        OperationResult<Boolean> result = new OperationResult<>();
        BLEPowerCommandRequest request = new BLEPowerCommandRequest(timer);
        try {
            Thread.sleep(300);
            request.sendOpenIO2();
            Thread.sleep(300);
            request.sendPowerOn(state);
            result.setData(true);
        } catch (Exception e) {
            e.printStackTrace();
            result.setMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return result;
    }

    /**
     * Writes a list of timers to a timer-capable device through a power request and a timer
     * request on the same client. Both are closed in finally, whatever step fails.
     */
    public static OperationResult<Boolean> setTimers(BLEPeripheralClientTimer timer, ArrayList<CDTimer> timers) {
        OperationResult<Boolean> result = new OperationResult<>();
        BLEPowerCommandRequest powerRequest = new BLEPowerCommandRequest(timer);
        BLETimerCommandRequest timerRequest = new BLETimerCommandRequest(timer);
        try {
            // The state read before opening IO2 is the one compared afterwards and, if it differs,
            // sent back.
            boolean powerOn = powerRequest.startRequestIsPowerOn();
            powerRequest.sendOpenIO2();
            Thread.sleep(200);
            // Restore the previous power state if opening IO2 changed it
            boolean currentPower = powerRequest.startRequestIsPowerOn();
            if (powerOn != currentPower) {
                powerRequest.sendPowerOn(powerOn);
            }
            // Timers take slots in list order starting at 0, with 200 ms before each write. With
            // three timers, slots 0, 1 and 2 are written and indexs becomes [0, 1, 2] for the
            // enable step.
            int index = 0;
            ArrayList<Integer> indexs = new ArrayList<>();
            for (CDTimer event : timers) {
                Thread.sleep(200);
                timerRequest.sendTimerEventByHour(event.getStartMinute(), event.getStartHour(), event.getWeekMask(), event.getEndMinute(), event.getEndHour(), event.getStartAction(), event.getEndAction(), index);
                indexs.add(index);
                index++;
            }
            // An empty list skips enabling events and ports but still sends the device time.
            if (timers.size() > 0) {
                Thread.sleep(200);
                timerRequest.sendOpenEventsByIndexs(indexs);
                Thread.sleep(200);
                timerRequest.sendOpenPorts();
            }
            Thread.sleep(200);
            // Device time is sent last, after any timers have been enabled.
            timerRequest.sendTimingDeviceTime();
            result.setData(true);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        } finally {
            powerRequest.Close();
            timerRequest.Close();
        }
        return result;
    }

    /**
     * Reads the current state and sends the opposite power command without waiting for a reply. A
     * device reporting on gets buildPowerCommand(false). The 200 ms pause separates the query from
     * the write.
     */
    public static OperationResult<Boolean> togglePower(BLEPeripheralClient client) {
        OperationResult<Boolean> result = new OperationResult<>();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            byte[] bData = request.startRequest(DeviceProtocol.buildQueryCommand());
            DeviceStateInfoBase info = DeviceProtocol.parseDeviceState(bData);
            if (info == null) {
                result.setMessage("Response empty");
                return result;
            }
            byte[] cmd = DeviceProtocol.buildPowerCommand(!info.getPowerOn());
            Thread.sleep(200);
            request.SendDataNotResponse(cmd);
            result.setData(true);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return result;
    }

    /**
     * Reads power before opening IO2 and sends the inverse of that reading. Unlike setTimers, it
     * does not re-read the state after IO2 is opened.
     */
    public static OperationResult<Boolean> togglePowerTimer(BLEPeripheralClientTimer timer) {
        OperationResult<Boolean> result = new OperationResult<>();
        BLEPowerCommandRequest request = new BLEPowerCommandRequest(timer);
        try {
            boolean powerOn = request.startRequestIsPowerOn();
            request.sendOpenIO2();
            Thread.sleep(200);
            request.sendPowerOn(!powerOn);
            result.setData(true);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return result;
    }

    /**
     * Sends a fixed three-byte command and takes two bytes of the reply as wiring values.
     */
    public static OperationResult<WiringStruct> getWiring(BLEPeripheralClient client, int timeout) {
        OperationResult<WiringStruct> result = new OperationResult<>();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            byte[] bData = request.startRequest(new byte[]{(byte) 0xe2, (byte) 0x01, (byte) 0x77}, timeout);
            if (bData == null) {
                result.setMessage("Response empty");
                return result;
            }
            WiringStruct struct = new WiringStruct();
            // Byte 1 goes to secondWire and byte 2 to firstWire, each masked to 0–255, so a reply
            // byte of 0xFF becomes 255 rather than -1. A reply shorter than three bytes throws an
            // index exception, which ends in the catch as the message.
            struct.secondWire = bData[1] & 0xFF;
            struct.firstWire = bData[2] & 0xFF;
            result.setData(struct);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return result;
    }

    /**
     * Reads the local time once and sends the same set-time command to every MAC in the array
     * through sendDataToAll. Nothing is returned, so delivery failures are not reported here. The
     * year is sent minus 2000, and Calendar's zero-based month is raised by one, so January goes
     * out as 1.
     */
    public static void syncTime(String[] macs) {
        ConnectionManager cm = ConnectionManager.getInstance();
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        // The Calendar day-of-week value goes through DeviceProtocol.previousWeekday before it is
        // placed in the command.
        int dayOfWeek = DeviceProtocol.previousWeekday(cal.get(Calendar.DAY_OF_WEEK));
        cm.sendDataToAll(macs, DeviceProtocol.buildSetTimeCommand(year - 2000, month, day, hour, minute, second, dayOfWeek));
    }

    /**
     * Same as syncTime except for the month value sent.
     */
    public static void syncTimeAdjusted(String[] macs) {
        ConnectionManager cm = ConnectionManager.getInstance();
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        // December is sent as month 1
        if (month == 12) {
            month = 1;
        }
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int dayOfWeek = DeviceProtocol.previousWeekday(cal.get(Calendar.DAY_OF_WEEK));
        cm.sendDataToAll(macs, DeviceProtocol.buildSetTimeCommand(year - 2000, month, day, hour, minute, second, dayOfWeek));
    }
}
