/*
 * Provides static helpers: one classifies a model string as known or unknown by its name prefix,
 * and the other turns a count of seconds into localized text showing only the largest units.
 */
package com.Welrerio.LEDBluetoothV2.Common;

import android.content.Context;

import com.Welrerio.LEDBluetoothV2.R;

public class DeviceUtils {

    public static boolean isUnknownDevice(String modelString) {
        // The listed LED prefixes return false, while "FluxBlue" and any other string return true.
        // Matching is case-sensitive, and a null string throws NullPointerException.
        if (modelString.startsWith("LEDBlue"))
            return false;
        else if (modelString.startsWith("LEDSpeaker"))
            return false;
        else if (modelString.startsWith("LEDBLE"))
            return false;
        else if (modelString.startsWith("LEDShoe"))
            return false;
        else if (modelString.startsWith("TIBURN"))
            return false;
        else if (modelString.startsWith("FluxBlue"))
            return true;

        return true;
    }


    public static String formatDuration(int secondsRemaining, Context con) {
        // Splits the seconds into days, hours, minutes and seconds. For example, 90061 gives 1
        // day, 1 hour, 1 minute and 1 second, and the output shows only days, hours and minutes.
        int days = secondsRemaining / (60 * 60 * 24);
        int rest = secondsRemaining % (60 * 60 * 24);

        int hours = rest / (60 * 60);
        rest = rest % (60 * 60);


        int minutes = rest / 60;
        rest = rest % 60;
        int seconds = rest;

        if(days > 0) {
            return String.valueOf(days) + " " + con.getString(R.string.TIMER_SUN_days) + ", " + String.valueOf(hours) + " " + con.getString(R.string.TIMER_SUN_hours) + ", " + String.valueOf(minutes) + " " + con.getString(R.string.TIMER_SUN_minute);
        }

        if(hours > 0) {
            return String.valueOf(hours) + " " + con.getString(R.string.TIMER_SUN_hours) + ", " + String.valueOf(minutes) + " " + con.getString(R.string.TIMER_SUN_minute);
        }

        if(minutes > 0) {
            return String.valueOf(minutes) + " " + con.getString(R.string.TIMER_SUN_minute);
        }

        // Seconds are shown only when the total is under a minute, so 0 yields "0" followed by the
        // seconds label.
        return String.valueOf(seconds) + " " + con.getString(R.string.TIMER_SUN_seconds);
    }
}
