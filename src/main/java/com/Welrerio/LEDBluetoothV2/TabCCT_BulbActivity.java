/*
 * Builds a CCT bulb control screen with colour-temperature, warm white and cool white tabs for the
 * devices named in the launching intent, and reads the first device's colour-temperature state on
 * creation. initTabs finds the group's lowest protocol version. That value decides whether the
 * timer button is hidden, and it is passed on when timers are opened or loaded. After
 * fetchDeviceState gets a successful reply on a background task, it sets the header power
 * indicator, pushes the state into the CCT tab and then loads timers. openTimerList picks the
 * timer screen from the exact class of the first device's client.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Model.ColorTempDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceCommands;
import com.Welrerio.LEDBluetoothV2.command.OperationResult;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;

import java.util.ArrayList;
import java.util.Arrays;

public class TabCCT_BulbActivity extends LEDControlTabFragmentActivityBase {
    /**
     * Used inside the anonymous task, where this would mean the task rather than the activity.
     */
    TabCCT_BulbActivity self=this;
    int deviceType=2;
    /**
     * Lowest protocol version across the group. 0xFF means no device info was found for any ID.
     */
    int minDeviceVersion = 0xFF;
    private boolean firstLaunch=true;
    @Override
    protected void initTabs(Bundle savedInstanceState) {
        ArrayList<String> deviceUniIDs = this.getIntent().getStringArrayListExtra("DeviceUniIDs");

        deviceType = this.getIntent().getIntExtra("DeviceType", 2);

        ConnectionManager mgr = ConnectionManager.getInstance();

        // Devices without stored info do not lower the minimum. For example, versions 5 and 3 give
        // 3.
        for(String deviceID : deviceUniIDs) {
            LedDeviceInfo info = mgr.findDeviceInfoByMac(deviceID);

            if(info != null && info.getProtocolVersion() < minDeviceVersion)
                minDeviceVersion = info.getProtocolVersion();
        }

        // Type 66 keeps the timer button whatever the version. A type 2 group at version 2 hides
        // it, while a type 66 group at version 2 keeps it.
        if(minDeviceVersion < 3 && deviceType != 66) {
            getHeaderView().hideTimerButton();
        }

        Bundle args = new Bundle();

        args.putStringArrayList("DeviceUniIDs", deviceUniIDs);
        args.putInt("DeviceType", deviceType);
        args.putBoolean("isFirst",firstLaunch);

        //CCT
        addTab(getString(R.string.TAB_CCT_CCT), "TAB_CCT_CCT", R.drawable.sel_img_tab_cct, CctBulbFragment.class, args);
        //Warm White
        addTab(getString(R.string.TAB_RGB_WARM), "TAB_RGB_WARM", R.drawable.sel_img_tab_warm, WarmWhiteFragment.class, args);
        //CW
        addTab(getString(R.string.TAB_CCT_COOL), "TAB_CCT_COOL", R.drawable.sel_img_tab_cw, CoolWhiteFragment.class, args);

    }

    @Override
    protected void openTimerList(){
        // Only the first device's client chooses the timer screen, though every ID is passed on to
        // it.
        BLEPeripheralClient client = ConnectionManager.getInstance().getClient(uniIDs[0]);
        Class clientClass = client == null ? null : client.getClass();

        Intent intent=null;
        // This compares exact classes, so a subclass of BLEPeripheralClientTimer, or no client,
        // falls through to TimerListActivity. Only that branch passes MinDeviceVersion.
        if(clientClass == BLEPeripheralClientTimer.class) {
            intent = new Intent(getActivityContext(), TimerListActivityRFStar.class);
            intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<String>(Arrays.asList(getDeviceUniIDs())));

            intent.putExtra("DeviceType", deviceType);
        }
        else  {
            intent = new Intent(getActivityContext(), TimerListActivity.class);
            intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<String>(Arrays.asList(getDeviceUniIDs())));

            intent.putExtra("DeviceType", deviceType);

            intent.putExtra("MinDeviceVersion", minDeviceVersion);
        }
        getActivityContext().startActivity(intent);
    }

    private void fetchDeviceState(String uuid) {
        this.showLoading(this.getString(R.string.txt_Loading));


        new AsyncTask<String, Void, OperationResult<ColorTempDeviceStateInfo>>() {
            @Override
            protected OperationResult<ColorTempDeviceStateInfo> doInBackground(String... strings) {
                try {
                    // Waits 500 ms on the background thread before reading. An interrupt just
                    // shortens the wait.
                    Thread.sleep(500);
                } catch(InterruptedException e) { }

                String uuid = strings[0];

                ConnectionManager mgr = ConnectionManager.getInstance();

                BLEPeripheralClient client = mgr.getClient(uuid);

                if(client != null) {
                    return DeviceCommands.getColorTempState(client);
                }
                // With no client, a fresh result is returned, and the post-execute step skips it
                // unless its code is 200.
                return new OperationResult<ColorTempDeviceStateInfo>();
            }

            @Override
            protected void onPostExecute(OperationResult<ColorTempDeviceStateInfo> state) {
                // Runs on the UI thread and hides the loading indicator on every outcome,
                // successful or not.
                self.hideLoading();

                if(state.getCode() == 200) {
                    getHeaderView().setShowPower(state.getData().getPowerOn());
                    applyState(state.getData());

                    // Timers are loaded only after a successful read, using the group's
                    // lowest protocol version.
                    loadTimers(uniIDs, deviceType, minDeviceVersion);
                }

                super.onPostExecute(state);
            }
        }.execute(uuid);
    }

    private void applyState(ColorTempDeviceStateInfo state) {
        // Looks up the tab by the tag given to addTab. If that fragment is not created yet, the
        // lookup gives null and the state is not applied. The cast matches the CctBulbFragment
        // class that initTabs registers under this tag.
        CctBulbFragment colorFragment = (CctBulbFragment)this.getSupportFragmentManager().findFragmentByTag("TAB_CCT_CCT");

        if(colorFragment != null) {
            colorFragment.applyState(state);
        }
    }

    private void refreshDevice() {
        // Only the first device ID is read.
        fetchDeviceState(uniIDs[0]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setPageName("TabCCT_BulbActivity");

        // Skips the state read when there is no ConnectionManager instance.
        if(ConnectionManager.getInstance() != null) {
            refreshDevice();
        }
    }
}
