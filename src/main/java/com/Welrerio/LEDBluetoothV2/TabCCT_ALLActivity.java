/*
 * Shows a three-tab CCT control screen (colour temperature, warm white, cool white) for the
 * devices named in the launching intent, and reads the first device's state when the screen is
 * created. initTabs takes the device IDs and type from the intent. It finds the lowest protocol
 * version among the known devices to decide whether the timer button is shown, and hands the same
 * argument bundle to every tab. onCreate calls refreshDevice, which runs fetchDeviceState on a
 * background task and sets the header power indicator when the reply succeeds.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceCommands;
import com.Welrerio.LEDBluetoothV2.command.OperationResult;
import com.oblevik.core.BLEPeripheralClient;

import java.util.ArrayList;
import java.util.Arrays;

public class TabCCT_ALLActivity extends LEDControlTabFragmentActivityBase {
    /**
     * Lets the anonymous task reach the activity, because inside it this means the task.
     */
    TabCCT_ALLActivity self=this;
    int deviceType=2;
    /**
     * Starts at 0xFF so any real protocol version below it replaces it. It stays at 0xFF when no
     * ID resolves to device info, and then the timer button is kept.
     */
    int minDeviceVersion = 0xFF;
    private boolean firstLaunch=true;
    @Override
    protected void initTabs(Bundle savedInstanceState) {
        ArrayList<String> deviceUniIDs = this.getIntent().getStringArrayListExtra("DeviceUniIDs");

        deviceType = this.getIntent().getIntExtra("DeviceType", 2);

        ConnectionManager mgr = ConnectionManager.getInstance();

        // Example: known devices at versions 4 and 2 leave minDeviceVersion at 2, which hides the
        // timer button below. IDs with no stored info are skipped.
        for(String deviceID : deviceUniIDs) {
            LedDeviceInfo info = mgr.findDeviceInfoByMac(deviceID);

            if(info != null && info.getProtocolVersion() < minDeviceVersion)
                minDeviceVersion = info.getProtocolVersion();
        }

        if(minDeviceVersion < 3) {
            getHeaderView().hideTimerButton();
        }

        Bundle args = new Bundle();

        args.putStringArrayList("DeviceUniIDs", deviceUniIDs);
        args.putInt("DeviceType", deviceType);
        args.putBoolean("isFirst",firstLaunch);

        //CCT
        addTab(getString(R.string.TAB_CCT_CCT), "TAB_CCT_CCT", R.drawable.sel_img_tab_cct, CctAllFragment.class, args);
        //Warm White
        addTab(getString(R.string.TAB_RGB_WARM), "TAB_RGB_WARM", R.drawable.sel_img_tab_warm, WarmWhiteFragment.class, args);
        //CW
        addTab(getString(R.string.TAB_CCT_COOL), "TAB_CCT_COOL", R.drawable.sel_img_tab_cw, CoolWhiteFragment.class, args);
    }

    @Override
    protected void openTimerList(){
        Intent intent = new Intent(getActivityContext(), TimerListActivityRFStar.class);

        // The extra needs an ArrayList, so the array from getDeviceUniIDs is wrapped and copied
        // into one.
        intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<String>(Arrays.asList(getDeviceUniIDs())));

        intent.putExtra("DeviceType", deviceType);

        getActivityContext().startActivity(intent);
    }

    private void fetchDeviceState(String uuid) {
        this.showLoading(this.getString(R.string.txt_Loading));


        new AsyncTask<String, Void, OperationResult<RGBWDeviceStateInfo>>() {
            @Override
            protected OperationResult<RGBWDeviceStateInfo> doInBackground(String... strings) {
                // Waits 500 ms on the background thread before asking for the client. An interrupt
                // only cuts the wait short.
                try {
                    Thread.sleep(500);
                } catch(InterruptedException e) { }

                String uuid = strings[0];

                ConnectionManager mgr = ConnectionManager.getInstance();

                BLEPeripheralClient client = mgr.getClient(uuid);

                if(client != null) {
                    return DeviceCommands.getRGBWState(client, 1000);
                }
                // With no client, a fresh result is returned. onPostExecute ignores it unless its
                // code is 200.
                return new OperationResult<RGBWDeviceStateInfo>();
            }

            @Override
            protected void onPostExecute(OperationResult<RGBWDeviceStateInfo> state) {
                // Runs on the UI thread. The loading indicator is hidden whatever the outcome.
                self.hideLoading();

                if(state.getCode() == 200) {
                    getHeaderView().setShowPower(state.getData().getPowerOn());
                    applyState(state.getData());
                }

                super.onPostExecute(state);
            }
        }.execute(uuid);
    }

    private void applyState(RGBWDeviceStateInfo state) {
    }

    private void refreshDevice() {
        // Only the first device ID is queried, so the header shows that device's power state.
        fetchDeviceState(uniIDs[0]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setPageName("TabCCT_ALLActivity");

        // Skips the state read when there is no ConnectionManager instance.
        if(ConnectionManager.getInstance() != null) {
            refreshDevice();
        }
    }
}
