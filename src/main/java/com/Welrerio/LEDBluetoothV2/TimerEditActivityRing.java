/*
 * Edits one ring timer entry for a group of devices and sends the whole entry list to all of them.
 * onCreate takes the device IDs, the entry list and an optional ID to edit from the Intent, and
 * creates a default entry when no ID matches. It then binds the controls and shows the ring, the
 * play time and the schedule. The time, weekday and ring pickers and the play-time bar each write
 * straight into editItem, whose flagB to flagE bytes hold the ring id and whose flagF holds the
 * play time. Saving sends a list packet, syncs the device clocks and closes with result 1.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.UserControl.SelectRingPopup;
import com.Welrerio.LEDBluetoothV2.UserControl.TimerPickerPopup;
import com.Welrerio.LEDBluetoothV2.UserControl.ValueMultiPicker;
import com.Welrerio.LEDBluetoothV2.command.BulbCommands;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceCommands;

import app.bytes.ByteUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

import smb.android.controls.SMBActivityBase;

public class TimerEditActivityRing extends SMBActivityBase {
    private View rootView;
    private SeekBar playTimeBar;
    private TextView timeView, playTimeView, dayInfoView, ringNameView;
    private Button cancelButton, saveButton;
    private ImageButton timeButton, weekButton, ringButton;

    private TimerEditActivityRing self = this;
    private int deviceType, minDeviceVersion;
    private String[] deviceUniIds;
    private ArrayList<TimerDetailItem> timerItems;
    private TimerDetailItem editItem;
    /**
     * True when editItem was created here and must be appended to the list on save.
     */
    private boolean isNewItem = false;

    /**
     * Returns the first entry whose uuid matches ignoring case, or null for a null ID or when
     * nothing matches.
     */
    private TimerDetailItem findItem(ArrayList<TimerDetailItem> items, String uniId){
        if(uniId == null) return null;
        for (TimerDetailItem item : items) {
            if(item.uuid.equalsIgnoreCase(uniId)) return item;
        }
        return null;
    }

    /**
     * Wraps the text in a light gray font tag, which showItem renders through Html.fromHtml.
     */
    private String wrapGrayHtml(String text){
        return "<font color=\"#d9dce3\">" + text + "</font>";
    }

    /**
     * Maps picker codes 1 to 7 to Monday through Sunday; any other value gives an empty string.
     * showWeekPicker uses these codes, one above the index of the weekday array.
     */
    private String weekdayName(int weekday){
        switch (weekday){
            case 1:
                return getString(R.string.TIMER_Monday);
            case 2:
                return getString(R.string.TIMER_Tuesday);
            case 3:
                return getString(R.string.TIMER_Wednesday);
            case 4:
                return getString(R.string.TIMER_Thursday);
            case 5:
                return getString(R.string.TIMER_Friday);
            case 6:
                return getString(R.string.TIMER_Saturday);
            case 7:
                return getString(R.string.TIMER_Sunday);
        }
        return "";
    }

    private void loadRing(){
        // the ring id is stored in four byte fields of the item
        byte[] rid = new byte[]{editItem.flagE, editItem.flagD, editItem.flagC, editItem.flagB};
        // The bytes are read in the order flagE, flagD, flagC, flagB. This matches onRingSelected
        // and onCreate, which store rid[0] in flagE and rid[3] in flagB, so reading them back in
        // this order rebuilds the ring number that was split.
        int ring = ByteUtils.bytesToIntLE(rid);
        // Ring names come from CallsRemindedActivity.RING_NAME. When no entry matches, the label
        // keeps its layout text.
        for (CallsRemindedActivity.RING_NAME r : CallsRemindedActivity.RING_NAME.values()) {
            if(r.ringId == ring){
                ringNameView.setText(r.label);
            }
        }
        // Setting the progress runs the seek bar listener when the value differs, and that
        // listener updates the play-time label.
        playTimeBar.setProgress(editItem.flagF);
    }

    private void bindViews(){
        rootView = findViewById(R.id.activity_timer_ring_layoutRoot);
        timeButton = findViewById(R.id.activity_timer_ring_btnTime);
        weekButton = findViewById(R.id.activity_timer_ring_btnWeekInfo);
        ringButton = findViewById(R.id.activity_timer_ring_btnSelectRing);

        saveButton = findViewById(R.id.activity_timer_ring_btnSave);
        cancelButton = findViewById(R.id.activity_timer_ring_btnCancel);

        timeView = findViewById(R.id.activity_timer_ring_tvTime);
        dayInfoView = findViewById(R.id.activity_timer_ring_tvDayInfo);
        playTimeView = findViewById(R.id.activity_timer_ring_tvPlayTime);
        ringNameView = findViewById(R.id.activity_timer_ring_tvSelectRing);
        playTimeView = findViewById(R.id.activity_timer_ring_tvPlayTime);
        playTimeBar = findViewById(R.id.activity_timer_ring_seekBarPlayTime);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.finish();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.saveItems(deviceUniIds);
            }
        });
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });
        weekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWeekPicker();
            }
        });
        ringButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRingPicker();
            }
        });

        // Progress 0 shows the sound_timer_play text. Any other value shows that many minutes, for
        // example 5 followed by the minute string. The value is stored in flagF as a byte.
        playTimeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String info = (progress==0)?self.getString(R.string.sound_timer_play):progress+self.getString(R.string.TIMER_SUN_minute);
                playTimeView.setText(info);
                editItem.flagF = (byte)progress;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    private void showItem(TimerDetailItem item){
        DecimalFormat df = new DecimalFormat("00");
        timeView.setText(df.format(item.hour) + ":" + df.format(item.minute));
        boolean[] repeat = item.getWeekdays();
        // No weekday set means a one-off entry, which is shown by date; year holds an offset that
        // is added to 2000 for display. With all seven days set the every-day label is shown. A
        // partial set lists all seven short names and grays out the unset ones.
        if(TimerDetailItem.noneTrue(repeat)) {
            dayInfoView.setText(df.format(item.year + 2000) + "-" + df.format(item.month) + "-" + df.format(item.day));
        }else {
            if(TimerDetailItem.allTrue(repeat)){
                dayInfoView.setText(getString(R.string.TIMER_Every_Day));
            }else {
                // days that are not set are shown grayed out
                String info = "";
                // Index 0 is Monday and index 6 is Sunday. For example, with Monday and Wednesday
                // set the text is Mo, gray Tu, We, then gray Th through Su.
                for (int i = 0; i < repeat.length; i++) {
                    String weekName = "";
                    if(i == 0) weekName = getString(R.string.TIMER_Mo) + " ";
                    else if(i == 1) weekName = getString(R.string.TIMER_Tu) + " ";
                    else if(i == 2) weekName = getString(R.string.TIMER_We) + " ";
                    else if(i == 3) weekName = getString(R.string.TIMER_Th) + " ";
                    else if(i == 4) weekName = getString(R.string.TIMER_Fr) + " ";
                    else if(i == 5) weekName = getString(R.string.TIMER_Sa) + " ";
                    else if(i == 6) weekName = getString(R.string.TIMER_Su) + " ";
                    if(repeat[i]){
                        info += weekName;
                    }else{
                        info += wrapGrayHtml(weekName);
                    }
                }
                dayInfoView.setText(Html.fromHtml(info));
            }
        }
    }

    private void showTimePicker() {
        TimerPickerPopup popup = new TimerPickerPopup(getActivityBase()) {
            @Override
            public void onTimeSelected(int hour, int minute) {
                editItem.setTime(hour, minute);
                showItem(editItem);
            }
        };
        popup.setTime(editItem.hour, editItem.minute);
        popup.showPopup(rootView, Gravity.CENTER, 0, 0);
    }

    private void showWeekPicker(){
        ArrayList<CommandResult> items = new ArrayList<>();
        boolean[] weekdays = editItem.getWeekdays();
        // The codes run from 1 to 7, so each maps to weekdays[code-1] and to weekdayName.
        for (int i=1; i<=7; i++){
            CommandResult weekday = new CommandResult(i, weekdayName(i));
            weekday.setSelected(weekdays[i-1]);
            items.add(weekday);
        }
        ValueMultiPicker popup = new ValueMultiPicker(getActivityBase()) {
            @Override
            public void onConfirm(ArrayList<CommandResult> items) {
                // Only the weekdays change, so the current hour and minute are passed back
                // unchanged. Each item given to onConfirm marks its day true and all other days
                // stay false. An empty list therefore turns the entry into a one-off that is shown
                // by date.
                int hour = editItem.hour, min = editItem.minute;
                boolean[] weekdays = new boolean[7];
                for (CommandResult weekday : items) {
                    weekdays[weekday.code-1] = true;
                }
                editItem.setTimeAndWeekdays(hour, min, weekdays);
                showItem(editItem);
            }
        };
        popup.setTitle(getString(R.string.TIMER_EditRepeat));
        popup.setItems(items);
        popup.showPopup(rootView, Gravity.CENTER, 0, 0);
    }

    private void showRingPicker(){
        byte[] rid = new byte[]{editItem.flagE, editItem.flagD, editItem.flagC, editItem.flagB};
        int ring = ByteUtils.bytesToIntLE(rid);
        ArrayList<CommandResult> ringItems = new ArrayList<>();
        for (CallsRemindedActivity.RING_NAME r : CallsRemindedActivity.RING_NAME.values()) {
            CommandResult cr = new CommandResult(r.ringId, r.label);
            ringItems.add(cr);
        }
        // The popup receives the current ring id and the device IDs. Choosing a ring splits its
        // number with intToBytesLE, storing rid[0] in flagE through rid[3] in flagB.
        SelectRingPopup popup = new SelectRingPopup(self, ring, deviceUniIds, ringItems) {
            @Override
            public void onRingSelected(int ringNo, String ringName) {
                byte[] rid = ByteUtils.intToBytesLE(ringNo);
                editItem.flagB = rid[3];
                editItem.flagC = rid[2];
                editItem.flagD = rid[1];
                editItem.flagE = rid[0];
                ringNameView.setText(ringName);
            }

            @Override
            public void onLoadFinished() {
                self.hideLoading();
            }
        };
        popup.showPopup(rootView, Gravity.CENTER, 0, 0);
        // The loading indicator is shown after the popup opens and is cleared by the popup's
        // onLoadFinished.
        showLoading(getString(R.string.txt_Loading));
    }

    private void saveItems(String[] uniIds){
        // This is a shallow copy, so an edited existing entry is already inside it. Only a new
        // entry is appended, and timerItems stays unchanged.
        final ArrayList<TimerDetailItem> items = new ArrayList<>(timerItems);
        if(isNewItem) items.add(editItem);
        showLoading(getString(R.string.txt_Loading));

        AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                ConnectionManager cm = ConnectionManager.getInstance();
                // The whole list is built into one packet, which the connection manager splits and
                // sends to every device. No per-device result is read here.
                byte[] cmd = BulbCommands.buildTimerListPacket(items);
                cm.sendSplitDataToAll(uniIds, cmd);
                // give the devices time to handle each step
                try {
                    // An interruption only ends a pause early. The 500 ms pause comes before the
                    // clock sync, and the 1000 ms pause comes before the screen closes.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                DeviceCommands.syncTime(uniIds);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}

                // Every path returns true, so the screen closes with result 1 once the sequence
                // has run.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                self.hideLoading();
                if(success) {
                    self.setResult(1);
                    self.finish();
                }
                super.onPostExecute(success);
            }
        };
        task.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_ring);

        Intent intent = getIntent();
        // DeviceType defaults to 20 and MinDeviceVersion to 0xff when absent. DeviceUniIDs must be
        // present, because its size is read directly.
        deviceType = intent.getIntExtra("DeviceType", 20);
        ArrayList<String> uniIds = intent.getStringArrayListExtra("DeviceUniIDs");
        deviceUniIds = new String[uniIds.size()];
        uniIds.toArray(deviceUniIds);
        minDeviceVersion = intent.getIntExtra("MinDeviceVersion", 0xff);
        timerItems = intent.getParcelableArrayListExtra("TimerItems");
        String uniId = intent.getStringExtra("EditUniID");

        editItem = findItem(timerItems, uniId);
        if(uniId == null || editItem == null){
            // A new entry starts from createAfterMinutes(2) with flagA 2, command 3 and ring 1.
            // The ring number is split into flagE through flagB in the same byte order that
            // loadRing and onRingSelected use.
            editItem = TimerDetailItem.createAfterMinutes(2);
            editItem.flagA = 2;
            editItem.command = 3;
            byte[] rid = ByteUtils.intToBytesLE(1);
            editItem.flagB = rid[3];
            editItem.flagC = rid[2];
            editItem.flagD = rid[1];
            editItem.flagE = rid[0];
            isNewItem = true;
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
        // loadRing must come after bindViews because it writes to ringNameView and playTimeBar and
        // relies on the seek bar listener already being set.
        loadRing();
        showItem(editItem);
    }
}
