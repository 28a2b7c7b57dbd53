/*
 * Shows the Bluetooth LED devices known to the ConnectionManager singleton as a grouped,
 * expandable list, and turns taps and long-presses into connections, power commands, wiring setup,
 * renames and group edits. The activity observes ConnectionManager: a null update rebuilds the
 * list through refreshList, and any other update only redraws the current adapter. Slow Bluetooth
 * work runs in AsyncTasks that show a loading overlay, connect, pause briefly, query the device,
 * then act on the main thread by the result code, where 200 means success. openDeviceTabs picks
 * the control screen from the device type. Group membership, names and wiring choices are saved
 * through DeviceDataUtils and SettingsStore. ConnectionManager.init must run, through
 * initBluetooth, before getInstance returns a manager.
 */
package com.Welrerio.LEDBluetoothV2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.Common.Logger;
import com.Welrerio.LEDBluetoothV2.Common.SettingsStore;
import com.Welrerio.LEDBluetoothV2.Data.DeviceDataUtils;
import com.Welrerio.LEDBluetoothV2.Data.GroupInfo;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.Model.DeviceStateInfoBase;
import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;
import com.Welrerio.LEDBluetoothV2.UserControl.ActionSheet;
import com.Welrerio.LEDBluetoothV2.UserControl.WiringTypePicker;
import com.Welrerio.LEDBluetoothV2.adapter.DeviceListAdapter;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceCommands;
import com.Welrerio.LEDBluetoothV2.command.DeviceProtocol;
import com.Welrerio.LEDBluetoothV2.command.OperationResult;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;

import app.bytes.TimeFormatter;

import io.reactivex.BackpressureStrategy;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import smb.android.controls.SMBActivityBase;

/**
 * Registered as an Observer of ConnectionManager; update() at the end of the class is the only
 * path by which manager events reach the list.
 */
public class DeviceListActivity extends SMBActivityBase implements Observer {
    /**
     * Anonymous listeners and AsyncTasks below use this alias, because inside them `this` would
     * mean the inner object instead of the activity.
     */
    DeviceListActivity self = this;
    TextView titleView;
    TextView emptyView;
    TextView scanInfoView;
    Button addGroupButton;
    ExpandableListView listView;
    LinearLayout layoutRoot;
    ImageButton helpButton;
    ImageButton scanButton;
    ProgressBar scanProgress;
    /**
     * Rebuilt by refreshList and resetGroupList; its order matches the list positions used by
     * expandGroup and the indices moveToGroup puts in its menu.
     */
    ArrayList<GroupInfo> groups;
    /**
     * A new adapter replaces this on every refreshList or resetGroupList, so notifyDataSetChanged
     * calls always go to the latest one.
     */
    DeviceListAdapter groupAdapter;
    /**
     * Handed to HelpActivity as the "update" extra when the help button is tapped.
     */
    private boolean needsUpdate = false;

    // ==================== Connection & Power ====================

    private void connectAndOpenDevice(final LedDeviceInfo device, final ArrayList<String> uniIds) {
        // Backs the "change wiring type" menu entries. It connects only the given device, reads
        // its wiring when the type is 0x54, 0x43 or 0x05, and opens the picker, whose confirmation
        // writes to every id in uniIds. For a group, only the sample device is connected here, and
        // the wiring is then sent to the whole group.
        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<Void, Void, OperationResult<WiringStruct>>() {
            @Override
            protected OperationResult<WiringStruct> doInBackground(Void... arg0) {
                OperationResult<WiringStruct> result = new OperationResult<>();
                // connectDevice blocks, which is why it runs in doInBackground and not on the UI
                // thread.
                boolean connected = ConnectionManager.getInstance().connectDevice(device.getAddress());
                if (connected) {
                    if (device.getDeviceType() == 0x54 || device.getDeviceType() == 0x43 || device.getDeviceType() == 0x05) {
                        BLEPeripheralClient client = ConnectionManager.getInstance().getClient(device.getAddress());
                        // Gives the new link 500 ms before the first query; an interrupt is
                        // swallowed, and the query goes ahead without the full pause.
                        try { Thread.sleep(500); } catch (InterruptedException e) { }
                        // Waits up to 3000 ms for the wiring reply; the returned result's code
                        // alone decides between picker and error in onPostExecute.
                        return DeviceCommands.getWiring(client, 3000);
                    } else {
                        // Other types are not queried; they get an empty WiringStruct, so the
                        // picker opens with no stored wiring values.
                        result.setData(new WiringStruct());
                        return result;
                    }
                }
                // A failed connection returns a bare result with no data, unlike the branch at 89,
                // which attaches an empty WiringStruct.
                return new OperationResult<>();
            }

            @Override
            protected void onPostExecute(final OperationResult<WiringStruct> result) {
                // The overlay is hidden before branching, so both success and failure clear it.
                getActivityBase().hideLoading();
                if (result.getCode() == 200) {
                    // The picker is given the device's own type, not a fixed one, so it can tailor
                    // its choices to that device.
                    showWiringPicker(result.getData(), uniIds, device.getDeviceType());
                } else {
                    self.showMessage(getString(R.string.LIST_Connecting_failed),
                            getString(R.string.LIST_Connecting_failed_Note));
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Opens the control screen for a whole group. The first device stands for the group: its type
     * decides whether wiring is read, its address is queried, and its type picks the screen.
     */
    private void openGroup(final GroupInfo group) {
        // Returning here also protects the get(0) calls below, which would throw on an empty
        // device list.
        if (group.getDevices().size() <= 0) {
            getActivityBase().showMessage(getString(R.string.LIST_No_devices),
                    getString(R.string.LIST_No_devices_Note));
            return;
        }
        final ArrayList<String> uniIds = group.getDeviceUniIds();
        // Called on the UI thread before the task starts, so the manager is limited to this
        // group's ids before connectAllDevices tries them.
        ConnectionManager.getInstance().limitConnections(uniIds);
        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<Void, Void, OperationResult<WiringStruct>>() {
            @Override
            protected OperationResult<WiringStruct> doInBackground(Void... arg0) {
                OperationResult<WiringStruct> result = new OperationResult<>();
                boolean connected = ConnectionManager.getInstance().connectAllDevices(uniIds);
                if (connected) {
                    LedDeviceInfo firstDevice = group.getDevices().get(0);
                    // Unlike connectAndOpenDevice, type 0x43 is not in this list, so a group led
                    // by a 0x43 device opens with an empty WiringStruct.
                    if (firstDevice.getDeviceType() == 0x54 || firstDevice.getDeviceType() == 0x05) {
                        BLEPeripheralClient client = ConnectionManager.getInstance().getClient(firstDevice.getAddress());
                        try { Thread.sleep(500); } catch (InterruptedException e) { }
                        return DeviceCommands.getWiring(client, 3000);
                    } else {
                        result.setData(new WiringStruct());
                        return result;
                    }
                }
                return new OperationResult<>();
            }

            @Override
            protected void onPostExecute(final OperationResult<WiringStruct> result) {
                getActivityBase().hideLoading();
                if (result.getCode() == 200) {
                    LedDeviceInfo firstDevice = group.getDevices().get(0);
                    // openDeviceTabs may divert type 84 (0x54) to the wiring picker instead of a
                    // control screen when the wiring is incomplete.
                    openDeviceTabs(group.getGroupName(), uniIds, firstDevice.getDeviceType(), result.getData());
                } else {
                    self.showMessage(getString(R.string.LIST_Connecting_failed),
                            getString(R.string.LIST_Connecting_failed_Note));
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Runs when a single device row is tapped. It follows the same connect, pause and wiring steps
     * as openGroup, then opens the control screen titled with the device name.
     */
    private void connectAndAddSingleDevice(final LedDeviceInfo device) {
        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<Void, Void, OperationResult<WiringStruct>>() {
            @Override
            protected OperationResult<WiringStruct> doInBackground(Void... arg0) {
                OperationResult<WiringStruct> result = new OperationResult<>();
                boolean connected = ConnectionManager.getInstance().connectDevice(device.getAddress());
                if (connected) {
                    if (device.getDeviceType() == 0x54 || device.getDeviceType() == 0x05) {
                        BLEPeripheralClient client = ConnectionManager.getInstance().getClient(device.getAddress());
                        try { Thread.sleep(500); } catch (InterruptedException e) { }
                        return DeviceCommands.getWiring(client, 3000);
                    } else {
                        result.setData(new WiringStruct());
                        return result;
                    }
                }
                return new OperationResult<>();
            }

            @Override
            protected void onPostExecute(final OperationResult<WiringStruct> result) {
                getActivityBase().hideLoading();
                if (result.getCode() == 200) {
                    // The one-element id list is built only after success, because the control
                    // screens take their targets from the "DeviceUniIDs" extra.
                    ArrayList<String> uniIds = new ArrayList<>();
                    uniIds.add(device.getAddress());
                    openDeviceTabs(device.getName(), uniIds, device.getDeviceType(), result.getData());
                } else {
                    self.showMessage(getString(R.string.LIST_Connecting_failed),
                            getString(R.string.LIST_Connecting_failed_Note));
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Asks for a name for a newly found device, prefilled with its default name. An empty answer
     * shows a toast and asks again, so the dialog keeps coming back until a name is given.
     */
    private void renameNewDevice(final DeviceStateInfoBase deviceState, final LedDeviceInfo device) {
        String defaultName = device.getDefaultName();
        self.showInput(getString(R.string.LIST_Add_new_Device_Title),
                getString(R.string.LIST_Add_new_Device_Note),
                defaultName, new SMBActivityBase.InputListener() {
                    @Override
                    public void onInput(String name) {
                        // The equalsIgnoreCase("") test only rejects an empty string; a name of
                        // spaces is accepted.
                        if (name != null && !name.equalsIgnoreCase("")) {
                            device.setName(name);
                            // Type and protocol version come from the state read in
                            // loadDeviceAndAdd, not from the scan. Later checks, such as
                            // openDeviceTabs and the version-3 power path, rely on them.
                            device.setDeviceType(deviceState.getDeviceType());
                            device.setProtocolVersion(deviceState.getVersion());
                            DeviceDataUtils.saveDeviceInfo(device, self);
                            // Only the adapter is redrawn; grouping and sort order are recomputed
                            // on the next refreshList.
                            self.groupAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(self, getString(R.string.LIST_Type_Device_rename_mustInput), Toast.LENGTH_LONG).show();
                            self.renameNewDevice(deviceState, device);
                        }
                    }
                });
    }

    // ==================== Wiring Type Picker ====================

    private void openDefaultWiring(final WiringStruct wiringStruct, final ArrayList<String> uniIds) {
        // Fixed to type 0x54, which equals 84, the only type that openDeviceTabs sends here.
        showWiringPicker(wiringStruct, uniIds, 0x54);
    }

    private void showWiringPicker(final WiringStruct wiringStruct, final ArrayList<String> uniIds, int deviceType) {
        // WiringTypePicker is subclassed in place so onConfirm can capture uniIds; the popup is
        // centred over layoutRoot.
        WiringTypePicker picker = new WiringTypePicker(getActivityBase(), wiringStruct, deviceType) {
            @Override
            public void onConfirm(WiringStruct wiring) {
                applyWiringToDevices(uniIds, wiring);
            }
        };
        picker.showPopup(layoutRoot, Gravity.CENTER, 0, 0);
    }

    /**
     * Sends the chosen wiring to each device and records it locally, so needsWiringSetup sees
     * those devices as configured next time.
     */
    private void applyWiringToDevices(final ArrayList<String> uniIds, final WiringStruct wiringStruct) {
        // The connection limit is set on the UI thread; connectList then runs in the background
        // for the same ids.
        ConnectionManager.getInstance().limitConnections(uniIds);
        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                ConnectionManager connManager = ConnectionManager.getInstance();
                connManager.connectList(uniIds);
                for (String uniId : uniIds) {
                    // The packet is four bytes: 0x22, second wire, first wire, 0x11. For example,
                    // firstWire 2 and secondWire 1 give {0x22, 0x01, 0x02, 0x11}; the byte casts
                    // keep only the low 8 bits of each wire value.
                    byte[] data = new byte[4];
                    data[0] = 0x22;
                    data[1] = (byte) wiringStruct.secondWire;
                    data[2] = (byte) wiringStruct.firstWire;
                    data[3] = 0x11;
                    // The return value of sendData is not checked, and the setting below is saved
                    // whether or not the send got through.
                    connManager.sendData(uniId, data);

                    String key = "WiringType_RGBW_" + uniId;
                    // The per-device key "WiringType_RGBW_<id>" is what needsWiringSetup reads.
                    // Saving firstWire 0 would leave the device still counted as unconfigured.
                    SettingsStore.peekInstance().setInt(key, wiringStruct.firstWire);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // After applying, the list stays where it was and no control screen opens; the
                // user has to tap the device or group again.
                getActivityBase().hideLoading();
                super.onPostExecute(null);
            }
        }.execute();
    }

    /**
     * Maps the decimal device type to a control activity. Each branch passes "DeviceUniIDs",
     * "Title" and "DeviceType", and types 84 and 5 also get "WiringStruct". A type that matches no
     * branch starts nothing.
     */
    private void openDeviceTabs(final String name, final ArrayList<String> uniIds, int deviceType, final WiringStruct wiringStruct) {
        // The literal 84 is 0x54, the type whose wiring the connect methods read; it goes to the
        // picker instead when the wiring is incomplete.
        if (deviceType == 84
                && needsWiringSetup(uniIds, wiringStruct)) {
            openDefaultWiring(wiringStruct, uniIds);
            return;
        }

        // The chosen type is logged before routing, which helps trace which branch ran.
        Logger.debug("deviceType = " + deviceType);

        // These six types share TabRGBWActivity and do not need a wiring check.
        if (deviceType == 20
                || deviceType == 21
                || deviceType == 52
                || deviceType == 22
                || deviceType == 36
                || deviceType == 68) {
            Intent intentTab = new Intent(getActivityBase(), TabRGBWActivity.class);
            intentTab.putStringArrayListExtra("DeviceUniIDs", uniIds);
            intentTab.putExtra("Title", name);
            intentTab.putExtra("DeviceType", deviceType);
            getActivityBase().startActivity(intentTab);

        } else if (deviceType == 2
                || deviceType == 18) {
            Intent intentTab = new Intent(getActivityBase(), TabCCT_ALLActivity.class);
            intentTab.putStringArrayListExtra("DeviceUniIDs", uniIds);
            intentTab.putExtra("Title", name);
            intentTab.putExtra("DeviceType", deviceType);
            getActivityBase().startActivity(intentTab);

        } else if (deviceType == 34
                || deviceType == 50) {
            Intent intentTab = new Intent(getActivityBase(), TabCCT_BulbActivity.class);
            intentTab.putStringArrayListExtra("DeviceUniIDs", uniIds);
            intentTab.putExtra("Title", name);
            intentTab.putExtra("DeviceType", deviceType);
            getActivityBase().startActivity(intentTab);

        } else if (deviceType == 3
                || deviceType == 19
                || deviceType == 35
                || deviceType == 227
                || deviceType == 67) {
            Intent intentTab = new Intent(getActivityBase(), TabRGBActivity.class);
            intentTab.putStringArrayListExtra("DeviceUniIDs", uniIds);
            intentTab.putExtra("Title", name);
            intentTab.putExtra("DeviceType", deviceType);
            getActivityBase().startActivity(intentTab);

        } else if (deviceType == 1
                || deviceType == 17
                || deviceType == 33) {
            Intent intentTab = new Intent(getActivityBase(), TabBrightnessActivity.class);
            intentTab.putStringArrayListExtra("DeviceUniIDs", uniIds);
            intentTab.putExtra("Title", name);
            intentTab.putExtra("DeviceType", deviceType);
            getActivityBase().startActivity(intentTab);

        } else if (deviceType == 225
                || deviceType == 226) {
            Intent intentTab = new Intent(getActivityBase(), TabBrightnessXmasActivity.class);
            intentTab.putStringArrayListExtra("DeviceUniIDs", uniIds);
            intentTab.putExtra("Title", name);
            intentTab.putExtra("DeviceType", deviceType);
            getActivityBase().startActivity(intentTab);

        } else if (deviceType == 245
                || deviceType == 247) {
            Intent intentTab = new Intent(getActivityBase(), TabSoundBulbActivity.class);
            intentTab.putStringArrayListExtra("DeviceUniIDs", uniIds);
            intentTab.putExtra("Title", name);
            intentTab.putExtra("DeviceType", deviceType);
            getActivityBase().startActivity(intentTab);

        } else if (deviceType == 84) {
            Intent intentTab = new Intent();
            intentTab.putStringArrayListExtra("DeviceUniIDs", uniIds);
            intentTab.putExtra("Title", name);
            intentTab.putExtra("DeviceType", deviceType);
            intentTab.putExtra("WiringStruct", wiringStruct);
            // firstWire chooses the screen: 1 opens RGB, and 2 or 3 open RGBW. Any other value,
            // such as 4, returns before startActivity, so nothing opens.
            switch (wiringStruct.firstWire) {
                case 1:
                    intentTab.setClass(getActivityBase(), TabRGBActivity.class);
                    break;
                case 2:
                case 3:
                    intentTab.setClass(getActivityBase(), TabRGBWActivity.class);
                    break;
                default:
                    return;
            }
            getActivityBase().startActivity(intentTab);

        } else if (deviceType == 65) {
            Intent intentTab = new Intent(getActivityBase(), TabBrightnessActivity.class);
            intentTab.putStringArrayListExtra("DeviceUniIDs", uniIds);
            intentTab.putExtra("Title", name);
            intentTab.putExtra("DeviceType", deviceType);
            getActivityBase().startActivity(intentTab);

        } else if (deviceType == 66) {
            Intent intentTab = new Intent(getActivityBase(), TabCCT_BulbActivity.class);
            intentTab.putStringArrayListExtra("DeviceUniIDs", uniIds);
            intentTab.putExtra("Title", name);
            intentTab.putExtra("DeviceType", deviceType);
            getActivityBase().startActivity(intentTab);

        } else if (deviceType == 5) {
            Intent intentTab = new Intent();
            intentTab.putStringArrayListExtra("DeviceUniIDs", uniIds);
            intentTab.putExtra("Title", name);
            intentTab.putExtra("DeviceType", deviceType);
            intentTab.putExtra("WiringStruct", wiringStruct);
            intentTab.setClass(getActivityBase(), TabRGBActivity.class);
            getActivityBase().startActivity(intentTab);
        }
    }

    /**
     * Builds the grouped list from the manager's current device infos. The devices are copied into
     * a new list and sorted, then grouped by DeviceDataUtils. A new adapter is created and wired
     * to the listener, and each group's saved expanded state is reapplied.
     */
    private void refreshList() {
        Logger.debug("DeviceListActivity DisplayList");
        ArrayList<LedDeviceInfo> deviceList = new ArrayList<>(
                ConnectionManager.getInstance().getAllDeviceInfos());
        // With no devices, the adapter gets no DeviceListListener, and the empty view set in
        // initViews takes over the display.
        if (deviceList.size() == 0) {
            groups = new ArrayList<>();
            groupAdapter = new DeviceListAdapter(getActivityBase(), groups);
            listView.setAdapter(groupAdapter);
        } else {
            // Sorting before grouping fixes member order inside each group; DeviceInfoComparator
            // orders by type descending, then by address.
            Collections.sort(deviceList, new DeviceInfoComparator());
            groups = DeviceDataUtils.groupDevices(deviceList, getActivityBase());
            groupAdapter = new DeviceListAdapter(getActivityBase(), groups);
            groupAdapter.setListener(new DeviceListAdapter.DeviceListListener() {
                @Override
                public void onGroupClick(GroupInfo group) {
                    self.openGroup(group);
                }

                @Override
                public void onDeviceInfoClick(LedDeviceInfo deviceInfo) {
                    // The row is marked as connecting and redrawn before the connection starts, so
                    // the user sees it at once.
                    deviceInfo.setState(LedDeviceInfo.DeviceState.STATE_CONNECTING);
                    groupAdapter.notifyDataSetChanged();
                    // connectDevice runs on the RxJava io scheduler; the lambda never uses its
                    // emitter, so the stream only serves to move the blocking call off the main
                    // thread.
                    io.reactivex.Flowable.create(emitter -> ConnectionManager.getInstance().connectDevice(deviceInfo.getAddress()),
                            BackpressureStrategy.BUFFER)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe();
                }

                @Override
                public void onGroupPowerButton(GroupInfo group, boolean isOn) {
                    ArrayList<String> devices = group.getDeviceUniIds();
                    self.setPowerForDevices(devices, isOn);
                }

                @Override
                public void onGroupLongPress(GroupInfo group) {
                    self.showGroupMenu(group);
                }

                @Override
                public void onDeviceLongPress(LedDeviceInfo deviceInfo) {
                    self.showDeviceMenu(deviceInfo);
                }

                @Override
                public void onDevicePowerButton(LedDeviceInfo deviceInfo) {
                    powerOnDevice(deviceInfo);
                }

                @Override
                public void onDeviceClick(LedDeviceInfo deviceInfo) {
                    self.connectAndAddSingleDevice(deviceInfo);
                }

                @Override
                public void onNewDeviceClick(LedDeviceInfo newDeviceInfoModel) {
                    loadDeviceAndAdd(newDeviceInfoModel);
                }
            });
            listView.setAdapter(groupAdapter);
            // A new adapter starts with every group in its default state, so each group's expanded
            // flag is pushed back into the list view.
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).isExpanded()) {
                    listView.expandGroup(i);
                } else {
                    listView.collapseGroup(i);
                }
            }
        }
    }

    /**
     * Turns every device in a group on or off. The connection limit is set first, every device is
     * connected in the background, and then one power command is sent to each device.
     */
    private void setPowerForDevices(final ArrayList<String> devices, final boolean isOn) {
        ConnectionManager.getInstance().limitConnections(devices);
        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                ConnectionManager manager = ConnectionManager.getInstance();
                // connectList's result is not checked; sending is attempted for every id anyway.
                manager.connectList(devices);
                for (String device : devices) {
                    BLEPeripheralClient client = manager.getClient(device);
                    // Exact class match: a subclass of BLEPeripheralClientTimer takes the plain
                    // path. Timer clients at version 3 or above get the timer power command. Every
                    // other device gets the plain power packet, exactly one command per device.
                    if (client != null && client.getClass() == BLEPeripheralClientTimer.class) {
                        LedDeviceInfo deviceInfo = manager.findDeviceInfoByMac(device);
                        if (deviceInfo.getProtocolVersion() >= 3) {
                            DeviceCommands.setPower((BLEPeripheralClientTimer) client, isOn);
                            continue;
                        }
                        manager.sendData(device, DeviceProtocol.buildPowerCommand(isOn));
                        continue;
                    }
                    // Reached when the client is null or is not exactly a
                    // BLEPeripheralClientTimer; the packet comes from
                    // DeviceProtocol.buildPowerCommand.
                    manager.sendData(device, DeviceProtocol.buildPowerCommand(isOn));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                getActivityBase().hideLoading();
                super.onPostExecute(null);
            }
        }.execute();
    }

    /**
     * Handles a single row's power button by sending a toggle through DeviceCommands.togglePower
     * or togglePowerTimer. A code other than 200 shows a retry toast; success is silent.
     */
    private void powerOnDevice(final LedDeviceInfo deviceInfo) {
        String uniId = deviceInfo.getAddress();
        final ArrayList<String> uniIds = new ArrayList<>();
        uniIds.add(uniId);

        ConnectionManager.getInstance().limitConnections(uniIds);
        showLoading(getString(R.string.txt_Loading));

        new AsyncTask<Void, Void, OperationResult<Boolean>>() {
            @Override
            protected OperationResult<Boolean> doInBackground(Void... arg0) {
                ConnectionManager connManager = ConnectionManager.getInstance();
                // The client is looked up before connecting; with no client for this address, the
                // method returns a bare result without trying to connect.
                BLEPeripheralClient client = ConnectionManager.getInstance().getClient(uniId);
                if (client == null) {
                    return new OperationResult<>();
                }

                boolean connected = connManager.connectAllDevices(uniIds);
                if (!connected) {
                    return new OperationResult<>();
                }

                LedDeviceInfo device = connManager.findDeviceInfoByMac(uniId);
                // Non-timer clients wait 200 ms, or 500 ms for types 0x54 and 0x05, before
                // toggling. Exact-class timer clients toggle with no pause.
                int delayMs = 200;
                // This is the same exact-class test as in setPowerForDevices, so a subclass of
                // BLEPeripheralClientTimer takes the delayed plain path.
                if (client.getClass() == BLEPeripheralClientTimer.class) {
                    if (device.getProtocolVersion() >= 3) {
                        return DeviceCommands.togglePowerTimer((BLEPeripheralClientTimer) client);
                    }
                    return DeviceCommands.togglePower(client);
                } else {
                    if (device.getDeviceType() == 0x54 || device.getDeviceType() == 0x05) {
                        delayMs = 500;
                    }
                    try { Thread.sleep(delayMs); } catch (InterruptedException e) { }
                    return DeviceCommands.togglePower(client);
                }
            }

            @Override
            protected void onPostExecute(OperationResult<Boolean> result) {
                getActivityBase().hideLoading();
                if (result.getCode() != 200) {
                    Logger.debug("SendPowerOnAnsy failed:" + result.getMessage());
                    Toast.makeText(getActivityBase(),
                            getString(R.string.LIST_Turn_Failed_Try),
                            Toast.LENGTH_LONG).show();
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Drops the old manager and scans again. It does nothing when App.isWithinInterval(1500) is
     * true. Otherwise it detaches this observer, closes the manager, empties the list, and calls
     * initBluetooth 500 ms later on the main handler.
     */
    private void restartScan() {
        if (App.isWithinInterval(1500)) { return; }
        ConnectionManager connManager = ConnectionManager.getInstance();
        if (connManager != null) {
            // Detaching before close keeps this activity from hearing any update the closing
            // manager sends.
            connManager.deleteObserver(self);
            connManager.close();
        }
        // The list is emptied at once, so devices from the closed manager do not stay on screen
        // during the 500 ms wait.
        resetGroupList();
        App.getMainHandler().postDelayed(() -> {
            initBluetooth();
        }, 500);
    }

    /**
     * Only types 0x34 and 0x15 are checked. It returns true at the first group member whose type
     * or protocol version differs from the device; other types, or an empty group, give false.
     */
    private boolean hasConflictingDevice(GroupInfo group, LedDeviceInfo device) {
        if (device.getDeviceType() == 0x34 || device.getDeviceType() == 0x15) {
            for (LedDeviceInfo groupDevice : group.getDevices()) {
                if (device.getDeviceType() != groupDevice.getDeviceType()) {
                    return true;
                }
                if (groupDevice.getProtocolVersion() != device.getProtocolVersion()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Needs a non-empty group because it reads get(0). Types 0x34 and 0x15 may join each other's
     * groups; any other type needs an exact match. Example: 0x15 into a group led by 0x34 gives
     * true, while 0x54 into a group led by 0x05 gives false.
     */
    private boolean isCompatibleWithGroup(GroupInfo group, LedDeviceInfo device) {
        LedDeviceInfo groupFirst = group.getDevices().get(0);
        if (device.getDeviceType() == 0x34 || device.getDeviceType() == 0x15) {
            if (groupFirst.getDeviceType() == 0x34 || groupFirst.getDeviceType() == 0x15) {
                return true;
            }
        } else if (groupFirst.getDeviceType() == device.getDeviceType()) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when either wire is 0, or when any id has no non-zero saved type. Example:
     * wires (2, 1) with ids A and B, where only A has a saved value, give true because of B. With
     * non-zero wires and an empty id list, the result is false.
     */
    private boolean needsWiringSetup(ArrayList<String> uniIds, WiringStruct wiringStruct) {
        if (wiringStruct.firstWire == 0 || wiringStruct.secondWire == 0) {
            return true;
        }
        for (String uniId : uniIds) {
            String key = "WiringType_RGBW_" + uniId;
            int wiringType = SettingsStore.peekInstance().getInt(key, 0);
            if (wiringType == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used while a scan restarts. The replacement adapter gets no DeviceListListener until the
     * next refreshList.
     */
    private void resetGroupList() {
        if (groups != null) { groups.clear(); }
        groups = new ArrayList<>();
        groupAdapter = new DeviceListAdapter(getActivityBase(), groups);
        listView.setAdapter(groupAdapter);
    }

    /**
     * The group name is passed to createGroup unchecked, unlike the rename dialogs, which reject
     * empty input.
     */
    private void addGroup() {
        showInput(getString(R.string.LIST_Add_Group),
                getString(R.string.LIST_Group_name), "",
                new SMBActivityBase.InputListener() {
                    @Override
                    public void onInput(String name) {
                        DeviceDataUtils.createGroup(name, self);
                        self.refreshList();
                    }
                });
    }

    /**
     * Creates a group from the entered name and puts the device in it. The device's model field
     * holds the group's uniID, which showDeviceMenu checks to decide whether the device is
     * grouped.
     */
    private void addDeviceToNewGroup(final LedDeviceInfo device) {
        showInput(getString(R.string.LIST_Add_Group),
                getString(R.string.LIST_Group_name), "",
                new SMBActivityBase.InputListener() {
                    @Override
                    public void onInput(String name) {
                        GroupInfo group = DeviceDataUtils.createGroup(name, self);
                        String groupUniId = group.getUniID();
                        device.setModel(groupUniId);
                        // The new group's current member ids are passed along with the group id,
                        // so assignDeviceToGroup knows the existing membership.
                        DeviceDataUtils.assignDeviceToGroup(device, group.getDeviceUniIds(), groupUniId, self);
                        self.refreshList();
                    }
                });
    }

    /**
     * Reads a newly found device before adding it. The steps are: connect, wait 500 ms, read state
     * with a 5000 ms timeout, wait 200 ms, then read the clock. Failure codes are 99 for no
     * connection, 98 for no state and 97 for no clock. A clock past the two-minute window stops
     * the flow with a prompt to power-cycle the device.
     */
    private void loadDeviceAndAdd(final LedDeviceInfo newDeviceInfo) {
        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<Void, Void, OperationResult<DeviceStateInfoBase>>() {
            // Written in doInBackground and read in onPostExecute; AsyncTask runs these in order,
            // so the main thread sees the final value.
            boolean isTimeCorrect = true;

            @Override
            protected OperationResult<DeviceStateInfoBase> doInBackground(Void... arg0) {
                boolean connected = ConnectionManager.getInstance().connectDevice(newDeviceInfo.getAddress());
                BLEPeripheralClient client = ConnectionManager.getInstance().getClient(newDeviceInfo.getAddress());
                if (!connected) {
                    // Code 99 is mapped to its own message in onPostExecute, not to this English
                    // text.
                    return new OperationResult<>(99, "Unable to create Bluetooth connection");
                }

                try { Thread.sleep(500); } catch (InterruptedException e) { }
                OperationResult<DeviceStateInfoBase> stateResult = DeviceCommands.getDeviceState(client, 5000);
                if (stateResult.getCode() == 200) {
                    try { Thread.sleep(200); } catch (InterruptedException e) { }
                    Date target = null;
                    OperationResult<Calendar> dateResult;
                    // Both branches compare against the same reference date; only the clock
                    // command and the failure text differ with the client class.
                    if (client.getClass() == BLEPeripheralClientTimer.class) {
                        target = TimeFormatter.parse("2000-01-01 00:00:00");
                        dateResult = DeviceCommands.getTimerClock((BLEPeripheralClientTimer) client);
                        if (dateResult.getCode() != 200) {
                            return new OperationResult<>(97, self.getString(R.string.str_notLoadTime));
                        }
                    } else {
                        target = TimeFormatter.parse("2000-01-01 00:00:00");
                        dateResult = DeviceCommands.getClock(client);
                        if (dateResult.getCode() != 200) {
                            return new OperationResult<>(97, self.getString(R.string.str_notLoadTimeTry));
                        }
                    }
                    Date deviceDate = dateResult.getData().getTime();
                    Logger.debug("defDate:" + TimeFormatter.format(target));
                    Logger.debug("deviceDate:" + TimeFormatter.format(deviceDate));
                    // The device clock must be within two minutes of 2000-01-01
                    if (deviceDate.getTime() - target.getTime() > 120000L) {
                        isTimeCorrect = false;
                    }
                    return stateResult;
                } else {
                    return new OperationResult<>(98, getString(R.string.LIST_Add_reset_try_again_loadType));
                }
            }

            @Override
            protected void onPostExecute(OperationResult<DeviceStateInfoBase> result) {
                getActivityBase().hideLoading();
                // The clock check comes before the result code. A clock failure (97) leaves
                // isTimeCorrect true and shows its own message in the last branch.
                if (!isTimeCorrect) {
                    self.showConfirm(getString(R.string.LIST_repower_ON_1minutes_Title),
                            getString(R.string.LIST_repower_ON_1minutes_Note),
                            new SMBActivityBase.ConfirmListener() {
                                @Override
                                public void onResult(boolean isOk) {
                                }
                            });
                    return;
                } else if (result.getCode() == 200) {
                    // A state reply with device type 0 counts as an unsupported device, even
                    // though the read itself succeeded.
                    if (result.getData().getDeviceType() != 0) {
                        renameNewDevice(result.getData(), newDeviceInfo);
                    } else {
                        self.showMessage(getString(R.string.LIST_Add_device_failed_Title),
                                getString(R.string.LIST_not_match_Note));
                    }
                } else {
                    if (result.getCode() == 98) {
                        self.showMessage(getString(R.string.LIST_Add_device_failed_Title),
                                getString(R.string.LIST_Add_reset_try_again_loadType));
                    } else if (result.getCode() == 99) {
                        self.showMessage(getString(R.string.LIST_Add_device_failed_Title),
                                getString(R.string.LIST_Add_reset_try_again_connection));
                    } else {
                        self.showMessage(getString(R.string.LIST_Add_device_failed_Title),
                                result.getMessage());
                    }
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Offers every enabled group as a target. Each item's code is the group's index in groups, and
     * its payload is the group. A non-empty target is refused once it holds 4 devices or when
     * isCompatibleWithGroup fails; an empty group accepts any device.
     */
    private void moveToGroup(final LedDeviceInfo deviceInfo) {
        ArrayList<CommandResult> items = new ArrayList<>();
        for (GroupInfo group : groups) {
            if (group.isEnabled()) {
                int index = groups.indexOf(group);
                items.add(new CommandResult(index, group.getGroupName(), group));
            }
        }

        ActionSheet menu = new ActionSheet(self) {
            @Override
            public void onItemSelected(int selectedIndex, CommandResult result) {
                GroupInfo clickedGroup = (GroupInfo) result.payload;
                String groupUniId = clickedGroup.getUniID();

                if (clickedGroup.getDevices().size() > 0) {
                    LedDeviceInfo sampleDevice = clickedGroup.getDevices().get(0);
                    // The limit of 4 appears both here and in the {Count} placeholder of the
                    // message; changing one without the other would make the message wrong.
                    if (clickedGroup.getDevices().size() >= 4) {
                        String msg = DeviceListActivity.this.getString(R.string.LIST_AddGroup_MaxCount_Note)
                                .replace("{GroupName}", clickedGroup.getGroupName())
                                .replace("{Count}", String.valueOf(4));
                        DeviceListActivity.this.getActivityBase()
                                .showMessage(DeviceListActivity.this.getString(R.string.LIST_Operation_failed), msg);
                        return;
                    }
                    if (!isCompatibleWithGroup(clickedGroup, deviceInfo)) {
                        String msg = DeviceListActivity.this.getString(R.string.LIST_Cannot_add_to_group_Title)
                                .replace("{GroupName}", clickedGroup.getGroupName());
                        DeviceListActivity.this.getActivityBase()
                                .showMessage(DeviceListActivity.this.getString(R.string.LIST_Cannot_add_to_group), msg);
                        return;
                    }
                    hasConflictingDevice(clickedGroup, deviceInfo);
                }

                // The in-memory model is set before saving, so the rebuilt list shows the device
                // under its new group.
                deviceInfo.setModel(groupUniId);
                DeviceDataUtils.assignDeviceToGroup(deviceInfo, clickedGroup.getDeviceUniIds(), groupUniId, self);
                self.refreshList();
            }
        };
        menu.setItems(items);
        menu.show(layoutRoot);
    }

    /**
     * A device with a null or empty model counts as ungrouped. Item codes differ between the two
     * menus: ungrouped uses 1 for add, 2 for rename and 8 for wiring; grouped uses 1 for remove, 2
     * for move, 3 for rename and 8 for wiring. The wiring item appears only for types 0x54, 0x43
     * and 0x05.
     */
    private void showDeviceMenu(final LedDeviceInfo deviceInfo) {
        ArrayList<CommandResult> items = new ArrayList<>();
        if (deviceInfo.getModel() == null || deviceInfo.getModel().equalsIgnoreCase("")) {
            items.add(new CommandResult(1, getString(R.string.LIST_Add_To_Group)));
            items.add(new CommandResult(2, getString(R.string.txt_Rename)));
            if (deviceInfo.getDeviceType() == 0x54 || deviceInfo.getDeviceType() == 0x43 || deviceInfo.getDeviceType() == 0x05) {
                items.add(new CommandResult(8, getString(R.string.LIST_Device_ChangeWiringType)));
            }
            ActionSheet menu = new ActionSheet(self) {
                @Override
                public void onItemSelected(int selectedIndex, CommandResult result) {
                    int command = result.code;
                    if (command == 1) {
                        // When groups is null or holds one entry, the user is asked for a new
                        // group name instead of choosing from a list.
                        if (groups == null || groups.size() == 1) {
                            self.addDeviceToNewGroup(deviceInfo);
                        } else {
                            self.moveToGroup(deviceInfo);
                        }
                    } else if (command == 2) {
                        self.renameDevice(deviceInfo);
                    } else if (command == 8) {
                        ArrayList<String> uniIds = new ArrayList<>();
                        uniIds.add(deviceInfo.getAddress());
                        self.connectAndOpenDevice(deviceInfo, uniIds);
                    }
                }
            };
            menu.setItems(items);
            menu.show(layoutRoot);
        } else {
            items.add(new CommandResult(1, getString(R.string.LIST_DeleteFrom_Group)));
            items.add(new CommandResult(2, getString(R.string.LIST_Move_Group)));
            items.add(new CommandResult(3, getString(R.string.txt_Rename)));
            if (deviceInfo.getDeviceType() == 0x54 || deviceInfo.getDeviceType() == 0x43 || deviceInfo.getDeviceType() == 0x05) {
                items.add(new CommandResult(8, getString(R.string.LIST_Device_ChangeWiringType)));
            }
            ActionSheet menu = new ActionSheet(self) {
                @Override
                public void onItemSelected(int selectedIndex, CommandResult result) {
                    int command = result.code;
                    if (command == 1) {
                        // Removal sets model to null, while deleting a group sets it to empty; the
                        // check at 745 treats both as ungrouped.
                        deviceInfo.setModel(null);
                        DeviceDataUtils.unbindDevice(deviceInfo.getAddress(), self);
                        self.refreshList();
                    } else if (command == 2) {
                        self.moveToGroup(deviceInfo);
                    } else if (command == 3) {
                        self.renameDevice(deviceInfo);
                    } else if (command == 8) {
                        ArrayList<String> uniIds = new ArrayList<>();
                        uniIds.add(deviceInfo.getAddress());
                        self.connectAndOpenDevice(deviceInfo, uniIds);
                    }
                }
            };
            menu.setItems(items);
            menu.show(layoutRoot);
        }
    }

    /**
     * Offers delete and rename for a group, plus a wiring change when its first device is type
     * 0x54 or 0x05. Deleting clears each member's model before clearGroupDevices and a full
     * refresh.
     */
    private void showGroupMenu(final GroupInfo group) {
        ArrayList<CommandResult> items = new ArrayList<>();
        items.add(new CommandResult(1, getString(R.string.LIST_Delete_Group)));
        items.add(new CommandResult(2, getString(R.string.txt_Rename)));
        if (group.getDevices().size() > 0) {
            LedDeviceInfo sampleDevice = group.getDevices().get(0);
            if (sampleDevice != null && (sampleDevice.getDeviceType() == 0x54 || sampleDevice.getDeviceType() == 0x05)) {
                items.add(new CommandResult(3, getString(R.string.LIST_Device_ChangeWiringType)));
            }
        }
        ActionSheet menu = new ActionSheet(self) {
            @Override
            public void onItemSelected(int selectedIndex, CommandResult result) {
                int command = result.code;
                if (command == 1) {
                    for (LedDeviceInfo device : group.getDevices()) {
                        device.setModel("");
                    }
                    DeviceDataUtils.clearGroupDevices(group.getUniID(), self);
                    self.refreshList();
                } else if (command == 2) {
                    self.renameGroup(group);
                } else if (command == 3) {
                    LedDeviceInfo sampleDevice = group.getDevices().get(0);
                    // Only the first device is connected and read; the chosen wiring is then sent
                    // to every id in the group.
                    self.connectAndOpenDevice(sampleDevice, group.getDeviceUniIds());
                }
            }
        };
        menu.setItems(items);
        menu.show(layoutRoot);
    }

    /**
     * The new name is saved before the in-memory object is updated; an empty answer shows a toast
     * and asks again.
     */
    private void renameDevice(final LedDeviceInfo deviceInfo) {
        self.showInput(getString(R.string.LIST_Device_rename),
                getString(R.string.LIST_Type_Device_rename),
                deviceInfo.getName(), new SMBActivityBase.InputListener() {
                    @Override
                    public void onInput(String name) {
                        if (name != null && !name.equalsIgnoreCase("")) {
                            DeviceDataUtils.saveDeviceName(deviceInfo, name, self);
                            deviceInfo.setName(name);
                            self.groupAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(self, getString(R.string.LIST_Type_Device_rename_mustInput), Toast.LENGTH_LONG).show();
                            self.renameDevice(deviceInfo);
                        }
                    }
                });
    }

    /**
     * refreshList builds a new adapter, so the notifyDataSetChanged that follows goes to that new
     * adapter.
     */
    private void renameGroup(final GroupInfo group) {
        self.showInput(getString(R.string.LIST_Rename_group_Title),
                getString(R.string.LIST_Rename_group_Note),
                group.getGroupName(), new SMBActivityBase.InputListener() {
                    @Override
                    public void onInput(String name) {
                        if (name == null || name.equalsIgnoreCase("")) {
                            Toast.makeText(self, R.string.LIST_groupName_mustInput, Toast.LENGTH_LONG).show();
                            self.renameGroup(group);
                        } else {
                            DeviceDataUtils.saveGroupName(group, name, self);
                            self.refreshList();
                            self.groupAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * Binds the views and their click handlers; it must run before refreshList or resetGroupList,
     * which use listView.
     */
    private void initViews() {
        layoutRoot = findViewById(R.id.activity_devicelist_layoutRoot);
        listView = findViewById(R.id.activity_devicelist_lstDevice);
        helpButton = findViewById(R.id.activity_devicelist_btnHelp);
        scanButton = findViewById(R.id.activity_devicelist_btn_Scan);
        scanProgress = findViewById(R.id.activity_devicelist_progBarScanning);
        titleView = findViewById(R.id.activity_devicelist_tvTitle);
        ImageView titleImage = findViewById(R.id.activity_devicelist_ivTitle);
        scanInfoView = findViewById(R.id.activity_devicelist_tvScanInfo);
        emptyView = findViewById(R.id.activity_devicelist_tvempty);
        addGroupButton = findViewById(R.id.activity_devicelist_btnAddGroup);

        // On API levels below 23, the empty view keeps whatever text the layout gives it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            emptyView.setText(getString(R.string.device_list_no_device));
        }
        listView.setEmptyView(emptyView);

        // Both scan indicators start hidden, and nothing in this class makes them visible.
        scanProgress.setVisibility(View.INVISIBLE);
        scanInfoView.setVisibility(View.INVISIBLE);

        scanButton.setOnClickListener(v -> onScanClicked(v));
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(self, HelpActivity.class);
                intent.putExtra("update", needsUpdate);
                self.startActivity(intent);
            }
        });
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                self.groupAdapter.getGroup(groupPosition);
                // Returning false leaves expand and collapse to the ExpandableListView's default
                // handling.
                return false;
            }
        });
        addGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addGroup();
            }
        });
    }

    /**
     * Finishes the activity once the user confirms the dialog when the device has no Bluetooth
     * adapter. Otherwise it creates the manager singleton, starts scanning and subscribes to its
     * updates.
     */
    private void initBluetooth() {
        BluetoothManager btMgr = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = btMgr.getAdapter();
        if (btAdapter == null) {
            self.showConfirm("Bluetooth4.0 not supported.",
                    "Can find Bluetooth 4.0 Adapter,Please use other Bluetooth 4.0 phones.",
                    new SMBActivityBase.ConfirmListener() {
                        @Override
                        public void onResult(boolean isOk) {
                            self.finish();
                        }
                    });
            return;
        }

        // init has to come before getInstance here; onCreate only gets a non-null manager if an
        // earlier init has run.
        ConnectionManager.init(btAdapter, getActivityBase());
        ConnectionManager connManager = ConnectionManager.getInstance();
        if (connManager != null) {
            connManager.startScan();
            // The observer is added after startScan, so updates the scan sends before this line
            // are not delivered to the activity.
            connManager.addObserver(self);
        }
    }

    private void onScanClicked(View v) {
        restartScan();
    }

    /**
     * Sorts by device type descending, then by address ascending. Example: types 84 and 5 give
     * compare(84, 5) = 5 - 84 = -79, so type 84 comes first.
     */
    public class DeviceInfoComparator implements Comparator<LedDeviceInfo> {
        @Override
        public int compare(LedDeviceInfo left, LedDeviceInfo right) {
            if (left.getDeviceType() == right.getDeviceType()) {
                return left.getAddress().compareTo(right.getAddress());
            } else {
                return right.getDeviceType() - left.getDeviceType();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devicelist);
        Logger.debug("DeviceListActivity onCreate");
        initViews();

        // An existing manager is reused and the list is drawn at once; with none, restartScan
        // creates one after its 500 ms delay.
        ConnectionManager connManager = ConnectionManager.getInstance();
        if (connManager != null) {
            connManager.addObserver(this);
            refreshList();
        } else {
            restartScan();
        }
    }

    @Override
    public void onDestroy() {
        // Before closing the manager, saves the addresses of connected devices whose broadcast
        // name passes isLedBroadcastName under "LAST_MAC_LIST", and sets both SettingsStore flags
        // to true.
        if (ConnectionManager.getInstance() != null) {
            ConnectionManager.getInstance().deleteObserver(this);

            String savedMacs = "";
            for (BleDevice device : BleManager.getInstance().getAllConnectedDevice()) {
                if (LedDeviceInfo.isLedBroadcastName(device.getName())) {
                    // Each address is added after a comma, so two matches m1 and m2 give ",m1,m2"
                    // with a leading comma.
                    savedMacs = savedMacs + "," + device.getMac();
                }
            }
            Log.e("退出保存mac", "mac = " + savedMacs);
            SettingsStore.peekInstance().setString("LAST_MAC_LIST", savedMacs);
            SettingsStore.logEnabled = true;
            SettingsStore.notifyEnabled = true;
            ConnectionManager.getInstance().close();
        }
        Logger.debug("DeviceListActivity onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // finish is called, but the event still goes to super, so the default back handling
            // also runs.
            self.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Logger.debug("===========DeviceListActivity.onNewIntent");
        // Only the "FromStartActivity" action subscribes the activity to the manager and rebuilds
        // the list; other intents are passed on without extra handling.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equalsIgnoreCase("FromStartActivity")) {
                Logger.debug("===========DeviceListActivity.onNewIntent  NewIntentAction_FromStartActivity");
                ConnectionManager connManager = ConnectionManager.getInstance();
                if (connManager != null) {
                    connManager.addObserver(this);
                    refreshList();
                }
            }
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onStop(){
        Logger.debug("onStoponStoponStoponStop");
        super.onStop();
    }

    @Override
    public void update(Observable o, Object arg) {
        // A null argument from the manager means the device set changed and needs a full rebuild;
        // any other argument only redraws the rows already shown.
        if (arg == null) {
            refreshList();
        } else {
            groupAdapter.notifyDataSetChanged();
        }
    }
}
