/*
 * Converts between Date and text in two ways: a fixed US-locale pattern for parsing and
 * formatting, and the phone's own date and time settings through the Context overloads. The
 * one-argument formatDateTime gives the same text as format.
 */
package app.bytes;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time texts: the fixed "yyyy-MM-dd HH:mm:ss" form, and the phone's own date and time forms.
 */
public class TimeFormatter {

    /**
     * Used with Locale.US so that digits and separators stay the same whatever language the phone
     * uses.
     */
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static Date parse(String text) {
        try {
            // A new SimpleDateFormat is made on each call, so no instance is shared between
            // threads. Text that does not match the pattern returns null.
            return new SimpleDateFormat(PATTERN, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String format(Date date) {
        return new SimpleDateFormat(PATTERN, Locale.US).format(date);
    }

    public static String formatDateTime(Date date) {
        return format(date);
    }

    public static String formatDateTime(Context context, Date date) {
        // Uses the phone's short date form and its 12- or 24-hour time setting, joined by one
        // space.
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    public static String formatTime(Context context, int hour, int minute) {
        // Starts from the current moment and sets only the hour and minute, so today's date and
        // the current seconds stay in the Date that gets formatted.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return DateFormat.getTimeFormat(context).format(calendar.getTime());
    }
}
