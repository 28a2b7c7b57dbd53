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
import com.Welrerio.LEDBluetoothV2.Data.FrequencyRepository;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.UserControl.SelectChannelPopup;
import com.Welrerio.LEDBluetoothV2.UserControl.TimerPickerPopup;
import com.Welrerio.LEDBluetoothV2.UserControl.ValueMultiPicker;
import com.Welrerio.LEDBluetoothV2.command.BulbCommands;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceCommands;
import app.bytes.ByteUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import smb.android.controls.SMBActivityBase;

public class TimerEditActivityFM extends SMBActivityBase {

    /**
     * Anonymous listeners and tasks use this field to reach the activity.
     */
    private TimerEditActivityFM activity = this;

    private ArrayList<TimerDetailItem> timerItems;
    private TimerDetailItem editItem;
    private boolean isNewItem = false;
    private String[] deviceIds;

    private View rootLayout;
    private ImageButton timeButton, weekButton, radioChannelsButton;
    private Button cancelButton, saveButton;
    private TextView timeText, dayInfoText, playTimeText, radioChannelsText;
    private SeekBar playTimeSeekBar;

    List<CommandResult> radioChannelList;

    /**
     * Refreshes the timer information UI elements based on the provided timer item.
     * Updates the time, date, and day of the week information.
     *
     * @param item The timer item containing the time, date, and day of the week information.
     */
    private void refreshTimerInfo(TimerDetailItem item) {
        // Initialize the time and date variables
        DecimalFormat decimalFormat = new DecimalFormat("00");
        String time;
        CharSequence date;

        // Set the time text.
        time = decimalFormat.format(item.hour)
                + ":" + decimalFormat.format(item.minute);
        timeText.setText(time);

        // Get the day of the week array from the timer item.
        boolean[] arrayDayOfWeek = item.getWeekdays();

        // If no day of the week is set, only display the date.
        if (TimerDetailItem.noneTrue(arrayDayOfWeek)) {
            // The year is stored as an offset from 2000.
            date = decimalFormat.format(item.year + 2000) + "-" +
                    decimalFormat.format(item.month) + "-" +
                    decimalFormat.format(item.day);
        } else {
            // Display "Every Day" if all days are set.
            if (TimerDetailItem.allTrue(arrayDayOfWeek)) {
                date = getString(R.string.TIMER_Every_Day);
            } else {
                // If only some days are set, list the day names.
                String dayName;
                String dayNameString = "";
                // Index 0 is Monday and index 6 is Sunday. Any index past 6 gets an empty name.
                for (int i = 0; i < arrayDayOfWeek.length; i++) {

                    // Get the ith day of the week.
                    boolean isEnable = arrayDayOfWeek[i];
                    // Get the name of the ith day of the week.
                    if (i == 0)
                        dayName = getString(R.string.TIMER_Mo);
                    else if (i == 1)
                        dayName = getString(R.string.TIMER_Tu);
                    else if (i == 2)
                        dayName = getString(R.string.TIMER_We);
                    else if (i == 3)
                        dayName = getString(R.string.TIMER_Th);
                    else if (i == 4)
                        dayName = getString(R.string.TIMER_Fr);
                    else if (i == 5)
                        dayName = getString(R.string.TIMER_Sa);
                    else if (i == 6)
                        dayName = getString(R.string.TIMER_Su);
                    else
                        dayName = "";
                    // Only named days get a trailing separator.
                    if (i <= 6)
                        dayName += " ";

                    // If it is ON, display the day of the week; otherwise, display the day of the week in gray font.
                    if (isEnable)
                        dayNameString = dayNameString + dayName;
                    else
                        dayNameString = dayNameString + wrapInGrayFont(dayName);
                }
                // Set the day of the week information with HTML font setting.
                date = Html.fromHtml(dayNameString);
            }
        }
        dayInfoText.setText(date);
    }

    /**
     * Updates the UI element for the selected channel.
     *
     * This method checks if there are any available radio channels and displays a popup if none are found. Then, it converts the channel value from 4 bytes to an integer, shows it as a frequency in MHz in the `radioChannelsText` TextView and sets the play time seek bar.
     *
     * @see SMBActivityBase
     * @see ByteUtils
     */
    private void updateChannelDisplay() {
        // The dialog's callback closes the activity once the user answers it.
        if (radioChannelList.size() < 1) {
            showConfirm(getString(R.string.sound_timer_no_fm), getString(R.string.sound_timer_no_fm_meg), new ConfirmListener() {
                @Override
                public void onResult(boolean result) {
                    activity.finish();
                }
            });
        }

        byte[] channelBytes = new byte[4];
        channelBytes[0] = editItem.flagE;
        channelBytes[1] = editItem.flagD;
        channelBytes[2] = editItem.flagC;
        channelBytes[3] = editItem.flagB;

        // The four flag bytes form a little-endian int, with flagE as the lowest byte and flagB as
        // the highest. This must mirror the split in showFrequencyPicker and onCreate, or a saved
        // channel reads back as a different number.
        int channelValue = ByteUtils.bytesToIntLE(channelBytes);
        // The channel value is in thousandths of a MHz. For example, 101500 / 1000f = 101.5, shown
        // as "101.5MHz".
        float frequency = (channelValue / 1000f);
        radioChannelsText.setText(frequency + "MHz");

        // A signed byte above 127 comes back negative here, so play times only round-trip for
        // 0..127.
        playTimeSeekBar.setProgress(editItem.flagF);
    }

    /**
     * Finds a `TimerDetailItem` in the provided list by its ID.
     *
     * @param items A list of `TimerDetailItem` objects.
     * @param id    The ID of the item to find.
     * @return The `TimerDetailItem` with the matching ID, or `null` if no such item is found.
     */
    private TimerDetailItem findItemById(ArrayList<TimerDetailItem> items, String id) {
        // A null ID means no timer to edit, and onCreate then builds a new one.
        if (id == null) {
            return null;
        }
        for (TimerDetailItem item : items) {
            // The IDs match regardless of letter case.
            if (item.uuid.equalsIgnoreCase(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Wraps a string in HTML font tags to set the display color to gray.
     *
     * @param content The string to be colored.
     * @return The HTML-formatted string with the gray font color applied.
     */
    private String wrapInGrayFont(String content) {
        // Only the colour changes. The text is not escaped, so content must not contain HTML of
        // its own.
        return "<font color=\"#d9dce3\">" + content + "</font>";
    }

    /**
     * Returns the name of the given day of the week.
     *
     * @param day An integer in the range [1, 7], where 1 represents Monday and 7 represents Sunday.
     * @return The name of the given day of the week, or an empty string for any other value.
     */
    private String getWeekdayName(int day) {
        // The switch expects 1 for Monday through 7 for Sunday. Any other value gives an empty
        // string.
        int resourceId;
        switch (day) {
            case 1:
                resourceId = R.string.TIMER_Monday;
                break;
            case 2:
                resourceId = R.string.TIMER_Tuesday;
                break;
            case 3:
                resourceId = R.string.TIMER_Wednesday;
                break;
            case 4:
                resourceId = R.string.TIMER_Thursday;
                break;
            case 5:
                resourceId = R.string.TIMER_Friday;
                break;
            case 6:
                resourceId = R.string.TIMER_Saturday;
                break;
            case 7:
                resourceId = R.string.TIMER_Sunday;
                break;
            default:
                return "";
        }
        return getString(resourceId);
    }

    /**
     * Binds the UI elements in the activity_timer_fm layout to their respective Java objects,
     * and sets event listeners for interactions with these elements.
     */
    private void bindViews() {
        // Get references to UI elements from the XML layout.
        rootLayout = findViewById(R.id.activity_timer_fm_layoutRoot);
        timeButton = (ImageButton) findViewById(R.id.activity_timer_fm_btnTime);
        weekButton = (ImageButton) findViewById(R.id.activity_timer_fm_btnWeekInfo);
        radioChannelsButton = (ImageButton) findViewById(R.id.activity_timer_fm_btnSelectRadioChannels);
        saveButton = (Button) findViewById(R.id.activity_timer_fm_btnSave);
        cancelButton = (Button) findViewById(R.id.activity_timer_fm_btnCancel);
        timeText = (TextView) findViewById(R.id.activity_timer_fm_tvTime);
        dayInfoText = (TextView) findViewById(R.id.activity_timer_fm_tvDayInfo);
        playTimeText = (TextView) findViewById(R.id.activity_timer_fm_tvPlayTime);
        radioChannelsText = (TextView) findViewById(R.id.activity_timer_fm_tvRadioChannels);
        playTimeText = (TextView) findViewById(R.id.activity_timer_fm_tvPlayTime);
        playTimeSeekBar = (SeekBar) findViewById(R.id.activity_timer_fm_seekBarPlayTime);
        // Add click listeners for interaction.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish(); // Go back on cancel.
            }
        });

        // The stored device IDs are passed so the background task keeps its own reference.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTimers(deviceIds); // Save timer information to Bluetooth device.
            }
        });

        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(); // Show a custom time setup popup when clicked.
            }
        });

        weekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRepeatPicker(); // Show a multi-select week popup when clicked.
            }
        });

        radioChannelsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFrequencyPicker(); // Show a popup to select frequencies when clicked.
            }
        });


        playTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String txt;
                // Zero minutes gets its own label rather than "0 minutes".
                if (progress == 0) {
                    txt = getString(R.string.sound_timer_play);
                } else {
                    txt = progress + getString(R.string.TIMER_SUN_minute);
                }
                playTimeText.setText(txt);
                // The cast keeps only the low 8 bits, so the seek bar's range has to fit a byte
                // for the stored minutes to match the UI.
                editItem.flagF = (byte)progress;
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
     * Save the timer settings to the Bluetooth device.
     *
     * @param deviceIds The Bluetooth device IDs to send the timer settings to.
     */
    private void saveTimers(final String[] deviceIds) {
        // Create a new timer list with the current timer settings.
        final ArrayList<TimerDetailItem> items = new ArrayList<>(timerItems);
        // Add the current edited timer to the list if it is a new timer.
        if (isNewItem) {
            items.add(editItem);
        }
        // Show the loading indicator to the user.
        showLoading(getString(R.string.txt_Loading));
        // Create an AsyncTask to perform operations in the background.
        AsyncTask<String, Void, Boolean> asyncTask = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                // Get the ConnectionManager instance.
                ConnectionManager conn = ConnectionManager.getInstance();

                // Send the timer settings packet to the Bluetooth device.
                byte[] packet = BulbCommands.buildTimerListPacket(items);
                // The timer list goes out before the clock sync, and the sleeps space the two
                // sends apart.
                conn.sendSplitDataToAll(deviceIds, packet);
                // Pause for a brief moment.
                try {
                    // An interrupt is swallowed and the sequence carries on.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                // Synchronize the time with all Bluetooth devices.
                DeviceCommands.syncTime(deviceIds);
                // Wait a bit more.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                // Return true to indicate success.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Remove the loading indicator.
                activity.hideLoading();
                // If the operation was successful, return result to parent activity and close this activity.
                if (result) {
                    // Result code 1 tells the caller the timers were saved.
                    activity.setResult(1);
                    activity.finish();
                }

                super.onPostExecute(result);
            }
        };
        // Execute the AsyncTask.
        asyncTask.execute();
    }

    /**
     * Displays a popup for selecting the radio frequency of the timer.
     */
    private void showFrequencyPicker() {
        SelectChannelPopup popup = new SelectChannelPopup(activity) {
            @Override
            public void onChannelSelected(int channel) {
                // The highest byte goes to flagB and the lowest to flagE, the reverse of the read
                // order in updateChannelDisplay.
                byte[] channelBytes = ByteUtils.intToBytesLE(channel);
                editItem.flagB = channelBytes[3];
                editItem.flagC = channelBytes[2];
                editItem.flagD = channelBytes[1];
                editItem.flagE = channelBytes[0];
                float frequency = (channel / 1000f);
                radioChannelsText.setText(frequency + "MHz");
            }
        };
        popup.show(rootLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Displays a multi-select week popup and sets the repeat weekdays of the timer
     * based on the user's selection.
     */
    private void showRepeatPicker() {
        // Create a list of CommandResult objects to represent the weekdays
        ArrayList<CommandResult> list = new ArrayList<>();
        // Get the weekdays that are currently set in the timer.
        boolean[] arrayDayOfWeek = editItem.getWeekdays();
        // Create a CommandResult object for each weekday and set its selected attribute based on
        // whether or not the corresponding weekday is set in the timer.
        for (int i = 1; i <= 7; i++) {
            // Weekday values run from 1 (Monday) to 7 (Sunday), while the weekday array is
            // 0-based. Hence the i - 1.
            final CommandResult item = new CommandResult(i, getWeekdayName(i));
            item.setSelected(arrayDayOfWeek[i - 1]);
            list.add(item);
        }

        ValueMultiPicker popup = new ValueMultiPicker(getActivityBase()) {
            @Override
            public void onConfirm(ArrayList<CommandResult> result) {
                // Mark the selected weekdays and set them in the timer.
                int h = editItem.hour;
                int m = editItem.minute;
                // Days left unselected stay false. Confirming with nothing selected clears every
                // weekday, and refreshTimerInfo then shows a one-off date instead.
                boolean[] week = new boolean[7];
                for (CommandResult item : result) {
                    // This relies on every value being in 1..7, as built in the loop above.
                    week[item.value - 1] = true;
                }
                editItem.setTimeAndWeekdays(h, m, week);
                // Refresh the timer information UI elements based on the new settings.
                refreshTimerInfo(editItem);
            }
        };
        popup.setTitle(getString(R.string.TIMER_EditRepeat));
        popup.setItems(list);
        popup.showPopup(rootLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Displays a popup for selecting the time.
     * The selected time is then set for the current timer, and the timer information is refreshed.
     */
    private void showTimePicker() {
        TimerPickerPopup popup = new TimerPickerPopup(getActivityBase()) {
            @Override
            public void onTimeSelected(int hour, int minute) {
                editItem.setTime(hour, minute);
                refreshTimerInfo(editItem);
            }
        };
        popup.setTime(editItem.hour, editItem.minute);
        popup.showPopup(rootLayout, Gravity.CENTER, 0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_fm);

        // Get the Intent that started the activity.
        Intent intent = getIntent();

        // Get the list of device IDs from the Intent's extra string array list.
        ArrayList<String> deviceList = intent.getStringArrayListExtra("DeviceUniIDs");
        // The pre-sized array is filled in place by toArray.
        deviceIds = new String[deviceList.size()];
        deviceIds = deviceList.toArray(deviceIds);

        // Get the parcelable array list of TimerDetailItem objects from the Intent.
        timerItems = intent.getParcelableArrayListExtra("TimerItems");

        // Get the unique ID of the Timer item to edit from the Intent.
        String editUniID = intent.getStringExtra("EditUniID");

        // Find the Timer item in the array list that has the same ID as the edit timer item.
        editItem = findItemById(timerItems, editUniID);

        // Get a list of all channels.
        radioChannelList = FrequencyRepository.getAllFrequencies(activity);

        // If the Timer item is not found or is null, create a new Timer item with default values.
        if (editUniID == null || editItem == null) {
            // Create a new Timer item with default time values.
            editItem = TimerDetailItem.createAfterMinutes(2);
            // Default flag and command values for a new timer.
            editItem.flagA = 1;
            // A new timer starts with flagA 1 and command 3.
            editItem.command = 3;
            // Set the band flags to the frequency of the first channel in the list.
            if (radioChannelList.size() > 0) {
                byte[] channelBytes = ByteUtils.intToBytesLE(radioChannelList.get(0).value);
                editItem.flagB = channelBytes[3];
                editItem.flagC = channelBytes[2];
                editItem.flagD = channelBytes[1];
                editItem.flagE = channelBytes[0];
            }
            // This flag makes saveTimers append editItem, since it is not in timerItems.
            isNewItem = true;
        }
        // Exit the timer setup page if there is no active device connection.
        if (ConnectionManager.getInstance() == null) {
            Intent targetIntent = new Intent(getActivityBase(), DeviceListActivity.class);
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(targetIntent);
            getActivityBase().finish();
            return;
        }
        // Bind views to UI elements in the layout.
        bindViews();
        // Show the selected channel and play time.
        updateChannelDisplay();
        // Update the timer information displayed in the UI elements with the values from the edit timer item.
        refreshTimerInfo(editItem);
    }
}
