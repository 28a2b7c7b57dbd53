/*
 * Wraps a color wheel and keeps the last color it reported, which callers read with
 * getSelectedColor. The mode passed to the constructor is stored but not read by this class.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;

import com.Welrerio.LEDBluetoothV2.R;
import com.Welrerio.LEDBluetoothV2.View.HSVColorWheelCopyForGVRGB;

import smb.android.controls.BaseControl;

public class GvRgbModePicker extends BaseControl {


    HSVColorWheelCopyForGVRGB colorWheel;

    int mode;

    /**
     * Stays 0 until the wheel reports its first color.
     */
    int selectedColor = 0;

    public GvRgbModePicker(Context context, int mode) {
        super(context);
        setContentView(R.layout.uc_mode_seletor_rgb_gvrgb);
        this.mode = mode;

        initViews();
    }

    private void initViews() {
        colorWheel = (HSVColorWheelCopyForGVRGB)getRootView().findViewById(R.id.uc_mode_seletor_rgb_hSVColorWheel1);

        colorWheel.setListener(new HSVColorWheelCopyForGVRGB.OnColorChangedListener() {
            @Override
            public void onColorChanged(Integer colorSelected) {
                // Overwritten on every wheel change, so only the latest pick is kept.
                selectedColor = colorSelected;
            }
        });
    }

    public int getSelectedColor(){
        return selectedColor;
    }
}
