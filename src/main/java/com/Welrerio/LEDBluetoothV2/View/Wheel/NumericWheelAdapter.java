/*
 * Supplies the integers from min to max inclusive as wheel item texts, with each index offset from
 * min.
 */
package com.Welrerio.LEDBluetoothV2.View.Wheel;

import android.content.Context;

/** Numbers from min to max; format as for String.format (empty or null: plain number). */
public class NumericWheelAdapter extends WheelAdapter {
    private final int minValue;
    private final int maxValue;
    private final String format;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this(context, minValue, maxValue, null);
    }

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public int getItemsCount() {
        // Inclusive at both ends, so 0..59 gives 60 items.
        return maxValue - minValue + 1;
    }

    @Override
    protected CharSequence getItemText(int index) {
        int value = minValue + index;
        // For example, format "%02d" with min 0 turns index 5 into "05".
        return format == null || format.isEmpty() ? Integer.toString(value) : String.format(format, value);
    }
}
