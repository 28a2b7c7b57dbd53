/*
 * Holds one timer slot for an LED device: a date and time, a weekday bitmask, an enabled flag, a
 * command byte with four channel bytes, an extra byte, a label, six flag bytes and a random UUID.
 * Factory methods build disabled one-shot items a number of minutes ahead. setTime and
 * setTimeAndWeekdays turn an hour and minute plus a weekday selection into either a concrete next
 * date (no day selected) or a date-less repeating entry. getWeekdays and toWeekMask convert
 * between the mask and a seven-entry, Monday-first array. Being Parcelable, writeToParcel and
 * createFromParcel must list the fields in the same order.
 */
package com.Welrerio.LEDBluetoothV2.COMM.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.UUID;

public class TimerDetailItem implements Parcelable {

    public boolean active = true;

    //date and time
    public int year =0;
    /**
     * Together with year and day, month is 1-based and year holds an offset from 2000 (2000+n is
     * stored as n); repeating timers keep all three date fields at 0.
     */
    public int month =0;
    public int day =0;
    public int hour =0;
    public int minute =0;
    public int second =0;

    /**
     * Bit 0 is never set; getWeekdays reads bit 1 as Monday through bit 7 as Sunday.
     */
    public byte weekMask = 0; //bits 1..7 mark the selected weekdays

    public byte command = 0;
    public byte channelA = 0;
    public byte channelB = 0;
    public byte channelC = 0;
    public byte channelD = 0;
    /**
     * Unlike active, this flag has no initializer, so a new item starts disabled.
     */
    public boolean enabled;

    /**
     * The empty default never survives construction, because the constructor assigns a random UUID
     * string.
     */
    public String uuid = "";

    public String label = "";
    /**
     * Only setChannelsWithExtra sets this field, and neither setEnabled nor setEnabledWithDefaults
     * clears it.
     */
    public byte extra = 0;

    public byte flagA = 0;
    public byte flagB = 0;
    public byte flagC = 0;
    public byte flagD = 0;
    public byte flagE = 0;
    public byte flagF = 0;

    // Speaker-bulb frames (BulbCommands.parseTimerList): true when the slot carries a command (command != 0).
    public boolean commandActive;



    /**
     * Every instance gets a fresh random UUID here, including one rebuilt from a Parcel;
     * createFromParcel then overwrites it with the stored value.
     */
    public TimerDetailItem() {
        uuid = UUID.randomUUID().toString();
    }

    /**
     * For an empty array both allTrue and noneTrue return true, so setTimeAndWeekdays treats an
     * empty selection as a one-shot timer.
     */
    public static boolean allTrue (boolean[] arr) {
        for(boolean b : arr) if(!b) return false;
        return true;
    }
    public static boolean noneTrue (boolean[] arr) {
        for(boolean b : arr) if(b) return false;
        return true;
    }

    /**
     * Reads the current local time plus the given minutes, and Calendar carries overflow into the
     * hour, day, month and year. For example, adding 90 minutes at 23:00 gives 00:30 on the next
     * day.
     */
    public static TimerDetailItem createAfterMinutes(int minutes) {
        Calendar cL = Calendar.getInstance();
        cL.add(Calendar.MINUTE, minutes);

        // Stored as an offset from 2000 to match the item's date encoding; isInFuture adds the
        // 2000 back.
        int year = cL.get(Calendar.YEAR) - 2000;
        // Calendar.MONTH is 0-based, so 1 is added to store January as 1.
        int month = cL.get(Calendar.MONTH) + 1;
        int day = cL.get(Calendar.DATE);

        int hour = cL.get(Calendar.HOUR_OF_DAY);
        int min = cL.get(Calendar.MINUTE);
        int sec = cL.get(Calendar.SECOND);

        TimerDetailItem newItem = new TimerDetailItem();
        newItem.year = year;
        newItem.month = month;
        newItem.day = day;

        newItem.hour = hour;
        newItem.minute = min;
        newItem.second = sec;

        newItem.weekMask = 0;
        newItem.command = 0;
        // The item comes back disabled with command 0 and no weekdays, so the caller still has to
        // set channels and enable it.
        newItem.enabled = false;

        return newItem;
    }

    /**
     * Works like createAfterMinutes, except that seconds are forced to 0 and the command and
     * channelD take the same values that setEnabledWithDefaults uses when disabling (65 and -1).
     */
    public static TimerDetailItem createAfterMinutesWithoutSeconds(int minutes) {
        Calendar cL = Calendar.getInstance();
        cL.add(Calendar.MINUTE, minutes);

        int year = cL.get(Calendar.YEAR) - 2000;
        int month = cL.get(Calendar.MONTH) + 1;
        int day = cL.get(Calendar.DATE);

        int hour = cL.get(Calendar.HOUR_OF_DAY);
        int min = cL.get(Calendar.MINUTE);

        TimerDetailItem newItem = new TimerDetailItem();
        newItem.year = year;
        newItem.month = month;
        newItem.day = day;

        newItem.hour = hour;
        newItem.minute = min;
        newItem.second = 0;

        newItem.weekMask = 0;
        newItem.command = 0;
        newItem.enabled = false;

        newItem.command = 65;
        newItem.channelD = -1;

        return newItem;
    }




    /**
     * Calculate a byte Mask from array of boolean
     * @param days selected days, index 0 maps to bit 1
     * @return bitmask for Weekday
     */
    private byte toWeekMask(boolean[] days) {

        // Entry i of the array sets bit i+1. For example,
        // {true,false,true,false,false,false,false} sets bits 1 and 3, giving 2|8 = 10.
        byte mask = 0;
        int index = 1;
        for(boolean b : days) {
            if(b) {
                // For the seventh entry, 1<<7 is 128, which becomes -128 as a byte but still sets
                // bit 7. An eighth or later entry gives 256 or more, and masking with 0xFF leaves
                // 0, so it adds nothing.
                int and = 1<<index;
                byte maskAdd = (byte)(and & 0xFF);
                mask |= maskAdd;
            }
            index++;
        }
        return mask;
    }

    public boolean[] getWeekdays() {

        // For Sunday, (byte)Math.pow(2,7) is -128. A weekMask with bit 7 set is also negative and
        // sign-extends the same way, so the equality still matches.
        boolean mon = (weekMask & (byte)Math.pow(2,1)) == (byte)Math.pow(2,1);
        boolean tue = (weekMask & (byte)Math.pow(2,2)) == (byte)Math.pow(2,2);
        boolean wed = (weekMask & (byte)Math.pow(2,3)) == (byte)Math.pow(2,3);
        boolean thu = (weekMask & (byte)Math.pow(2,4)) == (byte)Math.pow(2,4);
        boolean fri = (weekMask & (byte)Math.pow(2,5)) == (byte)Math.pow(2,5);
        boolean sat = (weekMask & (byte)Math.pow(2,6)) == (byte)Math.pow(2,6);
        boolean sun = (weekMask & (byte)Math.pow(2,7)) == (byte)Math.pow(2,7);

        boolean[] day = new boolean[] {mon, tue, wed, thu, fri, sat, sun};
        return day;
    }

    /**
     * A one-shot item (no weekday bit set) is rebuilt from its stored date and compared with now,
     * while any item with a weekday bit counts as in the future.
     */
    public boolean isInFuture() {
        if(TimerDetailItem.noneTrue(getWeekdays()) ) {
            Calendar currentTime = Calendar.getInstance();

            Calendar cL = Calendar.getInstance();
            // Reverses the stored encoding: the year offset gets 2000 added back and the 1-based
            // month loses 1 for Calendar.
            cL.set(Calendar.YEAR, year + 2000);
            cL.set(Calendar.MONTH, month - 1);
            cL.set(Calendar.DATE, day);
            cL.set(Calendar.HOUR_OF_DAY, hour);
            cL.set(Calendar.MINUTE, minute);
            cL.set(Calendar.SECOND, second);

            //a one-shot timer is in the future only if its date is after now
            return cL.getTimeInMillis() > currentTime.getTimeInMillis();
        }

        //For repeating timers assume always in Future
        return true;

    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This leaves enabled, extra and the flags untouched.
     */
    public void setChannels(byte command, byte channelA, byte channelB, byte channelC, byte channelD) {

        this.command = command;
        this.channelA = channelA;
        this.channelB = channelB;
        this.channelC = channelC;
        this.channelD = channelD;

    }

    public void setChannelsWithExtra(byte command, byte channelA, byte channelB, byte channelC, byte channelD, byte extra) {

        this.command = command;
        this.channelA = channelA;
        this.channelB = channelB;
        this.channelC = channelC;
        this.channelD = channelD;
        this.extra = extra;

    }

    /**
     * Enabling keeps the current command and channels. Disabling zeroes the command and channels A
     * to D but leaves extra, label and the flags as they are.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        if(!enabled) {
            //reset the command and channels
            this.enabled = false;
            this.command = 0;
            this.channelA = 0;
            this.channelB = 0;
            this.channelC = 0;
            this.channelD = 0;
        }

    }

    /**
     * Enable/Disable; when disabled, resets the command to 65 and channelD to -1
     */
    public void setEnabledWithDefaults(boolean enabled) {
        // When disabled, the item ends up as createAfterMinutesWithoutSeconds builds it: command
        // 65, channelD -1, and channels A to C at 0.
        this.enabled = enabled;

        if(!enabled) {
            //reset the command and channels
            this.enabled = false;
            this.command = 65;
            this.channelA = 0;
            this.channelB = 0;
            this.channelC = 0;
            this.channelD = -1;
        }
    }

    /**
     * Set time to TimeItem, when enabled
     * @param hour hour of day
     * @param minute minute
     */
    public void setTime(int hour, int minute) {
        //maintain weekdays, set time
        setTimeAndWeekdays(hour, minute, getWeekdays());
    }

    /**
     * Set Weekdays and Time to TimeItem
     * @param hour hour of day
     * @param minute minute
     * @param weekdays selected days, index 0 maps to bit 1
     */
    public void setTimeAndWeekdays(int hour, int minute, boolean[] weekdays) {

        //if selected weekdays has no selected day, set the date for actual time
        if(TimerDetailItem.noneTrue(weekdays) ) {
            Calendar currentTime = Calendar.getInstance();

            Calendar cL = Calendar.getInstance();
            // The target is today at the given hour and minute with seconds cleared. A target at
            // or before now moves to tomorrow: with now at 18:30:20 and 18:30 requested, 18:30:00
            // today has passed, so the timer lands on 18:30 tomorrow.
            cL.set(Calendar.HOUR_OF_DAY, hour);
            cL.set(Calendar.MINUTE, minute);
            cL.set(Calendar.SECOND, 0);

            //for a past timer, set it to next day
            if(cL.getTimeInMillis() <= currentTime.getTimeInMillis() ) cL.add(Calendar.DATE, 1);


            // The possibly rolled-over date is stored in the item's encoding, with the year minus
            // 2000 and the month 1-based.
            int year = cL.get(Calendar.YEAR) - 2000;
            int month = cL.get(Calendar.MONTH) + 1;
            int day = cL.get(Calendar.DATE);
            int calHour = cL.get(Calendar.HOUR_OF_DAY);
            int calMin = cL.get(Calendar.MINUTE);
            int calSec = cL.get(Calendar.SECOND);

            this.year = year;
            this.month = month;
            this.day = day;

            this.hour = calHour;
            this.minute = calMin;
            this.second = calSec;
        } else if(TimerDetailItem.allTrue(weekdays)) {
            // Weekday timers carry no date, so year, month, day and second are 0. The all-days
            // branch and the mixed-selection branch store the same values.
            this.year = 0;
            this.month = 0;
            this.day = 0;
            this.hour = hour;
            this.minute = minute;
            this.second = 0;
        }
        else {
            //mixed weekday selection
            this.year = 0;
            this.month = 0;
            this.day = 0;
            this.hour = hour;
            this.minute = minute;
            this.second = 0;
        }

        // The mask is written after every branch, so a one-shot selection with no true entries
        // leaves the mask at 0 and a later isInFuture compares its date.
        this.weekMask = toWeekMask(weekdays);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as one byte, 1 or 0, and read back as true for any non-zero byte.
        dest.writeByte((byte)(active ? 1 : 0));
        dest.writeInt(year);
        dest.writeInt(month);
        dest.writeInt(day);
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeInt(second);

        dest.writeByte(weekMask);
        dest.writeByte(command);
        dest.writeByte(channelA);
        dest.writeByte(channelB);
        dest.writeByte(channelC);
        dest.writeByte(channelD);

        dest.writeByte((byte)(enabled ? 1 : 0));

        // createFromParcel reads these values in exactly this sequence, so a new field must be
        // added at the same position in both methods. commandActive is not written, so a copy read
        // back has it false.
        dest.writeString(this.uuid);

        dest.writeString(label);
        dest.writeByte(extra);

        //save the flags
        dest.writeByte(flagA);
        dest.writeByte(flagB);
        dest.writeByte(flagC);
        dest.writeByte(flagD);
        dest.writeByte(flagE);
        dest.writeByte(flagF);
    }

    public static final Parcelable.Creator<TimerDetailItem> CREATOR = new Parcelable.Creator<TimerDetailItem>() {

        @Override
        public TimerDetailItem createFromParcel(Parcel source)
        {
            TimerDetailItem retVal = new TimerDetailItem();
            // The read order mirrors writeToParcel field for field, and a mismatch would shift
            // every later value.
            retVal.active = source.readByte() != 0;
            retVal.year = source.readInt();
            retVal.month = source.readInt();
            retVal.day = source.readInt();
            retVal.hour = source.readInt();
            retVal.minute = source.readInt();
            retVal.second = source.readInt();
            retVal.weekMask = source.readByte();
            retVal.command = source.readByte();
            retVal.channelA = source.readByte();
            retVal.channelB = source.readByte();
            retVal.channelC = source.readByte();
            retVal.channelD = source.readByte();
            retVal.enabled = source.readByte() != 0;

            // This replaces the random UUID the constructor generated, so the item keeps its
            // identity across a Parcel round trip.
            retVal.uuid = source.readString();
            retVal.label = source.readString();
            retVal.extra = source.readByte();

            //read the flags
            retVal.flagA = source.readByte();
            retVal.flagB = source.readByte();
            retVal.flagC = source.readByte();
            retVal.flagD = source.readByte();
            retVal.flagE = source.readByte();
            retVal.flagF = source.readByte();

            return retVal;
        }

        @Override
        public TimerDetailItem[] newArray(int size)
        {
            return new TimerDetailItem[size];
        }
    };
}
