/*
 * Frame layout that, outside the layout editor, inflates the first-guide layout into itself when
 * built and keeps one of its text views.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.R;

public class GuideView extends FrameLayout
{
    private TextView textView;

public GuideView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    if (!isInEditMode()) {
        setContentView(R.layout.first_guide);
    } 
} 

public void setContentView(int layoutResourceId)
{
    // Attaching to this frame lets findViewById on the next line find the inflated views.
    LayoutInflater.from(getContext()).inflate(layoutResourceId, this, true);
    textView = (TextView) findViewById(R.id.first_guide_textView1);
}
}
