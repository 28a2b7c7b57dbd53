/*
 * Popup with the same colour / built-in switch as the full timer mode picker, but the colour page
 * is a GvRgbModePicker, so no wiring or warm channel is involved. bindViews adds the colour page
 * as flipper child 0 and the function page as child 1, and a segmented radio group flips between
 * them. The constructor opens on the colour page. Confirm builds a command from the checked
 * segment, passes it to sendValues, and then closes the popup if showPopup has created one.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.Welrerio.LEDBluetoothV2.R;
import com.Welrerio.LEDBluetoothV2.View.SegmentedRadioGroup;

import smb.android.controls.BaseControl;

public abstract class TimerModeSimplePicker extends BaseControl
{
    PopupWindow popupWindow;

    Button cancelButton;
    Button confirmButton;
    TextView titleView;
    ViewFlipper flipper;

    /**
     * Device type code, passed on to both child pickers; this class never branches on it.
     */
    int type;

    SegmentedRadioGroup modeGroup;
    GvRgbModePicker colorPicker;
    FunctionSelectorView builtInPicker;

    /**
     * The layout is set before bindViews, and bindViews runs before showColorMode, because the
     * flipper pages must exist before one can be selected.
     */
    public TimerModeSimplePicker(Context context, int type)
    {
        super(context);
        setContentView(R.layout.uc_pop_timermode_picker);
        this.type = type;
        bindViews();
        showColorMode();
    }

    public void setTitle(String title) { titleView.setText(title); }

    public abstract void sendValues(byte command, byte channelA, byte channelB, byte channelC, byte channelD);

    /**
     * Relies on bindViews having added the colour picker first; if the order of the addView calls
     * changes, these indexes must change with it.
     */
    private void showColorMode() {
        flipper.setDisplayedChild(0);
        modeGroup.check(R.id.uc_pop_timermode_picker_rdbtnColor);
    }

    private void showBuiltInMode() {
        flipper.setDisplayedChild(1);
        modeGroup.check(R.id.uc_pop_timermode_picker_rdbtnBuiltIn);
    }

    private void bindViews() {
        //bind controls
        cancelButton = (Button)getRootView().findViewById(R.id.uc_pop_timermode_picker_btnCancel);
        confirmButton = (Button)getRootView().findViewById(R.id.uc_pop_timermode_picker_btnConfirm);
        titleView = (TextView)getRootView().findViewById(R.id.uc_pop_timermode_picker_tvTitle);
        flipper = (ViewFlipper)getRootView().findViewById(R.id.uc_pop_timermode_picker_viewFlipper);
        modeGroup = (com.Welrerio.LEDBluetoothV2.View.SegmentedRadioGroup)
                getRootView().findViewById(R.id.uc_pop_timermode_picker_segment_Group);

        //bind events
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) popupWindow.dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zero defaults mean that if neither segment is checked nothing is sent, although
                // the popup is still dismissed.
                byte command = 0, channelA = 0, channelB = 0, channelC = 0, channelD = 0;
                if (modeGroup.getCheckedRadioButtonId() == R.id.uc_pop_timermode_picker_rdbtnColor) {
                    // The colour's red, green and blue go into channels A to C under command 0x41;
                    // channel D is always zero here.
                    int color = colorPicker.getSelectedColor();
                    command = (byte)0x41;
                    channelA = (byte)Color.red(color);
                    channelB = (byte)Color.green(color);
                    channelC = (byte)Color.blue(color);
                    channelD = 0;
                    sendValues(command, channelA, channelB, channelC, channelD);
                }
                else if (modeGroup.getCheckedRadioButtonId() == R.id.uc_pop_timermode_picker_rdbtnBuiltIn){
                    // The function id becomes the command byte and the speed goes into channel A;
                    // B to D stay zero.
                    command = builtInPicker.getSelectedFunctionId();
                    channelA = builtInPicker.getSpeedValue();
                    channelB = 0;
                    channelC = 0;
                    channelD = 0;
                    sendValues(command, channelA, channelB, channelC, channelD);
                }

                if (popupWindow != null) popupWindow.dismiss();
            }
        });

        // Child 0 of the flipper; the built-in picker added next becomes child 1.
        colorPicker = new GvRgbModePicker(getContext(), type);
        flipper.addView(colorPicker.getRootView());

        builtInPicker = new FunctionSelectorView(getContext(), type);
        flipper.addView(builtInPicker.getRootView());

        //bind mode change event
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.uc_pop_timermode_picker_rdbtnColor) {
                    showColorMode();
                }
                else if (checkedId == R.id.uc_pop_timermode_picker_rdbtnBuiltIn) {
                    showBuiltInMode();
                }
            }
        });
    }

    public void showPopup(View v, int gravity, int x, int y) {
        // A new full-screen, focusable window replaces the field on every call.
        popupWindow = new PopupWindow(getRootView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 100, 100, 100)));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(v, gravity, x, y);
    };
}
