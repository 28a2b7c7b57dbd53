/*
 * Models a device timer that fires once at a calendar date and time, or every day at a time, and
 * carries it between Android components as a Parcelable. Month is kept 1-based while Calendar is
 * 0-based, so each conversion adds or subtracts one. For a daily timer setTime zeroes the date and
 * keeps only hour and minute. For a one-shot it picks the next future occurrence, so isEveryDay
 * must be set before setTime; setEveryDayRecalc does both in one call. The start, end, week mask
 * and action getters supply the values for the device timer event.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class CDTimer implements Parcelable{

    String uniId;
    String deviceUniId;

    int year;
    int month;
    int day;
    int hour;
    int minute;

    boolean isEveryDay;
    boolean isTurnOn;

    /**
     * Reads fields in exactly the order writeToParcel writes them. The two flags come back as
     * bytes, where any nonzero value means true.
     */
    public static final Creator<CDTimer> CREATOR = new Creator<CDTimer>() {
        @Override
        public CDTimer createFromParcel(Parcel in) {
            CDTimer timer = new CDTimer();
            timer.uniId = in.readString();
            timer.deviceUniId = in.readString();
            timer.year = in.readInt();
            timer.month = in.readInt();
            timer.day = in.readInt();
            timer.hour = in.readInt();
            timer.minute = in.readInt();
            timer.isEveryDay = in.readByte() != 0;
            timer.isTurnOn = in.readByte() != 0;
            return timer;
        }

        @Override
        public CDTimer[] newArray(int size) {
            return new CDTimer[size];
        }
    };

    /**
     * Calendar.MONTH is 0-based, hence +1. add rolls the date over, so 23:50 plus 15 gives 00:05
     * the next day.
     */
    public static CDTimer fromNowPlusMinutes(int minutes) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, minutes);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        // uniId and deviceUniId are left null here.
        CDTimer timer = new CDTimer();
        timer.year = year;
        timer.month = month;
        timer.day = day;
        timer.hour = hour;
        timer.minute = minute;
        timer.isTurnOn = false;
        timer.isEveryDay = false;
        return timer;
    }

    /**
     * A daily timer always counts as in the future. A one-shot is compared at second zero of its
     * minute, so a timer at 10:30 checked at 10:30:20 returns false. An exactly equal time also
     * returns false.
     */
    public boolean isInFuture() {

        if (!this.isEveryDay) {
            Calendar cal = Calendar.getInstance();
            Calendar calTimer = Calendar.getInstance();
            calTimer.set(Calendar.YEAR, this.year);
            calTimer.set(Calendar.MONTH, this.month - 1);
            calTimer.set(Calendar.DAY_OF_MONTH, this.day);
            calTimer.set(Calendar.HOUR_OF_DAY, this.hour);
            calTimer.set(Calendar.MINUTE, this.minute);
            calTimer.set(Calendar.SECOND, 0);
            long timer = calTimer.getTimeInMillis();
            long now = cal.getTimeInMillis();
            if (timer <= now) {
                return false;
            }
        }
        return true;
    }

    public int getDay() {
        return day;
    }

    public String getDeviceUniId() {
        return deviceUniId;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getMonth() {
        return month;
    }

    public String getUniId() {
        return uniId;
    }

    public int getYear() {
        return year;
    }

    public boolean isEveryDay() {
        return isEveryDay;
    }

    public boolean isTurnOn() {
        return isTurnOn;
    }

    // Values of the FE03 timer event (DeviceCommands.setTimers): the event starts at hour:minute;
    // a turn-on timer has no stop (all-day, FF), a turn-off timer stops at the same time; every
    // day repeats (02), otherwise once (01). The event has no weekday byte: the mask goes to stopDay.
    public int getStartHour() {
        return hour;
    }

    public int getStartMinute() {
        return minute;
    }

    public int getEndHour() {
        return hour;
    }

    public int getEndMinute() {
        return minute;
    }

    /**
     * 0x7F sets the seven low bits, one per weekday, so a daily timer covers the whole week and a
     * one-shot sends no days.
     */
    public int getWeekMask() {
        return isEveryDay ? 0x7F : 0;
    }

    public boolean getStartAction() {
        return isEveryDay;
    }

    public boolean getEndAction() {
        return isTurnOn;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setDeviceUniId(String deviceUniId) {
        this.deviceUniId = deviceUniId;
    }

    public void setEveryDay(boolean everyDay) {
        isEveryDay = everyDay;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    /**
     * Daily timers zero year, month and day and keep only the time. Otherwise the time is placed
     * on today and moved one day on when it is not after now. At 14:00, setTime(9, 15) yields
     * tomorrow 09:15, while setTime(18, 0) stays today. Calendar rolls month and year too, so
     * 23:00 on 31 December set to 08:00 becomes 1 January of the next year.
     */
    public void setTime(int hour, int minute) {
        if (isEveryDay) {
            this.year = 0;
            this.month = 0;
            this.day = 0;
            this.hour = hour;
            this.minute = minute;
        } else {
            Calendar cal = Calendar.getInstance();
            Calendar calTimer = Calendar.getInstance();
            calTimer.set(Calendar.HOUR_OF_DAY, hour);
            calTimer.set(Calendar.MINUTE, minute);
            calTimer.set(Calendar.SECOND, 0);

            long timer = calTimer.getTimeInMillis();
            long now = cal.getTimeInMillis();
            if (timer <= now) {
                // 表示是第二天的CDTimer
                calTimer.add(Calendar.DATE,1);

            }
            this.year = calTimer.get(Calendar.YEAR);
            this.month = calTimer.get(Calendar.MONTH) + 1;
            this.day = calTimer.get(Calendar.DAY_OF_MONTH);
            this.hour = calTimer.get(Calendar.HOUR_OF_DAY);
            this.minute = calTimer.get(Calendar.MINUTE);
        }
    }

    /**
     * Reapplies the current hour and minute after the flag changes. Switching to daily clears the
     * date, and switching to one-shot gives the next future date.
     */
    public void setEveryDayRecalc(boolean isLoop) {
        this.isEveryDay = isLoop;
        this.setTime(hour, minute);
    }

    public void setTurnOn(boolean turnOn) {
        isTurnOn = turnOn;
    }

    public void setUniId(String uniId) {
        this.uniId = uniId;
    }

    public void setYear(int year) {
        this.year = year;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the format that CREATOR reads, so adding or reordering a field needs
     * the same change in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uniId);
        dest.writeString(deviceUniId);
        dest.writeInt(year);
        dest.writeInt(month);
        dest.writeInt(day);
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeByte((byte) (isEveryDay ? 1 : 0));
        dest.writeByte((byte) (isTurnOn ? 1 : 0));
    }
}
