/*
 * Shows the three colour values as one line of text, starting at 255 for each.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** Shows the red, green and blue values of a colour. */
public class RGBView extends TextView {
    public RGBView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRgb(255, 255, 255);
    }

    public void setRgb(int r, int g, int b) {
        // For example, setRgb(10, 20, 30) shows "R:10  G:20  B:30".
        setText("R:" + r + "  G:" + g + "  B:" + b);
    }
}
