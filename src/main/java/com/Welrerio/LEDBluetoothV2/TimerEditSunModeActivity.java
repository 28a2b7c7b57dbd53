/*
 * An Android screen for editing one sunrise or sunset timer on connected lighting devices; it
 * reads the device list, the existing timers and an optional timer id from the launching intent.
 * The stored timer bytes are turned into two seek bar positions: the total ramp duration and a
 * step count. updateDuration and updateInterval turn those positions into the shared totalValue,
 * intervalValue and changeValue fields. updateTimeLine and saveTimer read those three fields, so
 * every path that moves a seek bar must run one of the two update methods first. Saving rebuilds
 * the whole timer list, sends it to every device on a background task, syncs device time and then
 * closes with result 1.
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

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Common.DeviceUtils;
import com.Welrerio.LEDBluetoothV2.Common.Logger;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.UserControl.TimerPickerPopup;
import com.Welrerio.LEDBluetoothV2.UserControl.ValueMultiPicker;
import com.Welrerio.LEDBluetoothV2.View.TimeLineView;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceCommands;
import com.Welrerio.LEDBluetoothV2.command.DeviceProtocol;

import app.bytes.ByteUtils;
import app.bytes.TimeFormatter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import smb.android.controls.SMBActivityBase;

public class TimerEditSunModeActivity extends SMBActivityBase {
    TimeLineView timeLineView;
    LinearLayout rootLayout;
    Button cancelButton;
    Button saveButton;
    TextView titleText;
    TextView timeText;
    ImageButton timeButton;
    TextView dayInfoText;
    ImageButton weekButton;
    SeekBar durationSeekBar;
    SeekBar intervalSeekBar;
    TextView durationText;
    TextView intervalText;
    TextView durationInfoText;

    /**
     * The start time is shown to the minute and the end time to the second, because a ramp of 127
     * or 2550 seconds seldom ends on a whole minute.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    SimpleDateFormat timeFormatWithSeconds = new SimpleDateFormat("HH:mm:ss");

    /**
     * Lets the anonymous listeners and the AsyncTask reach the activity without a qualified this.
     */
    TimerEditSunModeActivity activity = this;
    int deviceType;
    int minDeviceVersion = 0xFF;
    /**
     * 0 selects sunrise (marker 0xA1, default 06:30, enabled); any other value selects sunset
     * (marker 0xA2, default 17:30, disabled).
     */
    int sunMode = 0;
    boolean isNewItem = false;
    String[] deviceUniIds;
    ArrayList<TimerDetailItem> timerItems;
    TimerDetailItem editItem;


    /**
     * Written only by updateDuration and updateInterval. Read by updateTimeLine and saveTimer:
     * totalValue is the requested ramp length in seconds, intervalValue the seconds per step, and
     * changeValue the amount added per step.
     */
    int totalValue;
    int intervalValue;
    int changeValue;

    public void bindViews() {
        this.rootLayout = findViewById(R.id.activity_timer_edit_sunmode_layoutRoot);
        this.cancelButton = findViewById(R.id.activity_timer_edit_sunmode_btnCancel);
        this.saveButton = findViewById(R.id.activity_timer_edit_sunmode_btnSave);
        this.titleText = findViewById(R.id.activity_timer_edit_sunmode_tvTitle);
        this.timeText = findViewById(R.id.activity_timer_edit_sunmode_tvTime);
        this.timeButton = findViewById(R.id.activity_timer_edit_sunmode_btnTime);
        this.dayInfoText = findViewById(R.id.activity_timer_edit_sunmode_tvDayInfo);
        this.weekButton = findViewById(R.id.activity_timer_edit_sunmode_btnWeekInfo);
        this.durationSeekBar = findViewById(R.id.activity_timer_edit_sunmode_seekBarDuration);
        this.intervalSeekBar = findViewById(R.id.activity_timer_edit_sunmode_seekBarIntervalProgress);
        this.durationText = findViewById(R.id.activity_timer_edit_sunmode_tvDuration);
        this.intervalText = findViewById(R.id.activity_timer_edit_sunmode_tvInterval);
        this.durationInfoText = findViewById(R.id.activity_timer_edit_sunmode_tvDurationInfo);
        this.timeLineView = findViewById(R.id.activity_timer_edit_sunmode_timeLineView1);

        this.timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimerEditSunModeActivity.this.showTimePicker();
            }
        });

        this.weekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimerEditSunModeActivity.this.showRepeatPicker();
            }
        });

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimerEditSunModeActivity.this.activity.finish();
            }
        });

        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimerEditSunModeActivity.this.activity.saveTimer(TimerEditSunModeActivity.this.deviceUniIds);
            }
        });

        // While the thumb is dragged, only the labels are refreshed. The timeline is redrawn once,
        // on release. Moving this bar also resets the step count to 1.
        this.durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    TimerEditSunModeActivity.this.updateDuration(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                TimerEditSunModeActivity.this.updateDuration(true);
            }
        });

        this.intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    TimerEditSunModeActivity.this.updateInterval(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                TimerEditSunModeActivity.this.updateInterval(true);
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_edit_sunmode);

        // Reads "DeviceUniIDs" and "TimerItems" without null checks, so the caller must always
        // supply both extras.
        Intent intent = getIntent();
        this.deviceType = intent.getIntExtra("DeviceType", 0x14);
        this.sunMode = intent.getIntExtra("SunMode", 0);

        ArrayList<String> uniIds = intent.getStringArrayListExtra("DeviceUniIDs");
        this.deviceUniIds = new String[uniIds.size()];
        this.deviceUniIds = uniIds.toArray(this.deviceUniIds);

        this.minDeviceVersion = intent.getIntExtra("MinDeviceVersion", 0xFF);

        this.timerItems = intent.getParcelableArrayListExtra("TimerItems");

        String uniId = intent.getStringExtra("EditUniID");
        this.editItem = findItemByUniId(this.timerItems, uniId);
        // If no id is given, or the id is not in the list, a new timer is created. It is appended
        // to the list only at save time, which is what isNewItem marks.
        if (uniId == null || this.editItem == null) {

            // For device types 0x22, 0x32 and 0x42, channels A and B are overwritten.
            // loadFromBytes reads those two bytes as the stored duration.
            if (this.deviceType != 0x22 && this.deviceType != 0x32 && this.deviceType != 0x42) {
                this.editItem = TimerDetailItem.createAfterMinutes(2);
            } else {
                this.editItem = TimerDetailItem.createAfterMinutes(2);
                this.editItem.channelA = -1;
                this.editItem.channelB = 0;
            }

            if (this.sunMode == 0) {
                this.editItem.setEnabled(true);
                this.editItem.setTime(6, 30);
            } else {
                this.editItem.setEnabled(false);
                this.editItem.setTime(17, 30);
            }

            this.isNewItem = true;

        }

        // Without a live connection, the screen goes back to the device list and returns before
        // any views are bound, so nothing below may run in that case.
        if (ConnectionManager.getInstance() == null) {
            Intent intent1 = new Intent(getActivityBase(), DeviceListActivity.class);
            intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent1);
            getActivityBase().finish();
            return;
        }

        bindViews();

        // This must come after bindViews, because it writes straight into the seek bars.
        loadFromBytes(this.editItem.channelA, this.editItem.channelB, this.editItem.channelC, this.editItem.channelD);

        refreshItemView(this.editItem);

        if (this.sunMode == 0) {
            this.titleText.setText(getString(R.string.TIMER_EditTitle) + " - " + getString(R.string.TIMER_SUN_Sunrise));
        } else {
            this.titleText.setText(getString(R.string.TIMER_EditTitle) + " - " + getString(R.string.TIMER_SUN_Sunset));
        }
    }


    /**
     * Ids are compared case-insensitively. The object returned is the list's own element, so edits
     * to editItem also change timerItems.
     */
    private TimerDetailItem findItemByUniId(ArrayList<TimerDetailItem> items, String uniId) {
        if (uniId == null) return null;
        for (TimerDetailItem item : items) {
            if (item.uuid.equalsIgnoreCase(uniId))
                return item;
        }
        return null;
    }

    /**
     * Rebuilds the duration and interval controls from the item's stored bytes. A zero step
     * interval means no sun-mode data is stored, so the default is 2550 s (duration progress 10)
     * and a step interval of 10.
     */
    private void loadFromBytes(byte highByte, byte lowByte, byte intervalByte, byte changeByte) {
        int secTTL, change = 1;
        // The first two channel bytes form the duration in seconds. The third and fourth bytes are
        // read as unsigned values from 0 to 255.
        int storedTTL = ByteUtils.bytesToInt(new byte[]{highByte, lowByte});
        int interval = (intervalByte & 0xFF);
        int storedChange = (changeByte & 0xFF);

        if (interval != 0) {
            secTTL = storedTTL;
            change = storedChange;
        } else {
            secTTL = 255 * 10;
            interval = 10;
        }

        applyTimerValues(secTTL, change, interval);
    }

    /**
     * A duration of 127 s is the special position 0, where each step count moves the brightness by
     * 2. Any other duration maps to position time / 255, so 2550 gives position 10. updateDuration
     * resets the step count to 1, so the stored count is applied only after it. Dividing the
     * stored change by the divisor gives back the count, since changeValue = count × divisor; for
     * example, change 4 at 127 s gives count 2.
     */
    private void applyTimerValues(int time, int change, int interval) {
        int stepDivisor = 1;
        if (time == 127) {
            stepDivisor = 2;
            this.durationSeekBar.setProgress(0);
        } else {
            this.durationSeekBar.setProgress(time / 255);
        }
        updateDuration(false);

        this.setIntervalProgress(change / stepDivisor);
        updateInterval(false);

        updateTimeLine();
    }

    /**
     * Recomputes the limits for a new duration and restarts at one step. For example, position 10
     * gives secTTL 2550, divisor 1, 255 steps, 10 s per step and change 1. Position 0 gives 127 s,
     * divisor 2, ceil(127.5) = 128 steps and ceil(127/128) = 1 s per step.
     */
    private void updateDuration(boolean updateTimeline) {
        int minIntervalSec = getStepDivisor();
        int secTTL = getDurationValue();
        int diffValue = getChangeDivisor(secTTL);
        int intervalMax = findStepCount(secTTL, minIntervalSec, 1);
        this.durationText.setText(DeviceUtils.formatDuration(secTTL, activity));
        // The step-count bar is sized here. findStepCount for 2550 s returns 26, so the bar allows
        // counts 1 to 26.
        setIntervalMax(intervalMax);
        this.setIntervalProgress(1);

        int countChange = (int) Math.ceil(255.0F / minIntervalSec);
        this.changeValue = minIntervalSec;
        this.intervalValue = (int) Math.ceil((secTTL * 1.0F) / countChange);
        this.totalValue = secTTL;
        this.intervalText.setText(DeviceUtils.formatDuration(intervalValue, activity) + " (每次变化值：" + changeValue + ")");

        if (updateTimeline)
            this.updateTimeLine();
    }

    /**
     * The change per step is the step count times the divisor. The number of steps is ceil(255 /
     * change), and the seconds per step is ceil(duration / steps). For 2550 s and count 4: change
     * 4, ceil(63.75) = 64 steps, ceil(39.84) = 40 s per step. The real ramp is then 2560 s, which
     * the log compares against the 60-second margin.
     */
    private void updateInterval(boolean updateTimeline) {
        int secTTL = getDurationValue();
        int minIntervalSec = getStepDivisor();
        int changeDivisor = getChangeDivisor(secTTL);
        // change per step, scaled by the interval setting
        int diffValue = scaleByInterval(minIntervalSec);
        int countChange = (int) Math.ceil(255.0F / diffValue);

        this.changeValue = diffValue;
        this.intervalValue = (int) Math.ceil((secTTL * 1.0F) / countChange);
        this.totalValue = secTTL;
        this.intervalText.setText(DeviceUtils.formatDuration(intervalValue, activity) + " (每次变化值：" + changeValue + ")");

        int realTTL = this.intervalValue * countChange;

        if (realTTL >= secTTL && (realTTL - secTTL) < 60) {
            Logger.debug("onChangeDuration minIntervalSec:" + changeDivisor + " secTTL:" + this.totalValue + "-" + realTTL + "   intervalSec:" + this.intervalValue + "  diffValue:" + this.changeValue + "  countChange:" + countChange);
        } else {
            Logger.debug("================----------------------secTTL:" + this.totalValue + "   realTTL:" + realTTL);
        }

        if (updateTimeline)
            this.updateTimeLine();
    }

    /**
     * Multiplies value by the step count from the bar, and never returns less than value.
     */
    private int scaleByInterval(int value) {
        int i = this.getIntervalCount();
        int maxCount = i * value;
        return maxCount < value ? value : maxCount;
    }

    /**
     * The timeline and the end time come from the step values, not from totalValue. The ramp is
     * ceil(255 / changeValue) steps of intervalValue seconds, starting at the item's hour and
     * minute on today's calendar. For example, 06:30 with 10 s and change 1 gives 255 × 10 = 2550
     * s, so it ends at 07:12:30.
     */
    private void updateTimeLine() {

        int totalCount = (int) Math.ceil(255.0F / this.changeValue);
        this.timeLineView.setTimeLine(this.changeValue, this.intervalValue, this.sunMode == 0, this.editItem.hour, this.editItem.minute);

        Calendar startTime = Calendar.getInstance();
        startTime.set(Calendar.HOUR_OF_DAY, this.editItem.hour);
        startTime.set(Calendar.MINUTE, this.editItem.minute);
        startTime.set(Calendar.SECOND, 0);

        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(startTime.getTimeInMillis());
        endTime.add(Calendar.SECOND, this.intervalValue * totalCount);

        String timeStr = this.getString(R.string.TIMER_SUN_FromTo)
                .replace("{StartTime}", this.timeFormat.format(startTime.getTime()))
                .replace("{EndTime}", this.timeFormatWithSeconds.format(endTime.getTime()));
        this.durationInfoText.setText(timeStr);
    }

    private void refreshItemView(TimerDetailItem item) {
        DecimalFormat decimalFormat = new DecimalFormat("00");
        this.timeText.setText(TimeFormatter.formatTime(activity, item.hour, item.minute));

        // The weekday array is Monday-first. No day set means a one-off timer, shown as its date,
        // with the year stored as an offset from 2000 and padded to two digits.
        boolean[] days = item.getWeekdays();
        if (TimerDetailItem.noneTrue(days)) {
            this.dayInfoText.setText(decimalFormat.format((2000 + item.year)) + "-" + decimalFormat.format(item.month) + "-" + decimalFormat.format(item.day));
        } else if (TimerDetailItem.allTrue(days)) {
            this.dayInfoText.setText(getString(R.string.TIMER_Every_Day));
        } else {
            String htmlString = "";
            for (int i = 0; i < days.length; i++) {
                boolean enabled = days[i];
                String dayString = "";
                if (i == 0)
                    dayString = getString(R.string.TIMER_Mo) + " ";
                else if (i == 1)
                    dayString = getString(R.string.TIMER_Tu) + " ";
                else if (i == 2)
                    dayString = getString(R.string.TIMER_We) + " ";
                else if (i == 3)
                    dayString = getString(R.string.TIMER_Th) + " ";
                else if (i == 4)
                    dayString = getString(R.string.TIMER_Fr) + " ";
                else if (i == 5)
                    dayString = getString(R.string.TIMER_Sa) + " ";
                else if (i == 6)
                    dayString = getString(R.string.TIMER_Su) + " ";
                // Days that are not selected are still listed, but wrapped in a light gray font
                // tag, so the user always sees all seven days in order.
                if (enabled)
                    htmlString += dayString;
                else htmlString += grayOut(dayString);
            }
            this.dayInfoText.setText(Html.fromHtml(htmlString));
        }

        // The start time may have changed, so the end time and timeline are redrawn.
        this.updateTimeLine();
    }

    /**
     * Tries step counts 1, 2, 3 and so on, and stops at the first count whose seconds per step
     * reach 255, or returns 31 once 30 counts have failed. For 2550 s, count 25 gives 11 steps of
     * 232 s, while count 26 gives ceil(255/26) = 10 steps of 255 s, so 26 is returned. For 255 s
     * no count reaches 255 s, so the result is 31.
     */
    private int findStepCount(int secTTL, int minIntervalSec, int diffValue) {
        // recurse until the step interval reaches 255 or the count passes 30
        int next = diffValue + 1;
        int scaleDiff = diffValue * minIntervalSec;
        if (scaleDiff < minIntervalSec) scaleDiff = minIntervalSec;
        int countChange = (int) Math.ceil(255.0F / scaleDiff);
        int intervalSec = (int) Math.ceil((secTTL * 1.0F) / countChange);

        if (intervalSec >= 255) {
            return diffValue;
        } else if (next > 30) {
            return next;
        } else {
            return findStepCount(secTTL, minIntervalSec, next);
        }
    }

    private String grayOut(String value) {
        return "<font color=\"#d9dce3\">" + value + "</font>";
    }

    /**
     * The bar is zero-based while step counts start at 1, so progress 0 means a count of 1.
     * setIntervalProgress and setIntervalMax subtract the same 1.
     */
    private int getIntervalCount() {
        return this.intervalSeekBar.getProgress() + 1;
    }

    private void setIntervalProgress(int value) {
        this.intervalSeekBar.setProgress(value - 1);
    }

    private void setIntervalMax(int value) {
        this.intervalSeekBar.setMax(value - 1);
    }

    /**
     * Duration position 0 (127 s) doubles the change per step. Every other position uses 1.
     */
    private int getStepDivisor() {
        int divisor = 1;
        if (this.durationSeekBar.getProgress() == 0) {
            divisor = 2;
        }
        return divisor;
    }

    /**
     * Position 0 maps to 127 s. Position p maps to p × 255 s, so each position adds 255 s, or 4¼
     * minutes.
     */
    private int getDurationValue() {
        int progress = this.durationSeekBar.getProgress();
        if (progress == 0) return 127;
        return Math.round(progress * 1 * 255);
    }

    private int getChangeDivisor(int value) {
        if (this.durationSeekBar.getProgress() == 0)
            return 1;
        else
            return value / 255;
    }

    /**
     * Takes Monday = 1 through Sunday = 7, the same values showRepeatPicker gives its items.
     * Anything else gives an empty string.
     */
    private String getWeekdayName(int weekday) {
        if (weekday == 1)
            return getString(R.string.TIMER_Monday);
        else if (weekday == 2)
            return getString(R.string.TIMER_Tuesday);
        else if (weekday == 3)
            return getString(R.string.TIMER_Wednesday);
        else if (weekday == 4)
            return getString(R.string.TIMER_Thursday);
        else if (weekday == 5)
            return getString(R.string.TIMER_Friday);
        else if (weekday == 6)
            return getString(R.string.TIMER_Saturday);
        else if (weekday == 7)
            return getString(R.string.TIMER_Sunday);
        return "";
    }

    private void showTimePicker() {

        TimerPickerPopup popup = new TimerPickerPopup(this.getActivityBase()) {
            @Override
            public void onTimeSelected(int hour, int minute) {
                TimerEditSunModeActivity.this.editItem.setTime(hour, minute);
                TimerEditSunModeActivity.this.refreshItemView(TimerEditSunModeActivity.this.editItem);
            }
        };
        popup.setTime(this.editItem.hour, this.editItem.minute);
        popup.showPopup(this.rootLayout, Gravity.CENTER, 0, 0);
    }

    private void showRepeatPicker() {
        ArrayList<CommandResult> items = new ArrayList<>();
        boolean[] weekdays = editItem.getWeekdays();
        // Item values 1 to 7 map to weekdays[0] to weekdays[6]. onConfirm relies on this to turn
        // each returned value back into an index.
        for (int i = 1; i <= 7; i++) {
            CommandResult item = new CommandResult(i, getWeekdayName(i));
            item.setSelected(weekdays[i - 1]);
            items.add(item);
        }

        ValueMultiPicker multiPicker = new ValueMultiPicker(this.getActivityBase()) {
            @Override
            public void onConfirm(ArrayList<CommandResult> items) {
                // Days start all false, and only the returned items are set. Returning none turns
                // the timer into a one-off date timer. The hour and minute are passed back
                // unchanged.
                int h = editItem.hour, m = editItem.minute;
                boolean[] days = new boolean[7];
                for (CommandResult item : items) {
                    days[item.value - 1] = true;
                }
                editItem.setTimeAndWeekdays(h, m, days);
                refreshItemView(editItem);
            }
        };
        multiPicker.setTitle(getString(R.string.TIMER_EditRepeat));
        multiPicker.setItems(items);
        multiPicker.showPopup(rootLayout, Gravity.CENTER, 0, 0);
    }

    private void saveTimer(String[] uniIDs) {
        // Only the first two bytes of the converted total are stored. The step seconds and change
        // per step are cast to one byte each, so they are stored modulo 256.
        byte[] secondsBytes = ByteUtils.intToBytes(this.totalValue);
        if (this.sunMode == 0) {
            this.editItem.setChannels((byte) 0xA1, secondsBytes[0], secondsBytes[1], (byte) this.intervalValue, (byte) this.changeValue);
        } else {
            this.editItem.setChannels((byte) 0xA2, secondsBytes[0], secondsBytes[1], (byte) this.intervalValue, (byte) this.changeValue);
        }

        // Edits to an existing timer are already in these shared item objects, so only a new timer
        // has to be appended. The whole list is then sent as one command.
        final ArrayList<TimerDetailItem> items = new ArrayList<>(this.timerItems);
        if (this.isNewItem)
            items.add(this.editItem);

        this.showLoading(this.getString(R.string.txt_Loading));

        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {

                ConnectionManager manager = ConnectionManager.getInstance();

                // Device type 0x15 at version 5 or lower uses the mapped timer command and the
                // adjusted time sync. All other devices use the plain command and sync.
                if (activity.deviceType == 0x15 && activity.minDeviceVersion <= 5) {
                    byte[] data = DeviceProtocol.buildTimerCommandMapped(items);
                    Logger.debug("Set Time:" + ByteUtils.bytesToHex(data));
                    manager.sendDataToAll(uniIDs, data);
                    // A 500 ms pause separates the timer data from the time-sync command, and a
                    // further second passes before the screen closes.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                    }
                    DeviceCommands.syncTimeAdjusted(uniIDs);
                } else {
                    byte[] data = DeviceProtocol.buildTimerCommand(items);
                    Logger.debug("Set Time:" + ByteUtils.bytesToHex(data));
                    manager.sendDataToAll(uniIDs, data);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                    }
                    DeviceCommands.syncTime(uniIDs);
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
                // Every path returns true, so onPostExecute always sets result 1 and closes the
                // screen once the commands have been sent.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                activity.hideLoading();
                if (result) {
                    activity.setResult(1);
                    activity.finish();
                }
                super.onPostExecute(result);
            }
        }.execute();
    }
}
