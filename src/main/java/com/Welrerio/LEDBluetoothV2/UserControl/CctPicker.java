/*
 * Shows a full-screen popup with two percentage sliders and, on confirm, turns them into byte
 * channel values for the subclass's sendValues. The constructor inflates the layout, binds views
 * and listeners, then seeds both sliders from 0..1 ratios. The slider listeners keep the percent
 * labels current and, unless type is 0x12, keep the two sliders from summing past 100 by pulling
 * back whichever one the user did not move. Confirm scales each percentage to 0–255, always sends
 * command 0x41 with channels C and D zero, and then dismisses the popup if showPopup has created
 * one.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.R;

import smb.android.controls.BaseControl;

public abstract class CctPicker extends BaseControl {
    PopupWindow popupWindow;

    TextView titleView;
    SeekBar warmSeekBar;
    SeekBar coolSeekBar;
    TextView warmValueView;
    TextView coolValueView;
    LinearLayout coolLayout;
    Button cancelButton;
    Button confirmButton;

    /**
     * Device type code, read by bindViews, the update methods and the confirm handler: 0x41 hides
     * the cool row, 0x12 skips the sum limit, and 0x22, 0x32 and 0x42 get an extra limit on
     * channel B.
     */
    int type;

    public CctPicker(Context activity, int type, float warmRatio, float coolRatio) {
        super(activity);
        // The layout has to be set before bindViews, because every view lookup there goes through
        // getRootView.
        setContentView(R.layout.uc_pop_timermode_picker_cct);
        // Assigned before bindViews, which reads type to decide whether the cool row is shown.
        this.type = type;
        bindViews();
        // The ratio is truncated rather than rounded, so 0.5 gives progress 50. The listeners
        // already exist at this point, but they ignore changes that are not fromUser, so the
        // labels are filled in by hand below. No warm-plus-cool limit is applied to these starting
        // values.
        warmSeekBar.setProgress((int)(warmRatio * 100));
        coolSeekBar.setProgress((int)(coolRatio * 100));
        warmValueView.setText(String.valueOf(warmSeekBar.getProgress()) + "%");
        coolValueView.setText(String.valueOf(coolSeekBar.getProgress()) + "%");
    }

    /**
     * Receives the five bytes built by the confirm button; the subclass decides where they go.
     */
    public abstract void sendValues(byte command, byte channelA, byte channelB, byte channelC, byte channelD);

    public void setTitle(String title) { titleView.setText(title); }

    /**
     * When warm moves and the two values sum past 100 percent, cool gives way; for example, warm
     * 70 and cool 50 sets cool to 30. That setProgress is not fromUser, so the cool listener does
     * not push back during the drag.
     */
    private void updateWarm() {
        if (type == 0x12) {
            warmValueView.setText(String.valueOf(warmSeekBar.getProgress()) + "%");
            coolValueView.setText(String.valueOf(coolSeekBar.getProgress()) + "%");
        }
        else {
            float warm = (float) (warmSeekBar.getProgress()) / 100;
            float cool = (float)(coolSeekBar.getProgress()) / 100;
            if (warm + cool > 1f) {
                coolSeekBar.setProgress((int)((1f - warm) * 100));
            }
            warmValueView.setText(String.valueOf(warmSeekBar.getProgress()) + "%");
            coolValueView.setText(String.valueOf(coolSeekBar.getProgress()) + "%");
        }
    }

    /**
     * Mirror of updateWarm: when cool moves past the limit, warm is reduced to 100 minus cool.
     */
    private void updateCool() {
        if (type == 0x12) {
            warmValueView.setText(String.valueOf(warmSeekBar.getProgress()) + "%");
            coolValueView.setText(String.valueOf(coolSeekBar.getProgress()) + "%");
        }
        else {
            float warm = (float) (warmSeekBar.getProgress()) / 100;
            float cool = (float)(coolSeekBar.getProgress()) / 100;
            if (warm + cool > 1f) {
                warmSeekBar.setProgress((int)((1f - cool) * 100));
            }
            warmValueView.setText(String.valueOf(warmSeekBar.getProgress()) + "%");
            coolValueView.setText(String.valueOf(coolSeekBar.getProgress()) + "%");
        }
    }

    private void bindViews() {
        //bind controls
        cancelButton = (Button)getRootView().findViewById(R.id.uc_pop_timermode_picker_cct_btnCancel);
        confirmButton = (Button)getRootView().findViewById(R.id.uc_pop_timermode_picker_cct_btnConfirm);
        titleView = (TextView)getRootView().findViewById(R.id.uc_pop_timermode_picker_cct_tvTitle);
        warmSeekBar = (SeekBar)getRootView().findViewById(R.id.uc_pop_timermode_picker_cct_seekBarWarm);
        coolSeekBar = (SeekBar)getRootView().findViewById(R.id.uc_pop_timermode_picker_cct_seekBarCool);
        warmValueView = (TextView)getRootView().findViewById(R.id.uc_pop_timermode_picker_cct_tvLightWarm);
        coolValueView = (TextView)getRootView().findViewById(R.id.uc_pop_timermode_picker_cct_tvLightCool);
        coolLayout = (LinearLayout)getRootView().findViewById(R.id.ll_cool);

        // For type 0x41 only the warm slider is shown; the cool slider keeps a value, but confirm
        // sends channel B as 0 for this type.
        if (type == 0x41) {
            coolLayout.setVisibility(View.GONE);
            coolSeekBar.setVisibility(View.GONE);
        }
        else {
            coolLayout.setVisibility(View.VISIBLE);
            coolSeekBar.setVisibility(View.VISIBLE);
        }
        //bind events
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress becomes a byte level by truncating: warm 50 gives 0.5, then 127 after
                // 255 * 0.5, and cool 100 gives 255.
                float warm = (float) (warmSeekBar.getProgress()) / 100;
                float cool = (float)(coolSeekBar.getProgress()) / 100;
                int warmI = (int)(255 * warm);
                int coolI = (int)(255 * cool);
                // The command byte is the same for every type; only channel B depends on type.
                byte command = (byte)0x41;
                byte channelA = (byte)warmI;
                // For types 0x22, 0x32 and 0x42, B is capped so that A plus B stays at or below
                // 255: warmI 178 and coolI 127 give 305, so B becomes 77. The byte cast keeps the
                // bit pattern, so 255 is stored as -1.
                byte channelB = (byte)(type == 0x41 ? 0x00 : ((type == 0x22 || type == 0x32 || type == 0x42) && (warmI + coolI > 255)) ? 255 - warmI : coolI);
                byte channelC = 0;
                byte channelD = 0;
                sendValues(command, channelA, channelB, channelC, channelD);
                if (popupWindow != null) popupWindow.dismiss();
            }
        });

        warmSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only real user drags are handled, so the other slider's programmatic setProgress
                // in the update methods cannot trigger a second adjustment.
                if(fromUser)
                {
                    updateWarm();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Runs the limit and label update one more time when the drag ends.
                updateWarm();
            }
        });

        coolSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser)
                {
                    updateCool();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateCool();
            }
        });

    }

    public void showPopup(View v, int gravity, int x, int y) {
        // Each call builds a new full-screen, focusable window and replaces the field, so cancel
        // and confirm dismiss the window that was opened last.
        popupWindow = new PopupWindow(getRootView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // Translucent grey backdrop with alpha 200, drawn behind the picker's own layout.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 100, 100, 100)));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(v, gravity, x, y);
    };
}
