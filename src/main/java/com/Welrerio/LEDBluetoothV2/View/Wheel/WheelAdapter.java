/*
 * Base class for wheel items. Subclasses give a count and a text for each index, and getItemView
 * wraps that text in a new single-line, centred, black TextView on every call.
 */
package com.Welrerio.LEDBluetoothV2.View.Wheel;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/** Text items for a WheelView. */
public abstract class WheelAdapter {
    protected Context context;
    /**
     * Given in sp; every item view reads the current value when it is created.
     */
    private int textSize = 18;

    protected WheelAdapter(Context context) {
        this.context = context;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    protected void configureTextView(TextView view) {
        view.setTextColor(Color.BLACK);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setLines(1);
    }

    /**
     * Builds a fresh view on every call with nothing cached; WheelView calls it for each drawn row
     * on every draw.
     */
    TextView getItemView(int index) {
        TextView view = new TextView(context);
        view.setText(getItemText(index));
        configureTextView(view);
        return view;
    }
}
