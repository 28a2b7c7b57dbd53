/*
 * Activity screen that edits one timer entry for a speaker device and writes the whole timer list
 * back to the chosen devices. onCreate reads the device type, device ids, timer list and the id of
 * the entry to edit from the intent; if no entry matches, it makes a new one. Each picker popup
 * writes its choice into the shared editItem and calls updateViews to redraw the screen, so
 * editItem holds all pending edits. The ringtone index is kept in flag bytes B to E with flagA
 * marking whether a ring is set, and the play time is kept in flagF. Save sends the list on a
 * background task, syncs device time, then finishes with result 1.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Common.Logger;
import com.Welrerio.LEDBluetoothV2.Data.DefaultData;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.UserControl.SelectRingPopup;
import com.Welrerio.LEDBluetoothV2.UserControl.TimerModePickerPopup;
import com.Welrerio.LEDBluetoothV2.UserControl.TimerPickerPopup;
import com.Welrerio.LEDBluetoothV2.UserControl.ValueMultiPicker;
import com.Welrerio.LEDBluetoothV2.View.MySwitch;
import com.Welrerio.LEDBluetoothV2.command.BulbCommands;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceCommands;
import app.bytes.ByteUtils;
import app.bytes.TimeFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;

import smb.android.controls.SMBActivityBase;

public class TimerEditActivitySpeaker extends SMBActivityBase {
    /**
     * Alias for the activity, used inside the anonymous listener and popup classes where this
     * would mean the inner object.
     */
    TimerEditActivitySpeaker self = this;

    TextView titleView;
    TextView timeView;
    TextView dayInfoView;
    TextView powerInfoView;
    TextView runModeView;
    TextView staticColorView;
    TextView rgbLabelView;
    TextView wwInfoView;

    ImageButton timeButton;
    ImageButton weekInfoButton;
    ImageButton modeChangeButton;

    Button saveButton;
    Button cancelButton;

    MySwitch powerSwitch;

    int minDeviceVersion = 255;

    /**
     * Read from the intent with a default of 20; updateModeInfo uses it to choose between CCT and
     * RGB display, and the mode picker receives it too.
     */
    int deviceType;

    /**
     * True only when no existing entry matched the intent id. An entry that did match is the same
     * object as the one in timerItems, so its edits are already in the list and it must not be
     * appended again.
     */
    boolean isNewItem = false;

    // all timer list
    ArrayList<TimerDetailItem> timerItems;
    // current edit item
    TimerDetailItem editItem;

    /**
     * Target devices for the save, also passed to the ring popup.
     */
    String[] deviceUniIds;

    LinearLayout modeLightLayout;
    LinearLayout rootLayout;

    /**
     * for speaker
     */
    TextView playTimeView;
    ImageButton selectRingButton;
    TextView selectRingView;
    private SeekBar playTimeSeekBar;

    LinearLayout toModeInfoLayout;
    LinearLayout modeSoundLayout;

    /**
     * Redraws every field from the item and is called again after each picker or switch change, so
     * every edit shows up on screen at once.
     */
    private void updateViews(TimerDetailItem item)
    {
        DecimalFormat df = new DecimalFormat("00");
        // time
        timeView.setText(TimeFormatter.formatTime(self, item.hour, item.minute));
        // day info
        boolean[] weekdays = item.getWeekdays();
        // With no weekday set the timer is one-shot and shows a date; the year is stored as an
        // offset from 2000, e.g. year 24, month 3, day 5 shows "2024-03-05".
        if (TimerDetailItem.noneTrue(weekdays)) {
            String dateString = String.format("%s-%s-%s", df.format(2000 + item.year), df.format(item.month), df.format(item.day));
            dayInfoView.setText(dateString);

        } else
        {

            if (TimerDetailItem.allTrue(weekdays)) {
                dayInfoView.setText(getString(R.string.TIMER_Every_Day));
            } else{
                String resultText = "";
                // Index 0 is Monday through index 6 Sunday, and each label ends with a space.
                // Unset days are wrapped in grey font tags, which is why the result is HTML and is
                // passed through Html.fromHtml.
                for (int i = 0; i < weekdays.length; i ++) {
                    boolean isSet = weekdays[i];

                    String dayLabel;
                    if(i == 0)
                        dayLabel = getString(R.string.TIMER_Mo) + " ";
                    else if(i == 1)
                        dayLabel = getString(R.string.TIMER_Tu) + " ";
                    else if(i == 2)
                        dayLabel = getString(R.string.TIMER_We) + " ";
                    else if(i == 3)
                        dayLabel = getString(R.string.TIMER_Th) + " ";
                    else if(i == 4)
                        dayLabel = getString(R.string.TIMER_Fr) + " ";
                    else if(i == 5)
                        dayLabel = getString(R.string.TIMER_Sa) + " ";
                    else if(i == 6)
                        dayLabel = getString(R.string.TIMER_Su) + " ";
                    else
                        dayLabel = "";

                    // unselected days are shown greyed out
                    if (isSet) {
                        resultText += dayLabel;
                    } else {
                        resultText += greyOut(dayLabel);
                    }
                }

                dayInfoView.setText(Html.fromHtml(resultText));
            }
        }

        // power
        if (item.enabled == false) {
            powerSwitch.setChecked(false);
            // will trun Off
            powerInfoView.setText(R.string.TIMER_Will_Trun_OFF);
        } else {
            powerSwitch.setChecked(true);
            // will trun On
            powerInfoView.setText(R.string.TIMER_Will_Trun_ON);

            // Mode info is only redrawn for an enabled timer; when disabled, bindListeners hides
            // the light mode layout instead.
            updateModeInfo(item);
        }

        // select ring info
        updateSelectRing(item);
    }

    /**
     * Hides all mode views first, then shows only those that fit the command byte: 0 or 1 show
     * "-", 65 a static colour, 66 a CCT mix, and any other code is looked up in DefaultData.
     */
    private void updateModeInfo(TimerDetailItem item)
    {
        staticColorView.setVisibility(View.GONE);
        rgbLabelView.setVisibility(View.GONE);
        wwInfoView.setVisibility(View.GONE);
        runModeView.setVisibility(View.GONE);
        toModeInfoLayout.setVisibility(View.VISIBLE);

        String showText = null;
        if ((item.command == 0) || (item.command == 1)){
            runModeView.setVisibility(View.VISIBLE);
            showText = "-";
            runModeView.setText(showText);

        } else if (item.command == 65) {
            staticColorView.setVisibility(View.VISIBLE);
            rgbLabelView.setVisibility(View.VISIBLE);
            wwInfoView.setVisibility(View.VISIBLE);

            // For device types 0x22, 0x32 and 0x42 channels A and B are warm and cool white; for
            // other types A, B and C are red, green and blue and D is warm white.
            if ((deviceType == 0x22) || (deviceType == 0x32) || (deviceType == 0x42)) {
                // Masking with 0xff turns the signed byte into 0 to 255, e.g. byte 0x80 gives 128,
                // 128/255 is about 0.502 and shows as 50%; byte -1 gives 255 and shows 100%.
                float ww = ( item.channelA & 0xff ) / 255f;
                float cw = ( item.channelB & 0xff ) / 255f;

                showText = getString(R.string.TIMER_modeRunMode_CCT)
                        .replace("{WW}", String.valueOf(Math.round(ww * 100)) + "%")
                        .replace("{CW}", String.valueOf(Math.round(cw * 100)) + "%");
                wwInfoView.setText(showText);

            } else {

                staticColorView.setBackgroundColor(Color.rgb(item.channelA & 0xff , item.channelB & 0xff, item.channelC & 0xff));

                float ww = ( item.channelD & 0xff ) / 255f;
                String wwInfo = getString(R.string.TIMER_WW_Lable) + " " + String.valueOf(Math.round(ww * 100)) + "%";
                wwInfoView.setText(wwInfo);
            }

        } else if (item.command == 66) {
            // Command 66 takes warm white from channelD and cool white from extra rather than from
            // channels A and B.
            wwInfoView.setVisibility(View.VISIBLE);

            float ww = ( item.channelD & 0xff ) / 255f;
            float cw = ( item.extra & 0xff ) / 255f;

            showText = getString(R.string.TIMER_modeRunMode_CCT)
                    .replace("{WW}", String.valueOf(Math.round(ww * 100)) + "%")
                    .replace("{CW}", String.valueOf(Math.round(cw * 100)) + "%");
            wwInfoView.setText(showText);

        } else {
            CommandResult r = DefaultData.findModeById(item.command, getActivityBase());
            if (r == null) {
                // An unknown mode code makes the layout invisible rather than gone, so it still
                // takes up its space.
                toModeInfoLayout.setVisibility(View.INVISIBLE);
            } else {
                runModeView.setVisibility(View.VISIBLE);
                showText = r.message;
                runModeView.setText(showText);
            }
        }

    }

    /**
     * for speaker
     */
    private void updateSelectRing(TimerDetailItem item) {
        // flagA 0 means no ringtone and 2 means a ringtone is set; any other value leaves the ring
        // views as they were.
        if (item.flagA == (byte) 0x00) {
            selectRingView.setText("-");
            modeSoundLayout.setVisibility(View.GONE);
        }else if (item.flagA == (byte) 0x02) {
            // The bytes are read in the order E, D, C, B, matching how onRingSelected stores the
            // four bytes of the index, so the index read here is the one written there.
            byte[] ringIposBytes = new byte[] {editItem.flagE, editItem.flagD, editItem.flagC, editItem.flagB};
            int ringPos = ByteUtils.bytesToIntLE(ringIposBytes);
            ArrayList<CommandResult> ringItems = DefaultData.getRingtones(self);
            modeSoundLayout.setVisibility(View.VISIBLE);
            // flagF holds the play time in minutes; setting the progress lets the seek bar
            // listener refresh the play time label.
            playTimeSeekBar.setProgress(item.flagF & 0xff);
            // The decoded index is used directly as a position in the ringtone list, where
            // position 0 stands for no ring.
            selectRingView.setText(ringItems.get(ringPos).message);
        }
    }

    /**
     * Returns the first entry whose uuid matches ignoring case, or null when the uuid is null or
     * nothing matches.
     */
    private TimerDetailItem findItemByUuid(ArrayList<TimerDetailItem> items, String uuid)
    {
        if (uuid == null)
            return null;

        for (TimerDetailItem item : items) {
            if (item.uuid.equalsIgnoreCase(uuid)) {
                return item;
            }
        }
        return null;
    }

    private String greyOut(String input) {
        return "<font color=\"#d9dce3\">" + input + "</font>";
    }

    /**
     * Maps 1 to 7 onto Monday to Sunday and anything else to an empty string; openRepeatPicker
     * uses these same codes, and code minus one indexes the weekday array.
     */
    private String weekdayName(int weekday)
    {
        switch (weekday) {
            case 1: // Monday
                return getString(R.string.TIMER_Monday);
            case 2: // Tuesday
                return getString(R.string.TIMER_Tuesday);
            case 3: // Wednesday
                return getString(R.string.TIMER_Wednesday);
            case 4: // Thursday
                return getString(R.string.TIMER_Thursday);
            case 5: // Friday
                return getString(R.string.TIMER_Friday);
            case 6: // Saturday
                return getString(R.string.TIMER_Saturday);
            case 7: // Sunday
                return getString(R.string.TIMER_Sunday);
            default:
                return "";
        }
    }

    /**
     * Must run before updateViews, which uses every one of these fields.
     */
    private void bindViews() {

        cancelButton = findViewById(R.id.activity_timer_edit_btnCancel);
        saveButton = findViewById(R.id.activity_timer_edit_btnSave);
        modeChangeButton = findViewById(R.id.activity_timer_edit_btnModeChange);
        weekInfoButton = findViewById(R.id.activity_timer_edit_btnWeekInfo);
        timeButton = findViewById(R.id.activity_timer_edit_btnTime);
        selectRingButton = findViewById(R.id.activity_timer_ring_btnSelectRing);

        titleView = findViewById(R.id.activity_timer_edit_tvTitle);
        timeView = findViewById(R.id.activity_timer_edit_tvTime);
        dayInfoView = findViewById(R.id.activity_timer_edit_tvDayInfo);
        powerInfoView = findViewById(R.id.activity_timer_edit_tvPowerInfo);
        runModeView = findViewById(R.id.activity_timer_edit_tvRunMode);
        staticColorView = findViewById(R.id.activity_timer_edit_tvStaticColor);
        rgbLabelView = findViewById(R.id.activity_timer_edit_tvRGBLable);
        wwInfoView = findViewById(R.id.activity_timer_edit_tvWWInfo);
        selectRingView = findViewById(R.id.activity_timer_ring_tvSelectRing);
        playTimeView = findViewById(R.id.activity_timer_ring_tvPlayTime);

        powerSwitch = findViewById(R.id.activity_timer_edit_switchPower);

        rootLayout = findViewById(R.id.activity_timer_edit_layoutRoot);
        toModeInfoLayout = findViewById(R.id.activity_timer_edit_layoutToModeInfo);
        modeLightLayout = findViewById(R.id.activity_timer_edit_layoutModeLight);
        modeSoundLayout = findViewById(R.id.activity_timer_edit_layoutModeSound);
        playTimeSeekBar = findViewById(R.id.activity_timer_ring_seekBarPlayTime);


        // hide rgb label and static color
        staticColorView.setVisibility(View.GONE);
        rgbLabelView.setVisibility(View.GONE);
        wwInfoView.setVisibility(View.GONE);

        // Each move writes the progress into editItem.flagF; 0 shows the play label, any other
        // value shows the number followed by the minute suffix, e.g. 5 shows "5" and that suffix.
        playTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress == 0)
                    playTimeView.setText(self.getString(R.string.sound_timer_play));
                else
                    playTimeView.setText(progress + self.getString(R.string.TIMER_SUN_minute));
                // The byte cast can make values above 127 negative, which updateSelectRing undoes
                // by masking with 0xff when it reads flagF back.
                editItem.flagF = (byte) progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }


    /**
     * Works on a copy of the list so that a new entry is appended only to the data being sent, not
     * to timerItems.
     */
    private void saveTimer(String[] deviceUniIds) {
        ArrayList<TimerDetailItem> items = new ArrayList<>(timerItems);
        if (isNewItem) {
            items.add(editItem);
        }

        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                ConnectionManager conn = ConnectionManager.getInstance();
                // The whole timer list goes out as one packet, split and sent to every device in
                // deviceUniIds.
                byte[] data = BulbCommands.buildTimerListPacket(items);
                Logger.debug("Set Time:" + ByteUtils.bytesToHex(data));
                conn.sendSplitDataToAll(deviceUniIds, data);

                // Waits 500 ms between sending the list and syncing time, then 1000 ms before
                // returning; an interrupted sleep is ignored and the next step goes ahead.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                DeviceCommands.syncTime(deviceUniIds);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                // The task returns true on every path, so onPostExecute always sets result 1 and
                // closes the screen.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                self.hideLoading();
                if (result) {
                    self.setResult(1);
                    self.finish();
                }
            }
        }.execute();
    }

    /**
     * The popup callback overwrites the command and all channel bytes of editItem, then redraws.
     */
    private void openModePicker() {
        TimerModePickerPopup modePicker = new TimerModePickerPopup(getActivityBase(), deviceType) {
            @Override
            public void sendModeCommand(byte command, byte channelA, byte channelB, byte channelC, byte channelD, byte extra) {
                editItem.setChannelsWithExtra(command, channelA, channelB, channelC, channelD, extra);
                updateViews(editItem);
            }
        };
        modePicker.setTitleText(getString(R.string.TIMER_EditMode_Title));
        modePicker.showPopup(rootLayout, Gravity.CENTER, 0, 0);
    }

    private void openRingPicker() {
        byte[] ringIposBytes = new byte[] {editItem.flagE, editItem.flagD, editItem.flagC, editItem.flagB};
        // The stored index becomes the popup's first selection, but when flagA says no ring it
        // starts at 0 whatever the flag bytes still hold.
        int ringPos = ByteUtils.bytesToIntLE(ringIposBytes);
        if (editItem.flagA == (byte) 0x00)
            ringPos = 0;
        ArrayList<CommandResult> ringItems = DefaultData.getRingtones(self);

        SelectRingPopup selectRingPopup = new SelectRingPopup(self, ringPos, deviceUniIds, ringItems) {
            @Override
            public void onRingSelected(int ringPos, String message) {
                 // Choosing position 0 clears only flagA; bytes B to E keep their old values,
                 // which are ignored while flagA is 0.
                 if (ringPos == 0) {
                     selectRingView.setText("-");
                     editItem.flagA = (byte) 0x00;
                 } else {
                     // The four bytes of the index go into flagE down to flagB in array order, the
                     // same order updateSelectRing reads them back.
                     byte[] ringPosBytes = ByteUtils.intToBytesLE(ringPos);
                     editItem.flagB = ringPosBytes[3];
                     editItem.flagC = ringPosBytes[2];
                     editItem.flagD = ringPosBytes[1];
                     editItem.flagE = ringPosBytes[0];
                     selectRingView.setText(message);
                     editItem.flagA = (byte) 0x02;
                 }
            }

            @Override
            public void onLoadFinished() {
                TimerEditActivitySpeaker.this.hideLoading();
            }
        };
        selectRingPopup.showPopup(rootLayout, Gravity.CENTER, 0, 0);
        // The loading overlay is shown after the popup opens; the popup's onLoadFinished callback
        // hides it again.
        showLoading(getString(R.string.txt_Loading));
    }

    private void openRepeatPicker()
    {
        // Builds seven items with codes 1 to 7, each marked as selected when that weekday is set
        // in editItem.
        ArrayList<CommandResult> oItems = new ArrayList<>();
        boolean[] weekdayInfo = editItem.getWeekdays();
        for (int i = 1; i <= 7; i ++) {
            CommandResult cr = new CommandResult(i, weekdayName(i));
            cr.setSelected(weekdayInfo[i -1]);
            oItems.add(cr);
        }
        ValueMultiPicker valuePicker = new ValueMultiPicker(getActivityBase()) {
            @Override
            public void onConfirm(ArrayList<CommandResult> oSelectedItems)
            {
                // Keeps the current hour and minute; confirming with nothing selected leaves all
                // weekdays false, which updateViews then shows as a one-shot date.
                int hour = editItem.hour;
                int minute = editItem.minute;

                boolean[] weekdays = new boolean[7];
                for (CommandResult cr : oSelectedItems) {
                    weekdays[cr.code - 1] = true;
                }
                editItem.setTimeAndWeekdays(hour, minute, weekdays);
                updateViews(editItem);
            }
        };
        valuePicker.setTitle(getString(R.string.TIMER_EditRepeat));
        valuePicker.setItems(oItems);
        valuePicker.showPopup(rootLayout, Gravity.CENTER, 0, 0);

    }

    private void openTimePicker()
    {
        TimerPickerPopup timePicker = new TimerPickerPopup(getActivityBase()){
            @Override
            public void onTimeSelected(int hour, int minute) {
                editItem.setTime(hour, minute);
                updateViews(editItem);
            }
        };
        timePicker.setTime(editItem.hour, editItem.minute);
        timePicker.showPopup(rootLayout, Gravity.CENTER, 0, 0);
    }

    private void bindListeners() {
        powerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on sets command 1, which updateModeInfo shows as "-"; turning
                // it off sets command 0. Either way any mode chosen before is overwritten.
                if (isChecked) {
                    modeLightLayout.setVisibility(View.VISIBLE);
                    editItem.setEnabled(true);
                    editItem.command = (byte)0x01;
                    updateViews(editItem);
                } else {
                    modeLightLayout.setVisibility(View.GONE);
                    editItem.setEnabled(false);
                    editItem.command = 0;
                    updateViews(editItem);
                }
            }
        });

        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTimePicker();
            }
        });

        weekInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRepeatPicker();
            }
        });

        modeChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openModePicker();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.finish();
            }
        });

        /**
         * for speaker
         */
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.saveTimer(deviceUniIds);
            }
        });

        selectRingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRingPicker();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_timer_edit_speaker);

        // get data from intent
        deviceType = getIntent().getIntExtra("DeviceType", 20);
        ArrayList<String> uniIds = getIntent().getStringArrayListExtra("DeviceUniIDs");
        // toArray fills the sized array and returns it, and that return value is stored.
        deviceUniIds = new String[uniIds.size()];
        deviceUniIds = uniIds.toArray(deviceUniIds);
        minDeviceVersion = getIntent().getIntExtra("MinDeviceVersion", 0xFF);
        timerItems = getIntent().getParcelableArrayListExtra("TimerItems");
        String editItemID = getIntent().getStringExtra("EditUniID");
        editItem = findItemByUuid(timerItems, editItemID);
        // A missing id or an id with no matching entry both lead to a new entry, built by
        // TimerDetailItem.createAfterMinutes(2).
        if (editItemID == null || editItem == null) {
            editItem = TimerDetailItem.createAfterMinutes(2);
            isNewItem = true;
        }
        // Without a connection manager the screen goes back to the device list, clearing
        // activities above it, and returns before any views are bound.
        if (ConnectionManager.getInstance() == null) {
            Intent intent = new Intent(getActivityBase(), DeviceListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivityBase().finish();
            return;
        }

        bindViews();
        updateViews(editItem);
        // Listeners are attached after the first updateViews; otherwise the initial setChecked on
        // the power switch would fire the listener and overwrite the loaded command.
        bindListeners();
    }
}
