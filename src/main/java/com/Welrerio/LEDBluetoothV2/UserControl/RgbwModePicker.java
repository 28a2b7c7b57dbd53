/*
 * Color picker with a wheel, a brightness bar and a warm-white bar, whose visibility and coupling
 * depend on mode and wiring. Modes 0x13 and 0xe3 hide the warm controls. Modes 0x54 and 0x05 hide
 * them when firstWire is 1 and zero them when it is 2. Each change computes a brightness-scaled
 * color for the preview and passes it with the warm ratio to applyColor. Brightness changes reset
 * the warm bar to 0, and warm changes reset the brightness bar, in every mode except 0x44 and
 * except 0x54 or 0x05 with firstWire other than 2. A wheel pick resets warm in every mode except
 * 0x44.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Common.Logger;
import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;
import com.Welrerio.LEDBluetoothV2.R;
import com.Welrerio.LEDBluetoothV2.View.BorderTextView;
import com.Welrerio.LEDBluetoothV2.View.HSVColorWheel;
import com.Welrerio.LEDBluetoothV2.View.RGBView;

import app.graphics.ColorUtils;

import smb.android.controls.BaseControl;

public class RgbwModePicker extends BaseControl {

    HSVColorWheel colorWheel;
    RGBView rgbView;
    BorderTextView colorPreview;
    SeekBar lightSeekBar;
    TextView lightValue;
    SeekBar warmSeekBar;
    TextView warmValue;
    TextView warmLabel;

    int mode;

    /**
     * Never null after the constructor, because a default WiringStruct replaces a null argument.
     */
    WiringStruct wiring;

    int color = 0;

    public RgbwModePicker(Context context, int mode, WiringStruct wiringStruct) {
        super(context);
        setContentView(R.layout.uc_mode_seletor_rgbw);
        this.mode = mode;
        this.wiring = wiringStruct;

        if (wiring == null){
            wiring = new WiringStruct();
        }

        initViews();

        // These modes have no warm channel, so the bar, its label and its value text are all
        // hidden.
        if(mode == 0x13 || mode == 0xe3){
            warmSeekBar.setVisibility(View.GONE);
            warmLabel.setVisibility(View.GONE);
            warmValue.setVisibility(View.GONE);
        }
        else if (mode == 0x54 || mode == 0x05)
        {
            // firstWire 1 hides the warm controls and zeros the bar, so getWarmRatio returns 0.
            if (wiring.firstWire == 1) {
                warmSeekBar.setVisibility(View.GONE);
                warmLabel.setVisibility(View.GONE);
                warmValue.setVisibility(View.GONE);
                warmSeekBar.setProgress(0);
            }
            if (wiring.firstWire == 2) {
                warmSeekBar.setProgress(0);
            }
        }
    }

    private void initViews() {

        // Forces the warm container visible first, so the mode checks in the constructor decide
        // alone which warm views end up hidden.
        getRootView().findViewById(R.id.hideWarmLayout).setVisibility(View.VISIBLE);

        colorWheel = (HSVColorWheel)getRootView().findViewById(R.id.fragment_rgb_both_wheel_hSVColorWheel1);
        rgbView = (RGBView)getRootView().findViewById(R.id.fragment_rgb_both_wheel_rGBView1);
        colorPreview = (BorderTextView)getRootView().findViewById(R.id.fragment_rgb_both_wheel_tvColorPrivew);
        lightSeekBar = (SeekBar)getRootView().findViewById(R.id.fragment_rgb_both_wheel_seekBarLight);
        lightValue = (TextView)getRootView().findViewById(R.id.fragment_rgb_both_wheel_tvLightValue);
        warmSeekBar = (SeekBar)getRootView().findViewById(R.id.fragment_rgb_both_wheel_seekBarWarm);
        warmValue = (TextView)getRootView().findViewById(R.id.fragment_rgb_both_wheel_tvWarmValue);
        warmLabel = (TextView)getRootView().findViewById(R.id.fragment_rgb_both_wheel_tvWarmLable);

        lightSeekBar.setOnSeekBarChangeListener(lightListener);
        warmSeekBar.setOnSeekBarChangeListener(warmListener);

        colorWheel.setListener(new HSVColorWheel.OnColorChangedListener() {
            @Override
            public void onColorChanged(Integer colorSelected) {
                // The warm ratio is read before the resets below, so applyColor still gets the old
                // warm value on this pick.
                float warmRatio = warmSeekBar.getProgress() / 100f;
                float brightness = lightSeekBar.getProgress() / 100f;
                color = colorSelected;
                // At brightness 0 the picked color would scale to black, so the bar jumps to 100
                // and the factor becomes 1.
                if (brightness == 0){
                    brightness = 1;
                    lightSeekBar.setProgress(100);
                    lightValue.setText("100");
                }

                Logger.debug("----colorSelected color :" + colorSelected);
                int c = ColorUtils.withBrightness(colorSelected, brightness);
                Logger.debug("----colorSelected c :" + colorSelected);
                setPreviewColor(c);
                applyColor(c, warmRatio);

                // Together with the next check, every mode other than 0x44 ends a wheel pick with
                // the warm bar at 0, including 0x54 and 0x05 with any wiring.
                if ((mode == 0x54 || mode == 0x05) &&  wiring.firstWire == 2){
                    warmSeekBar.setProgress(0);
                    warmValue.setText("0");
                }
                if (mode != 0x44)
                {
                    warmSeekBar.setProgress(0);
                    warmValue.setText("0");
                }
            }
        });
    }

    SeekBar.OnSeekBarChangeListener lightListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if (fromUser) {
                float warmRatio = warmSeekBar.getProgress() / 100f;
                float brightness = progress / 100f;
                int c = ColorUtils.withBrightness(color, brightness);
                lightValue.setText(String.valueOf(progress));

                setPreviewColor(c);

                applyColor(c, warmRatio);

                // For 0x54 and 0x05 the warm bar resets only when firstWire is 2, and other modes
                // reset unless the mode is 0x44; for example, mode 0x05 with firstWire 1 keeps its
                // warm value.
                if ((mode == 0x54 || mode == 0x05) ? wiring.firstWire == 2 : mode != 0x44)
                {
                    warmSeekBar.setProgress(0);
                    warmValue.setText("0");
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // Runs on release whether or not onProgressChanged already handled the drag, applying
            // the final position once more.
            float warmRatio = warmSeekBar.getProgress() / 100f;

            float brightness = seekBar.getProgress() / 100f;
            int c = ColorUtils.withBrightness(color, brightness);
            lightValue.setText(String.valueOf(seekBar.getProgress()));

            setPreviewColor(c);

            applyColor(c, warmRatio);

            if ((mode == 0x54 || mode == 0x05) ? wiring.firstWire == 2 : mode != 0x44)
            {
                warmSeekBar.setProgress(0);
                warmValue.setText("0");
            }
        }
    };

    SeekBar.OnSeekBarChangeListener warmListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if (fromUser) {
                // Warm does not change the RGB color itself: brightness still comes from the light
                // bar, and the warm ratio goes to applyColor separately.
                float warmRatio = warmSeekBar.getProgress() / 100f;
                float brightness = lightSeekBar.getProgress() / 100f;
                int c = ColorUtils.withBrightness(color, brightness);
                warmValue.setText(String.valueOf(warmSeekBar.getProgress()));

                setPreviewColor(c);

                applyColor(c, warmRatio);

                // The same condition as in the brightness listener, here clearing brightness, so
                // the color and warm channels exclude each other in those modes.
                if ((mode == 0x54 || mode == 0x05) ? wiring.firstWire == 2 : mode != 0x44){
                    lightSeekBar.setProgress(0);
                    lightValue.setText("0");
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            float warmRatio = warmSeekBar.getProgress() / 100f;
            float brightness = lightSeekBar.getProgress() / 100f;
            int c = ColorUtils.withBrightness(color, brightness);
            warmValue.setText(String.valueOf(warmSeekBar.getProgress()));

            setPreviewColor(c);

            applyColor(c, warmRatio);

            if ((mode == 0x54 || mode == 0x05) ? wiring.firstWire == 2 : mode != 0x44){
                lightSeekBar.setProgress(0);
                lightValue.setText("0");
            }
        }
    };

    private void applyColor(int c, float warmRatio)
    {

    }

    private void setPreviewColor(Integer colorSelected)
    {
        int r = Color.red(colorSelected);
        int g = Color.green(colorSelected);
        int b = Color.blue(colorSelected);
        rgbView.setRgb(r,g,b);
        colorPreview.setBackgroundColor(colorSelected);
    }

    /**
     * Uses the stored base color and the current brightness bar only, ignoring the warm bar.
     */
    public int getBrightnessColor(){
        float brightness = lightSeekBar.getProgress() / 100f;
        return ColorUtils.withBrightness(color,brightness);
    }

    /**
     * Reads warm progress as a fraction, 0 when the bar is hidden and zeroed.
     */
    public float getWarmRatio(){
        return warmSeekBar.getProgress() / 100f;
    }

}
