/*
 * Builds the effect, music and microphone tabs for a group of Xmas lights and fills the effect tab
 * from the first device's state. initTabs reads the IDs and the type from the intent and finds the
 * lowest protocol version among the known devices. It hands the IDs, the type and that version to
 * every tab in one shared Bundle. onCreate then fetches the state in the background; the callback
 * finds the effect fragment by its tag, pushes the state into whichever fragment class was added,
 * and loads the timers with the same type and version that openTimerList uses.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Model.GVXmasDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceCommands;
import com.Welrerio.LEDBluetoothV2.command.OperationResult;
import com.oblevik.core.BLEPeripheralClient;

import java.util.ArrayList;

/**
 * Tab host for Xmas lights: type 225 (XmasFunctionsFragment) and 226 (FunctionsFragment2), with
 * music and microphone tabs. The effect tab shows the header power buttons.
 */
public class TabBrightnessXmasActivity extends LEDControlTabFragmentActivityBase {
    int deviceType = 225;
    /**
     * Starts at 255; the lowest version found replaces it, and it stays 255 if no device is known.
     */
    int minDeviceVersion = 255;

    @Override
    protected void initTabs(Bundle savedInstanceState) {
        ArrayList<String> deviceUniIDs = getIntent().getStringArrayListExtra("DeviceUniIDs");
        deviceType = getIntent().getIntExtra("DeviceType", 225);
        for (String deviceID : deviceUniIDs) {
            LedDeviceInfo info = ConnectionManager.getInstance().findDeviceInfoByMac(deviceID);
            if (info != null && info.getProtocolVersion() < minDeviceVersion)
                minDeviceVersion = info.getProtocolVersion();
        }
        // The header power controls are hidden for all Xmas types.
        getHeaderView().setPowerLayoutVisibility(false);
        Bundle args = new Bundle();
        args.putStringArrayList("DeviceUniIDs", deviceUniIDs);
        args.putInt("DeviceType", deviceType);
        // The fragments also receive the minimum version, which the brightness host does not pass.
        args.putInt("MinDeviceVersion", minDeviceVersion);
        args.putBoolean("isFirst", true);
        // Type 226 gets FunctionsFragment2; any other type, including the default 225, gets
        // XmasFunctionsFragment. Both use the tag TAB_RGB_FUNCTIONS, which the state callback
        // looks up.
        if (deviceType == 226)
            addTab(getString(R.string.TAB_RGB_FUNCTIONS), "TAB_RGB_FUNCTIONS", R.drawable.sel_img_tab_function, FunctionsFragment2.class, args);
        else
            addTab(getString(R.string.TAB_RGB_FUNCTIONS), "TAB_RGB_FUNCTIONS", R.drawable.sel_img_tab_function, XmasFunctionsFragment.class, args);
        // The same args Bundle is passed to all three tabs.
        addTab(getString(R.string.TAB_RGB_MUSIC), "TAB_RGB_MUSIC", R.drawable.sel_img_tab_music, MusicFragment.class, args);
        addTab(getString(R.string.TAB_RGB_MicRecord), "TAB_RGB_RECORD", R.drawable.sel_img_tab_record, RecordFragment.class, args);
    }

    @Override
    protected void openTimerList() {
        startTimerList(deviceType, minDeviceVersion);
    }

    private void fetchDeviceState(String uuid) {
        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<String, Void, OperationResult<GVXmasDeviceStateInfo>>() {
            @Override
            protected OperationResult<GVXmasDeviceStateInfo> doInBackground(String... strings) {
                try {
                    // Waits half a second before looking up the client and sending the state
                    // request.
                    Thread.sleep(500);
                } catch (InterruptedException e) { }
                BLEPeripheralClient client = ConnectionManager.getInstance().getClient(strings[0]);
                if (client != null) {
                    return DeviceCommands.getGVXmasState(client, 1000);
                }
                return new OperationResult<GVXmasDeviceStateInfo>();
            }

            @Override
            protected void onPostExecute(OperationResult<GVXmasDeviceStateInfo> state) {
                hideLoading();
                // Apart from hiding the loading indicator, nothing changes unless the code is 200.
                if (state.getCode() == 200) {
                    getHeaderView().setShowPower(state.getData().getPowerOn());
                    // The fragment is found by its tag rather than kept in a field. If it isn't
                    // attached, the lookup gives null, neither instanceof branch runs, and only
                    // the fragment update is skipped.
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("TAB_RGB_FUNCTIONS");
                    if (fragment instanceof XmasFunctionsFragment)
                        ((XmasFunctionsFragment) fragment).updateFromDeviceState(state.getData());
                    else if (fragment instanceof FunctionsFragment2)
                        ((FunctionsFragment2) fragment).updateState(state.getData());
                    loadTimers(uniIDs, deviceType, minDeviceVersion);
                }
            }
        }.execute(uuid);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("TabBrightnessXmasActivity");
        if (ConnectionManager.getInstance() != null) {
            // Only the first device's state is read, and it stands for the group.
            fetchDeviceState(uniIDs[0]);
        }
    }
}
