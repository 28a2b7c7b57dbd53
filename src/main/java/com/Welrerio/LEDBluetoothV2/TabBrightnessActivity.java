/*
 * Builds the single brightness tab for a group of lights and loads their power state. initTabs
 * reads the device IDs and the type from the launching intent, takes the lowest protocol version
 * among the known devices, and passes the IDs and type to the one fragment. onCreate then asks the
 * first device for its state on a background thread, and the callback sets the header power
 * display and loads the timers. The type and the lowest version are kept in fields, so
 * openTimerList and the state callback use the same values as the tab.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Model.DeviceStateInfoBase;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceCommands;
import com.Welrerio.LEDBluetoothV2.command.OperationResult;
import com.oblevik.core.BLEPeripheralClient;

import java.util.ArrayList;

/**
 * Tab host for single-channel brightness lights: types 1, 17 and 33 (CoolWhiteFragment) and 65
 * (WarmWhiteFragment).
 */
public class TabBrightnessActivity extends LEDControlTabFragmentActivityBase {
    int deviceType = 1;
    /**
     * Starts at 255 so that the first known device's version replaces it; if ConnectionManager
     * finds none of the IDs, it stays 255 and the timer button stays shown.
     */
    int minDeviceVersion = 255;

    @Override
    protected void initTabs(Bundle savedInstanceState) {
        ArrayList<String> deviceUniIDs = getIntent().getStringArrayListExtra("DeviceUniIDs");
        deviceType = getIntent().getIntExtra("DeviceType", 1);
        for (String deviceID : deviceUniIDs) {
            LedDeviceInfo info = ConnectionManager.getInstance().findDeviceInfoByMac(deviceID);
            // Devices that ConnectionManager doesn't know are skipped; for example, versions 4 and
            // 2 give minDeviceVersion 2.
            if (info != null && info.getProtocolVersion() < minDeviceVersion)
                minDeviceVersion = info.getProtocolVersion();
        }
        // A single device below version 3 hides the timer button for the whole group, except for
        // type 65 lights, which keep it.
        if (minDeviceVersion < 3 && deviceType != 65) {
            getHeaderView().hideTimerButton();
        }
        Bundle args = new Bundle();
        args.putStringArrayList("DeviceUniIDs", deviceUniIDs);
        args.putInt("DeviceType", deviceType);
        args.putBoolean("isFirst", true);
        if (deviceType == 65)
            addTab(getString(R.string.str_Brightness), "TAB_BRIGHTNESS", R.drawable.sel_img_tab_warm, WarmWhiteFragment.class, args);
        else
            addTab(getString(R.string.str_Brightness), "TAB_BRIGHTNESS", R.drawable.sel_img_tab_cw, CoolWhiteFragment.class, args);
    }

    @Override
    protected void openTimerList() {
        startTimerList(deviceType, minDeviceVersion);
    }

    private void fetchDeviceState(String uuid) {
        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<String, Void, OperationResult<DeviceStateInfoBase>>() {
            @Override
            protected OperationResult<DeviceStateInfoBase> doInBackground(String... strings) {
                try {
                    // Waits half a second before looking up the client and sending the state
                    // request.
                    Thread.sleep(500);
                } catch (InterruptedException e) { }
                BLEPeripheralClient client = ConnectionManager.getInstance().getClient(strings[0]);
                if (client != null) {
                    // Runs on the worker thread, passing 1000 as the timeout argument.
                    return DeviceCommands.getDeviceState(client, 1000);
                }
                // An empty result stands for no client; onPostExecute acts only when the code is
                // 200.
                return new OperationResult<DeviceStateInfoBase>();
            }

            @Override
            protected void onPostExecute(OperationResult<DeviceStateInfoBase> state) {
                hideLoading();
                // The loading indicator is hidden on every outcome, but the header power and the
                // timers change only on code 200, so a failed request leaves them as they were.
                if (state.getCode() == 200) {
                    getHeaderView().setShowPower(state.getData().getPowerOn());
                    loadTimers(uniIDs, deviceType, minDeviceVersion);
                }
            }
        }.execute(uuid);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("TabBrightnessActivity");
        if (ConnectionManager.getInstance() != null) {
            // Only the first selected device is queried, and its state stands for the whole group.
            fetchDeviceState(uniIDs[0]);
        }
    }
}
