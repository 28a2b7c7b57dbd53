/*
 * Builds the fixed-layout byte frames sent over Bluetooth to LED controllers, and parses the
 * controller's reply frames into state, clock and timer models. Most builders fill a new array
 * with an opcode byte, payload bytes narrowed by (byte) casts, and a closing marker byte. Parsers
 * check the opening and closing bytes at fixed offsets and return null when they don't match. All
 * methods are static and share no fields, so calls need no order. The timer builder and parsers
 * come in plain and month-mapped forms: buildTimerCommandMapped sends December as month 1, and
 * parseTimersMonthFix reads 1 back as 12 only while the phone's own month is December, so the
 * mapped forms must be used together.
 */
package com.Welrerio.LEDBluetoothV2.command;

import android.graphics.Color;
import android.util.Log;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Data.DefaultData;
import com.Welrerio.LEDBluetoothV2.Model.ColorTempDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.DeviceStateInfoBase;
import com.Welrerio.LEDBluetoothV2.Model.GVXmasDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;

import app.bytes.ByteUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class DeviceProtocol {
    /**
     * 构建蓝牙开关灯命令
     *
     * @param isLampOn 当前状态是开灯?
     */
    public static byte[] buildPowerCommand(boolean isLampOn) {
        byte[] result = new byte[3];
        result[0] = (byte) 0xcc;
        // The flag picks the opcode byte directly: true sends 0x23, the same value the state
        // parsers read at index 2 as powered on, and false sends 0x24.
        if (isLampOn) {
            result[1] = 0x23;
        } else {
            result[1] = 0x24;
        }
        result[2] = 0x33;
        return result;
    }

    /**
     * 解析设备状态返回信息
     */
    public static DeviceStateInfoBase parseDeviceState(byte[] data) {
        DeviceStateInfoBase result = null;
        // Replies shorter than 12 bytes yield null before any index is read, which keeps the
        // data[11] check in range.
        if (data.length < 12) {
            return result;
        }
        // Two frame shapes are accepted: 0x66 first with 0x99 at index 11, or a frame longer than
        // 14 bytes with 0x99 at index 14. The short form is tested first, so a long frame that
        // also holds 0x99 at index 11 is read by this branch.
        if (data[0] == 0x66 && data[11] == (byte) 0x99) {
            result = new DeviceStateInfoBase();
            // The 0xff mask reads the byte unsigned, so a raw 0xff gives level 255 rather than -1.
            result.setLevel(data[1] & 0xff);
            if (data[2] == 0x23) {
                result.setPowerOn(true);
            } else {
                result.setPowerOn(false);
            }

            // Only 0x21 at index 4 means online; any other value sets offline.
            if (data[4] == 0x21) {
                result.setOnline(true);
            } else {
                result.setOnline(false);
            }

            result.setSpeed(data[10] & 0xff);
        } else if (data.length > 14 && data[0] == 0x66 && data[14] == (byte) 0x99) {
            result = new DeviceStateInfoBase();
            result.setLevel(data[1] & 0xff);
            if (data[2] == 0x23) {
                result.setPowerOn(true);
            } else {
                result.setPowerOn(false);
            }
            result.setSpeed(data[10] & 0xff);
        }

        // Null means the data was too short or neither marker pattern matched, so callers must
        // check for it.
        return result;
    }

    /**
     * 解析 GVXmas 状态
     */
    public static GVXmasDeviceStateInfo parseGVXmasState(byte[] data) {
        GVXmasDeviceStateInfo result = null;
        if (data.length < 12) {
            return result;
        }
        if (data[0] == 0x66 && data[11] == (byte) 0x99) {
            result = new GVXmasDeviceStateInfo();
            // Unlike parseDeviceState, level, effect and speed are passed as signed bytes, so raw
            // values of 0x80 and above arrive negative; only brightness at index 5 is masked to
            // 0..255.
            result.setLevel(data[1]);
            if (data[2] == 0x23) {
                result.setPowerOn(true);
            } else {
                result.setPowerOn(false);
            }
            result.setEffect(data[3]);

            if (data[4] == 0x21) {
                result.setOnline(true);
            } else {
                result.setOnline(false);
            }
            result.setBrightness(data[5] & 0xff);
            result.setSpeed(data[10]);
        }

        return result;
    }

    /**
     * 解析RGBW设备状态
     */
    public static RGBWDeviceStateInfo parseRGBWState(byte[] data) {
        RGBWDeviceStateInfo result = null;
        if (data.length < 12) {
            return result;
        }
        if (data[0] == 0x66 && data[11] == (byte) 0x99) {
            result = new RGBWDeviceStateInfo();

            if (data[2] == 0x23) {
                result.setPowerOn(true);
            } else {
                result.setPowerOn(false);
            }
            // Index 3 carries speed offset by 0x25: a raw 0x26 gives speed2 1, a raw 0x25 gives 0,
            // and anything below 0x25 gives a negative value.
            int speed = (data[3] & 0xff);
            result.setSpeed2(speed - 0x25);

            if (data[4] == 0x21) {
                result.setOnline(true);
            } else {
                result.setOnline(false);
            }

            // Because data[5] is a signed byte, the % 255 leaves it unchanged in -128..127; effect
            // mode is 32 minus that, so raw 31 gives mode 1 and raw 1 gives mode 31.
            int effect = data[5] % 255;
            result.setEffectMode(32 - effect);

            // Bytes 6 to 8 are masked to 0..255 and packed into one ARGB int by Color.rgb, with
            // alpha fixed at 255.
            int r = data[6] & 0xff;
            int g = data[7] & 0xff;
            int b = data[8] & 0xff;
            result.setColorIndex(Color.rgb(r, g, b));
            // White at index 9 and speed at index 10 are kept signed, unlike the masked colour
            // bytes.
            byte warm = data[9];
            result.setWhite(warm);
            // Level is set to the constant 0x14 (20) rather than read from the frame.
            result.setLevel(0x14);
            result.setSpeed(data[10]);
        }

        return result;
    }

    /**
     * 构造设置时间的蓝牙命令
     *
     * @param year   年
     * @param month  月
     * @param day    日
     * @param hour   小时
     * @param minute 分钟
     * @param second 秒
     * @param week   星期几
     */
    public static byte[] buildSetTimeCommand(final int year, final int month, final int day, final int hour, final int minute, final int second, final int week) {
        // Frame is 11 bytes: 0x10 0x14, then year, month, day, hour, minute, second and weekday in
        // indexes 2 to 8, then 0x00 0x01. Each value keeps only its low 8 bits, so year must
        // already be the offset that parseDateTime adds 2000 to; a four-digit year would wrap.
        byte command[] = new byte[11];
        command[0] = 0x10;
        command[1] = 0x14;
        // 设置年
        command[2] = (byte) year;
        // 设置月
        command[3] = (byte) month;
        // 设置日
        command[4] = (byte) day;
        // 设置小时
        command[5] = (byte) hour;
        // 设置分钟
        command[6] = (byte) minute;
        // 设置秒
        command[7] = (byte) second;
        // 设置星期
        command[8] = (byte) week;
        command[9] = 0x00;
        command[10] = 0x01;

        // Logs the whole frame as hex at error level on every call.
        Log.e("SetTime", "data = " + ByteUtils.bytesToHex(command));

        return command;

    }

    /**
     * 解析当前时间
     */
    public static Calendar parseDateTime(byte[] data) {
        // No length check is made, so data shorter than 11 bytes throws
        // ArrayIndexOutOfBoundsException; a frame without 0x13 at index 0 and 0x31 at index 10
        // yields null.
        Calendar calendar = null;
        if ((data[0] == 0x13) && (data[10] == 0x31)) {
            int year = data[2] & 0xff;
            int month = data[3] & 0xff;
            int day = data[4] & 0xff;
            int hour = data[5] & 0xff;
            int minute = data[6] & 0xff;
            int second = data[7] & 0xff;
            int week = (data[8]);

            // Starts from the current instant, so fields not set below, such as milliseconds, keep
            // the phone's current values.
            calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year + 2000);
            // Calendar months are 0-based, so device months 1 to 12 become 0 to 11; the year byte
            // is an offset added to 2000.
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
        }
        return calendar;
    }

    /**
     * 解析当前时间，月份，用于12月月份异常矫正
     */
    public static Calendar parseDateTimeMonthFix(byte[] data) {
        Calendar calendar = null;
        // The phone's month is read once, converted to 1-based, before the frame is parsed.
        Calendar cnowtime = Calendar.getInstance();
        int nowmonth = cnowtime.get(Calendar.MONTH) + 1;
        if ((data[0] == 0x13) && (data[10] == 0x31)) {
            int year = data[2] & 0xff;
            int month = data[3] & 0xff;
            int day = data[4] & 0xff;
            int hour = data[5] & 0xff;
            int minute = data[6] & 0xff;
            int second = data[7] & 0xff;
            int week = (data[8]);

            // A device month of 1 becomes 12 only while the phone is in December; for example
            // phone month 12 with byte 1 gives Calendar.MONTH 11, while phone month 5 with byte 1
            // stays January.
            if (month == 1) {
                // 当前为12月时，设备返回的1月按12月处理
                if (nowmonth == 12) {
                    month = 12;
                }
            }

            calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year + 2000);
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
        }
        return calendar;
    }

    /**
     * @param weekID 当前时间的星期
     * @return 返回上一天的星期。
     */
    public static int previousWeekday(int weekID) {
        // Weekdays run 1 to 7 and 1 wraps back to 7; any other input, including 0 or 8, is just
        // decremented.
        if (weekID == 1) {
            return 7;
        } else {
            return weekID - 1;
        }
    }

    /**
     * 根据数据长度计算校验和
     */
    private static byte computeChecksum(byte[] data, int length) {
        // Returns 0 without summing when data holds fewer than length - 1 bytes.
        if (data.length < length - 1) {
            return 0;
        }
        // Sums bytes 0 to length - 1 as unsigned values and keeps the low 8 bits, e.g. 0x31 + 0xff
        // + 0x10 = 0x140 gives 0x40.
        int total = 0;
        for (int i = 0; i < length; i++) {
            total += data[i] & 0xff;
        }
        return (byte) total;
    }

    /**
     * 构建设置计时器的命令
     *
     * @param timerItems 计时器列表
     */
    public static byte[] buildTimerCommand(ArrayList<TimerDetailItem> timerItems) {
        // 87 bytes hold one opcode, six slots of 14 bytes and two closing bytes; at most six items
        // fit, a seventh would index past the array and throw.
        byte[] result = new byte[87];
        int index = 0;
        // 设置第一个元素的值
        result[index++] = (byte) 0x23;
        // Each item writes 14 bytes in the order parseTimers reads them back; active and enabled
        // are encoded as 0xf0 for true and 0x0f for false.
        for (TimerDetailItem item : timerItems) {
            // 设置计时器状态
            result[index++] = item.active ? (byte) 0xf0 : (byte) 0x0f;
            // 设置计时器年份
            result[index++] = (byte) item.year;
            // 设置计时器月份
            result[index++] = (byte) item.month;
            // 设置计时器日期
            result[index++] = (byte) item.day;
            // 设置计时器的小时，24小时制
            result[index++] = (byte) item.hour;
            // 设置计时器分钟，24小时制
            result[index++] = (byte) item.minute;
            // 设置计时器的秒
            result[index++] = (byte) item.second;
            // 设置星期品
            result[index++] = (byte) item.weekMask;
            // 设置执行命令
            result[index++] = (byte) item.command;
            // 颜色通道A
            result[index++] = item.channelA;
            // 颜色通道B
            result[index++] = item.channelB;
            // 颜色通道C
            result[index++] = item.channelC;
            // 颜色通道D
            result[index++] = item.channelD;
            // 计时器是否激活
            result[index++] = item.enabled ? (byte) 0xf0 : (byte) 0x0f;
        }
        // Pads the unused slots so the frame always carries six: with 2 items, i runs 3 to 6 and
        // writes four empty slots with status 0x0f and every other byte 0.
        for (int i = timerItems.size() + 1; i <= 6; i++) {
            // 设置计时器状态
            result[index++] = (byte) 0x0f;
            // 设置计时器年份
            result[index++] = (byte) 0x00;
            // 设置计时器月份
            result[index++] = (byte) 0x00;
            // 设置计时器日期
            result[index++] = (byte) 0x00;
            // 设置计时器的小时，24小时制
            result[index++] = (byte) 0x00;
            // 设置计时器分钟，24小时制
            result[index++] = (byte) 0x00;
            // 设置计时器的秒
            result[index++] = (byte) 0x00;
            // 设置星期品
            result[index++] = (byte) 0x00;
            // 设置执行命令
            result[index++] = (byte) 0x00;
            // 颜色通道A
            result[index++] = 0;
            // 颜色通道B
            result[index++] = 0;
            // 颜色通道C
            result[index++] = 0;
            // 颜色通道D
            result[index++] = 0;
            // 计时器是否激活
            result[index++] = (byte) 0x00;
        }
        // With six slots written, index is 85 here, so 0x00 and 0x32 fill indexes 85 and 86.
        result[index++] = (byte) 0x00;
        result[index++] = (byte) 0x32;

        return result;
    }

    /**
     * 构建设置计时器的命令
     *
     * @param timerItems 计时器列表
     */
    public static byte[] buildTimerCommandMapped(ArrayList<TimerDetailItem> timerItems) {
        // Same 87-byte layout and padding as buildTimerCommand; only the month byte differs.
        byte[] result = new byte[87];
        int index = 0;
        // 设置第一个元素的值
        result[index++] = (byte) 0x23;
        for (TimerDetailItem item : timerItems) {
            // 设置计时器状态
            result[index++] = item.active ? (byte) 0xf0 : (byte) 0x0f;
            // 设置计时器年份
            result[index++] = (byte) item.year;
            // 设置计时器月份，12月按1月发送
            int month = item.month;
            // December is sent as 1, the same byte as January; parseTimersMonthFix turns it back
            // into 12 only while the phone is in December.
            if (month == 12) {
                result[index++] = 0x01;
            } else {
                result[index++] = (byte) item.month;
            }
            // 设置计时器日期
            result[index++] = (byte) item.day;
            // 设置计时器的小时，24小时制
            result[index++] = (byte) item.hour;
            // 设置计时器分钟，24小时制
            result[index++] = (byte) item.minute;
            // 设置计时器的秒
            result[index++] = (byte) item.second;
            // 设置星期品
            result[index++] = (byte) item.weekMask;
            // 设置执行命令
            result[index++] = (byte) item.command;
            // 颜色通道A
            result[index++] = item.channelA;
            // 颜色通道B
            result[index++] = item.channelB;
            // 颜色通道C
            result[index++] = item.channelC;
            // 颜色通道D
            result[index++] = item.channelD;
            // 计时器是否激活
            result[index++] = item.enabled ? (byte) 0xf0 : (byte) 0x0f;
        }
        for (int i = timerItems.size() + 1; i <= 6; i++) {
            // 设置计时器状态
            result[index++] = (byte) 0x0f;
            // 设置计时器年份
            result[index++] = (byte) 0x00;
            // 设置计时器月份
            result[index++] = (byte) 0x00;
            // 设置计时器日期
            result[index++] = (byte) 0x00;
            // 设置计时器的小时，24小时制
            result[index++] = (byte) 0x00;
            // 设置计时器分钟，24小时制
            result[index++] = (byte) 0x00;
            // 设置计时器的秒
            result[index++] = (byte) 0x00;
            // 设置星期品
            result[index++] = (byte) 0x00;
            // 设置执行命令
            result[index++] = (byte) 0x00;
            // 颜色通道A
            result[index++] = 0;
            // 颜色通道B
            result[index++] = 0;
            // 颜色通道C
            result[index++] = 0;
            // 颜色通道D
            result[index++] = 0;
            // 计时器是否激活
            result[index++] = (byte) 0x00;
        }
        result[index++] = (byte) 0x00;
        result[index++] = (byte) 0x32;

        return result;
    }

    /**
     * 解析所有计时器信息
     */
    public static ArrayList<TimerDetailItem> parseTimers(byte[] buffer) {
        // Reads index 86 before the marker check, so the buffer must hold at least 87 bytes or
        // this throws.
        int offset = 1;
        // The signed reads still compare correctly because 0x25 and 0x52 are both below 0x80.
        int type = buffer[0];
        int end = buffer[86];
        ArrayList<TimerDetailItem> result = new ArrayList<>();
        // A wrong opcode or end marker returns null, not an empty list.
        if (type != 0x25 || end != 0x52)
            return null;

        // Always builds exactly six items, one per 14-byte slot starting at offset 1.
        for (int i = 0; i < 6; i++) {
            TimerDetailItem item = new TimerDetailItem();
            // 设置计时器是否激活
            item.active = buffer[offset++] == (byte) 0xf0;
            // 设置计时器年份
            item.year = buffer[offset++] & 0xff;
            // 设置计时器月份
            item.month = buffer[offset++] & 0xff;
            // 设置计时器日期
            item.day = buffer[offset++] & 0xff;
            // 设置计时的小时，24小时制
            item.hour = buffer[offset++] & 0xff;
            // 设置计时器分钟，24小时制
            item.minute = buffer[offset++] & 0xff;
            // 设置计时器的秒
            item.second = buffer[offset++] & 0xff;
            // 设置星期品
            item.weekMask = buffer[offset++];
            // 设置执行命令
            item.command = buffer[offset++];
            // 颜色通道A
            item.channelA = buffer[offset++];
            // 颜色通道B
            item.channelB = buffer[offset++];
            // 颜色通道C
            item.channelC = buffer[offset++];
            // 颜色通道D
            item.channelD = buffer[offset++];
            // 计时器是否激活
            item.enabled = buffer[offset++] == (byte) 0xf0;

            // A slot with year 0xff or an out-of-range month, day, hour, minute or second has its
            // date, time and weekMask zeroed, but keeps active, enabled, command and channel
            // bytes; an erased slot of all 0xff bytes reads year 255 and is cleared this way.
            if ((item.year) == 0xff || (item.month) > 12 || (item.day) > 31 ||
                    (item.hour) > 23 || (item.minute) > 59 || (item.second) > 59) {
                item.year = 0;
                item.weekMask = 0;
                item.month = 0;
                item.day = 0;
                item.hour = 0;
                item.minute = 0;
                item.second = 0;
            }
            result.add(item);
        }
        return result;
    }

    /**
     * 解析所有计时器信息
     * <p>
     * 用于12月矫正
     */
    public static ArrayList<TimerDetailItem> parseTimersMonthFix(byte[] buffer) {
        // The phone's month is sampled once per call, so all six slots are judged against the same
        // month.
        Calendar cnowtime = Calendar.getInstance();
        int nowmonth = cnowtime.get(Calendar.MONTH) + 1;
        int offset = 1;
        int type = buffer[0];
        int end = buffer[86];
        ArrayList<TimerDetailItem> result = new ArrayList<>();
        // A wrong opcode or end marker returns null, as in parseTimers.
        if (type != 0x25 || end != 0x52)
            return null;

        for (int i = 0; i < 6; i++) {
            TimerDetailItem item = new TimerDetailItem();
            // 设置计时器是否激活
            item.active = buffer[offset++] == (byte) 0xf0;
            // 设置计时器年份
            item.year = buffer[offset++] & 0xff;
            // 设置计时器月份
            item.month = buffer[offset++] & 0xff;
            // Reverses buildTimerCommandMapped: month byte 1 becomes 12 only while the phone is in
            // December, and since this happens before the range check, 12 passes it.
            if (item.month == 1) {
                // 当前为12月时，设备返回的1月按12月处理
                if (nowmonth == 12) {
                    item.month = 12;
                }
            }
            // 设置计时器日期
            item.day = buffer[offset++] & 0xff;
            // 设置计时的小时，24小时制
            item.hour = buffer[offset++] & 0xff;
            // 设置计时器分钟，24小时制
            item.minute = buffer[offset++] & 0xff;
            // 设置计时器的秒
            item.second = buffer[offset++] & 0xff;
            // 设置星期品
            item.weekMask = buffer[offset++];
            // 设置执行命令
            item.command = buffer[offset++];
            // 颜色通道A
            item.channelA = buffer[offset++];
            // 颜色通道B
            item.channelB = buffer[offset++];
            // 颜色通道C
            item.channelC = buffer[offset++];
            // 颜色通道D
            item.channelD = buffer[offset++];
            // 计时器是否激活
            item.enabled = buffer[offset++] == (byte) 0xf0;

            if ((item.year) == 0xff || (item.month) > 12 || (item.day) > 31 ||
                    (item.hour) > 23 || (item.minute) > 59 || (item.second) > 59) {
                item.year = 0;
                item.weekMask = 0;
                item.month = 0;
                item.day = 0;
                item.hour = 0;
                item.minute = 0;
                item.second = 0;
            }
            result.add(item);
        }
        return result;
    }

    /**
     * 解析所有计时器信息
     */
    public static ArrayList<TimerDetailItem> parseTimersValidated(byte[] buffer) {
        int offset = 1;
        int type = buffer[0];
        int end = buffer[86];
        ArrayList<TimerDetailItem> result = new ArrayList<>();
        if (type != 0x25 || end != 0x52)
            return null;

        for (int i = 0; i < 6; i++) {
            TimerDetailItem item = new TimerDetailItem();
            // 设置计时器是否激活
            boolean active = buffer[offset++] == (byte) 0xf0;
            item.active = active;
            // 设置计时器年份
            int year = buffer[offset++] & 0xff;
            item.year = year;
            // 设置计时器月份
            int month = buffer[offset++] & 0xff;
            item.month = month;
            // 设置计时器日期
            int day = buffer[offset++] & 0xff;
            item.day = day;
            // 设置计时的小时，24小时制
            int hour = buffer[offset++] & 0xff;
            item.hour = hour;
            // 设置计时器分钟，24小时制
            int minute = buffer[offset++] & 0xff;
            item.minute = minute;
            // 设置计时器的秒
            int second = buffer[offset++] & 0xff;
            item.second = second;
            // 设置星期品
            byte weekMask = buffer[offset++];
            item.weekMask = weekMask;
            // 设置执行命令
            byte command = buffer[offset++];
            item.command = command;
            // 颜色通道A
            byte channelA = buffer[offset++];
            item.channelA = channelA;
            // 颜色通道B
            byte channelB = buffer[offset++];
            item.channelB = channelB;
            // 颜色通道C
            byte channelC = buffer[offset++];
            item.channelC = channelC;
            // 颜色通道D
            byte channelD = buffer[offset++];
            item.channelD = channelD;
            // 计时器是否激活
            item.enabled = buffer[offset++] == (byte) 0xf0;

            // 无效时间或特定的未激活默认数据视为空计时器
            if ((item.year) == 0xff || (item.month) > 12 || (item.day) > 31 ||
                    (item.hour) > 23 ||
                    (item.minute) > 59 ||
                    (item.second) > 59 || (!active && hour == 13 && minute == 1 && command == 65 &&
                    year == 0 && month == 0 && day == 0 && second == 30 && channelA == -1 && channelB == 0 &&
                    channelC == -128 && channelD == 0 && weekMask == 126)) {
                // Besides invalid times, this clears one inactive slot whose fields all match a
                // fixed pattern: zero date, hour 13, minute 1, second 30, command 65, weekMask 126
                // and channels -1, 0, -128, 0, where the signed -1 and -128 match raw bytes 0xff
                // and 0x80.
                item.year = 0;
                item.weekMask = 0;
                item.month = 0;
                item.day = 0;
                item.hour = 0;
                item.minute = 0;
                item.second = 0;
            }

            result.add(item);
        }
        return result;
    }

    public static ColorTempDeviceStateInfo parseColorTempState(byte[] bytes) {
        // No length check is made, so input shorter than 12 bytes throws before the marker test;
        // unmatched markers return null.
        ColorTempDeviceStateInfo device = null;
        if (bytes[0] == 0x66 && bytes[11] == (byte) 0x99) {
            device = new ColorTempDeviceStateInfo();
            if (bytes[2] == 0x23) {
                device.setPowerOn(true);
            } else {
                device.setPowerOn(false);
            }
            // Index 3 maps four codes to warm values 0 to 3; any other code gives -1.
            if (bytes[3] == 0x3a) {
                device.setWarmValue(0);
            } else if (bytes[3] == 0x4a) {
                device.setWarmValue(1);
            } else if (bytes[3] == 0x3c) {
                device.setWarmValue(2);
            } else if (bytes[3] == 0x4c) {
                device.setWarmValue(3);
            } else {
                device.setWarmValue(-1);
            }

            if (bytes[4] == 0x21) {
                device.setOnline(true);
            } else {
                device.setOnline(false);
            }

            // Cold value is 32 minus the unsigned byte, e.g. raw 0x1f gives 1 and raw 0 gives 32.
            device.setColdValue(32 - (bytes[5] & 0xff));
            // Mode, brightness, speed and level are read unsigned from indexes 6, 7, 9 and 1;
            // indexes 8, 10 and 11's payload are not read.
            device.setMode(bytes[6] & 0xff);
            device.setBrightness(bytes[7] & 0xff);
            device.setSpeed(bytes[9] & 0xff);
            device.setLevel(bytes[1] & 0xff);
        }
        return device;
    }

    /**
     * 构建设置设备参数的命令，类似于 0x56, a, 0xaa
     *
     * @param a 命令参数A
     */
    public static byte[] buildValueCommand(int a) {
        // Frame is 0x56, a, 0xaa; a keeps only its low 8 bits, so 256 sends 0.
        byte[] result = new byte[3];
        result[0] = (byte) 0x56;
        result[1] = (byte) a;
        result[2] = (byte) 0xaa;
        return result;
    }

    /**
     * 构建反转等级值命令
     *
     * @param b 等级
     */
    public static byte[] buildInverseLevelCommand(int a, int b) {
        byte[] result = new byte[4];
        result[0] = (byte) 0xbb;
        result[1] = (byte) a;
        // Sends 31 - b, so b 0 sends 31 and b 31 sends 0; buildLevelCommand uses the same 0xbb ...
        // 0x44 frame with b unchanged.
        result[2] = (byte) (31 - b);
        result[3] = (byte) 0x44;
        return result;
    }

    public static byte[] buildLevelCommand(int a, int b) {
        byte[] result = new byte[4];
        result[0] = (byte) 0xbb;
        result[1] = (byte) a;
        result[2] = (byte) b;
        result[3] = (byte) 0x44;
        return result;
    }

    /**
     * Four-byte 0x56 frame with two payload bytes; buildPaddedPairCommand sends the same two
     * values padded to seven bytes with three zeros.
     */
    public static byte[] buildPairCommand(int warm, int cool) {
        byte[] result = new byte[4];
        result[0] = (byte) 0x56;
        result[1] = (byte) warm;
        result[2] = (byte) cool;
        result[3] = (byte) 0xaa;
        return result;
    }

    public static byte[] buildPaddedPairCommand(int warm, int cool) {
        byte[] result = new byte[7];
        result[0] = (byte) 0x56;
        result[1] = (byte) warm;
        result[2] = (byte) cool;

        result[3] = (byte) 0x0;
        result[4] = (byte) 0x0;
        result[5] = (byte) 0x0;
        result[6] = (byte) 0xaa;
        return result;
    }

    public static byte[] buildColorFrame(int[] colors, int level, int deviceID) {
        // 53 bytes: 0x99, sixteen RGB triples in indexes 1 to 48, level at 49, mode code at 50,
        // then 0xff and 0x66.
        byte[] result = new byte[53];
        int offset = 0;
        // Level is inverted here, so 0 sends 31 and 31 sends 0; buildColorFrameDirect writes it
        // unchanged.
        level = 31 - level;
        result[offset++] = (byte) 0x99;
        // colors must hold at least 16 entries; a fully transparent entry is sent as the
        // placeholder triple 1, 2, 3 instead of its RGB.
        for (int i = 0; i < 16; i++) {
            int color = colors[i];
            if (Color.alpha(color) == 0) {
                result[offset++] = (byte) 1;
                result[offset++] = (byte) 2;
                result[offset++] = (byte) 3;
            } else {
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                result[offset++] = (byte) r;
                result[offset++] = (byte) g;
                result[offset++] = (byte) b;
            }
        }
        result[49] = (byte) level;
        // Mode code is 0x3a for the default id, 0x3b for jump and 0x3c for strobe; any other id
        // falls back to 0x3a.
        if (deviceID == DefaultData.defaultModeId) {
            result[50] = (byte) 0x3a;
        } else if (deviceID == DefaultData.jumpModeType) {
            result[50] = (byte) 0x3b;
        } else if (deviceID == DefaultData.strobeModeType) {
            result[50] = (byte) 0x3c;
        } else {
            result[50] = (byte) 0x3a;
        }

        result[51] = (byte) 0xff;
        result[52] = (byte) 0x66;
        return result;
    }


    /**
     * Identical to buildColorFrame except the level goes into index 49 without the 31 - level
     * inversion.
     */
    public static byte[] buildColorFrameDirect(int[] colors, int level, int deviceID) {
        byte[] result = new byte[53];
        int offset = 0;
        result[offset++] = (byte) 0x99;
        for (int i = 0; i < 16; i++) {
            int color = colors[i];
            if (Color.alpha(color) == 0) {
                result[offset++] = (byte) 1;
                result[offset++] = (byte) 2;
                result[offset++] = (byte) 3;
            } else {
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                result[offset++] = (byte) r;
                result[offset++] = (byte) g;
                result[offset++] = (byte) b;
            }
        }
        result[49] = (byte) level;
        if (deviceID == DefaultData.defaultModeId) {
            result[50] = (byte) 0x3a;
        } else if (deviceID == DefaultData.jumpModeType) {
            result[50] = (byte) 0x3b;
        } else if (deviceID == DefaultData.strobeModeType) {
            result[50] = (byte) 0x3c;
        } else {
            result[50] = (byte) 0x3a;
        }

        result[51] = (byte) 0xff;
        result[52] = (byte) 0x66;
        return result;
    }


    public static byte[] buildEffectCommand(int red, int green, int blue) {
        byte[] result = new byte[6];
        // Opcode 0x78 frames here all close with 0xee, just as 0x56 frames close with 0xaa and
        // 0x57 frames with 0x75.
        result[0] = (byte) 0x78;
        result[1] = (byte) red;
        result[2] = (byte) green;
        result[3] = (byte) blue;
        result[4] = (byte) 0x0;
        result[5] = (byte) 0xee;
        return result;
    }

    /**
     * Seven-byte form with 0xf0 at index 5; it yields the same bytes as buildEffectCommandAlt.
     */
    public static byte[] buildEffectCommandPadded(int red, int green, int blue) {
        byte[] result = new byte[7];
        result[0] = (byte) 0x78;
        result[1] = (byte) red;
        result[2] = (byte) green;
        result[3] = (byte) blue;

        result[4] = (byte) 0x0;
        result[5] = (byte) 0xf0;
        result[6] = (byte) 0xee;
        return result;
    }

    public static byte[] buildQueryCommand() {
        // Parameterless frames like this return a new array holding the same bytes on each call.
        byte[] result = new byte[3];
        result[0] = (byte) 0xef;
        result[1] = (byte) 0x01;
        result[2] = (byte) 0x77;
        return result;
    }

    public static byte[] buildQueryTimeCommand() {
        byte[] result = new byte[4];
        result[0] = (byte) 0x12;
        result[1] = (byte) 0x1a;
        result[2] = (byte) 0x1b;
        result[3] = (byte) 0x21;
        return result;
    }

    public static byte[] buildQueryTimersCommand() {
        byte[] result = new byte[4];
        result[0] = (byte) 0x24;
        result[1] = (byte) 0x2a;
        result[2] = (byte) 0x2b;
        result[3] = (byte) 0x42;
        return result;
    }

    public static byte[] buildAdjustCommand(int red, int green, int blue) {
        byte[] result = new byte[6];
        // Six-byte 0x56 frame with a zero at index 4; the seven-byte 0x56 variants insert a mode
        // byte before 0xaa.
        result[0] = (byte) 0x56;
        result[1] = (byte) red;
        result[2] = (byte) green;
        result[3] = (byte) blue;
        result[4] = (byte) 0x0;
        result[5] = (byte) 0xaa;
        return result;
    }

    public static byte[] buildChecksummedCommand(int red, int green, int blue, int white) {
        byte[] result = new byte[8];
        result[0] = (byte) 0x31;
        result[1] = (byte) red;
        result[2] = (byte) green;
        result[3] = (byte) blue;
        result[4] = (byte) white;
        result[5] = (byte) 0x0;
        result[6] = (byte) 0x0;
        // The checksum covers indexes 0 to 6 and goes in index 7; e.g. red 0x10 with the other
        // values 0 gives 0x31 + 0x10 = 0x41.
        byte checksum = computeChecksum(result, result.length - 1);
        result[7] = checksum;
        return result;
    }

    /**
     * Yields the same bytes as buildExtendedCommandAlt.
     */
    public static byte[] buildExtendedCommand(int red, int green, int blue) {
        byte[] result = new byte[7];
        result[0] = (byte) 0x56;
        result[1] = (byte) red;
        result[2] = (byte) green;
        result[3] = (byte) blue;
        result[4] = (byte) 0x0;
        result[5] = (byte) 0xf0;
        result[6] = (byte) 0xaa;
        return result;
    }

    /**
     * Eight-byte 0x57 frame: RGB, two zeros, 0xf0, then 0x75; buildWideBrightnessCommand uses this
     * frame with brightness at index 4 and 0x0f at index 6.
     */
    public static byte[] buildWideCommand(int red, int green, int blue) {
        byte[] result = new byte[8];
        result[0] = (byte) 0x57;
        result[1] = (byte) red;
        result[2] = (byte) green;
        result[3] = (byte) blue;
        result[4] = (byte) 0x0;
        result[5] = (byte) 0x0;
        result[6] = (byte) 0xf0;
        result[7] = (byte) 0x75;
        return result;
    }

    /**
     * mode is already a byte and is sent as given, while the int values keep only their low 8
     * bits.
     */
    public static byte[] buildCustomCommand(int red, int green, int blue, int white, byte mode) {
        byte[] result = new byte[7];
        result[0] = (byte) 0x56;
        result[1] = (byte) red;
        result[2] = (byte) green;
        result[3] = (byte) blue;
        result[4] = (byte) white;
        result[5] = mode;
        result[6] = (byte) 0xaa;
        return result;
    }

    /**
     * Same layout as buildCustomCommand under the 0x78 opcode with 0xee closing.
     */
    public static byte[] buildCustomEffectCommand(int red, int green, int blue, int white, byte mode) {
        byte[] result = new byte[7];
        result[0] = (byte) 0x78;
        result[1] = (byte) red;
        result[2] = (byte) green;
        result[3] = (byte) blue;
        result[4] = (byte) white;
        result[5] = mode;
        result[6] = (byte) 0xee;
        return result;
    }

    public static byte[] buildExtendedCommandAlt(int red, int green, int blue) {
        byte[] result = new byte[7];
        result[0] = (byte) 0x56;
        result[1] = (byte) red;
        result[2] = (byte) green;
        result[3] = (byte) blue;
        result[4] = (byte) 0x0;
        result[5] = (byte) 0xf0;
        result[6] = (byte) 0xaa;
        return result;
    }

    public static byte[] buildFourParamCommand(int red, int green, int blue, int white) {
        byte[] result = new byte[7];
        result[0] = (byte) 0x56;
        result[1] = (byte) red;
        result[2] = (byte) green;
        result[3] = (byte) blue;
        result[4] = (byte) white;
        // Fixed 0x5a sits at index 5, where other 0x56 frames carry 0xf0, 0x0f or a caller-given
        // mode.
        result[5] = (byte) 0x5a;
        result[6] = (byte) 0xaa;
        return result;
    }

    public static byte[] buildEffectCommandAlt(int red, int green, int blue) {
        byte[] result = new byte[7];
        result[0] = (byte) 0x78;
        result[1] = (byte) red;
        result[2] = (byte) green;
        result[3] = (byte) blue;
        result[4] = (byte) 0x0;
        result[5] = (byte) 0xf0;
        result[6] = (byte) 0xee;
        return result;
    }

    public static byte[] buildBrightnessCommand(int brightness) {
        // RGB zeros with brightness at index 4 and 0x0f at index 5; buildBrightnessCommandAlt
        // yields identical bytes, since 0xf and 0x0f are the same value.
        return new byte[]{(byte) 0x56, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) brightness, (byte) 0xf, (byte) 0xaa};
    }

    public static byte[] buildBrightnessCommandAlt(int brightness) {
        return new byte[]{(byte) 0x56, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) brightness, (byte) 0x0f, (byte) 0xaa};
    }

    public static byte[] buildWideBrightnessCommand(int brightness) {
        return new byte[]{(byte) 0x57, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) brightness, (byte) 0x0, (byte) 0x0f,
                (byte) 0x75};
    }
}
