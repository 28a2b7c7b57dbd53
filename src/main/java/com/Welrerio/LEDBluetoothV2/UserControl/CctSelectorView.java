/*
 * Two seek bars that set warm and cool levels as whole percentages, exposed as fractions from 0 to
 * 1. Whenever the user moves one bar so that the two add up to more than 100%, the other bar is
 * lowered to make the sum exactly 100%. Both percentage labels are refreshed after each clamp.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.R;

import smb.android.controls.BaseControl;

public class CctSelectorView extends BaseControl {
    SeekBar warmSeekBar;
    SeekBar coolSeekBar;
    TextView warmText;
    TextView coolText;

    int mode;

    public CctSelectorView(Context context, int mode, float defaultWarm, float defaultCool) {
        super(context);
        // The layout must provide the four view IDs looked up in initViews.
        setContentView(R.layout.uc_mode_seletor_cct);
        this.mode = mode;

        initViews();
        // Fractions are multiplied by 100 and truncated, e.g. 0.3 becomes 30. These calls are not
        // from the user, so the defaults are not clamped; a pair summing above 1 stays as given
        // until a bar is touched.
        warmSeekBar.setProgress((int) (defaultWarm * 100));
        coolSeekBar.setProgress((int) (defaultCool * 100));

        warmText.setText(String.valueOf(warmSeekBar.getProgress()) + "%");
        coolText.setText(String.valueOf(coolSeekBar.getProgress()) + "%");
    }

    private void initViews() {
        warmSeekBar = (SeekBar) getRootView().findViewById(R.id.uc_mode_seletor_cct_seekBarWarm);
        coolSeekBar = (SeekBar) getRootView().findViewById(R.id.uc_mode_seletor_cct_seekBarCool);
        warmText = (TextView) getRootView().findViewById(R.id.uc_mode_seletor_cct_tvLightWarm);
        coolText = (TextView) getRootView().findViewById(R.id.uc_mode_seletor_cct_tvLightCool);

        warmSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags clamp, so the setProgress inside clampCool cannot start another
                // clamping round.
                if (fromUser)
                    clampCool();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Clamps again on release, which also refreshes both labels even when no clamp was
                // needed.
                clampCool();
            }
        });

        coolSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    clampWarm();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                clampWarm();
            }
        });
    }

    /**
     * Lowers warm to fit under cool, e.g. warm 70 and cool 50 give 1.2 > 1, so warm becomes (int)
     * (100 * 0.5) = 50.
     */
    private void clampWarm() {
        float warm = warmSeekBar.getProgress() / 100f;
        float cool = coolSeekBar.getProgress() / 100f;
        if (warm + cool > 1) {
            warmSeekBar.setProgress((int) (100 * (1 - cool)));
        }

        warmText.setText(String.valueOf(warmSeekBar.getProgress()) + "%");
        coolText.setText(String.valueOf(coolSeekBar.getProgress()) + "%");
    }

    /**
     * Mirror of clampWarm: moving warm pushes cool down, e.g. warm 80 and cool 40 set cool to 20.
     */
    private void clampCool() {
        float warm = warmSeekBar.getProgress() / 100f;
        float cool = coolSeekBar.getProgress() / 100f;
        if (warm + cool > 1) {
            coolSeekBar.setProgress((int) (100 * (1 - warm)));
        }

        warmText.setText(String.valueOf(warmSeekBar.getProgress()) + "%");
        coolText.setText(String.valueOf(coolSeekBar.getProgress()) + "%");
    }

    public float getCoolValue() {
        // Progress divided by 100, so 100 gives 1.0.
        return coolSeekBar.getProgress() / 100f;
    }

    public float getWarmValue() {
        return warmSeekBar.getProgress() / 100f;
    }
}
