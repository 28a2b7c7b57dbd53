/*
 * Shows a list of LED devices as rows, each with a name and a checkbox. A row is checked when its
 * address appears in the given list of selected addresses, and user clicks are reported to a
 * CheckListener. Devices whose name starts with "LEDBLE" show an extra not-supported text and a
 * hidden checkbox. Clicks on those devices are undone and never reach the listener. The adapter
 * only reads the device and selected lists it was given, so callers must keep them current and
 * refresh the view.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.R;

import java.util.ArrayList;

public class LedDeviceAdapter extends BaseAdapter {

	/**
	 * Receives the row position and the checkbox state as it stands after the click.
	 */
	public static interface CheckListener{
		void onChecked(int pos, boolean status);
	}
	
	CheckListener listener;
	
	Context context;
	LayoutInflater inflater;
	ArrayList<LedDeviceInfo> devices;
	ArrayList<String> selected;
	public LedDeviceAdapter(Context context,
							ArrayList<LedDeviceInfo> devices,
							ArrayList<String> selected,CheckListener listener) {
		this.listener = listener;
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.devices = devices;
		this.selected = selected;
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		convertView = inflater.inflate(R.layout.uc_cell_valueitem_multi,
				null);
		TextView tvName = convertView
				.findViewById(R.id.uc_cell_valueitem_multi_tvName);
		final CheckBox chkSelect = convertView
				.findViewById(R.id.uc_cell_valueitem_multi_chkSelect);
		// The same prefix test is repeated in the click handler, so the label and the click rule
		// stay in step.
		if (devices.get(position).getName().startsWith("LEDBLE")) {
			tvName.setText(devices.get(position).getName() + context.getString(R.string.device_not_support));
			chkSelect.setVisibility(View.INVISIBLE);
		}else{
			tvName.setText(devices.get(position).getName());
			chkSelect.setVisibility(View.VISIBLE);
		}
		// Addresses are compared exactly; a device with no matching entry is never set checked
		// here.
		for (String addr : selected) {
			if (devices.get(position).getAddress().equals(addr)) {
				chkSelect.setChecked(true);
			}
		}
		chkSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The box is cleared and the method returns, so a device with this prefix can
				// never be reported as selected.
				if (devices.get(position).getName().startsWith("LEDBLE"))//如果设备不兼容，则不允许打勾
				{
					chkSelect.setChecked(false);
					return;
				}
				else
					listener.onChecked(position,chkSelect.isChecked());
			}
		});
		chkSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
			}
		});
		return convertView;
	}

}
