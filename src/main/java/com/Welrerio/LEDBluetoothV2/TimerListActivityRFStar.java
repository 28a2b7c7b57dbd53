/*
 * Shows the timers stored for a group of Bluetooth timer devices, lets the user add, edit or
 * delete one, and shows the first device's clock. onCreate reads the device ids, binds the views
 * and calls loadTimers, which takes the stored timers of the first device, keeps only future ones
 * and fetches that device's clock in the background. Deleting sends the shortened list to every
 * device and, only if all accept it, saves and reloads it. Syncing resends the shown list and
 * rereads the clock. Adding and editing start TimerEditActivityRFStar, and a result code of 1 from
 * it triggers a reload.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Data.CDTimer;
import com.Welrerio.LEDBluetoothV2.Data.DefaultData;
import com.Welrerio.LEDBluetoothV2.UserControl.ActionSheet;
import com.Welrerio.LEDBluetoothV2.adapter.CDTimerAdapter;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceCommands;
import com.Welrerio.LEDBluetoothV2.command.OperationResult;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.oblevik.core.BLEPeripheralClientTimer;

import app.bytes.TimeFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import smb.android.controls.SMBActivityBase;

public class TimerListActivityRFStar extends SMBActivityBase {
    /**
     * The timers currently shown, already filtered to future ones; pushTimers sends exactly this
     * list and deleteTimer copies it.
     */
    ArrayList<CDTimer> timers;
    /**
     * Every device that receives the same timer list; index 0 is the one whose stored timers and
     * clock are shown, so the array must not be empty.
     */
    String[] deviceIds;
    int deviceType;

    CDTimerAdapter adapter;
    /**
     * Self-reference so anonymous listeners and DeleteTimerTask can reach the activity.
     */
    TimerListActivityRFStar activity = this;
    Button syncButton;
    ListView listView;
    Button addTimerButton;
    TextView deviceTimeView;
    TextView titleView;
    ImageButton backButton;
    LinearLayout rootLayout;

    private void showTimers(ArrayList<CDTimer> items) {
        this.timers = items;
        adapter = new CDTimerAdapter(activity, items, deviceType);
        listView.setAdapter(adapter);

        // no more timers can be added once six exist
        addTimerButton.setVisibility(timers.size() < 6 ? View.VISIBLE : View.INVISIBLE);
    }

    private void loadDeviceTime(final String deviceId) {
        deviceTimeView.setText(getString(R.string.txt_Loading));
        // Fetches the device clock off the UI thread; with no connected client it returns a newly
        // constructed result instead of calling the device.
        new AsyncTask<String, Void, OperationResult<Calendar>>() {
            @Override
            protected OperationResult<Calendar> doInBackground(String... params) {
                BLEPeripheralClientTimer client = (BLEPeripheralClientTimer)ConnectionManager.getInstance().getClient(deviceId);
                if (client != null)
                    return DeviceCommands.getTimerClock(client);
                return new OperationResult<>();
            }

            @Override
            protected void onPostExecute(OperationResult<Calendar> result) {
                // Only code 200 counts as success; any other code shows the failure text and
                // leaves the sync button as it was.
                if (result.getCode() == 200) {
                    String dText = TimeFormatter.formatDateTime(result.getData().getTime());
                    deviceTimeView.setText(dText);

                    // offer synchronisation when the device clock is off by more than a minute
                    long timeDiffMs = Math.abs(Calendar.getInstance().getTimeInMillis() - result.getData().getTimeInMillis());
                    // For example, a device clock 90 s behind gives 90000 ms, above 60000, so the
                    // button appears; 30 s behind hides it.
                    syncButton.setVisibility(timeDiffMs > 60000 ? View.VISIBLE : View.GONE);
                }
                else {
                    deviceTimeView.setText(getString(R.string.TIMER_Load_deviceTime_failed));
                }

                super.onPostExecute(result);
            }
        }.execute(deviceId);
    }

    final void loadTimers(final String deviceId) {
        // Reads the locally stored timers, not the device; the list saved by DeleteTimerTask for
        // each device id is what appears here.
        ArrayList<CDTimer> timers = DefaultData.loadTimers(deviceId, activity);

        ArrayList<CDTimer> timersFiltered = new ArrayList<>();
        // Timers whose time has passed are dropped from view and from this.timers, so a later push
        // or delete sends only the future ones.
        for (CDTimer t : timers) {
            if (t.isInFuture())
                timersFiltered.add(t);
        }
        showTimers(timersFiltered);

        // The clock request runs after the list is shown and updates the time text and sync button
        // when it returns.
        loadDeviceTime(deviceId);
    }

    private void pushTimers() {
        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                ConnectionManager manager = ConnectionManager.getInstance();
                // Devices are written one after another and the first null result or non-200 code
                // stops the loop, so earlier devices may already hold the new list when false is
                // returned.
                for (String id : deviceIds) {
                    BLEPeripheralClientTimer client = (BLEPeripheralClientTimer)manager.getClient(id);
                    OperationResult<Boolean> result = DeviceCommands.setTimers(client, timers);
                    if ((result != null)
                            && (result.getCode() == 200)) {
                        //success
                    }
                    else
                        return false;
                }

                // A short pause before reporting success; an interruption is ignored and still
                // returns true.
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                activity.hideLoading();
                if (!success) {
                    // Confirming restarts the whole push from the first device.
                    activity.showConfirm(getString(R.string.TIME_Save_failed_Try), getString(R.string.TIME_Save_failed_Try), new SMBActivityBase.ConfirmListener() {
                        @Override
                        public void onResult(boolean proceed) {
                            if (proceed) {
                                pushTimers();
                            }
                        }
                    });
                }
                else {
                    // Rereading the clock refreshes the time text and the sync button's
                    // visibility.
                    loadDeviceTime(deviceIds[0]);
                }
                super.onPostExecute(success);
            }
        }.execute();
    }

    final void deleteTimer(final CDTimer item) {
        // Works on a copy so the shown list stays intact if writing fails; remove drops only the
        // first element equal to item.
        ArrayList<CDTimer> timersNew = new ArrayList<>(timers);
        timersNew.remove(item);
        showLoading(getString(R.string.txt_Loading));
        // DeleteTimerTask writes timersNew to all devices, then saves and reloads on success; the
        // loading shown here is hidden in its onPostExecute.
        new DeleteTimerTask(this, timersNew, item).execute();
    }

    private void confirmDelete(final CDTimer item) {
        showConfirm(getString(R.string.str_Note), getString(R.string.TIMER_Item_Delete_Ask), new ConfirmListener() {
            @Override
            public void onResult(boolean proceed) {
                if (proceed) {
                    deleteTimer(item);
                }
            }
        });
    }

    private void openAddTimer() {
        // Request code 1 is used here and in openEditTimer, but onActivityResult tests only the
        // result code.
        Intent intent = new Intent(getActivityBase(), TimerEditActivityRFStar.class);
        ArrayList<String> idList = new ArrayList<>(Arrays.asList(deviceIds));
        intent.putStringArrayListExtra("DeviceUniIDs", idList);
        // Passes the current, filtered list, so the editor receives only future timers.
        intent.putParcelableArrayListExtra("TimerItems", timers);
        intent.putExtra("DeviceType", deviceType);
        getActivityBase().startActivityForResult(intent, 1);
    }

    private void openEditTimer(final CDTimer item) {
        Intent intent = new Intent(getActivityBase(), TimerEditActivityRFStar.class);
        ArrayList<String> idList = new ArrayList<>(Arrays.asList(deviceIds));
        intent.putStringArrayListExtra("DeviceUniIDs", idList);
        intent.putParcelableArrayListExtra("TimerItems", timers);
        // The unique id marks which entry of TimerItems is being edited.
        intent.putExtra("EditUniID", item.getUniId());
        intent.putExtra("DeviceType", deviceType);
        getActivityBase().startActivityForResult(intent, 1);
    }

    public void bindViews() {
        rootLayout = findViewById(R.id.activity_timerlist_layoutRoot);
        backButton = findViewById(R.id.activity_timerlist_btnBack);
        titleView = findViewById(R.id.activity_timerlist_tvTitle);
        deviceTimeView = findViewById(R.id.activity_timerlist_tvDeviceTime);
        addTimerButton = findViewById(R.id.activity_timerlist_btnAddTimer);
        syncButton = findViewById(R.id.activity_timerlist_btnSynchTimers);
        listView = findViewById(R.id.list);

        // Hidden until loadDeviceTime finds the device clock more than a minute off.
        syncButton.setVisibility(View.GONE);

        View emptyView = findViewById(android.R.id.empty);
        listView.setEmptyView(emptyView);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivityBase().finish();
            }
        });

        addTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddTimer();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is looked up from the current adapter at click time, so it matches the
                // list last passed to showTimers.
                final CDTimer item = adapter.getItem(position);

                // The codes 1 and 2 are what onItemSelected switches on; the text is only the
                // label.
                ArrayList<CommandResult> src = new ArrayList<>();
                src.add(new CommandResult(1, getString(R.string.TIMER_Item_Edit)));
                src.add(new CommandResult(2, getString(R.string.TIMER_Item_Delete)));

                ActionSheet sheet = new ActionSheet(activity) {
                    @Override
                    public void onItemSelected(int index, CommandResult info) {
                        switch (info.code) {
                            case 1:
                                activity.openEditTimer(item);
                                break;
                            case 2:
                                confirmDelete(item);
                                break;
                        }
                    }
                };
                sheet.setItems(src);
                sheet.show(rootLayout);
            }
        });

        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushTimers();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code of 1 reloads from the first device's stored timers, whatever the request
        // code; other results leave the list as it is.
        if (resultCode == 1) {
            if (resultCode == 1) {
                loadTimers(deviceIds[0]);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_timerlist_rfstar);

        // Defaults to 20 when the extra is missing; it is only passed to the adapter and to the
        // editor.
        deviceType = getIntent().getIntExtra("DeviceType", 20);
        // DeviceUniIDs must be present and hold at least one id, since deviceIds[0] is used below
        // and throughout.
        ArrayList<String> deviceIdList = getIntent().getStringArrayListExtra("DeviceUniIDs");
        deviceIds = deviceIdList.toArray(new String[deviceIdList.size()]);

        // Without a connection manager the activity goes back to DeviceListActivity, clearing
        // activities above it, and returns before any view is bound.
        if (ConnectionManager.getInstance() == null) {
            Intent intent = new Intent(getActivityBase(), DeviceListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivityBase().finish();
            return;
        }

        bindViews();
        // Views must be bound first, since loadTimers writes to the list and text views.
        loadTimers(deviceIds[0]);
    }
}
