/*
 * Shows a time picker in a full-screen popup and reports the chosen hour and minute through
 * onTimeSelected on confirm. The layout also holds two wheels: an hour wheel over 0–23 and a
 * cyclic minute wheel over 0–59. setTime moves the wheels together with the TimePicker. Only the
 * TimePicker is read on confirm, so the wheels do not affect the reported time.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import com.Welrerio.LEDBluetoothV2.R;
import com.Welrerio.LEDBluetoothV2.View.Wheel.NumericWheelAdapter;
import com.Welrerio.LEDBluetoothV2.View.Wheel.WheelView;

import smb.android.controls.BaseControl;

public abstract class TimerPickerPopup extends BaseControl {
    
	public TimerPickerPopup(Context context) {
		super(context);	    
        setContentView(R.layout.uc_pop_timer_picker);
        initViews();
	}
	
	Button cancelButton;
	Button confirmButton;
	WheelView hourWheel;
	WheelView minuteWheel;
	private TimePicker timePicker;
	PopupWindow popupWindow;
	
	private void initViews() {
		timePicker = (TimePicker) getRootView().findViewById(R.id.uc_pop_timer_picker_TimePicker);
		// The display follows the device's 12/24-hour setting. getCurrentHour still returns 0–23
		// in either mode, so the reported hour is always in 24-hour form.
		boolean is24HourView = DateFormat.is24HourFormat(getContext());
		timePicker.setIs24HourView(is24HourView);
		cancelButton = (Button) getRootView().findViewById(R.id.uc_pop_timer_picker_btnCancel);
		confirmButton = (Button) getRootView().findViewById(R.id.uc_pop_timer_picker_btnConfirm);
		hourWheel = (WheelView) getRootView().findViewById(R.id.uc_pop_timer_picker_wheelViewHour);
		minuteWheel = (WheelView) getRootView().findViewById(R.id.uc_pop_timer_picker_wheelViewMins);
		hourWheel.setViewAdapter(new NumericWheelAdapter(getContext(), 0, 23));
        hourWheel.setVisibleItems(7);
        minuteWheel.setViewAdapter(new NumericWheelAdapter(getContext(), 0, 59, ""));
        // Cyclic, so scrolling past 59 wraps to 0; the hour wheel is not set to wrap.
        minuteWheel.setCyclic(true);
        minuteWheel.setVisibleItems(7);
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (popupWindow != null)
					popupWindow.dismiss();
			}
		});
        
        confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// getCurrentHour and getCurrentMinute return Integer objects, which are unboxed
				// into ints here.
				int selectedHour = timePicker.getCurrentHour();
				int selectedMin = timePicker.getCurrentMinute();
				onTimeSelected(selectedHour, selectedMin);
				if (popupWindow != null)
					popupWindow.dismiss();
			}
		});
	}
	
	public abstract void onTimeSelected(int hour, int min);

	public void showPopup(View view, int gravity, int x, int y) {

		popupWindow = new PopupWindow(getRootView(), LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 100, 100, 100)));
		popupWindow.setOutsideTouchable(false);
		popupWindow.setFocusable(true);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.showAtLocation(view, gravity, x, y);
	}

	/**
	 * Values go straight in as wheel item indexes, and both adapters start at 0. hour should be
	 * 0–23 and min 0–59 to match the wheel ranges and the picker.
	 */
	public void setTime(int hour, int min) {
		hourWheel.setCurrentItem(hour);
		minuteWheel.setCurrentItem(min);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(min);
	}
}
