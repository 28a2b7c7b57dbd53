/*
 * Lets the user choose what a timer does: a color, a warm/cool white level, or a built-in function
 * with a speed. The result goes to the subclass through sendModeCommand as one command byte and
 * five data bytes. The three pickers are added to a ViewFlipper, and the segmented group switches
 * which child is shown. On confirm, the checked radio button decides how the bytes are filled. The
 * constructor must call initViews before showColorMode, because showColorMode uses the flipper and
 * group that initViews looks up.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.Welrerio.LEDBluetoothV2.R;
import com.Welrerio.LEDBluetoothV2.View.SegmentedRadioGroup;

import smb.android.controls.BaseControl;

public abstract class TimerModePickerPopup extends BaseControl {

	public TimerModePickerPopup(Context context, int deviceIndex) {
		super(context);
	    setContentView(R.layout.uc_pop_timermode_picker_rgbcw);
	    this.deviceIndex = deviceIndex;
	    initViews();
	    // The popup opens on the color page, child 0, with its radio button checked.
	    showColorMode();
	}

	TextView titleText;
	Button cancelButton;
	Button confirmButton;
	SegmentedRadioGroup modeGroup;
	ViewFlipper viewFlipper;
	FunctionSelectorView builtInPicker;
	RgbModePicker colorPicker;
	CctSelectorView cctPicker;
	PopupWindow popupWindow;
	/**
	 * Passed to each of the three pickers when they are built.
	 */
	int deviceIndex;
	
	private void showBuiltInMode() {
		// Child indexes follow the addView order in initViews: 0 is color, 1 is CCT, 2 is
		// built-in. Reordering those calls requires changing these indexes too.
		viewFlipper.setDisplayedChild(2);
		modeGroup.check(R.id.uc_pop_timermode_picker_rgbcw_rdbtnBuiltIn);
	}

	private void showCctMode() {
		viewFlipper.setDisplayedChild(1);
		modeGroup.check(R.id.uc_pop_timermode_picker_rgbcw_rdbtnCCT);
	}

	private void showColorMode() {
		viewFlipper.setDisplayedChild(0);
		modeGroup.check(R.id.uc_pop_timermode_picker_rgbcw_rdbtnColor);
	}

	private void initViews() {
		cancelButton = (Button) getRootView().findViewById(
				R.id.uc_pop_timermode_picker_rgbcw_btnCancel);
		confirmButton = (Button) getRootView().findViewById(
				R.id.uc_pop_timermode_picker_rgbcw_btnConfirm);
		titleText = (TextView) getRootView().findViewById(R.id.uc_pop_timermode_picker_rgbcw_tvTitle);
		viewFlipper = (ViewFlipper) getRootView().findViewById(
				R.id.uc_pop_timermode_picker_rgbcw_viewFlipper);
		modeGroup = (SegmentedRadioGroup) getRootView().findViewById(
				R.id.uc_pop_timermode_picker_rgbcw_segment_Group);
		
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
				//回调
				if (modeGroup.getCheckedRadioButtonId() == R.id.uc_pop_timermode_picker_rgbcw_rdbtnColor) {
					int color = colorPicker.getBrightnessColor();
					int r = Color.red(color);
					int g = Color.green(color);
					int b = Color.blue(color);
					// Color mode sends command 65 with red, green and blue from the picker's
					// brightness-applied color, and zeros in the last two slots.
					sendModeCommand((byte)65, (byte)r, (byte)g, (byte)b, (byte)0, (byte)0);
				} else if (modeGroup.getCheckedRadioButtonId() == R.id.uc_pop_timermode_picker_rgbcw_rdbtnCCT) {
					// Picker values are scaled to 0–255 and truncated, so a warm value of 0.5
					// becomes 127.
					int warm = (int) (255 * cctPicker.getWarmValue());
					int cool = (int) (255 * cctPicker.getCoolValue());
					// CCT mode sends command 66 with zero RGB, and warm and cool in the last two
					// slots.
					sendModeCommand((byte)66, (byte)0, (byte)0, (byte)0, (byte)(warm & 0xFF), (byte)(cool & 0xFF));
				} else if (modeGroup.getCheckedRadioButtonId() == R.id.uc_pop_timermode_picker_rgbcw_rdbtnBuiltIn) {
					byte functionId = builtInPicker.getSelectedFunctionId();
					byte speed = builtInPicker.getSpeedValue();
					// Built-in mode puts the function id in the command slot, the speed next and
					// zeros after. If no button is checked, nothing is sent but the popup still
					// closes.
					sendModeCommand(functionId, speed, (byte)0, (byte)0, (byte)0, (byte)0);
				}
				
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
		
		
		colorPicker = new RgbModePicker(getContext(), deviceIndex);
		viewFlipper.addView(colorPicker.getRootView());
		cctPicker = new CctSelectorView(getContext(), deviceIndex, 1.0F, 0.0F);
		viewFlipper.addView(cctPicker.getRootView());
		builtInPicker = new FunctionSelectorView(getContext(), deviceIndex);
		viewFlipper.addView(builtInPicker.getRootView());
		
		// Keeps the flipper page in step with the tapped segment.
		modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.uc_pop_timermode_picker_rgbcw_rdbtnColor) {
					showColorMode();
				}
				else if (checkedId == R.id.uc_pop_timermode_picker_rgbcw_rdbtnCCT) {
					showCctMode();
				}
				else if (checkedId == R.id.uc_pop_timermode_picker_rgbcw_rdbtnBuiltIn) {
					showBuiltInMode();
				}
			}
		});
	}
	
	public abstract void sendModeCommand(byte command, byte channelA, byte channelB, byte channelC, byte channelD, byte extra);
	
	/**
	 * Changes only the title label, and works before or after showPopup.
	 */
	public void setTitleText(String text) {
		titleText.setText(text);
	}
	
	public void showPopup(View view, int gravity, int x, int y) {

		popupWindow = new PopupWindow(getRootView(), LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 100, 100, 100)));
		popupWindow.setOutsideTouchable(false);
		popupWindow.setFocusable(true);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.showAtLocation(view, gravity, x, y);
	}
}
