/*
 * Configures one home-screen widget: the user picks up to four discovered LED devices and may
 * rename the widget. onCreate reads the widget id and initialises the views. It then checks
 * Bluetooth, asking the user to enable it through onActivityResult if needed, before starting a
 * scan. ConnectionManager notifies this activity as an Observer, and each notification rebuilds
 * the device list. A 5.5-second timer then swaps the loading view for either the list or a
 * no-device message. Confirm prunes and checks the selection, saves it and pushes fresh widget
 * views. Cancel writes back the selection the widget had when the screen opened.
 */
package com.Welrerio.LEDBluetoothV2.AppWidget;

import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.Logger;
import com.Welrerio.LEDBluetoothV2.Common.SettingsStore;
import com.Welrerio.LEDBluetoothV2.Data.WidgetConfigStore;
import com.Welrerio.LEDBluetoothV2.R;
import com.Welrerio.LEDBluetoothV2.adapter.LedDeviceAdapter;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import smb.android.controls.SMBActivityBase;

public class WidgetManagerActivity extends SMBActivityBase implements View.OnClickListener, Observer {
    private LedDeviceAdapter adapter;
    private TextView countOutText;
    private ListView listView;
    private View loadingView;
    private EditText renameEdit;
    /**
     * Used where the anonymous listeners need the activity as a Context or listener.
     */
    WidgetManagerActivity self = this;
    private Timer timer;
    private TextView noDeviceText;

    private int widgetId;
    /**
     * Holds the MAC addresses currently checked. It is passed to the adapter, which reads it to
     * draw the check states.
     */
    private ArrayList<String> selectedAddresses = new ArrayList<>();
    private ArrayList<String> backupAddresses = new ArrayList<>();
    boolean isLoading = false;

    private void refreshDeviceList() {
        ArrayList<LedDeviceInfo> connectedDevices;
        // Nothing is listed until ConnectionManager.init has run in checkBluetoothAndScan or
        // onActivityResult.
        if (ConnectionManager.getInstance() == null) return;
        // Works on a copy of the manager's device list. Devices with device type 0 are left out, and the
        // rest are sorted by address.
        connectedDevices = new ArrayList<>(ConnectionManager.getInstance().getAllDeviceInfos());
        // devices and deviceAddresses are rebuilt together on each notification. Confirm later
        // uses deviceAddresses to drop selections that are no longer listed.
        devices.clear();
        deviceAddresses.clear();
        for (LedDeviceInfo info : connectedDevices) {
            if (info.getDeviceType() != 0) {
                devices.add(info);
                deviceAddresses.add(info.getAddress());
            }
        }
        Collections.sort(devices, new AddressComparator());
        // Read by the timer task in scheduleLoadingHide to choose between the list and the
        // no-device text.
        noDevices = devices.size() <= 0;
        // The adapter shares selectedAddresses, so checks made in the list change the selection
        // directly.
        adapter = new LedDeviceAdapter(self, devices, selectedAddresses, new LedDeviceAdapter.CheckListener() {
            @Override
            public void onChecked(int position, boolean isCheck) {
                toggleSelection(isCheck, position);
            }
        });
        listView.setAdapter(adapter);
    }

    public class AddressComparator implements Comparator<LedDeviceInfo> {
        @Override
        public int compare(LedDeviceInfo info1, LedDeviceInfo info2) {
            // Plain String ordering of the address text, so for example "0A:…" sorts before
            // "1B:…".
            return info1.getAddress().compareTo(info2.getAddress());
        }
    }

    private void initViews() {
        renameEdit = (EditText) findViewById(R.id.activity_widget_update_tv_Rename);
        noDeviceText = (TextView) findViewById(R.id.activity_widget_update_tvNoDev);
        listView = (ListView) findViewById(R.id.activity_widget_update_listView1);
        loadingView = findViewById(R.id.activity_widget_update_Layoutloadding);
        countOutText = (TextView) findViewById(R.id.activity_widget_update_tvCountOut);
        findViewById(R.id.activity_widget_update_btnCancel).setOnClickListener(self);
        findViewById(R.id.activity_widget_update_btnConfirm).setOnClickListener(self);
        renameEdit.setText(SettingsStore.peekInstance().getWidgetName(widgetId));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int itemPos, long id) {
                // Clicking a row flips its state: an address that is not yet selected gets added,
                // and one that is selected gets removed.
                if (devices.get(itemPos) != null) {
                    toggleSelection(!selectedAddresses.contains(devices.get(itemPos).getAddress()), itemPos);
                }
            }
        });
    }

    private void scheduleLoadingHide() {
        // Passing true makes it a daemon timer thread, so it does not keep the process alive.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's thread, and the views may only be touched on the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.setVisibility(View.GONE);
                        if (noDevices) {
                            listView.setVisibility(View.GONE);
                            noDeviceText.setVisibility(View.VISIBLE);
                        } else {
                            listView.setVisibility(View.VISIBLE);
                            noDeviceText.setVisibility(View.GONE);
                        }
                        // The task runs once; cancelling ends the timer thread afterwards.
                        timer.cancel();
                    }
                });
            }
        }, 5500);
    }

    private void checkBluetoothAndScan() {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        if (!adapter.isEnabled()) {
            // Request code 2 is the one onActivityResult checks. The rest of the setup is repeated
            // there once the user answers.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2);
            return;
        }
        ConnectionManager.init(adapter, getActivityBase());
        ConnectionManager.getInstance().startScan();
        // From here on, each change the manager reports calls update, which rebuilds the list.
        ConnectionManager.getInstance().addObserver(self);
        selectedAddresses.clear();
        selectedAddresses.addAll(WidgetConfigStore.getMacAddresses(widgetId,self));
        // backupAddresses keeps the stored selection, so Cancel can restore it.
        backupAddresses.addAll(selectedAddresses);
        scheduleLoadingHide();
    }

    /**
     * Starts true, so if no notification has arrived when the timer fires, the no-device text is
     * shown.
     */
    private boolean noDevices = true;

    private ArrayList<LedDeviceInfo> devices = new ArrayList<>();
    private ArrayList<String> deviceAddresses = new ArrayList<>();

    /**
     * toggleStatus true adds the device at position to the selection, false removes it. Removing
     * can bring the count back to four or fewer, and in that case the over-limit warning is hidden
     * again.
     */
    private void toggleSelection(boolean toggleStatus, int position) {
        LedDeviceInfo info = devices.get(position);
        if (toggleStatus) {
            selectedAddresses.add(info.getAddress());
        } else {
            selectedAddresses.remove(info.getAddress());
            if (selectedAddresses.size() <= 4) {
                countOutText.setVisibility(View.GONE);
            }
        }
        adapter.notifyDataSetChanged();
        // Re-setting the adapter redraws every row with the updated check states.
        listView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("StartActivity onActivityResult requestCode=" + requestCode);
        if (requestCode == 2) {
            BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
            // Does the same setup as checkBluetoothAndScan, but only once the user has turned
            // Bluetooth on.
            if (adapter.isEnabled()) {
                ConnectionManager.init(adapter, getActivityBase());
                ConnectionManager.getInstance().startScan();
                ConnectionManager.getInstance().addObserver(self);
                selectedAddresses.clear();
                selectedAddresses.addAll(WidgetConfigStore.getMacAddresses(widgetId,self));
                backupAddresses.addAll(selectedAddresses);
                scheduleLoadingHide();
                return;
            }
            // Bluetooth is still off, for example because the user declined, so configuration is
            // abandoned and the result stays RESULT_CANCELED.
            self.finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_widget_update_btnCancel:
                // Cancel only rewrites the store when a stored selection existed. With an empty
                // backup nothing is written.
                if (backupAddresses.size() > 0) {
                    WidgetConfigStore.deleteByWidgetId(widgetId,self);

                    WidgetConfigStore.saveWidgetMacs(widgetId, backupAddresses,self);
                    backupAddresses.clear();
                }
                finish();
                return;
            case R.id.activity_widget_update_btnConfirm:
                // Drops addresses that are not in the current device list. After removing index i
                // the next element shifts into i, so i-- makes the loop check that slot again. For
                // example, in [A, B, C] with B missing, B is removed and C is then checked at
                // index 1.
                for (int i = 0; i < selectedAddresses.size(); i++) {
                    if (!deviceAddresses.contains(selectedAddresses.get(i))) {
                        selectedAddresses.remove(i);
                        i--;
                    }
                }
                // A limit of four devices per widget. With five selected, the warning shows,
                // nothing is saved and the screen stays open.
                if (selectedAddresses.size() > 4) {
                    countOutText.setVisibility(View.VISIBLE);
                    return;
                }
                // Deleting first makes the save below replace the widget's stored list instead of
                // adding to it.
                WidgetConfigStore.deleteByWidgetId(widgetId,self);
                WidgetConfigStore.saveWidgetMacs(widgetId, selectedAddresses,self);
                // updateAppWidget replaces the widget's whole view set, so all three click intents
                // are attached again just as onUpdate does.
                RemoteViews updateViews = new RemoteViews(self.getPackageName(), R.layout.widget_layout_main);
                updateViews.setOnClickPendingIntent(R.id.widget_layout_main_btnOff, ExampleAppWidgetProvider.buildActionIntent(self, "action.widget.PowerOff", widgetId));
                updateViews.setOnClickPendingIntent(R.id.widget_layout_main_btnOn, ExampleAppWidgetProvider.buildActionIntent(self, "action.widget.PowerOn", widgetId));
                updateViews.setOnClickPendingIntent(R.id.widget_layout_main_btnSet, ExampleAppWidgetProvider.buildConfigIntent(self, widgetId));
                String newName = renameEdit.getText().toString();
                // An empty field leaves both the widget's label and its stored name unchanged.
                if (!newName.equals("")) {

                    updateViews.setTextViewText(R.id.widget_layout_main_tvName, newName);
                    SettingsStore.peekInstance().setWidgetName(widgetId, newName);
                }
                AppWidgetManager.getInstance(self).updateAppWidget(widgetId, updateViews);
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // RESULT_OK together with the widget id tells the home screen that configuration
                // succeeded.
                setResult(RESULT_OK, resultValue);
                self.finish();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Without extras widgetId keeps its field default of 0. With extras but no id it
            // becomes -1.
            widgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        }
        // Set first, so leaving by any path other than Confirm reports the configuration as
        // cancelled.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_widget_update);
        initViews();
        checkBluetoothAndScan();
    }

    @Override
    protected void onDestroy() {
        if (ConnectionManager.getInstance() != null) {
            // Stops the manager from calling update on an activity that is being destroyed.
            ConnectionManager.getInstance().deleteObserver(this);
        }
        if (timer != null) {
            // Stops the pending hide task if the activity closes before it fires.
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void update(Observable observable, Object data) {
        refreshDeviceList();
    }
}
