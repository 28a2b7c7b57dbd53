/*
 * Shows a single color wheel in a full-screen popup and, on confirm, reports the last color the
 * wheel emitted through onColorSelected. No brightness step is applied, so the confirmed value is
 * the wheel color unchanged. If the wheel never reports a change, it is the constructor's color.
 * popupWindow is created only by showPopup, so the buttons close nothing before that call.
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

import com.Welrerio.LEDBluetoothV2.R;
import com.Welrerio.LEDBluetoothV2.View.HSVColorWheelCopyForGVRGB;

import smb.android.controls.BaseControl;

public abstract class GvRgbColorPickerPopup extends BaseControl {

	public GvRgbColorPickerPopup(Context context, int initColor) {
		super(context);
        setContentView(R.layout.uc_pop_seletor_color_for_gvrgb);
        // Set before initViews so that confirm reports the initial color if the user never touches
        // the wheel.
        this.selectedColor = initColor;
        initViews(initColor);
	}
	
	private int selectedColor = Color.WHITE;
	
	private void initViews(int initColor) {
		
		Button cancel = (Button) getRootView().findViewById(R.id.uc_pop_seletor_color_btnCancel);
		Button confirm = (Button) getRootView().findViewById(R.id.uc_pop_seletor_color_btnConfirm);		
		HSVColorWheelCopyForGVRGB wheel = (HSVColorWheelCopyForGVRGB) getRootView().findViewById(R.id.uc_pop_seletor_color_hSVColorWheel1);
		
		wheel.setListener(new HSVColorWheelCopyForGVRGB.OnColorChangedListener() {
			
			@Override
			public void onColorChanged(Integer color) {
				selectedColor = color;
			}
		});		
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (popupWindow != null)
					popupWindow.dismiss();
			}
		});
		
		confirm.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The color is reported before dismissing, so the subclass receives it while the
				// popup is still on screen.
				onColorSelected(selectedColor);
				
				if (popupWindow != null)
					popupWindow.dismiss();
			}
		});
		
		// The wheel position is set last, after its listener is in place.
		wheel.setColor(initColor);
	}
	
	PopupWindow popupWindow;
	
	public abstract void onColorSelected(Integer color);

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
