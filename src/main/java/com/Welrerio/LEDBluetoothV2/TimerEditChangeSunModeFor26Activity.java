/*
 * Lets the user edit one sunrise or sunset timer entry (start time, repeat days, ramp duration,
 * start and end brightness, colour-temperature mode) and then sends the whole timer list to a set
 * of devices. onCreate reads the device ids, device type, lowest device version, the current timer
 * list and the id of the entry to edit from the launching intent, or builds a new entry when that
 * id is absent or unmatched. The seek bar, picker and action sheet handlers write into the shared
 * editItem, and refreshDisplay and updateDurationText redraw the labels and time line from it.
 * saveTimer copies the list, appends a new entry, and sends it from a background task before
 * finishing with result code 1.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Common.DeviceUtils;
import com.Welrerio.LEDBluetoothV2.Common.Logger;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.UserControl.ActionSheet;
import com.Welrerio.LEDBluetoothV2.UserControl.TimerPickerPopup;
import com.Welrerio.LEDBluetoothV2.UserControl.ValueMultiPicker;
import com.Welrerio.LEDBluetoothV2.View.TimeLineChangeView;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceCommands;
import com.Welrerio.LEDBluetoothV2.command.DeviceProtocol;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import app.bytes.ByteUtils;
import app.bytes.TimeFormatter;
import smb.android.controls.SMBActivityBase;

public class TimerEditChangeSunModeFor26Activity extends SMBActivityBase
{
    /**
     * Lets the anonymous listener and task classes below reach the activity without the qualified
     * this form.
     */
    private TimerEditChangeSunModeFor26Activity self = this;
    private TextView tvTitle, tvTime, tvDayInfo, tvDuration, tvDurationInfo, tvStartLight, tvEndLight,
            tvMode;
    private ImageButton btnTime, btnWeekInfo;
    private Button btnCancel, btnSave;
    private SeekBar seekBarDuration, seekBarStartLight, seekBarEndLight;
    private TimeLineChangeView timeLineView;
    private LinearLayout layoutRoot;

    /**
     * Device ids that the saved timer list is sent to; filled in onCreate from the DeviceUniIDs
     * string list extra.
     */
    private String[] deviceUniIDs;
    private int deviceType;
    /**
     * Timer list passed in by the caller; saveTimer sends a copy of it rather than adding to it.
     */
    private ArrayList<TimerDetailItem> timerItems;
    /**
     * Entry being edited: either an element of timerItems changed in place, or a fresh item built
     * in onCreate. channelA holds the duration in minutes, channelB the start brightness, channelC
     * the end brightness and channelD the colour-temperature mode.
     */
    private TimerDetailItem editItem;
    /**
     * Lowest device version supplied by the caller; the default of 255 makes saveTimer take the
     * standard command path.
     */
    private int minDeviceVersion = 255;
    /**
     * Set in onCreate when no existing entry matched; saveTimer then appends editItem to the
     * copied list.
     */
    private boolean isNewItem = false;
    private int sunMode = 0;    // 0 = sunrise, 1 = sunset

    /**
     * Binds the layout views and wires their handlers. The stop-tracking handlers write straight
     * into editItem, so editItem must be set before any drag can finish.
     */
    public void initViews()
    {
        layoutRoot = (LinearLayout) findViewById(R.id.activity_timer_edit_sunmode_layoutRoot);
        timeLineView = (TimeLineChangeView) findViewById(R.id.activity_timer_edit_sunmode_timeLineView1);
        btnCancel = (Button) findViewById(R.id.activity_timer_edit_sunmode_btnCancel);
        btnSave = (Button) findViewById(R.id.activity_timer_edit_sunmode_btnSave);
        btnWeekInfo = (ImageButton) findViewById(R.id.activity_timer_edit_sunmode_btnWeekInfo);
        btnTime = (ImageButton)findViewById(R.id.activity_timer_edit_sunmode_btnTime);
        tvTitle = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvTitle);
        tvTime = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvTime);
        tvDayInfo = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvDayInfo);
        tvDuration = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvDuration);
        tvMode = (TextView) findViewById(R.id.tv_mode);
        tvDurationInfo = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvDurationInfo);
        tvStartLight = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvStartLight);
        tvEndLight = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvEndLight);
        seekBarDuration = (SeekBar) findViewById(R.id.activity_timer_edit_sunmode_seekBarDuration);
        seekBarStartLight = (SeekBar) findViewById(R.id.activity_timer_edit_sunmode_seekBarStartLight);
        seekBarEndLight = (SeekBar) findViewById(R.id.activity_timer_edit_sunmode_seekBarEndLight);

        // Set UI Properties / Events
        tvMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimerEditChangeSunModeFor26Activity.this.showModePicker();
            }
        });

        btnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                TimerEditChangeSunModeFor26Activity.this.showTimePicker();
            }
        });

        btnWeekInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                TimerEditChangeSunModeFor26Activity.this.showRepeatDialog();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                self.finish();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                self.saveTimer(deviceUniIDs);
            }
        });

        seekBarDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Duration must be at least one minute
                if (seekBar.getProgress() == 0) {
                    seekBar.setProgress(1);
                }

                // Progress counts minutes and formatDuration takes seconds, so 30 becomes 1800.
                tvDuration.setText(DeviceUtils.formatDuration(seekBar.getProgress() * 60, self));

                // Only process for user interaction.
                if (fromUser == false) {
                    return;
                }

                // Update ui
                TimerEditChangeSunModeFor26Activity.this.updateDurationText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Duration must be at least one minute
                if (seekBar.getProgress() == 0) {
                    seekBar.setProgress(1);
                }

                // Record last value
                editItem.channelA = (byte) seekBar.getProgress();
            }
        });

        seekBarStartLight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Brightness runs from 0 to 255 and is shown as a whole percent; 128 gives 12800 /
                // 255 = 50%.
                tvStartLight.setText(String.valueOf(seekBar.getProgress() * 100 / 255) + "%");

                // Keep start and end brightness at least 13 apart
                int endLightProgress = seekBarEndLight.getProgress();
                // Sunrise ramps up, so the end bar is kept at least 13 above the start; sunset
                // keeps it 13 below. For sunrise with start 240 and end 250 the gap of 10 is too
                // small, so the end bar moves to 253.
                if(self.sunMode == 0)
                {
                    // The start never exceeds 243 in sunrise mode, so start + 13 is at most 256.
                    if(seekBar.getProgress() > 243)
                        seekBar.setProgress(243);
                    // Moving the other bar calls its listener with fromUser false, which updates
                    // its label and reruns its own gap check but returns before redrawing the time
                    // line.
                    if(endLightProgress - seekBar.getProgress() < 13)
                        seekBarEndLight.setProgress(seekBar.getProgress() + 13);
                }else
                {
                    // In sunset mode the start must be at least 13 so that the end bar, set to
                    // start - 13, does not go below zero.
                    if(seekBar.getProgress() < 13)
                        seekBar.setProgress(13);
                    if(seekBar.getProgress() - endLightProgress < 13)
                        seekBarEndLight.setProgress(seekBar.getProgress() - 13);
                }

                // Only process for user interaction.
                if (fromUser == false) {
                    return;
                }

                // Update ui
                TimerEditChangeSunModeFor26Activity.this.updateDurationText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Record last value
                editItem.channelB = (byte) seekBar.getProgress();
                // The end bar may have been pushed by the gap rule above, so its current value is
                // saved too; without this a moved end bar would never reach editItem.
                editItem.channelC = (byte) seekBarEndLight.getProgress();
            }
        });

        seekBarEndLight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                tvEndLight.setText(String.valueOf(seekBar.getProgress() * 100 / 255) + "%");

                // Keep start and end brightness at least 13 apart
                int startLightProgress = seekBarStartLight.getProgress();
                // Mirror of the start bar's rule: in sunrise mode the end is at least 13 and stays
                // 13 above the start, lowering the start when needed; for end 20 and start 15, the
                // start drops to 7.
                if(self.sunMode == 0)
                {
                    if(seekBar.getProgress() < 13)
                    {
                        seekBar.setProgress(13);
                    }
                    if(seekBar.getProgress() - startLightProgress < 13)
                    {
                        seekBarStartLight.setProgress(seekBar.getProgress() - 13);
                    }
                }else
                {
                    // In sunset mode the end is capped at 243 and the start is raised to end + 13
                    // whenever the gap shrinks below 13.
                    if(seekBar.getProgress() > 243)
                        seekBar.setProgress(243);
                    if(startLightProgress - seekBar.getProgress() < 13)
                        seekBarStartLight.setProgress(seekBar.getProgress() + 13);
                }

                // Only process for user interaction.
                if (fromUser == false) {
                    return;
                }

                // Update ui
                TimerEditChangeSunModeFor26Activity.this.updateDurationText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Record last value
                editItem.channelC = (byte) seekBar.getProgress();
                // The start bar may have been moved by the gap rule while dragging the end bar, so
                // it is recorded here as well.
                editItem.channelB = (byte) seekBarStartLight.getProgress();
            }
        });
    }

    /**
     * Reads the intent, picks or builds the entry, then fills the views; without a connection it
     * returns to the device list and skips all view setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_edit_change_sunmode);

        // Get parameters
        deviceType = this.getIntent().getIntExtra("DeviceType", 20);
        sunMode = this.getIntent().getIntExtra("SunMode", 0);
        ArrayList<String> tempUniIDs = this.getIntent().getStringArrayListExtra("DeviceUniIDs");
        // Copies the id list into the array that saveTimer sends to.
        deviceUniIDs = new String[tempUniIDs.size()];
        tempUniIDs.toArray(deviceUniIDs);
        minDeviceVersion = this.getIntent().getIntExtra("MinDeviceVersion", 255);
        timerItems = this.getIntent().getParcelableArrayListExtra("TimerItems");
        String editUniID = this.getIntent().getStringExtra("EditUniID");

        // Check data
        editItem = findItemByUniId(timerItems, editUniID);
        if(editUniID == null || editItem == null)       // If we are editing a new item, no found is normal.
        {
            // A new entry is built by createAfterMinutes(2) and then given the chosen mode's
            // defaults below.
            editItem = TimerDetailItem.createAfterMinutes(2);

            // Initialize UI values.
            if(sunMode == 0) {
                // Sunrise defaults: command 0xa1, 06:30, ramping from brightness 0 up to 255.
                editItem.command = (byte) 0xa1;
                editItem.setTime(6, 30);
                editItem.channelB = 0;
                editItem.channelC = (byte)0xff;
            }else {
                // Sunset defaults: command 0xa2, 17:30, ramping from 255 down to 0.
                editItem.command = (byte) 0xa2;
                editItem.setTime(17, 30);
                editItem.channelB = (byte)0xff;
                editItem.channelC = 0;
            }

            // Default ramp of 30 minutes, shown as 06:30 to 07:00:00 for a new sunrise.
            editItem.channelA = 30;
            editItem.channelD = 0;  // By default, it is warm white mode.
            editItem.setEnabled(true);

            isNewItem = true;
        }

        // Check connection.
        if (ConnectionManager.getInstance() == null) {
            Intent intent = new Intent(getActivityBase(), DeviceListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivityBase().finish();
            return;
        }

        initViews();
        // Where a bar's value changes here, its listener runs with fromUser false and applies the
        // minimum and gap rules to the loaded values; those adjustments reach editItem only after
        // the user finishes a drag.
        setLightValues(editItem.channelA, editItem.channelB, editItem.channelC, editItem.channelD);
        refreshDisplay(editItem);

        // Set Title
        if(sunMode == 0)
        {
            tvTitle.setText(getString(R.string.TIMER_EditTitle) + " - " + getString(R.string.TIMER_SUN_Sunrise));
        }else
            tvTitle.setText(getString(R.string.TIMER_EditTitle) + " - " + getString(R.string.TIMER_SUN_Sunset));
    }

    // Shows the time, repeat days and duration of the item
    private void refreshDisplay(TimerDetailItem item)
    {
        // Pads date fields to two digits, so month 3 shows as 03.
        DecimalFormat df = new DecimalFormat("00");

        // Time
        tvTime.setText(TimeFormatter.formatTime(self, item.hour, item.minute));

        // Day Info
        boolean[] selectedDays = item.getWeekdays();
        if(TimerDetailItem.noneTrue(selectedDays))  // Repeat once
        {
            // The year is stored as an offset from 2000 and shown in full.
            tvDayInfo.setText(df.format(item.year + 2000) + "-" + df.format(item.month) + "-" + df.format(item.day));
        }
        else if(TimerDetailItem.allTrue(selectedDays))  // Every day.
        {
            tvDayInfo.setText(getString(R.string.TIMER_Every_Day));   // Every day
        }
        else
        {
            // Suppose to go here if 'repeat for some days in a week'.
            String weekdaySet = "";
            // Index 0 is Monday through index 6 Sunday; every day is listed, with unselected ones
            // wrapped in grey HTML.
            for(int i = 0; i < selectedDays.length; i ++)
            {
                String weekdayInfo = "";
                if(i == 0)
                {
                    weekdayInfo = getString(R.string.TIMER_Mo) + " ";
                }
                else if(i == 1)
                {
                    weekdayInfo = getString(R.string.TIMER_Tu) + " ";
                }
                else if(i == 2)
                {
                    weekdayInfo = getString(R.string.TIMER_We) + " ";
                }
                else if(i == 3)
                {
                    weekdayInfo = getString(R.string.TIMER_Th) + " ";
                }
                else if(i == 4)
                {
                    weekdayInfo = getString(R.string.TIMER_Fr) + " ";
                }
                else if(i == 5)
                {
                    weekdayInfo = getString(R.string.TIMER_Sa) + " ";
                }
                else if(i == 6)
                {
                    weekdayInfo = getString(R.string.TIMER_Su) + " ";
                }


                if(selectedDays[i] == true)
                {
                    weekdaySet += weekdayInfo;
                }
                else
                {
                    weekdaySet += wrapGrayHtml(weekdayInfo);
                }
            }
            // fromHtml turns the font tags into coloured text.
            tvDayInfo.setText(Html.fromHtml(weekdaySet));
        }

        // Duration info
        updateDurationText();

    }

    /**
     * Returns the first item whose uuid matches ignoring case, or null for a null id or no match;
     * items must not be null when an id is given.
     */
    private TimerDetailItem findItemByUniId(ArrayList<TimerDetailItem> items, String uniId)
    {
        if(uniId == null)
        {
            return null;
        }
        else
        {
            for(TimerDetailItem item : items)
            {
                if(item.uuid.equalsIgnoreCase(uniId))
                {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Wraps text in a light grey font tag for rendering through Html.fromHtml.
     */
    private String wrapGrayHtml(String text)
    {
        String format = "<font color=\"#d9dce3\">%s</font>";
        return String.format(format, text);
    }

    /**
     * Maps 1 for Monday through 7 for Sunday to the full day name, matching the codes built in
     * showRepeatDialog; any other value gives an empty string.
     */
    private String getWeekdayName(int value)
    {
        switch (value)
        {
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

            default:
                return "";
        }
    }


    /**
     * Loads stored bytes into the bars and labels. Java bytes are signed, so brightness is masked:
     * 0xff reads as -1 and becomes 255. The duration byte is used as is, and a cctMode other than
     * 0, 1 or 2 leaves the mode label unchanged.
     */
    private void setLightValues(byte duration, byte startLight, byte endLight, byte cctMode)
    {
        int startLevel = startLight & 0xff;
        int endLevel = endLight & 0xff;

        seekBarDuration.setProgress(duration);
        seekBarStartLight.setProgress(startLevel);
        seekBarEndLight.setProgress(endLevel);

        tvDuration.setText(DeviceUtils.formatDuration(duration * 60, self));
        tvStartLight.setText(String.valueOf(startLevel * 100 / 255) + "%");
        tvEndLight.setText(String.valueOf(endLevel * 100 / 255) + "%");

        switch(cctMode)
        {
            case 0x00:
                tvMode.setText(R.string.TAB_CCT_WARM);
                break;

            case 0x01:
                tvMode.setText(R.string.TAB_CCT_COOL);
                break;

            case 0x02:
                tvMode.setText(R.string.TAB_CCT_CCT);
                break;
        }
    }

    /**
     * Sends the full timer list, with the edited or new entry, to every id in uniIds, then closes
     * with result code 1. The list copy shares its item objects, so an existing entry already
     * carries its edits; only a new entry must be appended.
     */
    private void saveTimer(String[] uniIds)
    {
        // Prepare data.
        final ArrayList<TimerDetailItem> items = new ArrayList<TimerDetailItem>(timerItems);
        if(isNewItem)
        {
            items.add(editItem);
        }

        // Notify user wait
        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<String, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(String... arg0)
            {
                // Send set command
                ConnectionManager manager = ConnectionManager.getInstance();

                // Devices of type 0x15 at version 5 or lower get the mapped command format and the
                // adjusted time sync; all others get the standard ones.
                if(deviceType == 0x15 && minDeviceVersion <= 5)
                {
                    byte[] command = DeviceProtocol.buildTimerCommandMapped(items);
                    Logger.debug("Set Time:" + ByteUtils.bytesToHex(command));
                    manager.sendDataToAll(uniIds, command);
                    try
                    {
                        // Pauses half a second between sending the timer command and the time
                        // sync.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {

                    }
                    DeviceCommands.syncTimeAdjusted(uniIds);
                }else
                {
                    byte[] command = DeviceProtocol.buildTimerCommand(items);
                    Log.e("Set Time", "Set Time:" + ByteUtils.bytesToHex(command));
                    manager.sendDataToAll(uniIds, command);
                    try
                    {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {

                    }
                    DeviceCommands.syncTime(uniIds);
                }

                try
                {
                    // A further one-second wait before reporting success; the result is always
                    // true, so the loading overlay stays up at least 1.5 seconds.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {

                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                // Runs on the UI thread after the background work, removing the overlay and
                // returning result code 1 to the caller.
                self.hideLoading();

                // Task completed. Back.
                if(result)
                {
                    self.setResult(1);
                    self.finish();
                }

                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Builds one selectable entry per weekday, codes 1 to 7 mapped onto array indexes 0 to 6, and
     * on confirm replaces the repeat days while keeping the hour and minute.
     */
    private void showRepeatDialog()
    {
        ArrayList<CommandResult> weekdays = new ArrayList<>();
        boolean[] weekdayValues = editItem.getWeekdays();
        for(int i = 1; i <= 7; i++)
        {
            CommandResult commandResult = new CommandResult(i, getWeekdayName(i));
            commandResult.setSelected(weekdayValues[i-1]);
            weekdays.add(commandResult);
        }

        ValueMultiPicker weekdayPick = new ValueMultiPicker(getActivityBase())
        {
            @Override
            public void onConfirm(ArrayList<CommandResult> selectedValues)
            {
                int hour = editItem.hour;
                int minute = editItem.minute;
                // Starts all false, so unticked days are cleared; confirming with none ticked
                // makes the entry show its date instead of weekdays.
                boolean[] weekdays = new boolean[7];
                for(CommandResult commandResult : selectedValues)
                {
                    weekdays[commandResult.code - 1] = true;
                }
                editItem.setTimeAndWeekdays(hour, minute, weekdays);
                refreshDisplay(editItem);
            }
        };
        weekdayPick.setTitle(getString(R.string.TIMER_EditRepeat));
        weekdayPick.setItems(weekdays);
        weekdayPick.showPopup(layoutRoot, Gravity.CENTER, 0, 0);
    }


    /**
     * Opens a time picker preset to the entry's time; a choice updates the entry and redraws the
     * time, days and time line.
     */
    private void showTimePicker()
    {
        TimerPickerPopup picker = new TimerPickerPopup(getActivityBase()) {
            @Override
            public void onTimeSelected(int hour, int minute)
            {
                editItem.setTime(hour, minute);
                refreshDisplay(editItem);
            }
        };
        picker.setTime(editItem.hour, editItem.minute);
        picker.showPopup(layoutRoot, Gravity.CENTER, 0, 0);
    }

    /**
     * Reads the three bars rather than editItem, so the preview follows a drag before it is
     * recorded. The end time adds the duration to the entry's time today: 17:30 with 45 minutes
     * reads 17:30 to 18:15:00.
     */
    private void updateDurationText()
    {
        int durationValue = seekBarDuration.getProgress();
        int startLightValue = seekBarStartLight.getProgress();
        int endLightValue = seekBarEndLight.getProgress();

        timeLineView.setValues(startLightValue, endLightValue, durationValue, editItem.hour, editItem.minute);

        // Duration info
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, this.editItem.hour);
        start.set(Calendar.MINUTE, this.editItem.minute);
        // Seconds are zeroed so the end time shows whole minutes.
        start.set(Calendar.SECOND, 0);

        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(start.getTimeInMillis());
        end.add(Calendar.SECOND, durationValue * 60);

        SimpleDateFormat sdfBegin = new SimpleDateFormat("HH:mm");
        SimpleDateFormat sdfEnd = new SimpleDateFormat("HH:mm:ss");
        // Fills the {StartTime} and {EndTime} placeholders of the localised template.
        String t = getString(R.string.TIMER_SUN_FromTo).replace("{StartTime}", sdfBegin.format(start.getTime()))
                .replace("{EndTime}", sdfEnd.format(end.getTime()));
        tvDurationInfo.setText(t);
    }

    /**
     * Offers the three colour-temperature modes; the chosen label is shown first, then codes 0 to
     * 2 are stored in channelD, while any other code returns without changing the entry.
     */
    private void showModePicker()
    {
        ArrayList<CommandResult> cctModes = new ArrayList<>();
        cctModes.add(new CommandResult(0, getString(R.string.TAB_CCT_WARM)));
        cctModes.add(new CommandResult(1, getString(R.string.TAB_CCT_COOL)));
        cctModes.add(new CommandResult(2, getString(R.string.TAB_CCT_CCT)));

        ActionSheet sheetCctMode = new ActionSheet(this)
        {
            @Override
            public void onItemSelected(int whichButton, CommandResult actionContent)
            {
                TimerEditChangeSunModeFor26Activity.this.tvMode.setText(actionContent.message);
                switch (actionContent.code)
                {
                    case 0:
                        editItem.channelD = 0x00;
                        break;

                    case 1:
                        editItem.channelD = 0x01;
                        break;

                    case 2:
                        editItem.channelD = 0x02;
                        break;

                    default:
                        return;
                }
            }
        };
        sheetCctMode.setItems(cctModes);
        sheetCctMode.show(this.layoutRoot);
    }
}
