/*
 * Shows a color wheel and a brightness seek bar in a full-screen popup, and hands the chosen color
 * to the subclass through onColorSelected. The wheel only sets selectedColor, which holds the raw
 * wheel color. Brightness comes only from the seek bar, and the preview, the RGB readout and the
 * confirmed value each combine the two with ColorUtils.withBrightness. The constructor must call
 * setContentView before initViews, because every view lookup goes through the root view. The
 * buttons close nothing until showPopup has run, since popupWindow stays null before then.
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.R;
import com.Welrerio.LEDBluetoothV2.View.BorderTextView;
import com.Welrerio.LEDBluetoothV2.View.HSVColorWheel;
import com.Welrerio.LEDBluetoothV2.View.RGBView;

import app.graphics.ColorUtils;

import smb.android.controls.BaseControl;

public abstract class ColorPickerPopup extends BaseControl {

	public ColorPickerPopup(Context context, int initColor) {
		super(context);
        setContentView(R.layout.uc_pop_seletor_color);
        // Set before initViews so that a seek bar change during setup previews the initial color
        // rather than white.
        this.selectedColor = initColor;
        initViews(initColor);
	}
	
	/**
	 * Holds the wheel color without brightness; the seek bar progress is applied again on each
	 * use.
	 */
	private int selectedColor = Color.WHITE;
	
	private SeekBar lightSeekBar;
	private TextView lightValueText;
	private BorderTextView previewView;
	private RGBView rgbView;
	private Button confirm;
	private Button cancel;
	private HSVColorWheel colorWheel;
	
	private void initViews(int initColor) {
		cancel = (Button) getRootView().findViewById(R.id.uc_pop_seletor_color_btnCancel);
		confirm = (Button) getRootView().findViewById(R.id.uc_pop_seletor_color_btnConfirm);
		lightSeekBar = (SeekBar) getRootView().findViewById(R.id.uc_pop_seletor_color_seekBarLight);
		rgbView = (RGBView) getRootView().findViewById(R.id.uc_pop_seletor_color_rGBView1);
		previewView = (BorderTextView) getRootView().findViewById(R.id.uc_pop_seletor_color_tvColorPrivew);
		colorWheel = (HSVColorWheel) getRootView().findViewById(R.id.uc_pop_seletor_color_hSVColorWheel1);
		lightValueText = (TextView) getRootView().findViewById(R.id.uc_pop_seletor_color_tvLightValue);
		
		colorWheel.setListener(new HSVColorWheel.OnColorChangedListener() {
			
			@Override
			public void onColorChanged(Integer color) {
				selectedColor = color;
				// Progress is divided by 100, so 75 gives a factor of 0.75.
				float brightness = lightSeekBar.getProgress() / 100f;				
				int preview = ColorUtils.withBrightness(color, brightness);
				previewView.setBackgroundColor(preview);
				rgbView.setRgb(Color.red(preview), Color.green(preview), Color.blue(preview));
			}
		});
		
		lightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// This also runs when progress is set in code and the value changes, as at the end
				// of initViews, so the percent label is filled when the popup opens.
				lightValueText.setText(progress + "%");				
				
				float brightness = progress / 100f;
				int preview = ColorUtils.withBrightness(selectedColor, brightness);
				previewView.setBackgroundColor(preview);
				rgbView.setRgb(Color.red(preview), Color.green(preview), Color.blue(preview));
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
				float brightness = lightSeekBar.getProgress() / 100f;
				int preview = ColorUtils.withBrightness(selectedColor, brightness);
				// The subclass receives the brightness-applied color, not the raw wheel color held
				// in selectedColor.
				onColorSelected(preview);
				if (popupWindow != null)
					popupWindow.dismiss();
			}
		});
		
		colorWheel.setColor(initColor);
		previewView.setBackgroundColor(initColor);
		rgbView.setRgb(Color.red(initColor), Color.green(initColor), Color.blue(initColor));
		// The starting seek bar position comes from the HSV value of the start color: 0xFF808080
		// has V = 128/255, about 0.502, which rounds to progress 50.
		float[] hsb = new float[3];
		Color.colorToHSV(initColor, hsb);
		lightSeekBar.setProgress(Math.round(hsb[2] * 100));
	}
	
	/**
	 * Null until showPopup runs; each call to showPopup replaces it with a new window.
	 */
	PopupWindow popupWindow;
	
	public abstract void onColorSelected(Integer color);

	public void showPopup(View view, int gravity, int x, int y) {

		popupWindow = new PopupWindow(getRootView(), LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		// An alpha of 200 out of 255 covers the screen behind the popup with a mostly opaque gray.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 100, 100, 100)));
		popupWindow.setOutsideTouchable(false);
		popupWindow.setFocusable(true);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.showAtLocation(view, gravity, x, y);
	}
}
