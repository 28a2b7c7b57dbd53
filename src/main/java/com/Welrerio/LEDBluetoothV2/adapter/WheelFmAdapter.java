/*
 * Supplies a wheel picker with one text item per channel entry, using each entry's message as its
 * label. The list passed in is read on each call, so its current size sets the item count. Each
 * label is drawn in sans-serif and left aligned, with 5 dp converted to pixels added above and
 * below it.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.View.Wheel.WheelAdapter;

import java.util.ArrayList;

public class WheelFmAdapter extends WheelAdapter {
    private ArrayList<CommandResult> items;

    public WheelFmAdapter(Context context, ArrayList<CommandResult> items) {
        super(context);
        this.items=items;
    }
    @Override
    protected CharSequence getItemText(int i) {
        return items.get(i).message;
    }

    @Override
    protected void configureTextView(TextView textView) {
        super.configureTextView(textView);
        textView.setTypeface(Typeface.SANS_SERIF);
        textView.setGravity(Gravity.LEFT);

        int padding = (int) App.dpToPx(5.0F);
        textView.setPadding(0, padding, 0, padding);
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }
}
