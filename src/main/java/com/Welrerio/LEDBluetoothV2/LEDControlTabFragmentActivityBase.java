/*
 * Base for the tabbed device screens. onCreate reads the extras and sets up the header and the
 * FragmentTabHost, then calls initTabs so that subclasses can add tabs with addTab. The header's
 * buttons lead to overridable hooks: clock to openTimerList, more to showMoreMenu, and a power
 * change to sending the command to every device and then onPowerOn. Subclasses share the device
 * ids, the wiring and the last state stored with updateDeviceState. Runtime permission requests
 * keep a callback for each request code until the result comes back.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.Logger;
import com.Welrerio.LEDBluetoothV2.Model.DeviceStateInfoBase;
import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;
import com.Welrerio.LEDBluetoothV2.UserControl.LEDHeadView;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceCommands;
import com.Welrerio.LEDBluetoothV2.command.DeviceProtocol;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;

import java.util.ArrayList;
import java.util.Arrays;

import smb.android.controls.SMBFragmentActivity;

/**
 * Base of the tabbed control screens: header bar (title, power, timer, more), a tab bar, the ids
 * of the controlled devices and their last known state. Extras: DeviceUniIDs, Title, DeviceType,
 * WiringStruct.
 */
public abstract class LEDControlTabFragmentActivityBase extends SMBFragmentActivity implements LEDHeadView.LEDHeadViewListener {
    /**
     * Never null after onCreate: it is an empty array when the extra is missing. loadTimers
     * callers and startTimerList need at least one id, because they read index 0.
     */
    protected String[] uniIDs;
    protected View rootView;
    private LEDHeadView headerView;
    private FragmentTabHost tabHost;
    private WiringStruct wiringStruct;
    private DeviceStateInfoBase deviceState;
    /**
     * Each callback is kept under its request code until the first result for that code. A second
     * request with the same code before then replaces the earlier callback.
     */
    private final SparseArray<PermissionCallback> permissionCallbacks = new SparseArray<>();

    public interface PermissionCallback {
        void onPermissionResult(boolean granted);
    }

    /**
     * Called last in onCreate, after tabHost.setup, which is the point where addTab becomes
     * usable.
     */
    protected abstract void initTabs(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in rootView so subclasses can reach the whole layout.
        rootView = getLayoutInflater().inflate(R.layout.activity_led_control_tab, null);
        setContentView(rootView);
        Intent intent = getIntent();
        ArrayList<String> ids = intent.getStringArrayListExtra("DeviceUniIDs");
        // The ids arrive as an ArrayList extra and are copied into an array here.
        uniIDs = ids == null ? new String[0] : ids.toArray(new String[ids.size()]);
        wiringStruct = (WiringStruct) intent.getSerializableExtra("WiringStruct");
        headerView = findViewById(R.id.activity_led_control_tab_headView);
        headerView.setTitle(intent.getStringExtra("Title"));
        // The more button starts hidden, and subclasses show it when they need it.
        headerView.setShowMore(false);
        headerView.setOnLEDHeadViewListener(this);
        tabHost = findViewById(android.R.id.tabhost);
        // setup must come before any addTab. The fragments of the tabs are placed in
        // activity_led_control_tab_content.
        tabHost.setup(this, getSupportFragmentManager(), R.id.activity_led_control_tab_content);
        initTabs(savedInstanceState);
    }

    /**
     * Builds a custom indicator with an icon and a label, inflated without attaching it to the tab
     * widget, which is what setIndicator expects. The tag is the value getCurrentTabTag later
     * returns.
     */
    protected void addTab(String label, String tag, int iconResId, Class<? extends Fragment> cls, Bundle args) {
        View indicator = getLayoutInflater().inflate(R.layout.view_tab_indicator, tabHost.getTabWidget(), false);
        ((ImageView) indicator.findViewById(R.id.view_tab_indicator_icon)).setImageResource(iconResId);
        ((TextView) indicator.findViewById(R.id.view_tab_indicator_label)).setText(label);
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator), cls, args);
    }

    protected String getCurrentTabTag() {
        return tabHost.getCurrentTabTag();
    }

    public LEDHeadView getHeaderView() {
        return headerView;
    }

    public String[] getDeviceUniIDs() {
        return uniIDs;
    }

    public WiringStruct getWiringStruct() {
        return wiringStruct;
    }

    /**
     * This only writes a debug log line; nothing else is done with the name.
     */
    public void setPageName(String name) {
        Logger.debug("page: " + name);
    }

    public DeviceStateInfoBase getDeviceState() {
        return deviceState;
    }

    public void updateDeviceState(DeviceStateInfoBase state) {
        // The state is only stored. Nothing is redrawn, and the header's power button is not
        // changed.
        deviceState = state;
    }

    public void setPowerState(boolean on) {
        headerView.setShowPower(on);
    }

    /**
     * Requests the first device's timers (with its clock) after the state read, as the screens'
     * "request timers" step does; nothing on these screens shows them. Timer-type clients keep
     * their timers in the app and are not asked.
     */
    public void loadTimers(final String[] ids, final int deviceType, final int minVersion) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Only the first id is asked for its timers. Whatever getTimerList returns is not
                // used here.
                BLEPeripheralClient client = ConnectionManager.getInstance().getClient(ids[0]);
                if (client != null && client.getClass() != BLEPeripheralClientTimer.class)
                    DeviceCommands.getTimerList(client, deviceType, minVersion);
            }
        });
    }

    /** Header clock button. */
    protected void openTimerList() {
    }

    /** The timer list for these devices: the timer-type list for a timer client, else the LED one. */
    protected void startTimerList(int deviceType, int minDeviceVersion) {
        Intent intent;
        BLEPeripheralClient client = ConnectionManager.getInstance().getClient(uniIDs[0]);
        // getClass() == matches the exact class only, so a subclass of BLEPeripheralClientTimer
        // opens the LED list instead.
        if (client != null && client.getClass() == BLEPeripheralClientTimer.class) {
            intent = new Intent(getActivityContext(), TimerListActivityRFStar.class);
        } else {
            intent = new Intent(getActivityContext(), TimerListActivity.class);
            // Only the LED timer list receives the minimum version.
            intent.putExtra("MinDeviceVersion", minDeviceVersion);
        }
        // Passed as an ArrayList extra, the same form that onCreate reads.
        intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<String>(Arrays.asList(getDeviceUniIDs())));
        intent.putExtra("DeviceType", deviceType);
        startActivity(intent);
    }

    /** Header "more" button. */
    protected void showMoreMenu() {
    }

    /** Called after the header power button switched the devices on. */
    protected void onPowerOn() {
    }

    @Override
    public void onMoreClicked() {
        showMoreMenu();
    }

    @Override
    public void onMenuClicked() {
        // The header's menu button closes this screen.
        finish();
    }

    @Override
    public void onClockClicked() {
        openTimerList();
    }

    /** The header reports the new power state: true = on. */
    @Override
    public void onPowerChanged(final boolean on) {
        // The header changes at once, before any command goes out, and onPowerOn also runs
        // straight away instead of waiting for the background work.
        setPowerState(on);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                ConnectionManager manager = ConnectionManager.getInstance();
                for (String id : uniIDs) {
                    BLEPeripheralClient client = manager.getClient(id);
                    LedDeviceInfo info = manager.findDeviceInfoByMac(id);
                    // Timer-class clients whose protocol version is 3 or higher get the dedicated
                    // setPower call. Every other device, for example a timer client at version 2
                    // or a device with no known info, gets the raw power command through sendData.
                    if (client != null && client.getClass() == BLEPeripheralClientTimer.class
                            && info != null && info.getProtocolVersion() >= 3) {
                        DeviceCommands.setPower((BLEPeripheralClientTimer) client, on);
                    } else {
                        manager.sendData(id, DeviceProtocol.buildPowerCommand(on));
                    }
                }
                return null;
            }
        }.execute();
        if (on) onPowerOn();
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String permission, String rationale, int requestCode, PermissionCallback callback) {
        // The callback is stored before the request, so that the result can find it.
        permissionCallbacks.put(requestCode, callback);
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // The rationale only adds a toast; the request below is made either way.
            Toast.makeText(this, rationale, Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionCallback callback = permissionCallbacks.get(requestCode);
        // Each callback is removed as it is used, so it fires at most once; a result with an
        // unknown code is ignored.
        permissionCallbacks.remove(requestCode);
        if (callback != null) {
            // Only the first permission's result counts. An empty result array is treated as not
            // granted.
            callback.onPermissionResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }
}
