/*
 * Lets the user pick a hue on a color wheel and scale it with a brightness bar. The result appears
 * in a preview swatch and an RGB readout. The wheel's raw color is stored in color. Brightness is
 * applied on top of it through ColorUtils.withBrightness each time, so moving the bar never alters
 * the stored base color. getBrightnessColor repeats the same combination on demand for callers.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.R;
import com.Welrerio.LEDBluetoothV2.View.BorderTextView;
import com.Welrerio.LEDBluetoothV2.View.HSVColorWheel;
import com.Welrerio.LEDBluetoothV2.View.RGBView;

import app.graphics.ColorUtils;

import smb.android.controls.BaseControl;

public class RgbModePicker extends BaseControl {

    HSVColorWheel colorWheel;
    RGBView rgbView;
    BorderTextView colorPreview;
    SeekBar lightSeekBar;
    TextView lightValue;

    int mode;

    /**
     * Unscaled wheel color, 0 until the first pick, so brightness changes before then scale 0.
     */
    int color = 0;

    public RgbModePicker(Context context,int mode) {
        super(context);
        setContentView(R.layout.uc_mode_seletor_rgb);
        this.mode = mode;

        initViews();
    }

    private void initViews() {
        colorWheel = (HSVColorWheel)getRootView().findViewById(R.id.uc_mode_seletor_rgb_hSVColorWheel1);
        rgbView = (RGBView)getRootView().findViewById(R.id.uc_mode_seletor_rgb_rGBView1);
        colorPreview = (BorderTextView)getRootView().findViewById(R.id.uc_mode_seletor_rgb_tvColorPrivew);
        lightSeekBar = (SeekBar)getRootView().findViewById(R.id.uc_mode_seletor_rgb_seekBarLight);
        lightValue = (TextView)getRootView().findViewById(R.id.uc_mode_seletor_rgb_tvLightValue);


        lightSeekBar.setOnSeekBarChangeListener(lightListener);

        colorWheel.setListener(new HSVColorWheel.OnColorChangedListener() {
            @Override
            public void onColorChanged(Integer colorSelected) {
                // Bar progress is read as a percentage; for example, progress 40 gives a factor of
                // 0.4.
                float brightness = lightSeekBar.getProgress() / 100f;
                color = colorSelected;
                int c = ColorUtils.withBrightness(colorSelected, brightness);

                setPreviewColor(c);
                applyColor(c);
            }
        });
    }

    SeekBar.OnSeekBarChangeListener lightListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Only user drags update the preview, and changes made in code pass through silently.
            if (fromUser) {
                float brightness = progress / 100f;
                int c = ColorUtils.withBrightness(color,brightness);
                lightValue.setText(String.valueOf(progress));

                setPreviewColor(c);
                applyColor(c);
            }
        }



        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // Repeats the update with the final progress when the finger lifts, so the label and
            // preview end on the released value.
            float brightness = seekBar.getProgress() / 100f;
            int c = ColorUtils.withBrightness(color,brightness);
            lightValue.setText(String.valueOf(seekBar.getProgress()));

            setPreviewColor(c);
            applyColor(c);
        }
    };

    private void applyColor(int c)
    {

    }

    /**
     * Splits the color into channels for the RGB readout and paints the swatch with the full
     * value.
     */
    private void setPreviewColor(Integer colorSelected)
    {
        int r = Color.red(colorSelected);
        int g = Color.green(colorSelected);
        int b = Color.blue(colorSelected);
        rgbView.setRgb(r,g,b);
        colorPreview.setBackgroundColor(colorSelected);
    }

    /**
     * Recomputed from the stored base color and the current bar, with no cached result.
     */
    public int getBrightnessColor(){
        float brightness = lightSeekBar.getProgress() / 100f;
        return ColorUtils.withBrightness(color,brightness);
    }

}
