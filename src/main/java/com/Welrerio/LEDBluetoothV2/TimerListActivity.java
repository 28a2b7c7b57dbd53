/*
 * Shows and edits the timer list shared by one or more selected Bluetooth LED devices. onCreate
 * reads type, version and MACs from the intent, builds the views, picks one device and starts
 * LoadTimersTask, whose result fills the timers list through setTimers. Editing happens in
 * separate editor activities, which receive the list and report back through onActivityResult.
 * Deletion re-encodes the remaining list, sends it to every device, stores it locally and reloads.
 * deviceType and minVersion choose the adapter, packet encoding and send method throughout, so
 * they must stay fixed after initViews.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Data.TimerDetailItemDao;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;
import com.Welrerio.LEDBluetoothV2.UserControl.ActionSheet;
import com.Welrerio.LEDBluetoothV2.adapter.TimerDetailAdapter;
import com.Welrerio.LEDBluetoothV2.adapter.SpeakerTimerAdapter;
import com.Welrerio.LEDBluetoothV2.command.BulbCommands;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceCommands;
import com.Welrerio.LEDBluetoothV2.command.DeviceProtocol;
import com.Welrerio.LEDBluetoothV2.command.OperationResult;
import com.oblevik.core.BLEPeripheralClient;

import app.bytes.TimeFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import smb.android.controls.SMBActivityBase;

public class TimerListActivity extends SMBActivityBase {

	LinearLayout layoutRoot;
	TextView titleView, timeView;
	ImageButton backButton;
	Button addButton;
	ListView listView;

	/**
	 * Stays 255 unless the intent gives MinDeviceVersion. Any value above 5 sends type 21 devices
	 * to buildTimerCommand and split sending.
	 */
	int minVersion = 255;
	int deviceType;
	/**
	 * The MAC that timers are loaded from and that the clock is read from; onCreate sets it.
	 */
	String currentDeviceId = "";
	String[] deviceIds;
	TimerDetailAdapter timerAdapter;
	SpeakerTimerAdapter speakerAdapter;
	WiringStruct wiring;
	/**
	 * Both adapters are built on this same list object, so it is only cleared and refilled, never
	 * replaced.
	 */
	ArrayList<TimerDetailItem> timers = new ArrayList<TimerDetailItem>();
	final TimerListActivity self = this;

	/**
	 * Copies newTimers into the shared list and notifies whichever adapter initViews created for
	 * this deviceType. The add button shows only while fewer than six timers exist: for example, 5
	 * timers show it and 6 hide it.
	 */
	final void setTimers(ArrayList<TimerDetailItem> newTimers) {
		timers.clear();
		timers.addAll(newTimers);
		if (deviceType == 245 || deviceType == 247) {
			speakerAdapter.notifyDataSetChanged();
		} else {
			timerAdapter.notifyDataSetChanged();
		}
		if (timers.size() < 6)
			addButton.setVisibility(View.VISIBLE);
		else
			addButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Reads the clock of deviceMac off the main thread. On code 200 the formatted time replaces
	 * the loading text; on any other code the loading text stays.
	 */
	private void loadDeviceTime(String deviceMac) {
		timeView.setText(getString(R.string.txt_Loading));
		new AsyncTask<String, Void, OperationResult<Calendar>>() {
			@Override
			protected OperationResult<Calendar> doInBackground(String... params) {
				BLEPeripheralClient client = ConnectionManager.getInstance().getClient(params[0]);
				return DeviceCommands.getClock(client);
			}

			@Override
			protected void onPostExecute(OperationResult<Calendar> result) {
				if (result.getCode() == 200) {
					String time = TimeFormatter.formatDateTime(self, result.getData().getTime());
					timeView.setText(time);
				}
				super.onPostExecute(result);
			}
		}.execute(deviceMac);
	}

	/**
	 * Shows loading, which LoadTimersTask hides. isLoadLocal true lets an empty device list fall
	 * back to stored timers, while the reloads after a delete, push or editor result pass false.
	 */
	final void loadTimers(String deviceMac, boolean isLoadLocal) {
		showLoading(getString(R.string.txt_Loading));
		new LoadTimersTask(this, deviceMac, isLoadLocal).execute(deviceMac);
	}

	private void deleteTimer(final String[] deviceMacs, final TimerDetailItem deletedTimer) {
		// Works on a copy, so the displayed list stays unchanged until the reload. remove drops
		// the first element equal to deletedTimer.
		final ArrayList<TimerDetailItem> newTimers = new ArrayList<TimerDetailItem>(timers);
		newTimers.remove(deletedTimer);
		// Local records are keyed by uuid plus label, and saveTimers sets label to the device MAC.
		new TimerDetailItemDao(self).deleteById(deletedTimer.uuid + deletedTimer.label);
		showLoading(getString(R.string.txt_Loading));
		new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				ConnectionManager manager = ConnectionManager.getInstance();
				// There are three encodings: a mapped single write for type 21 at version 5 or
				// lower, the bulb packet for types 245 and 247, and the general command otherwise.
				// The last two go out through sendSplitDataToAll.
				if (deviceType == 21 && minVersion <= 5) {
					byte[] data = DeviceProtocol.buildTimerCommandMapped(newTimers);
					manager.sendDataToAll(deviceIds, data);
				} else if (deviceType == 245 || deviceType == 247) {
					byte[] data = BulbCommands.buildTimerListPacket(newTimers);
					manager.sendSplitDataToAll(deviceIds, data);
				} else {
					byte[] data = DeviceProtocol.buildTimerCommand(newTimers);
					manager.sendSplitDataToAll(deviceIds, data);
				}
				// The one-second pause delays the following save and reload.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean response) {
				self.hideLoading();
				if (response) {
					// The remaining timers are stored for every selected device, then read back
					// from the first MAC passed in.
					saveTimers(newTimers);
					loadTimers(deviceMacs[0], false);
				}
				super.onPostExecute(response);
			}
		}.execute();
	}

	/**
	 * Returns the stored timers for currentDeviceId. When there are any, it also writes them to
	 * all selected devices with the encoding pushTimers uses. When called from LoadTimersTask it
	 * runs on the main thread.
	 */
	final ArrayList<TimerDetailItem> loadLocalTimers() {
		ArrayList<TimerDetailItem> localTimers = new TimerDetailItemDao(self)
				.findByDeviceUniId(currentDeviceId);
		if (localTimers.size() > 0) {
			if (deviceType == 21 && minVersion <= 5) {
				byte[] sendValue = DeviceProtocol.buildTimerCommandMapped(localTimers);
				ConnectionManager.getInstance().sendDataToAll(deviceIds, sendValue);
			} else {
				byte[] sendValue = DeviceProtocol.buildTimerCommand(localTimers);
				ConnectionManager.getInstance().sendSplitDataToAll(deviceIds, sendValue);
			}
		}
		return localTimers;
	}

	/**
	 * True when every selected device can take sun-mode timers. Types 0x42, 0x41 and 0x34 qualify,
	 * and type 0x15 (21) qualifies only at protocol version 7 or higher with a broadcast name
	 * starting with LEDBlue. Example: devices of type 0x42 and 0x15 at version 6 give false.
	 */
	private boolean supportsSunMode() {
		boolean support = false;
		// With several devices, each device's own info is checked. With one device the activity's
		// deviceType is used, and only type 0x15 looks up the device info.
		if (deviceIds.length > 1) {
			for (String id : deviceIds) {
				LedDeviceInfo device = ConnectionManager.getInstance().findDeviceInfoByMac(id);
				// 0x42 and 0x41 qualify; the devices after them are still checked.
				if (device.getDeviceType() == 0x42 || device.getDeviceType() == 0x41) {
					continue;
				} else if (device.getDeviceType() == 0x34 || device.getDeviceType() == 0x15) {
					if (device.getDeviceType() == 0x15) {
						if (device.getProtocolVersion() >= 7
								&& (device.getBroadcastName().startsWith("LEDBlue"))) {
							continue;
						} else
							return false;
					} else
						continue;
				} else {
					return false;
				}
			}
			support = true;
		} else {
			if (deviceType == 0x42 || deviceType == 0x41) {
				support = true;
			} else if (deviceType == 0x34) {
				support = true;
			} else if (deviceType == 0x15) {
				LedDeviceInfo device = ConnectionManager.getInstance().findDeviceInfoByMac(
						deviceIds[0]);
				// For integers, a version above 6 is the same test as version 7 or higher in the
				// loop.
				if (device.getProtocolVersion() > 6 && (device.getBroadcastName().startsWith("LEDBlue"))) {
					support = true;
				}
			}
		}
		return support;
	}

	private void confirmDelete(final TimerDetailItem deletedTimer) {
		showConfirm(getString(R.string.str_Note), getString(R.string.TIMER_Item_Delete_Ask),
				new SMBActivityBase.ConfirmListener() {
					@Override
					public void onResult(boolean isOK) {
						if (isOK) {
							deleteTimer(deviceIds, deletedTimer);
						}
					}
				});
	}

	/**
	 * Offers normal, sunrise and sunset timers; codes 1 and 2 become sun modes 0 and 1 in the
	 * sun-mode editor.
	 */
	private void showAddMenu() {
		ArrayList<CommandResult> items = new ArrayList<CommandResult>();
		items.add(new CommandResult(0, getString(R.string.TIMER_SUN_Title_Normal)));
		items.add(new CommandResult(1, getString(R.string.TIMER_SUN_Title_Sunrise)));
		items.add(new CommandResult(2, getString(R.string.TIMER_SUN_Title_Sunset)));

		ActionSheet menu = new ActionSheet(self) {

			@Override
			public void onItemSelected(int position, CommandResult item) {
				switch (item.code) {
				case 0:
					openTimerEditor(null);
					break;
				case 1:
					openSunModeEditor(null, 0);
					break;
				case 2:
					openSunModeEditor(null, 1);
					break;
				}
			}
		};
		menu.setItems(items);
		menu.show(layoutRoot);
	}

	public void initViews() {
		layoutRoot = (LinearLayout) findViewById(R.id.activity_timerlist_layoutRoot);
		backButton = (ImageButton) findViewById(R.id.activity_timerlist_btnBack);
		titleView = (TextView) findViewById(R.id.activity_timerlist_tvTitle);
		timeView = (TextView) findViewById(R.id.activity_timerlist_tvDeviceTime);
		addButton = (Button) findViewById(R.id.activity_timerlist_btnAddTimer);
		listView = (ListView) findViewById(R.id.list);
		View emptyView = findViewById(android.R.id.empty);
		listView.setEmptyView(emptyView);

		BaseAdapter adapter;
		// The adapter chosen here must match the branch in setTimers and in the item click
		// handler. Those use the same deviceType test and touch only the adapter created here.
		if (deviceType == 245 || deviceType == 247) {
			speakerAdapter = new SpeakerTimerAdapter(self, timers, deviceType, minVersion);
			adapter = speakerAdapter;
		} else {
			timerAdapter = new TimerDetailAdapter(self, timers, deviceType, minVersion);
			adapter = timerAdapter;
		}
		listView.setAdapter(adapter);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivityBase().finish();
			}
		});

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without sun-mode support, the add button skips the menu and opens the normal
				// editor for a new timer.
				if (supportsSunMode()) {
					showAddMenu();
				} else {
					openTimerEditor(null);
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TimerDetailItem selected;
				if (deviceType == 245 || deviceType == 247) {
					selected = speakerAdapter.getItem(position);
				} else {
					selected = timerAdapter.getItem(position);
				}
				ArrayList<CommandResult> items = new ArrayList<CommandResult>();
				items.add(new CommandResult(1, getString(R.string.TIMER_Item_Edit)));
				items.add(new CommandResult(2, getString(R.string.TIMER_Item_Delete)));
				ActionSheet menu = new ActionSheet(self) {
					@Override
					public void onItemSelected(int index, CommandResult item) {
						switch (item.code) {
						case 1:
							// Commands 0xA1 and 0xA2 are sun timers, edited with sun mode 0 and 1.
							// Otherwise flagA 1 (FM) selects the FM editor.
							if (selected.command == (byte) 0xA1)
								openSunModeEditor(selected, 0);
							else if (selected.command == (byte) 0xA2)
								openSunModeEditor(selected, 1);
							else if (selected.flagA == 1)
								openEditor(selected, TimerEditActivityFM.class);
							else
								openTimerEditor(selected);
							break;
						case 2:
							// Deletion asks for confirmation first, then runs deleteTimer on all
							// selected devices.
							confirmDelete(selected);
							break;
						case 3:
							if (selected.active) {
								selected.active = false;
							} else {
								selected.active = true;
							}
							timers.set(position, selected);
							pushTimers(deviceIds, timers);
							break;
						}
					}
				};
				menu.setItems(items);
				menu.show(layoutRoot);
			}
		});
		timeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the time label rereads the clock from the device the timers were loaded
				// from.
				loadDeviceTime(currentDeviceId);
			}
		});
	}

	/**
	 * Replaces the stored timers of each selected MAC: its records are deleted, every item's label
	 * is set to that MAC, and the same list is saved under it.
	 */
	final void saveTimers(ArrayList<TimerDetailItem> timers) {
		for (String id : deviceIds) {

			TimerDetailItemDao dao = new TimerDetailItemDao(self);
			dao.deleteByDeviceUniId(id);
			for (TimerDetailItem item : timers) {
				item.label = id;
			}
			dao.saveAll(timers);
		}
	}

	/**
	 * Sends the whole list to every device, then saves and reloads like deleteTimer, but with only
	 * the mapped or general timer command.
	 */
	private void pushTimers(final String[] deviceMacs, final ArrayList<TimerDetailItem> newTimers) {
		showLoading(getString(R.string.txt_Loading));
		new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				ConnectionManager manager = ConnectionManager.getInstance();
				if (deviceType == 21 && minVersion <= 5) {
					byte[] data = DeviceProtocol.buildTimerCommandMapped(newTimers);
					manager.sendDataToAll(deviceIds, data);
				} else {
					byte[] data = DeviceProtocol.buildTimerCommand(newTimers);
					manager.sendSplitDataToAll(deviceIds, data);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean response) {
				self.hideLoading();
				if (response) {
					saveTimers(newTimers);
					loadTimers(deviceMacs[0], false);
				}
				super.onPostExecute(response);
			}
		}.execute();
	}

	/**
	 * Editors get the MACs, the full current list, the edited uuid (absent for a new timer), type,
	 * version and wiring, all under request code 1.
	 */
	private void openTimerEditor(TimerDetailItem item) {
		Intent i = new Intent();
		Class<?> cls;
		if (deviceType == 245 || deviceType == 247) {
			cls = TimerEditActivitySpeaker.class;
		} else {
			cls = TimerEditActivity.class;
		}
		i.setClass(self, cls);
		i.putStringArrayListExtra("DeviceUniIDs", new ArrayList<String>(Arrays.asList(deviceIds)));
		i.putParcelableArrayListExtra("TimerItems", timers);
		if (item != null) {
			i.putExtra("EditUniID", item.uuid);
		}
		i.putExtra("DeviceType", deviceType);
		i.putExtra("MinDeviceVersion", minVersion);
		if (wiring != null) {
			i.putExtra("WiringStruct", wiring);
		}
		getActivityBase().startActivityForResult(i, 1);
	}

	private void openSunModeEditor(TimerDetailItem item, int sunMode) {
		// The editor class depends on LedDeviceInfo.isSupportedProtocol(deviceType). sunMode 0
		// comes from sunrise or command 0xA1, and 1 from sunset or command 0xA2.
		Intent i = new Intent(getActivityBase(),
				LedDeviceInfo.isSupportedProtocol(deviceType) ? TimerEditChangeSunModeFor26Activity.class
						: TimerEditChangeSunModeActivity.class);
		i.putStringArrayListExtra("DeviceUniIDs", new ArrayList<String>(Arrays.asList(deviceIds)));
		i.putParcelableArrayListExtra("TimerItems", timers);
		if (item != null) {
			i.putExtra("EditUniID", item.uuid);
		}
		i.putExtra("DeviceType", deviceType);
		i.putExtra("MinDeviceVersion", minVersion);
		i.putExtra("SunMode", sunMode);
		getActivityBase().startActivityForResult(i, 1);
	}

	private void openEditor(TimerDetailItem item, Class<?> editorClass) {
		// Uses the same extras as openTimerEditor except wiring, for an editor class the caller
		// chooses.
		Intent i = new Intent(getActivityBase(), editorClass);
		i.putStringArrayListExtra("DeviceUniIDs", new ArrayList<String>(Arrays.asList(deviceIds)));
		i.putParcelableArrayListExtra("TimerItems", timers);
		if (item != null) {
			i.putExtra("EditUniID", item.uuid);
		}
		i.putExtra("DeviceType", deviceType);
		i.putExtra("MinDeviceVersion", minVersion);
		getActivityBase().startActivityForResult(i, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 from an editor triggers a reload, which passes false so no local
		// fallback runs.
		if (resultCode == 1)
			loadTimers(currentDeviceId, false);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timerlist);
		// deviceType and minVersion are read before initViews because the adapter choice depends
		// on them; missing extras give 20 and 255.
		deviceType = getIntent().getIntExtra("DeviceType", 20);
		ArrayList<String> deviceUniIDs = getIntent().getStringArrayListExtra("DeviceUniIDs");
		deviceIds = new String[deviceUniIDs.size()];
		deviceIds = deviceUniIDs.toArray(deviceIds);
		minVersion = getIntent().getIntExtra("MinDeviceVersion", 255);
		wiring = (WiringStruct) getIntent().getSerializableExtra("WiringStruct");
		// A missing wiring extra becomes a new WiringStruct, so openTimerEditor always attaches
		// one.
		if (wiring == null)
			wiring = new WiringStruct();

		// Without a connection manager, the screen goes back to the device list and returns before
		// any view or task is set up.
		if (ConnectionManager.getInstance() == null) {
			Intent i = new Intent(getActivityBase(), DeviceListActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			getActivityBase().finish();
			return;
		}
		initViews();
		// With several devices, timers load from the first one whose type is neither 0x34 nor 0x15
		// at version 7 or higher named LEDBlue. For example, devices of type 0x34 then 0x42 pick
		// the second.
		if (deviceIds.length > 1) {
			for (String deviceId : deviceIds) {
				LedDeviceInfo device = ConnectionManager.getInstance().findDeviceInfoByMac(deviceId);
				if (device.getDeviceType() == 0x34 || device.getDeviceType() == 0x15) {
					if (device.getDeviceType() == 0x15) {
						if (device.getProtocolVersion() >= 7
								&& (device.getBroadcastName().startsWith("LEDBlue"))) {
							continue;
						} else {
							this.currentDeviceId = deviceId;
							loadTimers(deviceId, true);
							return;
						}
					} else {
						continue;
					}
				} else {
					this.currentDeviceId = deviceId;
					loadTimers(deviceId, true);
					return;
				}
			}
		}
		// A single device, or a group where every device was skipped above, loads from the first
		// MAC.
		this.currentDeviceId = deviceIds[0];
		loadTimers(deviceIds[0], true);
	}
}
