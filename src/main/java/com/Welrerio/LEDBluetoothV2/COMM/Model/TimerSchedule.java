/*
 * Pairs a Calendar time with a list of timer detail items.
 */
package com.Welrerio.LEDBluetoothV2.COMM.Model;

import java.util.ArrayList;
import java.util.Calendar;

public class TimerSchedule {

    public Calendar time;
    public ArrayList<TimerDetailItem> items;

}
