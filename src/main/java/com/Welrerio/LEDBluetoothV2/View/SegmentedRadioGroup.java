/*
 * A RadioGroup with only the XML inflation constructor and no added behaviour.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/** RadioGroup laid out as a row of segments. */
public class SegmentedRadioGroup extends RadioGroup {
    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
