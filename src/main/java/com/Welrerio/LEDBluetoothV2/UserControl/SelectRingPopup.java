/*
 * Lets the user pick a ring from a list and set a level with a seek bar, sending each change
 * straight to every device in deviceIds through ConnectionManager. Tapping a ring sends a timer
 * packet built from its id at once, and releasing the seek bar sends its progress. On show,
 * loadProgress queries the first device on a background task, moves the seek bar to the reported
 * value and calls onLoadFinished. Cancel and confirm both send an empty command before closing.
 * Confirm also reports the adapter's selected item through onRingSelected.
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.R;
import com.Welrerio.LEDBluetoothV2.adapter.RingSelectAdapter;
import com.Welrerio.LEDBluetoothV2.command.BulbCommands;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.OperationResult;
import com.oblevik.core.BLEPeripheralClient;

import java.util.ArrayList;

import app.bytes.ByteUtils;
import smb.android.controls.BaseControl;

public abstract class SelectRingPopup extends BaseControl {

	public SelectRingPopup(Context context, int initRing, String[] deviceIds,
			ArrayList<CommandResult> ringItems) {
		super(context);
		// Fields are assigned before setContentView and initViews because initViews builds the
		// adapter from ringItems and marks ringIndex as selected.
		this.ringIndex = initRing;
		this.deviceIds = deviceIds;
		this.ringItems = ringItems;
		
        setContentView(R.layout.uc_pop_select_ring);
        initViews();
	}
	
	private int ringIndex = 1;
	private String[] deviceIds;
	private PopupWindow popupWindow;
	private Button cancelButton;
	private Button confirmButton;
	private SeekBar progressSeekBar;
	private RingSelectAdapter ringAdapter;
	private ArrayList<CommandResult> ringItems;
	
	private void initViews() {
		ListView listView = (ListView) getRootView().findViewById(R.id.pop_selectring_listView);
		ringAdapter = new RingSelectAdapter(getContext(), ringItems);
		ringAdapter.setSelectedId(ringIndex);
		ringAdapter.setOnRingSelectListener(new RingSelectAdapter.RingSelectListener() {

			@Override
			public void onRingSelected(int ringId) {
				// The ring id is turned into bytes with ByteUtils.intToBytesLE and wrapped by
				// BulbCommands.buildTimerPacket before sending.
				byte[] bytes = ByteUtils.intToBytesLE(ringId);				
				sendCommand(BulbCommands.buildTimerPacket(bytes));
			}
		});
		listView.setAdapter(ringAdapter);
		
		//取消按钮
		cancelButton = (Button) getRootView().findViewById(R.id.pop_selectring_btnCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendCommand(new byte[] {});
				closePopup();
			}
		});
		//确定按钮
		confirmButton = (Button) getRootView().findViewById(R.id.pop_selectring_btnConfirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				sendCommand(new byte[] {});
				// Confirm reports a selection to the subclass only after showPopup has created the
				// window.
				if(popupWindow != null) {
					CommandResult model = ringAdapter.getSelectedItem();
					onRingSelected(model.code, model.message);
				}
				closePopup();
			}
		});
		progressSeekBar = (SeekBar) getRootView().findViewById(R.id.pop_selectring_seekBar);
		progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Progress is cast to a byte and placed between two fixed bytes, so progress 200
				// goes out as 0xC8. Only the release sends, so a drag produces one command, and
				// setting progress in loadProgress sends none.
				byte[] commands = new byte[] { 0x76, (byte) seekBar.getProgress(), 0x67  };
				sendCommand(commands);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
			}
		});
	}
	
	private void loadProgress() {
		new AsyncTask<Void, Void, OperationResult<Integer>>(){
			@Override
			protected OperationResult<Integer> doInBackground(Void... params) {
				// Only deviceIds[0] is queried, with 5000 passed as the timeout to
				// queryStatusByte, so the array must hold at least one id.
				BLEPeripheralClient client = ConnectionManager.getInstance().getClient(deviceIds[0]);
				return BulbCommands.queryStatusByte(client, 5000);
			}

			@Override
			protected void onPostExecute(OperationResult<Integer> result) {
				// Called first, so the subclass learns that loading finished whatever the result
				// code.
				onLoadFinished();
				if(result.getCode() == 200) {
					progressSeekBar.setProgress(result.getData());
				} else {
					// Any code other than 200 leaves the seek bar where it was and sends an empty
					// command instead.
					sendCommand(new byte[] {});
				}
			}
		}.execute();
	}
	
	private void sendCommand(byte[] commands) {
		// Sends the same bytes to every id in deviceIds.
		ConnectionManager.getInstance().sendDataToAll(deviceIds, commands);
	}
	
	public void closePopup() {
		if (popupWindow != null)
			popupWindow.dismiss();
	}

	public abstract void onRingSelected(int ringId, String ringName);

	public abstract void onLoadFinished();

	public void showPopup(View view, int gravity, int x, int y) {

		popupWindow = new PopupWindow(getRootView(), LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#C8000000")));
		popupWindow.setOutsideTouchable(false);
		popupWindow.setFocusable(true);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.showAtLocation(view, gravity, x, y);
		
		// The query starts after the window is shown, so the seek bar may jump once the answer
		// arrives.
		loadProgress();
	}
}
