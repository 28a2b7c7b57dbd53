/*
 * A Switch with only the inflation constructor, so it is built from layout XML.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/** On/off switch. */
public class MySwitch extends Switch {
    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
