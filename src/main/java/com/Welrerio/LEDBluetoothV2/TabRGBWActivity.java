/*
 * Drives a tabbed control screen for one or more selected light devices. On creation it queries
 * the first device's state on a background thread. Back on the UI thread it pushes that state to
 * the header power indicator and the colors tab, and half a second later it requests timers for
 * all selected ids. initTabs finds the lowest protocol version among the selected devices and
 * passes ids, device type, that version and the wiring structure to every tab in one shared
 * Bundle. The timer button picks one of two timer list screens from the first device's client
 * class, and a key press on the record tab raises an exit sheet.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.Logger;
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

public class TabRGBWActivity extends LEDControlTabFragmentActivityBase {

    /**
     * Reference the anonymous task and action sheet below use to reach this activity.
     */
    TabRGBWActivity activity=this;
    /**
     * Fallback type, replaced in initTabs by the "DeviceType" extra when present.
     */
    int deviceType=20;
    /**
     * Starts at 255 so that any protocol version found in initTabs replaces it; for versions 5 and
     * 2 it ends at 2, and it stays 255 when no selected id has device info.
     */
    int minDeviceVersion=255;

    private void loadDeviceState(String uniId) {
        showLoading(getString(R.string.txt_Loading));
        // The loading indicator is shown before the task starts, and onPostExecute hides it on
        // every outcome, so a failed query does not leave it on screen.
        new AsyncTask<String, Void, OperationResult<RGBWDeviceStateInfo>>(){
            @Override
            protected OperationResult<RGBWDeviceStateInfo> doInBackground(String... params) {
                //short pause before querying the device
                try {Thread.sleep(500);} catch (InterruptedException e){e.printStackTrace();}
                String uniId=params[0];
                // With no client for the id, an empty result is returned and no query is sent.
                BLEPeripheralClient bleClient =ConnectionManager.getInstance().getClient(uniId);
                if (bleClient!=null)
                    return DeviceCommands.getRGBWState(bleClient,1000);
                else
                    return new OperationResult<>();
            }

            @Override
            protected void onPostExecute(OperationResult<RGBWDeviceStateInfo> rgbwDeviceStateInfoOperationResult) {
                activity.hideLoading();
                // Only code 200 counts as success; any other result just clears the loading
                // indicator and leaves the tabs unchanged.
                if(rgbwDeviceStateInfoOperationResult.getCode()==200) {
                    // The same state object feeds the base class, the header power button and the
                    // colors tab, in that order.
                    updateDeviceState(rgbwDeviceStateInfoOperationResult.getData());
                    getHeaderView().setShowPower(rgbwDeviceStateInfoOperationResult.getData().getPowerOn());
                    /*Refresh the state of the colors page*/
                    applyStateInfo(rgbwDeviceStateInfoOperationResult.getData());
                    /*request timers*/
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs 500 ms after the state arrives, on the UI thread because the
                            // Handler was created in onPostExecute; it loads timers for every
                            // selected id, not only the first one that was queried.
                            loadTimers(uniIDs, deviceType, minDeviceVersion);
                        }
                    }, 500L);
                }
                super.onPostExecute(rgbwDeviceStateInfoOperationResult);
            }
        }.execute(uniId);

    }

    private void applyStateInfo(RGBWDeviceStateInfo rgbwDeviceStateInfo) {
        // Logs the speed value under a "version" label; the state then goes only to the colors
        // tab.
        Logger.debug("RefreshByStateInfo versin:" + rgbwDeviceStateInfo.getSpeed());
        Math.abs(rgbwDeviceStateInfo.getWhite());
        updateColorsTab(rgbwDeviceStateInfo);
    }

    private void updateColorsTab(RGBWDeviceStateInfo rgbwDeviceStateInfo){
        // The tag must match the one passed to addTab in initTabs; if that fragment is not
        // attached yet the lookup gives null and the state is dropped.
        RgbWheelFragment rgbTabFragment=(RgbWheelFragment)getSupportFragmentManager().findFragmentByTag("TAB_RGB_COLORS");
        if(rgbTabFragment!=null)
            rgbTabFragment.setDeviceState(rgbwDeviceStateInfo);
    }

    /**
     * True when any selected device advertises a name starting "LEDBLE", has protocol version 8 or
     * lower and has device type 21. An id without device info is skipped.
     */
    private boolean hasLegacyDevice() {
        for (String uniId : getDeviceUniIDs()) {
            LedDeviceInfo deviceInfo = ConnectionManager.getInstance().findDeviceInfoByMac(uniId);
            if (deviceInfo == null) continue;
            String broadcastName = deviceInfo.getBroadcastName();
            if (broadcastName.startsWith("LEDBLE")
                    && deviceInfo.getProtocolVersion() <= 8 && deviceInfo.getDeviceType() == 21) {
                return true;
            }
        }
        return false;
    }

    private void showExitMenu(){
        ArrayList<CommandResult> commandResults = new ArrayList<>();
        // Item ids 0 and 1 line up with the positions handled in onItemSelected.
        commandResults.add(new CommandResult(0, (String) activity.getText(R.string.MicRecord_goList), null));
        commandResults.add(new CommandResult(1, (String) activity.getText(R.string.MicRecord_goBackground), null));
        ActionSheet actionSheet=new ActionSheet(activity) {
            @Override
            public void onItemSelected(int position, CommandResult commandResult) {
                if (position == 0) {
                    // Going back to the list closes this screen.
                    TabRGBWActivity.this.finish();
                } else if (position == 1) {
                    // Launches the home screen as a new task, which sends the app to the
                    // background while this activity stays alive; any other position does nothing.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    TabRGBWActivity.this.startActivity(intent);
                }
            }
        };
        actionSheet.setItems(commandResults);
        actionSheet.show(rootView);
    }

    private void loadFirstDeviceState() {
        loadDeviceState(uniIDs[0]);
    }

    @Override
    protected void initTabs(Bundle bundle) {
        ArrayList<String> deviceUniIDs=getIntent().getStringArrayListExtra("DeviceUniIDs");
        // A missing extra becomes an empty list, so the version scan below finds nothing and
        // minDeviceVersion stays 255.
        if (deviceUniIDs==null)
            deviceUniIDs=new ArrayList<>();
        deviceType=getIntent().getIntExtra("DeviceType", 20);

        ConnectionManager connectionManager = ConnectionManager.getInstance();
        for (String uniID : deviceUniIDs) {
            LedDeviceInfo deviceInfo = connectionManager.findDeviceInfoByMac(uniID);
            if (deviceInfo != null) {
                int protocolVer = deviceInfo.getProtocolVersion();
                // Keeps the minimum, so versions 7, 4 and 9 leave 4.
                if (protocolVer < minDeviceVersion)
                    minDeviceVersion = protocolVer;
            }
        }
        // The timer button is hidden only for device type 3 with a lowest version below 3; every
        // other type keeps it.
        if (deviceType==3 && minDeviceVersion < 3)
            getHeaderView().hideTimerButton();
        //Colors page
        Bundle args=new Bundle();
        // All tabs share this one Bundle, so they all see the same ids, type, minimum version and
        // wiring structure.
        args.putStringArrayList("DeviceUniIDs", deviceUniIDs);
        args.putInt("DeviceType", deviceType);
        args.putInt("MinDeviceVersion", minDeviceVersion);
        args.putString("actName", "TabRGBWActivity");
        args.putSerializable("WiringStruct", getWiringStruct());
        addTab(getString(R.string.TAB_RGB_COLORS), "TAB_RGB_COLORS", R.drawable.sel_img_tab_color, RgbWheelFragment.class,args);

        // Device type 36 gets the warm white fragment in the second slot; every other type gets
        // the brightness fragment under the same title and tag.
        if (deviceType == 36)
            addTab(getString(R.string.TAB_RGB_WARM), "TAB_RGB_WARM", R.drawable.sel_img_tab_warm,FluxWarmWhiteFragment.class,args);
        else
            addTab(getString(R.string.TAB_RGB_WARM), "TAB_RGB_WARM", R.drawable.sel_img_tab_warm,BrightnessFragment.class,args);
        //Functions page
        addTab(getString(R.string.TAB_RGB_FUNCTIONS), "TAB_RGB_FUNCTIONS", R.drawable.sel_img_tab_function,FunctionsFragment.class,args);
        //Music page
        addTab(getString(R.string.TAB_RGB_MUSIC), "TAB_RGB_MUSIC", R.drawable.sel_img_tab_music,MusicFragment.class,args);
        //custom modes
        if (!hasLegacyDevice()) {
            // Left out when any selected device matches hasLegacyDevice, so such a selection has
            // one tab fewer.
            addTab(getString(R.string.TAB_RGB_CUSTOMS), "TAB_RGB_CUSTOMS", R.drawable.sel_img_tab_custom,CustomModeListFragment.class,args);
        }
        //record page
        addTab(getString(R.string.TAB_RGB_MicRecord), "TAB_RGB_RECORD", R.drawable.sel_img_tab_record,RecordFragment.class,args);

        //Camera page
        addTab(getString(R.string.TAB_RGB_Camera), "TAB_RGB_CAMERA", R.drawable.sel_img_tab_camera,CameraFragment.class,args);

        //scene page
        addTab(getString(R.string.TAB_RGB_Scene), "TAB_RGB_SCENE", R.drawable.sel_img_tab_scene,SceneFragment.class,args);
    }

    @Override
    protected void openTimerList() {
        Intent goTimerList;
        // This is an exact class match, so subclasses of BLEPeripheralClientTimer take the general
        // branch, as does a first device with no client.
        BLEPeripheralClient client = ConnectionManager.getInstance().getClient(uniIDs[0]);
        if(client != null && client.getClass()== BLEPeripheralClientTimer.class){
            //open RF-STAR Controller' timer activity
            goTimerList=new Intent(getActivityContext(), TimerListActivityRFStar.class);
            // This branch passes only the ids and the type, while the other also passes the
            // minimum version and the wiring structure.
            goTimerList.putStringArrayListExtra("DeviceUniIDs", new ArrayList<String>(Arrays.asList(getDeviceUniIDs())));
            goTimerList.putExtra("DeviceType", deviceType);
        }else {
            goTimerList = new Intent(getActivityContext(), TimerListActivity.class);
            goTimerList.putStringArrayListExtra("DeviceUniIDs", new ArrayList<String>(Arrays.asList(getDeviceUniIDs())));
            goTimerList.putExtra("DeviceType", deviceType);
            goTimerList.putExtra("MinDeviceVersion",minDeviceVersion);
            goTimerList.putExtra("WiringStruct",getWiringStruct());
        }
        getActivityContext().startActivity(goTimerList);
    }

    @Override
    protected boolean handleKeyDown(int keyCode, KeyEvent event) {
        // The key code is not checked, so any key handled here on the record tab raises the exit
        // sheet, and the key still goes to the base class afterwards.
        if(getCurrentTabTag().equals("TAB_RGB_RECORD")){
            showExitMenu();
            return super.handleKeyDown(keyCode,event);
        }
        return super.handleKeyDown(keyCode,event);
    }

    @Override
    public void onCreate(Bundle bundle) {
        Logger.debug("TabRGBWActivity onCreate");
        // The base setup runs before the state load, which reads uniIDs[0], so at least one id
        // must be available by then or the index throws.
        super.onCreate(bundle);
        setPageName("TabRGBWActivity");
        loadFirstDeviceState();
    }
}
