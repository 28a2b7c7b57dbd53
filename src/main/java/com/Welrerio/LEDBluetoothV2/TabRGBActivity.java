/*
 * Builds an RGB control screen for the devices in the launching intent, choosing the tab set by
 * device type, and reads the first device's RGBW state on creation. initTabs finds the group's
 * lowest protocol version and uses it with the device type to decide whether the timer button is
 * hidden. It also passes that version and the wiring structure to every tab. fetchDeviceState
 * reads state on a background task, then updates the header power indicator and the colour tab,
 * and loads timers. While the recording tab is current, key presses also open a sheet that either
 * closes this screen or sends the app to the background.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.UserControl.ActionSheet;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceCommands;
import com.Welrerio.LEDBluetoothV2.command.OperationResult;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;

import java.util.ArrayList;
import java.util.Arrays;

public class TabRGBActivity extends LEDControlTabFragmentActivityBase {
    /**
     * Lets the anonymous task and action sheet refer to the activity, where this would mean the
     * inner object.
     */
    TabRGBActivity self=this;
    int deviceType=3;
    int minDeviceVersion = 0xFF;
    private boolean firstLaunch=true;
    @Override
    protected boolean handleKeyDown(int keyCode, KeyEvent event) {
        // The sheet appears for whichever key reaches this method while the recording tab is
        // current. The key is still handed to the base handler afterwards.
        if(getCurrentTabTag().equals("TAB_RGB_RECORD")){
            showExitMenu();
        }
        return super.handleKeyDown(keyCode, event);
    }

    private void showExitMenu() {
        // The ids 0 and 1 follow the order of these adds, and onItemSelected checks those same
        // positions, so the order matters.
        ArrayList<CommandResult> items=new ArrayList<>();
        items.add(new CommandResult(0, (String) self.getText(R.string.MicRecord_goList),null));
        items.add(new CommandResult(1, (String) self.getText(R.string.MicRecord_goBackground),null));
        ActionSheet dlg = new ActionSheet(self){
            @Override
            public void onItemSelected(int position, CommandResult item) {
                if (position == 0){
                    // Choosing the list option closes this screen.
                    TabRGBActivity.this.finish();
                }
                else if (position == 1){
                    // Send the app to the background by opening the home screen
                    Intent intent=new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    intent.addCategory(Intent.CATEGORY_HOME);
                    TabRGBActivity.this.startActivity(intent);
                }
            }
        };
        dlg.setItems(items);
        dlg.show(rootView);
    }

    @Override
    protected void initTabs(Bundle savedInstanceState) {
        ArrayList<String> deviceUniIDs = this.getIntent().getStringArrayListExtra("DeviceUniIDs");

        deviceType = this.getIntent().getIntExtra("DeviceType", 3);

        ConnectionManager mgr = ConnectionManager.getInstance();

        // Devices without stored info are skipped. For example, versions 4 and 2 give a minimum of
        // 2, and a group with no known device keeps 0xFF.
        for(String deviceID : deviceUniIDs) {
            LedDeviceInfo info = mgr.findDeviceInfoByMac(deviceID);

            if(info != null && info.getProtocolVersion() < minDeviceVersion)
                minDeviceVersion = info.getProtocolVersion();
        }
        // && binds tighter than ||, so this reads (type 3 and version below 3) or type 35. Type 35
        // always hides the timer button, type 3 at version 2 hides it, and type 227 at version 1
        // keeps it.
        if(deviceType== 3 && minDeviceVersion < 3 || deviceType == 35) {
            getHeaderView().hideTimerButton();
        }

        Bundle args = new Bundle();

        args.putStringArrayList("DeviceUniIDs", deviceUniIDs);
        args.putInt("DeviceType", deviceType);
        // Unlike the CCT screens, the tabs here also receive the lowest protocol version and the
        // wiring structure.
        args.putInt("MinDeviceVersion", minDeviceVersion);
        args.putBoolean("isFirst",firstLaunch);
        args.putSerializable("WiringStruct",getWiringStruct());
        // Type 227 gets the RgbWheelForGvrgbFragment colour wheel, five tabs in a different order
        // and no camera tab. Every other type gets six tabs with RgbWheelFragment.
        if(deviceType == 227) {
            addTab(getString(R.string.TAB_RGB_COLORS), "TAB_RGB_COLORS", R.drawable.sel_img_tab_color, RgbWheelForGvrgbFragment.class, args);
            //RGB Functions
            addTab(getString(R.string.TAB_RGB_FUNCTIONS), "TAB_RGB_FUNCTIONS", R.drawable.sel_img_tab_function, FunctionsFragment.class, args);
            //MicRecord
            addTab(getString(R.string.TAB_RGB_MicRecord), "TAB_RGB_RECORD", R.drawable.sel_img_tab_record, RecordFragment.class, args);
            //Custom List
            addTab(getString(R.string.TAB_RGB_CUSTOMS), "TAB_RGB_CUSTOMS", R.drawable.sel_img_tab_custom, CustomModeListFragment.class, args);
            //Music
            addTab(getString(R.string.TAB_RGB_MUSIC), "TAB_RGB_MUSIC", R.drawable.sel_img_tab_music, MusicFragment.class, args);
        }else{
            //RGB Colors
            addTab(getString(R.string.TAB_RGB_COLORS), "TAB_RGB_COLORS", R.drawable.sel_img_tab_color, RgbWheelFragment.class, args);
            //RGB Functions
            addTab(getString(R.string.TAB_RGB_FUNCTIONS), "TAB_RGB_FUNCTIONS", R.drawable.sel_img_tab_function, FunctionsFragment.class, args);
            //RGB Music
            addTab(getString(R.string.TAB_RGB_MUSIC), "TAB_RGB_MUSIC", R.drawable.sel_img_tab_music, MusicFragment.class, args);
            //Custom List
            addTab(getString(R.string.TAB_RGB_CUSTOMS), "TAB_RGB_CUSTOMS", R.drawable.sel_img_tab_custom, CustomModeListFragment.class, args);
            //MicRecord
            addTab(getString(R.string.TAB_RGB_MicRecord), "TAB_RGB_RECORD", R.drawable.sel_img_tab_record, RecordFragment.class, args);
            //Camera
            addTab(getString(R.string.TAB_RGB_Camera), "TAB_RGB_CAMERA", R.drawable.sel_img_tab_camera, CameraFragment.class, args);
        }
    }

    @Override
    protected void openTimerList(){
        Intent intent = null;
        // Only the first device's client chooses the timer screen, though every ID is passed on to
        // it.
        BLEPeripheralClient client = ConnectionManager.getInstance().getClient(uniIDs[0]);
        Class clientClass = client == null ? null : client.getClass();
        // This compares exact classes, so a subclass of BLEPeripheralClientTimer, or no client,
        // goes to TimerListActivity instead.
        if(clientClass == BLEPeripheralClientTimer.class) {
            intent = new Intent(getActivityContext(), TimerListActivityRFStar.class);
            intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<String>(Arrays.asList(getDeviceUniIDs())));
            intent.putExtra("DeviceType", deviceType);
        }
        else{
            intent = new Intent(getActivityContext(), TimerListActivity.class);
            intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<String>(Arrays.asList(getDeviceUniIDs())));
            intent.putExtra("DeviceType", deviceType);
            // Only this branch passes the lowest protocol version and the wiring structure to the
            // timer list.
            intent.putExtra("MinDeviceVersion", minDeviceVersion);
            intent.putExtra("WiringStruct",getWiringStruct());
        }
        getActivityContext().startActivity(intent);
    }

    private void fetchDeviceState(String uuid) {
        this.showLoading(this.getString(R.string.txt_Loading));


        new AsyncTask<String, Void, OperationResult<RGBWDeviceStateInfo>>() {
            @Override
            protected OperationResult<RGBWDeviceStateInfo> doInBackground(String... strings) {
                try {
                    // Waits 500 ms on the background thread before reading. An interrupt only
                    // shortens the wait.
                    Thread.sleep(500);
                } catch(InterruptedException e) { }

                String uuid = strings[0];

                ConnectionManager mgr = ConnectionManager.getInstance();

                BLEPeripheralClient client = mgr.getClient(uuid);

                if(client != null) {
                    return DeviceCommands.getRGBWState(client, 1000);
                }
                // With no client, a fresh result is returned, and onPostExecute skips it unless
                // its code is 200.
                return new OperationResult<RGBWDeviceStateInfo>();
            }

            @Override
            protected void onPostExecute(OperationResult<RGBWDeviceStateInfo> state) {
                // Runs on the UI thread and hides the loading indicator whatever the result.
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

    private void applyState(RGBWDeviceStateInfo state) {
        // Either colour fragment can sit under TAB_RGB_COLORS, depending on the type chosen in
        // initTabs. Exact class checks pick the matching cast, and nothing happens if the tab is
        // not created yet.
        Fragment colorFragment = this.getSupportFragmentManager().findFragmentByTag("TAB_RGB_COLORS");

        if(colorFragment != null && colorFragment.getClass() == RgbWheelFragment.class){
            ((RgbWheelFragment)colorFragment).setDeviceState(state);
        } else if(colorFragment != null && colorFragment.getClass() == RgbWheelForGvrgbFragment.class) {
            ((RgbWheelForGvrgbFragment) colorFragment).setDeviceState(state);
        }
    }

    private void refreshDevice() {
        // Only the first device ID is read, and its state drives the header and the colour tab.
        fetchDeviceState(uniIDs[0]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setPageName("TabRGBActivity");

        // Skips the state read when there is no ConnectionManager instance.
        if(ConnectionManager.getInstance() != null) {
            refreshDevice();
        }
    }
}
