/*
 * Drives the tabbed control screen for a speaker bulb. It keeps the latest bulb state in
 * stateInfo, filled by a background query of the first device on creation and replaced when the FM
 * radio screen returns a newer one. After a successful query it refreshes the header and tabs,
 * requests timers, and may use the bulb's effect index to raise a confirm dialog that sends a
 * playback command to every selected device. A header "more" popup leads to FM radio, sound
 * settings, call reminders and the timer list, and each power-on through the base class's hook
 * asks about ring playback.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.Logger;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.Model.RGBCWSpeakerBulbStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.UserControl.ActionSheet;
import com.Welrerio.LEDBluetoothV2.UserControl.SoundVisualizerPopup;
import com.Welrerio.LEDBluetoothV2.command.BulbCommands;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.OperationResult;
import com.Welrerio.LEDBluetoothV2.paint.DaubFragment;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;

import java.util.ArrayList;
import java.util.Arrays;

import smb.android.controls.SMBFragmentActivity;

public class TabSoundBulbActivity extends LEDControlTabFragmentActivityBase {

    TabSoundBulbActivity activity=this;
    /**
     * Fallback type, replaced in initTabs by the "DeviceType" extra when present.
     */
    int deviceType=245;
    /**
     * Starts at 255 so any protocol version found in initTabs replaces it; stays 255 when no
     * selected id has device info.
     */
    int minDeviceVersion=255;
    boolean pendingFlag=false;
    /**
     * Created anew on each showMoreMenu call; dismissMenu does nothing until the first one exists.
     */
    private PopupWindow popupMenu;
    private void dismissMenu() {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }
    /**
     * Latest known bulb state; null until the first query succeeds, and passed to the FM radio
     * screen as it stands.
     */
    private RGBCWSpeakerBulbStateInfo stateInfo;

    private void loadDeviceState(String uniId) {
        showLoading(getString(R.string.txt_Loading));
        // The loading indicator shown just above is hidden in onPostExecute whatever the result.
        new AsyncTask<String, Void, OperationResult<RGBCWSpeakerBulbStateInfo>>(){
            @Override
            protected OperationResult<RGBCWSpeakerBulbStateInfo> doInBackground(String... params) {
                //short pause before querying the device
                try {Thread.sleep(500);} catch (InterruptedException e){}
                String uniId=params[0];
                BLEPeripheralClient bleClient =ConnectionManager.getInstance().getClient(uniId);
                // With no client for the id, an empty result is returned and no query is sent.
                if (bleClient!=null)
                    return BulbCommands.queryBulbState(bleClient, 5000);
                else
                    return new OperationResult<>();
            }
            @Override
            protected void onPostExecute(OperationResult<RGBCWSpeakerBulbStateInfo> result) {
                activity.hideLoading();
                // Only code 200 counts as success; otherwise the screen keeps its previous state
                // and no confirm dialog appears.
                if(result.getCode()==200) {
                    // Stored before use so the more menu can hand the same state to the FM radio
                    // screen later.
                    stateInfo=result.getData();
                    updateDeviceState(stateInfo);
                    getHeaderView().setShowPower(stateInfo.getPowerOn());
                    /*Refresh the state of the colors page*/
                    applyStateInfo(stateInfo);
                    /*request timers*/
                    loadTimers(uniIDs, deviceType, minDeviceVersion);
                    // Effect index 2 or 3 raises a confirm dialog; any other value shows nothing.
                    showSoundConfirm(stateInfo.getEffectIndex());
                }
            }
        }.execute(uniId);
    }

    private void applyStateInfo(RGBWDeviceStateInfo rgbwDeviceStateInfo) {
        // Logs the speed value under a "version" label before handing the state on.
        Logger.debug("RefreshByStateInfo versin:" + rgbwDeviceStateInfo.getSpeed());
        onStateInfoApplied(rgbwDeviceStateInfo);
    }
    private void onStateInfoApplied(RGBWDeviceStateInfo rgbwDeviceStateInfo){

    }
    private void showExitMenu(){
        ArrayList<CommandResult> commandResults = new ArrayList<>();
        // Item ids 0 and 1 match the positions handled in onItemSelected.
        commandResults.add(new CommandResult(0, activity.getString(R.string.MicRecord_goList), null));
        commandResults.add(new CommandResult(1, activity.getString(R.string.MicRecord_goBackground), null));
        ActionSheet actionSheet=new ActionSheet(activity) {
            @Override
            public void onItemSelected(int position, CommandResult commandResult) {
                if (position == 0) {
                    TabSoundBulbActivity.this.finish();
                } else if (position == 1) {
                    // Opening the home screen sends the app to the background without finishing
                    // this activity; positions other than 0 and 1 do nothing.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    TabSoundBulbActivity.this.startActivity(intent);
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

        ConnectionManager connectionManager = ConnectionManager.getInstance();
        // Reads uniIDs, not the extra list. An id without device info is skipped.
        for (String uniID : uniIDs) {
            LedDeviceInfo deviceInfo = connectionManager.findDeviceInfoByMac(uniID);
            if (deviceInfo == null) continue;
            int protocolVer = deviceInfo.getProtocolVersion();
            if (protocolVer < minDeviceVersion) minDeviceVersion = protocolVer;
        }
        // Any lowest version below 3 hides the timer button here, whatever the device type; with
        // no device info the value stays 255 and the button stays.
        if(minDeviceVersion<3)
            getHeaderView().hideTimerButton();
        // The type is read after the version check, which does not depend on it.
        deviceType=getIntent().getIntExtra("DeviceType", 245);

        //Colors page
        Bundle args=new Bundle();
        // The list comes straight from the extra with no null fallback; all tabs share this one
        // Bundle.
        args.putStringArrayList("DeviceUniIDs", deviceUniIDs);
        args.putInt("DeviceType", deviceType);
        args.putInt("MinDeviceVersion", minDeviceVersion);
        args.putString("actName", "TabRGBWActivity");
        addTab(getString(R.string.TAB_RGB_COLORS), "TAB_RGB_COLORS", R.drawable.sel_img_tab_color, RgbWheelFragment.class,args);

        // Device type 247 gets the paint tab in the second slot instead of the color temperature
        // tab, and it also loses the scene tab at the end.
        if (deviceType!=247)
            addTab(getString(R.string.TAB_CCT_CCT), "TAB_CCT_CCT", R.drawable.sel_img_tab_cct, CctBulbFragment.class,args);
        else addTab(getString(R.string.tab_daub), "TAB_START_WAR", R.drawable.sel_img_tab_daub, DaubFragment.class,args);
        //Functions page
        addTab(getString(R.string.TAB_RGB_FUNCTIONS), "TAB_RGB_FUNCTIONS", R.drawable.sel_img_tab_function,FunctionsFragment.class,args);
        //Music page
        addTab(getString(R.string.TAB_RGB_MUSIC), "TAB_RGB_MUSIC", R.drawable.sel_img_tab_music,MusicFragment.class,args);
        //custom modes
        addTab(getString(R.string.TAB_RGB_CUSTOMS), "TAB_RGB_CUSTOMS", R.drawable.sel_img_tab_custom,CustomModeListFragment.class,args);
        //record page
        addTab(getString(R.string.TAB_RGB_MicRecord), "TAB_RGB_RECORD", R.drawable.sel_img_tab_record,RecordFragment.class,args);
        //Camera page
        addTab(getString(R.string.TAB_RGB_Camera), "TAB_RGB_CAMERA", R.drawable.sel_img_tab_camera,CameraFragment.class,args);
        //scene page
        if(deviceType!=247)
        addTab(getString(R.string.TAB_RGB_Scene), "TAB_RGB_SCENE", R.drawable.sel_img_tab_scene,SceneFragment.class,args);

    }

    @Override
    protected void openTimerList() {
        Intent goTimerList;
        // Exact class match on the first device's client; no client takes the other branch.
        // This branch gets no minimum version.
        BLEPeripheralClient client = ConnectionManager.getInstance().getClient(uniIDs[0]);
        if(client != null && client.getClass()== BLEPeripheralClientTimer.class){
            //open RF-STAR Controller' timer activity
            goTimerList=new Intent(getActivityContext(), TimerListActivityRFStar.class);
            goTimerList.putStringArrayListExtra("DeviceUniIDs", new ArrayList<String>(Arrays.asList(getDeviceUniIDs())));
            goTimerList.putExtra("DeviceType", deviceType);
        }else {
            goTimerList = new Intent(getActivityContext(), TimerListActivity.class);
            goTimerList.putStringArrayListExtra("DeviceUniIDs", new ArrayList<String>(Arrays.asList(getDeviceUniIDs())));
            goTimerList.putExtra("DeviceType", deviceType);
            goTimerList.putExtra("MinDeviceVersion",minDeviceVersion);
        }
        getActivityContext().startActivity(goTimerList);
    }

    @Override
    protected void onPowerOn() {
        // Each power-on through this hook asks whether to play the ring, and declining turns power
        // back off in showSoundConfirm.
        showSoundConfirm(3);
    }

    @Override
    protected boolean handleKeyDown(int keyCode, KeyEvent event) {
        // The key code is not checked, so any key on the record tab raises the exit sheet, and the
        // key is still passed to the base class.
        if(getCurrentTabTag().equals("TAB_RGB_RECORD")){
            showExitMenu();
            return super.handleKeyDown(keyCode,event);
        }
        return super.handleKeyDown(keyCode,event);
    }


    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The popup closes first, whichever item was tapped.
            dismissMenu();
            switch (v.getId()) {
                case R.id.head_more_tvStartFM:
                    Intent goFMRadio = new Intent(activity, FMRadioActivity.class);
                    goFMRadio.putExtra("DeviceUniIDs", getDeviceUniIDs());
                    // stateInfo may still be null if the first query has not succeeded; a newer
                    // state comes back through onActivityResult under request code 12.
                    goFMRadio.putExtra("DevStateInfo", stateInfo);
                    activity.startActivityForResult(goFMRadio,12);
                    break;

                case R.id.head_more_tvStartSoundSetting:
                    showSoundSettings();
                    break;

                case R.id.head_more_tvStartCallsReminded:
                    Intent goCallsRemind = new Intent(activity, CallsRemindedActivity.class);
                    goCallsRemind.putExtra("DeviceUniIDs", getDeviceUniIDs());
                    // Request code 13 has no branch in onActivityResult, so whatever this screen
                    // returns is ignored.
                    activity.startActivityForResult(goCallsRemind,13);
                    break;
                case R.id.head_more_tvTimer:
                    // The timer entry lives in this menu because onCreate hides the header timer
                    // button.
                    openTimerList();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void showMoreMenu() {
        // A fresh view and popup are built on every call, and all four items share
        // menuClickListener, which tells them apart by view id.
        View view=this.getLayoutInflater().inflate(R.layout.soundbulb_menu, null);
        view.findViewById(R.id.head_more_tvTimer).setOnClickListener(menuClickListener);
        view.findViewById(R.id.head_more_tvStartFM).setOnClickListener(menuClickListener);
        view.findViewById(R.id.head_more_tvStartCallsReminded).setOnClickListener(menuClickListener);
        view.findViewById(R.id.head_more_tvStartSoundSetting).setOnClickListener(menuClickListener);
        popupMenu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupMenu.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.bg_style_corner_popwin));
        // Outside touch together with focus lets a tap outside the popup close it.
        popupMenu.setOutsideTouchable(true);
        popupMenu.setFocusable(true);
        // Shown under the header's more view, shifted 8 pixels down.
        popupMenu.showAsDropDown(getHeaderView().getMoreView(), 0, 8);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==12){ //GoToFMRadio
            // Only result code 1 with a non-null state extra replaces stateInfo; any other outcome
            // keeps the old state.
            if(resultCode==1){
                RGBCWSpeakerBulbStateInfo fmStateInfo=(RGBCWSpeakerBulbStateInfo) data.getSerializableExtra("DevStateInfo");
                if(fmStateInfo!=null) stateInfo=fmStateInfo;
            }
        }
    }

    private void showSoundSettings() {
        // The popup is given every selected id, and its callbacks below send commands and clear
        // the loading indicator.
        SoundVisualizerPopup popup = new SoundVisualizerPopup(activity,uniIDs) {
            @Override
            public void onPowerChanged(boolean powerOn) {
                byte[] btArg;
                if (powerOn) {
                    // The two commands differ only in the middle byte, chosen by the new power
                    // state, and each goes to every selected device.
                    btArg = new byte[]{0x72, 0x01, 0x27};
                } else {
                    btArg = new byte[]{0x72, 0x00, 0x27};
                }
                ConnectionManager.getInstance().sendDataToAll(TabSoundBulbActivity.this.uniIDs, btArg);
            }

            @Override
            public void onStateLoaded() {
                // Clears the loading indicator that is shown just before the popup opens.
                TabSoundBulbActivity.this.hideLoading();
            }
        };

        // Shown before showPopup so that the popup's onStateLoaded callback can clear it.
        showLoading(getString(R.string.txt_Loading));
        popup.showPopup(rootView, Gravity.CENTER, 0, 0);
    }

    /**
     * mode is final because the confirm listener below captures it.
     */
    private void showSoundConfirm(final int mode) {
        // The 0 is never used for the dialog: modes other than 2 and 3 return before it is shown.
        int strId = 0;
        if (mode == 2) {
            strId = R.string.sound_play_fm;
        } else if (mode == 3) {
            strId = R.string.sound_play_ring;
        } else {
            return;
        }
        showConfirm("", getString(strId), new SMBFragmentActivity.ConfirmListener() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    byte[] btArg;
                    // Mode 3 sends one command and mode 2 the other, each to every selected
                    // device, and either one sets power on.
                    if (mode == 3) {
                        btArg = new byte[]{0x75, 0x03, 0x57};
                    } else {
                        btArg = new byte[]{(byte) 0x89, 0x01, (byte) 0x98};
                    }
                    ConnectionManager.getInstance().sendDataToAll(TabSoundBulbActivity.this.uniIDs, btArg);
                    TabSoundBulbActivity.this.setPowerState(true);
                } else if (mode == 3) {
                    TabSoundBulbActivity.this.setPowerState(false);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if(getHeaderView()!=null){
            // Timers are reached through the more menu instead, whose timer entry calls
            // openTimerList.
            getHeaderView().hideTimerButton();
            getHeaderView().setShowMore(true);
        }
        setPageName("TabSoundBulbActivity");
        // Guards the state load, which reads uniIDs[0] and so needs at least one selected id.
        if(ConnectionManager.getInstance()!=null)
            loadFirstDeviceState();
    }
}
