/*
 * Converts a step size and a step interval into a total duration, then draws a line from 0 to 100
 * or from 100 to 0 through setLine.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Graph of a stepped sunrise/sunset: the level changes by changeValue (of 255) every intervalValue
 * seconds, rising from 0 for a sunrise and falling from full for a sunset.
 */
public class TimeLineView extends TimeLineChangeView {
    public TimeLineView(Context context) {
        super(context);
    }

    public TimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTimeLine(int changeValue, int intervalValue, boolean sunrise, int hour, int minute) {
        // Counts the steps needed to cover 255: a change of 10 gives ceil(25.5) = 26 steps, and
        // with a 60-second interval the line spans 1560 s. A change of 0 or less counts as 1.
        int steps = (int) Math.ceil(255.0F / Math.max(1, changeValue));
        setLine(sunrise ? 0 : 100, sunrise ? 100 : 0, steps * intervalValue, hour, minute);
    }
}
