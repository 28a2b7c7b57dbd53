/*
 * Edits one sunrise or sunset timer entry and sends the full timer list to the selected devices.
 * onCreate reads the device ids, type, version, mode and timer list from the launching Intent. It
 * then either picks the entry to edit by id or builds a new one, binds the views and fills them.
 * The time popup, the repeat popup and the three seek bars all change the shared editItem, and
 * refreshItemView and updateDurationInfo redraw the text and timeline from it. Saving runs on a
 * background task that writes the list, syncs the device clock and closes with result 1.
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
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.bytes.ByteUtils;
import app.bytes.TimeFormatter;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Common.DeviceUtils;
import com.Welrerio.LEDBluetoothV2.Common.Logger;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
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

import smb.android.controls.SMBActivityBase;

public class TimerEditChangeSunModeActivity extends SMBActivityBase
{
    /**
     * Lets the anonymous listeners, popups and the AsyncTask reach this activity without
     * qualifying this.
     */
    private TimerEditChangeSunModeActivity self = this;
    private LinearLayout rootLayout;
    private Button cancelButton;
    private Button saveButton;
    private TextView titleText;
    private ImageButton timeButton;
    private TextView timeText;
    private ImageButton weekInfoButton;
    private TextView dayInfoText;
    private TextView durationText;
    private TextView durationInfoText;
    private TextView startLightText;
    private TextView endLightText;
    private SeekBar durationSeekBar;
    private SeekBar startLightSeekBar;
    private SeekBar endLightSeekBar;
    private TimeLineChangeView timeLineView;

    /**
     * Compared with 21 in saveTimer to choose the command format; defaults to 0x14 when the Intent
     * has no DeviceType.
     */
    private int deviceType;
    private String[] deviceUniIds;
    private int minDeviceVersion = 255;
    /**
     * Entries loaded from the Intent. When an existing entry is edited, editItem is one of these
     * objects, so changes to it show up in this list in place.
     */
    private ArrayList<TimerDetailItem> timerItems;
    private TimerDetailItem editItem;
    /**
     * Set only when onCreate built a fresh entry; saveTimer then appends editItem to the list it
     * sends.
     */
    private boolean isNewItem = false;
    /**
     * 0 selects sunrise (light rising from start to end), any other value sunset; it decides the
     * defaults, the title and which direction the brightness bars are forced into.
     */
    private int sunMode = 0;

    private void refreshItemView(TimerDetailItem item)
    {
        DecimalFormat decimalFormat = new DecimalFormat("00");
        timeText.setText(TimeFormatter.formatTime(self, item.hour, item.minute));
        boolean[] weekdays = item.getWeekdays();
        // No weekday selected means a one-shot timer, so the stored date is shown instead. The
        // year is stored as an offset, e.g. year 24, month 3, day 7 gives "2024-03-07".
        if(TimerDetailItem.noneTrue(weekdays))
        {
            dayInfoText.setText(
                    decimalFormat.format(item.year + 2000) + "-" +
                    decimalFormat.format(item.month) + "-" +
                    decimalFormat.format(item.day));
        }
        else if(TimerDetailItem.allTrue(weekdays))
        {
            dayInfoText.setText(getString(R.string.TIMER_Every_Day));
        }
        else
        {
            // Mixed selection: every day label is written, but unselected ones are wrapped in a
            // gray font tag so that only the chosen days stand out once the HTML is rendered.
            String html = "";
            for (int i = 0; i < weekdays.length; i++)
            {
                boolean value = weekdays[i];
                String label = "";
                if (i == 0)
                {
                    label = getString(R.string.TIMER_Mo) + " ";
                }
                else if (i == 1)
                {
                    label = getString(R.string.TIMER_Tu) + " ";
                }
                else if (i == 2)
                {
                    label = getString(R.string.TIMER_We) + " ";
                }
                else if (i == 3)
                {
                    label = getString(R.string.TIMER_Th) + " ";
                }
                else if (i == 4)
                {
                    label = getString(R.string.TIMER_Fr) + " ";
                }
                else if (i == 5)
                {
                    label = getString(R.string.TIMER_Sa) + " ";
                }
                else if (i == 6)
                {
                    label = getString(R.string.TIMER_Su) + " ";
                }
                html += value ? label : grayText(label);
            }
            dayInfoText.setText(Html.fromHtml(html));
        }
        // Called last so the from/to text and the timeline use the time just written into the
        // item.
        updateDurationInfo();
    }

    /**
     * Returns the first entry whose uuid matches ignoring case, or null when uniID is null or
     * nothing matches. The returned object is the list's own element.
     */
    private TimerDetailItem findItemByUniId(ArrayList<TimerDetailItem> timerItems, String uniID)
    {
        if(uniID == null)
            return null;
        for(TimerDetailItem item : timerItems)
        {
            if(item.uuid.equalsIgnoreCase(uniID))
                return item;
        }
        return null;
    }

    private String grayText(String text)
    {
        // The {0} placeholder is swapped by plain string replacement, so the label text goes into
        // the HTML unescaped.
        String fmt = "<font color=\"#d9dce3\">{0}</font>";
        return fmt.replace("{0}", text);
    }

    /**
     * Codes 1 to 7 map Monday to Sunday, the same codes showRepeatDialog uses; any other code
     * gives an empty string.
     */
    private String getWeekdayName(int code)
    {
        int resId = 0;
        switch (code)
        {
            case 1:
                resId = R.string.TIMER_Monday;
                break;
            case 2:
                resId = R.string.TIMER_Tuesday;
                break;
            case 3:
                resId = R.string.TIMER_Wednesday;
                break;
            case 4:
                resId = R.string.TIMER_Thursday;
                break;
            case 5:
                resId = R.string.TIMER_Friday;
                break;
            case 6:
                resId = R.string.TIMER_Saturday;
                break;
            case 7:
                resId = R.string.TIMER_Sunday;
                break;
            default:
                return "";
        }
        return getString(resId);
    }

    private void applySunValues(byte duration, byte startLight, byte endLight, byte channelD)
    {
        // Bytes are signed in Java, so masking turns the stored brightness back into 0 to 255,
        // e.g. (byte)255, which reads as -1, becomes 255.
        int startLevel = startLight & 0xFF;
        int endLevel = endLight & 0xFF;

        durationSeekBar.setProgress(duration);
        startLightSeekBar.setProgress(startLevel);
        endLightSeekBar.setProgress(endLevel);

        // The duration is kept in minutes and formatDuration receives seconds, e.g. 30 becomes
        // 1800.
        durationText.setText(DeviceUtils.formatDuration(duration * 60, self));
        // Integer percentage of the 0 to 255 range, rounded down, e.g. 128 * 100 / 255 = 50.
        startLightText.setText(String.valueOf(startLevel * 100 / 255) + "%");
        endLightText.setText(String.valueOf(endLevel * 100 / 255) + "%");
    }

    private void saveTimer(final String[] uniIds)
    {
        // Copies the list so that appending a new entry does not change timerItems if the save is
        // repeated.
        final ArrayList<TimerDetailItem> items = new ArrayList<TimerDetailItem>(timerItems);
        if(isNewItem)
        {
            items.add(editItem);
        }
        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<String, Void, Boolean>()
        {
            protected Boolean doInBackground(String... params)
            {
                ConnectionManager manager = ConnectionManager.getInstance();
                // Type 21 devices at version 5 or lower get the mapped timer command and the
                // adjusted clock sync; every other device gets the plain pair.
                if (deviceType == 21 && minDeviceVersion <= 5)
                {
                    byte[] data = DeviceProtocol.buildTimerCommandMapped(items);
                    Logger.debug("Set Time:" + ByteUtils.bytesToHex(data));
                    manager.sendDataToAll(uniIds, data);
                    try
                    {
                        // Leaves a gap between the timer data and the clock sync, so the two
                        // writes are not sent back to back.
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e)
                    {

                    }
                    DeviceCommands.syncTimeAdjusted(uniIds);
                }
                else
                {
                    byte[] data = DeviceProtocol.buildTimerCommand(items);
                    Logger.debug("Set Time:" + ByteUtils.bytesToHex(data));
                    manager.sendDataToAll(uniIds, data);
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e)
                    {

                    }
                    DeviceCommands.syncTime(uniIds);
                }
                try
                {
                    // Waits a further second after the sync before the loading indicator is hidden
                    // and the screen closes.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {

                }
                // The result is always true, so onPostExecute always sets result 1 and finishes,
                // whatever the sends did.
                return true;
            }

            protected void onPostExecute(Boolean result)
            {
                self.hideLoading();
                if (result)
                {
                    self.setResult(1);
                    self.finish();
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    private void showRepeatDialog()
    {
        // Builds the seven choices with codes 1 to 7 and preselects them from weekday indexes 0 to
        // 6.
        ArrayList<CommandResult> results = new ArrayList<CommandResult>();
        boolean[] status = editItem.getWeekdays();
        for(int i = 1; i <= 7; i++)
        {
            CommandResult result = new CommandResult(i, getWeekdayName(i));
            result.setSelected(status[i - 1]);
            results.add(result);
        }

        ValueMultiPicker picker = new ValueMultiPicker(getActivityBase())
        {
            @Override
            public void onConfirm(ArrayList<CommandResult> results)
            {
                // Kept because setTimeAndWeekdays replaces the time together with the days.
                int hour = editItem.hour;
                int minute = editItem.minute;
                // Starts with every day off; each result handed to onConfirm turns on index code -
                // 1, so days not passed back stay off and an empty result clears all days.
                boolean[] status = new boolean[7];
                for(CommandResult r : results)
                {
                    status[r.code - 1] = true;
                }
                editItem.setTimeAndWeekdays(hour, minute, status);
                refreshItemView(editItem);
            }
        };
        picker.setTitle(getString(R.string.TIMER_EditRepeat));
        picker.setItems(results);
        picker.showPopup(rootLayout, Gravity.CENTER, 0, 0);
    }

    private void showTimePicker()
    {
        TimerPickerPopup picker = new TimerPickerPopup(getActivityBase())
        {
            @Override
            public void onTimeSelected(int hour, int minute)
            {
                editItem.setTime(hour, minute);
                refreshItemView(editItem);
            }
        };
        // Opens on the item's current time; choosing a time writes it to editItem and redraws the
        // view.
        picker.setTime(editItem.hour, editItem.minute);
        picker.showPopup(rootLayout, Gravity.CENTER, 0, 0);
    }

    //计算正确的日期、时间
    private void updateDurationInfo()
    {
        // Reads all three bars, so the bars must already hold the item's values; duration is in
        // minutes.
        int duration = durationSeekBar.getProgress();
        int startLight = startLightSeekBar.getProgress();
        int endLight = endLightSeekBar.getProgress();
        timeLineView.setValues(startLight, endLight, duration, editItem.hour, editItem.minute);
        // Uses today's date with the item's hour and minute and zero seconds, so only the clock
        // part of the result is meaningful.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, editItem.hour);
        cal.set(Calendar.MINUTE, editItem.minute);
        cal.set(Calendar.SECOND, 0);

        Calendar endcal = Calendar.getInstance();
        endcal.setTimeInMillis(cal.getTimeInMillis());
        // The end is the start plus the duration and wraps past midnight, e.g. 23:50 with 30
        // minutes shows 00:20:00.
        endcal.add(Calendar.SECOND, duration * 60);

        SimpleDateFormat df1 = new SimpleDateFormat("HH:mm");
        SimpleDateFormat df2 = new SimpleDateFormat("HH:mm:ss");
        // The localized template carries {StartTime} and {EndTime} placeholders, replaced by the
        // start as HH:mm and the end as HH:mm:ss.
        String text = getString(R.string.TIMER_SUN_FromTo);
        text = text.replace("{StartTime}", df1.format(cal.getTime()));
        text = text.replace("{EndTime}", df2.format(endcal.getTime()));
        durationInfoText.setText(text);
    }

    public void initViews()
    {
        rootLayout = (LinearLayout) findViewById(R.id.activity_timer_edit_sunmode_layoutRoot);
        timeLineView = (TimeLineChangeView) findViewById(R.id.activity_timer_edit_sunmode_timeLineView1);
        cancelButton = (Button) findViewById(R.id.activity_timer_edit_sunmode_btnCancel);
        saveButton = (Button) findViewById(R.id.activity_timer_edit_sunmode_btnSave);
        weekInfoButton = (ImageButton) findViewById(R.id.activity_timer_edit_sunmode_btnWeekInfo);
        timeButton = (ImageButton) findViewById(R.id.activity_timer_edit_sunmode_btnTime);
        titleText = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvTitle);
        timeText = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvTime);
        dayInfoText = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvDayInfo);
        durationText = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvDuration);
        durationInfoText = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvDurationInfo);
        startLightText = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvStartLight);
        endLightText = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvEndLight);
        durationSeekBar = (SeekBar) findViewById(R.id.activity_timer_edit_sunmode_seekBarDuration);
        startLightSeekBar = (SeekBar) findViewById(R.id.activity_timer_edit_sunmode_seekBarStartLight);
        endLightSeekBar = (SeekBar) findViewById(R.id.activity_timer_edit_sunmode_seekBarEndLight);

        timeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showTimePicker();
            }
        });
        weekInfoButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showRepeatDialog();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                self.finish();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                self.saveTimer(deviceUniIds);
            }
        });

        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUsr)
            {

                // The duration is at least one minute; a zero is bumped to 1, which fires this
                // listener again with the corrected value.
                if (seekBar.getProgress() == 0)
                {
                    seekBar.setProgress(1);
                }
                durationText.setText(DeviceUtils.formatDuration(seekBar.getProgress() * 60, self));
                // Only user drags redraw the summary; when values are set in code, the caller
                // (onCreate through refreshItemView) redraws it.
                if (fromUsr)
                {
                    updateDurationInfo();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                if (seekBar.getProgress() == 0)
                {
                    seekBar.setProgress(1);
                }
                // The duration in minutes is stored in channelA as a byte.
                editItem.channelA = (byte) seekBar.getProgress();
            }
        });

        startLightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUsr)
            {
                startLightText.setText(String.valueOf(seekBar.getProgress() * 100 / 255) + "%");
                int endLightPro = endLightSeekBar.getProgress();
                // Sunrise: the start stays at or below 243 and the end is pushed to at least 13
                // above it. For example, start 200 with end 205 moves the end to 213.
                if (self.sunMode == 0)
                {
                    if (seekBar.getProgress() > 243)
                    {
                        seekBar.setProgress(243);
                    }

                    if ((endLightPro - seekBar.getProgress()) < 13)
                    {
                        endLightSeekBar.setProgress(seekBar.getProgress() + 13);
                    }
                }
                else
                {
                    // Sunset mirrors this: the start stays at or above 13 and the end is pushed to
                    // at least 13 below it. For example, start 100 with end 95 moves the end to
                    // 87.
                    if (seekBar.getProgress() < 13)
                    {
                        seekBar.setProgress(13);
                    }
                    if ((seekBar.getProgress() - endLightPro) < 13)
                    {
                        endLightSeekBar.setProgress(seekBar.getProgress() - 13);
                    }

                }
                if (fromUsr)
                {
                    updateDurationInfo();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // The item's channels are written only when the user lets go of this bar, not on
                // every progress change.
                editItem.channelB = (byte) seekBar.getProgress();
                // The end bar may have been pushed by this one, so both brightness channels are
                // saved together.
                editItem.channelC = (byte) endLightSeekBar.getProgress();
            }
        });

        endLightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUsr)
            {
                endLightText.setText(String.valueOf(seekBar.getProgress() * 100 / 255) + "%");
                int startLightPro = startLightSeekBar.getProgress();
                if (self.sunMode == 0)
                {
                    // Sunrise: the end stays at or above 13 and the start is pushed to at least 13
                    // below it, the mirror of the start bar's rule, so the two listeners never
                    // push each other back and forth.
                    if (seekBar.getProgress() < 13)
                    {
                        seekBar.setProgress(13);
                    }
                    if ((seekBar.getProgress() - startLightPro) < 13)
                    {
                        startLightSeekBar.setProgress(seekBar.getProgress() - 13);
                    }
                }
                else
                {
                    // Sunset: the end stays at or below 243 and the start is pushed to at least 13
                    // above it.
                    if (seekBar.getProgress() > 243)
                    {
                        seekBar.setProgress(243);
                    }
                    if ((startLightPro - seekBar.getProgress()) < 13)
                    {
                        startLightSeekBar.setProgress(seekBar.getProgress() + 13);
                    }
                }
                if (fromUsr)
                {
                    updateDurationInfo();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                editItem.channelC = (byte) seekBar.getProgress();
                // Also stores the start bar, since this bar may have moved it.
                editItem.channelB = (byte) startLightSeekBar.getProgress();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_edit_change_sunmode);

        // Each extra has a default except DeviceUniIDs and TimerItems, which the code reads as
        // given.
        this.deviceType = getIntent().getIntExtra("DeviceType", 0x14);
        this.sunMode = getIntent().getIntExtra("SunMode", 0);
        this.deviceUniIds = getIntent().getStringArrayListExtra("DeviceUniIDs").toArray(new String[0]);
        this.minDeviceVersion = getIntent().getIntExtra("MinDeviceVersion", 0xFF);
        this.timerItems = getIntent().getParcelableArrayListExtra("TimerItems");
        String editUniID = getIntent().getStringExtra("EditUniID");
        editItem = findItemByUniId(timerItems, editUniID);
        // A new entry is built when no id was passed or the id matches nothing in the list.
        if (editUniID == null || editItem == null)
        {
            editItem = TimerDetailItem.createAfterMinutes(0x2);
            // Sunrise defaults to 06:30 going from brightness 0 to 255, and sunset to 17:30 going
            // from 255 to 0; the command byte also differs by mode.
            if(sunMode == 0)
            {
                editItem.command = -95;
                editItem.setTime(6, 30);
                editItem.channelB = (byte)0;
                editItem.channelC = (byte)255;
            }
            else
            {
                editItem.command = -94;
                editItem.setTime(17, 30);
                editItem.channelB = (byte)255;
                editItem.channelC = (byte)0;
            }
            // Both modes start with a 30 minute duration, stored in channelA like the duration
            // bar.
            editItem.channelA = (byte) 30;
            editItem.setEnabled(true);
            isNewItem = true;
        }

        // Without a connection manager the screen cannot send, so it returns to the device list
        // with CLEAR_TOP and finishes before any view is bound.
        ConnectionManager manager = ConnectionManager.getInstance();
        if (manager == null)
        {
            Intent intent = new Intent(getActivityBase(), DeviceListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivityBase().finish();
            return;
        }

        initViews();
        // Must run after initViews and before refreshItemView, because updateDurationInfo reads
        // the bars and would otherwise see their layout defaults.
        applySunValues(editItem.channelA, editItem.channelB, editItem.channelC, editItem.channelD);
        refreshItemView(editItem);
        if(sunMode == 0)
        {
            titleText.setText(getString(R.string.TIMER_EditTitle) + " - " + getString(R.string.TIMER_SUN_Sunrise));
        }
        else
        {
            titleText.setText(getString(R.string.TIMER_EditTitle) + " - " + getString(R.string.TIMER_SUN_Sunset));
        }
    }
}
