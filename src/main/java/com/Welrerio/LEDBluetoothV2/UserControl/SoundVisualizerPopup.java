/*
 * Shows a switch in a full-screen popup that reflects and controls a device's music mode. When
 * shown, loadPowerState queries the first device's bulb state on a background task. On a 200 code
 * it sets the switch from getMusicMode, then calls onStateLoaded. Each switch change is passed to
 * the subclass through onPowerChanged, and this class sends nothing itself. Confirm only closes
 * the popup.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.PopupWindow;

import com.Welrerio.LEDBluetoothV2.Model.RGBCWSpeakerBulbStateInfo;
import com.Welrerio.LEDBluetoothV2.R;
import com.Welrerio.LEDBluetoothV2.View.MySwitch;
import com.Welrerio.LEDBluetoothV2.command.BulbCommands;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.OperationResult;
import com.oblevik.core.BLEPeripheralClient;

import smb.android.controls.BaseControl;

public abstract class SoundVisualizerPopup extends BaseControl {

	public SoundVisualizerPopup(Context context, String[] deviceIds) {
		super(context);
        setContentView(R.layout.uc_pop_sound_visualizer);
        this.deviceIds = deviceIds;
        initViews();
	}
	
	private String[] deviceIds;
	private PopupWindow popupWindow;
	private Button confirmButton;
	private MySwitch powerSwitch;
	
	private void initViews() {
		powerSwitch = (MySwitch) getRootView().findViewById(R.id.pop_visualizer_switchPower);
		confirmButton = (Button) getRootView().findViewById(R.id.pop_visualizer_btnConfirm);
		
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				closePopup();		
			}
		});
		
		powerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onPowerChanged(isChecked);
			}
		});
	}
	
	private void loadPowerState() {
		new AsyncTask<Void, Void, OperationResult<RGBCWSpeakerBulbStateInfo>>(){
			@Override
			protected OperationResult<RGBCWSpeakerBulbStateInfo> doInBackground(Void... params) {
				// Only deviceIds[0] is queried, so the array must not be empty.
				BLEPeripheralClient client = ConnectionManager.getInstance().getClient(deviceIds[0]);
				if (client == null) {
					// With no client for that id, no query is made and a default-constructed
					// result is returned; the switch then changes only if that result's code is
					// 200.
					return new OperationResult<RGBCWSpeakerBulbStateInfo>();
				}
				return BulbCommands.queryBulbState(client, 5000);
			}

			@Override
			protected void onPostExecute(OperationResult<RGBCWSpeakerBulbStateInfo> result) {
				if (result.getCode() == 200) {
					// getData is read only on a 200 code, so any other result leaves the switch
					// untouched.
					powerSwitch.setChecked(result.getData().getMusicMode());
				}
				// Runs whether or not the load succeeded.
				onStateLoaded();
			}
		}.execute();
	}
	
	public void closePopup() {
		if (popupWindow != null)
			popupWindow.dismiss();
	}

	public abstract void onPowerChanged(boolean isOn);

	public abstract void onStateLoaded();

	public void showPopup(View view, int gravity, int x, int y) {

		// A new window is created on each call, and closePopup does nothing before the first one.
		popupWindow = new PopupWindow(getRootView(), LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#C8000000")));
		popupWindow.setOutsideTouchable(false);
		popupWindow.setFocusable(true);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.showAtLocation(view, gravity, x, y);
		
		// The load starts only after the window is showing.
		loadPowerState();
	}
}
