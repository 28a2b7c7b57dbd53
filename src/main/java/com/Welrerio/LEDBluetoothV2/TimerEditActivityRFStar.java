/*
 * Edits one on/off timer for a group of Bluetooth devices and writes the whole timer list back to
 * each of them. onCreate reads the device IDs, the current timer list and an optional ID of the
 * timer to edit from the launching Intent, and falls back to a fresh timer when no ID matches.
 * bindViews then wires the controls, and showTimer draws the values. Every control edits editTimer
 * in place and calls showTimer again. Saving sends the list to each device on a background task;
 * only when all devices report success is the list stored locally per device and the screen closed
 * with result 1.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Data.CDTimer;
import com.Welrerio.LEDBluetoothV2.Data.DefaultData;
import com.Welrerio.LEDBluetoothV2.View.MySwitch;
import com.Welrerio.LEDBluetoothV2.UserControl.TimerPickerPopup;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceCommands;
import com.Welrerio.LEDBluetoothV2.command.OperationResult;
import com.oblevik.core.BLEPeripheralClientTimer;

import java.text.DecimalFormat;
import java.util.ArrayList;

import smb.android.controls.SMBActivityBase;

public class TimerEditActivityRFStar extends SMBActivityBase {
    LinearLayout rootLayout;
    Button cancelButton, saveButton;
    TextView titleView;
    TextView timeView;
    ImageButton timeButton;
    TextView dayInfoView;
    CheckBox repeatCheck;
    TextView powerInfoView;
    MySwitch powerSwitch;

    /**
     * Reference to the activity, used from the anonymous listeners and the AsyncTask.
     */
    TimerEditActivityRFStar self = this;
    int deviceType;
    String[] deviceUniIds;
    ArrayList<CDTimer> timerItems;
    CDTimer editTimer;
    /**
     * True when editTimer is not part of timerItems and must be appended on save.
     */
    boolean isNewTimer = false;

    /**
     * Redraws every control from the timer. DecimalFormat("00") pads to two digits, so hour 9 and
     * minute 5 show as 09:05. An every-day timer shows the repeat label instead of its date.
     */
    private void showTimer(CDTimer timer) {
        DecimalFormat df = new DecimalFormat("00");
        timeView.setText(df.format(timer.getHour()) + ":" + df.format(timer.getMinute()));
        if (timer.isEveryDay()) {
            dayInfoView.setText(getString(R.string.TIMER_Every_Day));
        } else {
            dayInfoView.setText(df.format(timer.getYear()) + "-" + df.format(timer.getMonth()) + "-" + df.format(timer.getDay()));
        }

        repeatCheck.setChecked(timer.isEveryDay());
        powerSwitch.setChecked(timer.isTurnOn());
        powerInfoView.setText(getString(timer.isTurnOn() ? R.string.TIMER_Will_Trun_ON : R.string.TIMER_Will_Trun_OFF));
    }

    /**
     * Returns the first timer whose ID matches ignoring case, or null when the ID is null or
     * nothing matches.
     */
    private CDTimer findTimer(ArrayList<CDTimer> timers, String uniId){
        if(uniId == null) return null;
        for (CDTimer timer : timers) {
            if(timer.getUniId().equalsIgnoreCase(uniId)){
                return timer;
            }
        }
        return null;
    }

    private void saveTimers() {
        // The copy holds the same CDTimer objects, so changes to an existing timer are already in
        // it and only a new timer needs appending. timerItems itself stays untouched, which lets a
        // retry rebuild the list without adding the new timer twice.
        final ArrayList<CDTimer> timers =new ArrayList<>(timerItems);
        if(isNewTimer) timers.add(editTimer);
        showLoading(getString(R.string.txt_Loading));

        AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                ConnectionManager cm = ConnectionManager.getInstance();
                // Devices are written one after another. The first missing client or failed result
                // stops the loop with false, and devices earlier in the loop keep the list they
                // already received.
                for (String uid : deviceUniIds) {
                    BLEPeripheralClientTimer client = (BLEPeripheralClientTimer) cm.getClient(uid);
                    if(client == null) return false;
                    OperationResult<Boolean> result = DeviceCommands.setTimers(client, timers);
                    // 200 is the success code
                    if(result == null || result.getCode() != 200){
                        return false;
                    }
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                self.hideLoading();
                if(success) {
                    // The list is persisted locally only after every device has accepted it.
                    for (String uid : deviceUniIds) {
                        DefaultData.saveTimers(timers, uid, self);
                    }
                    self.setResult(1);
                    self.finish();
                }else{
                    // Confirming this dialog runs the whole save again from the start, including
                    // the copy and the writes to every device.
                    self.showConfirm(getString(R.string.TIME_Save_failed_Try), getString(R.string.TIME_Save_failed_Try), new ConfirmListener() {
                        @Override
                        public void onResult(boolean returnValue) {
                            if(returnValue){
                                saveTimers();
                            }
                        }
                    });
                }
                super.onPostExecute(success);
            }
        };
        task.execute();
    }

    private void showTimePicker() {
        TimerPickerPopup popup = new TimerPickerPopup(getActivityBase()) {
            @Override
            public void onTimeSelected(int hour, int minute) {
                editTimer.setTime(hour, minute);
                showTimer(editTimer);
            }
        };
        popup.setTime(editTimer.getHour(), editTimer.getMinute());
        popup.showPopup(rootLayout, Gravity.CENTER, 0, 0);
    }

    public void bindViews(){
        rootLayout = findViewById(R.id.activity_timer_edit_layoutRoot);
        cancelButton = findViewById(R.id.activity_timer_edit_btnCancel);
        saveButton = findViewById(R.id.activity_timer_edit_btnSave);
        titleView = findViewById(R.id.activity_timer_edit_tvTitle);
        timeView = findViewById(R.id.activity_timer_edit_tvTime);
        timeButton = findViewById(R.id.activity_timer_edit_btnTime);
        dayInfoView = findViewById(R.id.activity_timer_edit_tvDayInfo);
        repeatCheck = findViewById(R.id.activity_timer_edit_chkRepeat);
        powerInfoView = findViewById(R.id.activity_timer_edit_tvPowerInfo);
        powerSwitch = findViewById(R.id.activity_timer_edit_switchPower);

        // showTimer sets the switch to the value it already holds, so this redraw does not fire
        // the listener again.
        powerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editTimer.setTurnOn(isChecked);
                showTimer(editTimer);
            }
        });
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.finish();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.saveTimers();
            }
        });
        // A click listener, unlike a checked-change listener, does not fire when showTimer calls
        // setChecked, so redraws never re-trigger the every-day recalculation.
        repeatCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTimer.setEveryDayRecalc(repeatCheck.isChecked());
                showTimer(editTimer);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_edit_rfstar);

        Intent intent = getIntent();
        // DeviceType defaults to 20 when absent. DeviceUniIDs must be present, because its size is
        // read directly.
        deviceType = intent.getIntExtra("DeviceType", 20);
        ArrayList<String> uniIds = intent.getStringArrayListExtra("DeviceUniIDs");
        deviceUniIds = new String[uniIds.size()];
        uniIds.toArray(deviceUniIds);
        timerItems = intent.getParcelableArrayListExtra("TimerItems");
        String uniId = intent.getStringExtra("EditUniID");

        editTimer = findTimer(timerItems, uniId);
        // A missing or unmatched ID starts a new timer from CDTimer.fromNowPlusMinutes(2), which
        // is appended on save.
        if(uniId == null || editTimer == null){
            editTimer = CDTimer.fromNowPlusMinutes(2);
            isNewTimer = true;
        }

        // without a connection go back to the device list
        if(ConnectionManager.getInstance() == null){
            Intent intent1 = new Intent(getActivityBase(), DeviceListActivity.class);
            intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent1);
            getActivityBase().finish();
            return;
        }

        bindViews();
        showTimer(editTimer);
    }
}
