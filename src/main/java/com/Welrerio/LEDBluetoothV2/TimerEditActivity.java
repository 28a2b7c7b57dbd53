/*
 * Lets the user edit one timer entry for one or more devices, then writes the whole timer list to
 * them. onCreate reads the device type, device ids, minimum version, wiring and current timer list
 * from the launching Intent. It then picks the entry to edit by uuid or builds a new one, and
 * binds the views. Every picker callback and the power switch change the shared editItem field and
 * then call updateDisplay, which redraws the date, power and mode rows from it. saveTimer sends
 * the list on a background task, syncs device time, stores the list locally for most device types,
 * and finishes with result 1.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Common.Logger;
import com.Welrerio.LEDBluetoothV2.Data.DefaultData;
import com.Welrerio.LEDBluetoothV2.Data.TimerDetailItemDao;
import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.UserControl.CctPicker;
import com.Welrerio.LEDBluetoothV2.UserControl.TimerModePicker;
import com.Welrerio.LEDBluetoothV2.UserControl.ValueMultiPicker;
import com.Welrerio.LEDBluetoothV2.UserControl.TimerModeSimplePicker;
import com.Welrerio.LEDBluetoothV2.UserControl.TimerPickerPopup;
import com.Welrerio.LEDBluetoothV2.UserControl.TimerModePickerPopup;
import com.Welrerio.LEDBluetoothV2.View.MySwitch;
import com.Welrerio.LEDBluetoothV2.command.BulbCommands;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceCommands;
import com.Welrerio.LEDBluetoothV2.command.DeviceProtocol;
import app.bytes.ByteUtils;
import app.bytes.TimeFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;

import smb.android.controls.SMBActivityBase;

/**
 * Screen state lives in plain fields set once in onCreate; only editItem changes afterwards,
 * through the picker callbacks and the power switch.
 */
public class TimerEditActivity extends SMBActivityBase {
    /**
     * Lets the anonymous listener and AsyncTask classes below reach the activity without writing
     * TimerEditActivity.this.
     */
    TimerEditActivity self = this;
    int deviceType;
    String[] deviceUniIds;
    /**
     * Starts at 255 so a missing "MinDeviceVersion" extra never meets the "<= 4" or "<= 5" version
     * checks used when building and saving a timer.
     */
    int minVersion = 255;
    /**
     * True when no existing entry matched the edit uuid; saveTimer then appends editItem to the
     * list before sending.
     */
    boolean isNew = false;
    /**
     * When editing, this is the same object held in timerItems, so changes made here are already
     * part of the list that saveTimer copies.
     */
    TimerDetailItem editItem;
    WiringStruct wiring;
    /**
     * Full timer list passed in by the caller; saveTimer always sends all of it, not only the
     * edited entry.
     */
    ArrayList<TimerDetailItem> timerItems;

    LinearLayout layoutRoot;
    Button cancelButton;
    Button saveButton;
    TextView titleView;
    TextView timeView;
    ImageButton timeButton;
    TextView dayInfoView;
    ImageButton weekInfoButton;
    TextView powerInfoView;
    MySwitch powerSwitch;
    SwitchCompat switchPowerCompat;
    TextView runModeView;
    TextView staticColorView;
    TextView rgbLabelView;
    TextView wwInfoView;
    LinearLayout modeInfoLayout;
    ImageButton modeChangeButton;
    LinearLayout modeLayout;

    /**
     * Must run after setContentView, because every findViewById here depends on that layout.
     */
    public void initViews()
    {


        layoutRoot = (LinearLayout) findViewById(R.id.activity_timer_edit_layoutRoot);
        cancelButton = (Button) findViewById(R.id.activity_timer_edit_btnCancel);
        saveButton = (Button) findViewById(R.id.activity_timer_edit_btnSave);
        titleView = (TextView) findViewById(R.id.activity_timer_edit_tvTitle);
        timeView = (TextView) findViewById(R.id.activity_timer_edit_tvTime);
        timeButton = (ImageButton) findViewById(R.id.activity_timer_edit_btnTime);
        dayInfoView = (TextView) findViewById(R.id.activity_timer_edit_tvDayInfo);
        weekInfoButton = (ImageButton) findViewById(R.id.activity_timer_edit_btnWeekInfo);
        powerInfoView = (TextView) findViewById(R.id.activity_timer_edit_tvPowerInfo);
        powerSwitch = (MySwitch) findViewById(R.id.activity_timer_edit_switchPower);

        switchPowerCompat = (SwitchCompat) findViewById(R.id.switch_power);;
        runModeView = (TextView) findViewById(R.id.activity_timer_edit_tvRunMode);
        staticColorView = (TextView) findViewById(R.id.activity_timer_edit_tvStaticColor);
        rgbLabelView = (TextView) findViewById(R.id.activity_timer_edit_tvRGBLable);
        wwInfoView = (TextView) findViewById(R.id.activity_timer_edit_tvWWInfo);
        modeInfoLayout = (LinearLayout) findViewById(R.id.activity_timer_edit_layoutToModeInfo);
        modeChangeButton = (ImageButton) findViewById(R.id.activity_timer_edit_btnModeChange);
        modeLayout = (LinearLayout) findViewById(R.id.activity_timer_edit_layoutMode);

        // The three colour views start hidden; updateModeInfo shows them again only for a colour
        // (0x41) command.
        staticColorView.setVisibility(View.GONE);
        rgbLabelView.setVisibility(View.GONE);
        wwInfoView.setVisibility(View.GONE);


        // Every power toggle goes through onPowerChanged, which updates editItem and redraws the
        // screen.
        powerSwitch.setOnCheckedChangeListener((v, b) -> onPowerChanged(v,b));
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });
        weekInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRepeatPicker();
            }
        });
        // Picks the mode editor by deviceType: 0x22, 0x32, 0x42 and 0x41 get the CCT picker, 0xf5
        // and 0xf7 the timer-mode popup, 0xE1 and 0xE2 nothing, 0xE3 the simple picker, and all
        // others the full mode picker.
        modeChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(deviceType == 0x22 ||
                        deviceType == 0x32  ||
                        deviceType == 0x42 || deviceType == 0x41)
                {
                    showCctPicker();
                }
                else if(deviceType == 0xf5 || deviceType == 0xf7)
                    showTimerModePicker();
                else if(deviceType == 0xE1 || deviceType == 0xE2) {
                    // no mode selection for these devices
                }
                else  if(deviceType == 0xE3)
                {
                    showSimpleModePicker();
                }
                else
                    showModePicker();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.finish();
            }
        });
        // Saves to the ids read in onCreate; saveTimer receives them as a parameter and passes
        // them on to the send calls.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.saveTimer(deviceUniIds);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.activity_timer_edit);

        // Defaults to 20 when the extra is absent; the "DeviceUniIDs" list read next must be
        // present, since ids.size() is called on it.
        deviceType = getIntent().getIntExtra("DeviceType", 20);
        ArrayList<String> ids = getIntent().getStringArrayListExtra("DeviceUniIDs");
        deviceUniIds = new String[ids.size()];
        // toArray fills the presized array with every id in list order.
        deviceUniIds = ids.toArray(deviceUniIds);
        minVersion = getIntent().getIntExtra("MinDeviceVersion", 255);
        wiring = (WiringStruct)getIntent().getSerializableExtra("WiringStruct");
        timerItems = getIntent().getParcelableArrayListExtra("TimerItems");

        //Get editing timer item
        String editUniId = getIntent().getStringExtra("EditUniID");
        // Returns null for a null uuid as well, so the check below treats "no uuid" and "uuid not
        // found" the same way.
        editItem = findItemByUuid(timerItems, editUniId);
        if(editUniId == null || editItem == null)
        {
            isNew = true;
            // For device type 21 with firmware version 4 or lower, the new entry is built by
            // createAfterMinutesWithoutSeconds(2); all other types use createAfterMinutes(2).
            if(deviceType == 21 && minVersion <= 4) {
                editItem = TimerDetailItem.createAfterMinutesWithoutSeconds(2);
            }
            else
            {
                // For 0x22 and 0x32 a new entry starts with channelA 0xff and channelB 0x00, so a
                // colour command shows it as 100% and 0% in the CCT label.
                if(deviceType == 0x22 || deviceType == 0x32) {
                    editItem = TimerDetailItem.createAfterMinutes(2);
                    editItem.channelA = (byte)0xff;
                    editItem.channelB = (byte)0x00;
                }else
                    editItem = TimerDetailItem.createAfterMinutes(2);
            }
        }

        // Without a connection manager nothing can be sent. The screen returns to the device list,
        // clearing the activities above it, and stops before initViews, so no views are bound.
        if(ConnectionManager.getInstance() == null)
        {
            Intent intent = new Intent(getActivityBase(), DeviceListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivityBase().finish();
            return;
        }



        initViews();
        // Draws the screen once from the starting entry; after this, only the handlers call
        // updateDisplay.
        updateDisplay(editItem);
    }

    /**
     * Redraws every part of the screen from item, so any change to editItem shows up once this is
     * called again.
     */
    private void updateDisplay(TimerDetailItem item) {
        DecimalFormat format = new DecimalFormat("00");
        timeView.setText(TimeFormatter.formatTime(self, item.hour, item.minute));

        boolean[] weeksTrue = item.getWeekdays();

        // With no weekday selected, the timer is a one-off, so a date is shown instead. The year
        // is stored as an offset from 2000, and the "00" pattern pads single digits, e.g. month 3
        // shows as "03".
        if(TimerDetailItem.noneTrue(weeksTrue)) {
            dayInfoView.setText(format.format(item.year + 2000) + "-" + format.format(item.month) + "-" + format.format(item.day));
        }
        else if(TimerDetailItem.allTrue(weeksTrue)) {
            dayInfoView.setText(getString(R.string.TIMER_Every_Day));
        }
        else
        {
            // Builds an HTML string that shows selected days in normal text and unselected days
            // grayed out via grayText. Index 0 is Monday and index 6 is Sunday.
            String showWeek = "";
            for (int i = 0; i < weeksTrue.length; i++) {
                boolean isChecked = weeksTrue[i];
                String name = "";
                if (i == 0)
                    name = getString(R.string.TIMER_Mo) + " ";
                if (i == 1)
                    name = getString(R.string.TIMER_Tu) + " ";
                if (i == 2)
                    name = getString(R.string.TIMER_We) + " ";
                if (i == 3)
                    name = getString(R.string.TIMER_Th) + " ";
                if (i == 4)
                    name = getString(R.string.TIMER_Fr) + " ";
                if (i == 5)
                    name = getString(R.string.TIMER_Sa) + " ";
                if (i == 6)
                    name = getString(R.string.TIMER_Su) + " ";
                showWeek = isChecked ? (showWeek + name) : (showWeek + grayText(name));
            }

            dayInfoView.setText(Html.fromHtml( showWeek));
        }

        // A disabled timer hides the mode row entirely and skips updateModeInfo, so the mode text
        // may be stale until the timer is enabled again.
        if(!item.enabled)
        {
            powerSwitch.setChecked(false);
            modeLayout.setVisibility(View.GONE);
            powerInfoView.setText(R.string.TIMER_Will_Trun_OFF);
        }
        else
        {
            powerSwitch.setChecked(true);
            modeLayout.setVisibility(View.VISIBLE);
            powerInfoView.setText(R.string.TIMER_Will_Trun_ON);
            updateModeInfo(item);
        }
    }

    /**
     * Chooses what the mode row shows from item.command: 0x00 means no mode, 0x41 is a colour,
     * 0x42 is CCT, and any other value is looked up as a named mode.
     */
    private void updateModeInfo(TimerDetailItem item)
    {
        if(item.command == 0x00)
        {
            modeInfoLayout.setVisibility(View.INVISIBLE);
            // For 0xe1 and 0xe2, the whole mode row is also hidden when there is no command,
            // matching onPowerChanged.
            if(deviceType == 0xe1 ||
                    deviceType == 0xe2)
                modeLayout.setVisibility(View.GONE);
        }
        else if(item.command == 0x41) //Color
        {
            modeInfoLayout.setVisibility(View.VISIBLE);
            staticColorView.setVisibility(View.VISIBLE);
            rgbLabelView.setVisibility(View.VISIBLE);
            wwInfoView.setVisibility(View.VISIBLE);
            runModeView.setVisibility(View.GONE);

            if(deviceType == 0x22  ||
                    deviceType == 0x32 ||
                    deviceType == 0x42) {
                staticColorView.setVisibility(View.GONE);
                rgbLabelView.setVisibility(View.GONE);

                // Channels are read as unsigned with & 0xff and scaled to 0..1. For example,
                // channelA 0xff gives 1.0 and shows "100%", and channelB 0x80 (128) gives about
                // 0.502 and shows "50%".
                float ww = (item.channelA & 0xff) / 255.0f;
                float cw = (item.channelB & 0xff) / 255.0f;

                String wwLable = getString(R.string.TIMER_modeRunMode_CCT)
                        .replace("{WW}", Math.round(ww * 100) + "%")
                        .replace("{CW}", Math.round(cw * 100) + "%");
                wwInfoView.setText(wwLable);

            }
            else if(deviceType == 0x41) {
                staticColorView.setVisibility(View.GONE);
                rgbLabelView.setVisibility(View.GONE);
                // Only channelA is used here, shown as one brightness percentage.
                float ww = (item.channelA & 0xff) / 255.0f;
                wwInfoView.setText(getString(R.string.txt_brightness) + String.valueOf(Math.round(ww * 100)) + "%");
            }
            else if(deviceType == 0xe3)
            {
                // Builds a colour from the first three channels and shows it as a swatch only. An
                // exact (200,15,0) is shown as (255,255,0); the white case maps to itself.
                int c = Color.rgb(item.channelA & 0xff, item.channelB & 0xff, item.channelC & 0xff);
                int r = Color.red(c);
                int g = Color.green(c);
                int b = Color.blue(c);

                if(r==200 && g == 15 && b== 0)
                    c = Color.rgb(255,255,0);
                else if(r== 255 && g ==255 && b==255)
                    c = Color.rgb(255,255,255);

                staticColorView.setBackgroundColor(c);
                wwInfoView.setText("");
            }
            else if(deviceType == 0x54 || deviceType == 0x05)
            {
                updateWhiteInfo(item);
            }
            else {
                // The RGB channels are split into HSV. Value becomes the percent text, and the
                // swatch is drawn at full value so only hue and saturation show. For example,
                // (128,0,0) shows "50%" on a pure red swatch, and channelD gives the WW
                // percentage.
                float[] hsv = new float[3];
                Color.colorToHSV(
                        Color.rgb(
                                item.channelA & 0xff,
                                item.channelB & 0xff,
                                item.channelC & 0xff), hsv);
                staticColorView.setText(String.valueOf(Math.round(hsv[2] * 100)) + "%");
                hsv[2] = 1.0f;
                staticColorView.setBackgroundColor(Color.HSVToColor(hsv));
                float ww = (item.channelD &0xff) / 255.0f;
                wwInfoView.setText(getString(R.string.TIMER_WW_Lable) + " " + String.valueOf(Math.round(ww*100)) + "%");
            }
        }
        else if(item.command == 0x42) //CCT
        {
            modeInfoLayout.setVisibility(View.VISIBLE);
            staticColorView.setVisibility(View.GONE);
            rgbLabelView.setVisibility(View.GONE);
            wwInfoView.setVisibility(View.VISIBLE);
            runModeView.setVisibility(View.GONE);
            // For the CCT command, warm and cool come from channelD and extra, not from channelA
            // and channelB as in the 0x41 CCT branch above.
            float ww = (item.channelD & 0xff) / 255.0f;
            float cw = (item.extra & 0xff) / 255.0f;

            String wwLable = getString(R.string.TIMER_modeRunMode_CCT)
                    .replace("{WW}", Math.round(ww * 100) + "%")
                    .replace("{CW}", Math.round(cw * 100) + "%");
            wwInfoView.setText(wwLable);
        }
        else //Mode
        {
            CommandResult mode = null;
            // For 0xe3 the command byte is looked up as an effect, and for other types as a mode.
            // Both lookups use the activity for context.
            if(deviceType == 0xe3)
            {
                mode = DefaultData.findEffectById((byte)item.command, getActivityBase());
            }
            else
                mode = DefaultData.findModeById(item.command, getActivityBase());
            // An unknown id hides the info row and returns, leaving the other views as they were.
            if(mode == null)
            {
                modeInfoLayout.setVisibility(View.INVISIBLE);
                return;
            }
            modeInfoLayout.setVisibility(View.VISIBLE);
            staticColorView.setVisibility(View.GONE);
            rgbLabelView.setVisibility(View.GONE);
            wwInfoView.setVisibility(View.GONE);
            runModeView.setVisibility(View.VISIBLE);
            runModeView.setText(mode.message);
        }
    }

    /**
     * Used for 0x54 and 0x05. It splits the entry into RGB brightness (HSV value of channels A–C)
     * and white level (channelD), and shows whichever parts are non-zero.
     */
    private void updateWhiteInfo(TimerDetailItem item)
    {
        float[] hsv = new float[3];
        Color.colorToHSV(
                Color.rgb(
                        item.channelA & 0xff,
                        item.channelB & 0xff,
                        item.channelC & 0xff), hsv);
        float brightness = hsv[2];
        float temp = (item.channelD & 0xff) / 255.0f;

        // Both set: shows the RGB percent and swatch plus the WW percent. RGB only: the WW text is
        // cleared.
        if(brightness > 0 && temp > 0)
        {
            staticColorView.setText(String.valueOf(Math.round(hsv[2] * 100)) + "%");
            hsv[2] = 1.0f;
            staticColorView.setBackgroundColor(Color.HSVToColor(hsv));

            wwInfoView.setText(getString(R.string.TIMER_WW_Lable) + " " + String.valueOf(Math.round(temp*100)) + "%");
        }
        else if(brightness > 0)
        {
            staticColorView.setText(String.valueOf(Math.round(hsv[2] * 100)) + "%");
            hsv[2] = 1.0f;
            staticColorView.setBackgroundColor(Color.HSVToColor(hsv));

            wwInfoView.setText("");
        }
        else if(temp > 0)
        {
            // White only: the colour views are hidden, and they stay hidden until a later 0x41
            // redraw sets them visible again.
            rgbLabelView.setVisibility(View.GONE);
            staticColorView.setVisibility(View.GONE);
            wwInfoView.setText(getString(R.string.TIMER_WW_Lable) + " " + String.valueOf(Math.round(temp*100)) + "%");
        }
        else
        {
            // Both zero: shows a "0%" swatch, because value 0 gives 0% and the hue drawn at full
            // value comes from black.
            staticColorView.setText(String.valueOf(Math.round(hsv[2] * 100)) + "%");
            hsv[2] = 1.0f;
            staticColorView.setBackgroundColor(Color.HSVToColor(hsv));

            wwInfoView.setText("");
        }
    }

    /**
     * Linear search with a case-insensitive uuid match that returns the first hit. It returns null
     * when uuid is null or nothing matches.
     */
    private TimerDetailItem findItemByUuid(ArrayList<TimerDetailItem> source, String uuid)
    {
        if(uuid == null)
            return null;
        for(TimerDetailItem item:source)
        {
            if(item.uuid.equalsIgnoreCase(uuid))
                return item;
        }
        return null;
    }

    private String grayText(String text)
    {
        // Wraps text in a font tag with a light gray colour; it only has an effect because
        // updateDisplay passes the result through Html.fromHtml.
        return "<font color=\"#d9dce3\">" + text + "</font>";
    }

    // weekday: 1 = Monday ... 7 = Sunday
    private String weekdayName(int weekday)
    {
        int stringRes;
        // Any value outside 1..7 gives an empty string instead of failing.
        if(weekday == 1)
            stringRes = R.string.TIMER_Monday;
        else if(weekday == 2)
            stringRes = R.string.TIMER_Tuesday;
        else if(weekday == 3)
            stringRes = R.string.TIMER_Wednesday;
        else if(weekday == 4)
            stringRes = R.string.TIMER_Thursday;
        else if(weekday == 5)
            stringRes = R.string.TIMER_Friday;
        else if(weekday == 6)
            stringRes = R.string.TIMER_Saturday;
        else if(weekday == 7)
            stringRes = R.string.TIMER_Sunday;
        else
            return "";
        return getString(stringRes);
    }

    /**
     * Keeps editItem and the mode row in step with the switch, then redraws the whole screen.
     */
    private void onPowerChanged(CompoundButton buttonView, boolean isChecked)
    {
        if(isChecked)
        {
            modeLayout.setVisibility(View.VISIBLE);
            editItem.setEnabled(true);
            // For 0xf5 and 0xf7 the command byte itself carries the on/off state: 1 when enabled
            // and 0 when disabled, so updateModeInfo then shows the "no mode" state.
            if(deviceType == 0xf5 || deviceType == 0xf7)
                editItem.command = (byte)1;
            else if(deviceType == 0xE1 || deviceType == 0xE2)
                modeLayout.setVisibility(View.GONE);
        }
        else
        {
            modeLayout.setVisibility(View.GONE);
            // Type 21 with firmware version 4 or lower uses setEnabledWithDefaults(false) when
            // disabling; all other types use setEnabled(false).
            if(deviceType == 21 && minVersion <= 4)
                editItem.setEnabledWithDefaults(false);
            else
                editItem.setEnabled(false);
            if(deviceType == 0xf5 || deviceType == 0xf7)
                editItem.command = (byte)0;
        }
        updateDisplay(editItem);
    }

    private void showTimerModePicker()
    {
        // The popup reports a command with five channel bytes; setChannelsWithExtra writes them
        // all, including extra, into editItem.
        TimerModePickerPopup picker = new TimerModePickerPopup(getActivityBase(), deviceType) {
            @Override
            public void sendModeCommand(byte command, byte channelA, byte channelB, byte channelC, byte channelD, byte extra) {
                editItem.setChannelsWithExtra(command, channelA, channelB, channelC, channelD, extra);
                updateDisplay(editItem);
            }
        };
        picker.setTitleText(getString(R.string.TIMER_EditMode_Title));
        picker.showPopup(layoutRoot, Gravity.CENTER, 0,0);
    }

    private void showRepeatPicker()
    {
        // Builds seven entries with codes 1..7 (Monday..Sunday), each marked selected from weekday
        // array index code − 1.
        ArrayList<CommandResult> items = new ArrayList<>();
        boolean[] weeksTrue = editItem.getWeekdays();

        for(int i=1;i<=7;i++)
        {
            CommandResult r = new CommandResult(i, weekdayName(i));
            r.setSelected(weeksTrue[i-1]);
            items.add(r);
        }

        ValueMultiPicker picker = new ValueMultiPicker(getActivityBase()) {
            @Override
            public void onConfirm(ArrayList<CommandResult> data) {

                // Keeps the current time, because setTimeAndWeekdays sets time and weekdays
                // together.
                int hour = editItem.hour;
                int minute = editItem.minute;

                // Starts all days as false, so only the entries in data become selected. If data
                // is empty the timer becomes a one-off, and updateDisplay then shows a date.
                boolean[] weeksTrue = new boolean[7];
                for(CommandResult item: data)
                {
                    // Converts codes 1..7 back to array indexes 0..6; a code outside that range
                    // would throw.
                    weeksTrue[item.code - 1] = true;
                }

                editItem.setTimeAndWeekdays(hour, minute, weeksTrue);

                updateDisplay(editItem);
            }
        };
        picker.setTitle(getString(R.string.TIMER_EditRepeat));
        picker.setItems(items);
        picker.showPopup(layoutRoot, Gravity.CENTER, 0,0);
    }

    private void showModePicker()
    {
        // Gets the wiring from the Intent, and its callback writes the command plus four channels
        // into editItem.
        TimerModePicker picker = new TimerModePicker(getActivityBase(), deviceType, wiring) {
            @Override
            public void sendValues(byte command, byte channelA, byte channelB, byte channelC, byte channelD) {
                editItem.setChannels(command, channelA, channelB, channelC, channelD);
                updateDisplay(editItem);
            }
        };
        picker.setTitle("Select Mode");
        picker.showPopup(layoutRoot, Gravity.CENTER, 0,0);
    }

    private void showSimpleModePicker()
    {
        TimerModeSimplePicker picker = new TimerModeSimplePicker(getActivityBase(), deviceType) {
            @Override
            public void sendValues(byte command, byte channelA, byte channelB, byte channelC, byte channelD) {
                editItem.setChannels(command, channelA, channelB, channelC, channelD);
                updateDisplay(editItem);
            }
        };
        picker.setTitle("Select Mode");
        picker.showPopup(layoutRoot, Gravity.CENTER, 0,0);
    }

    private void showCctPicker()
    {
        // Seeds the picker with the current warm and cool levels, read as unsigned bytes and
        // scaled to 0..1, as in the CCT label.
        float ww = (editItem.channelA & 0xff) / 255.0f;
        float cw = (editItem.channelB & 0xff) / 255.0f;
        CctPicker picker = new CctPicker(getActivityBase(), deviceType, ww, cw) {
            @Override
            public void sendValues(byte command, byte channelA, byte channelB, byte channelC, byte channelD) {
                editItem.setChannels(command, channelA, channelB, channelC, channelD);
                updateDisplay(editItem);
            }
        };
        picker.setTitle(getString(R.string.TIMER_EditMode_Title));
        picker.showPopup(layoutRoot, Gravity.CENTER, 0,0);
    }

    private void showTimePicker()
    {
        TimerPickerPopup picker = new TimerPickerPopup(getActivityBase()) {
            @Override
            public void onTimeSelected(int hour, int minute) {


                editItem.setTime(hour, minute);

                updateDisplay(editItem);
            }
        };
        // Opens the picker at the entry's current time; the callback changes only hour and minute.
        picker.setTime(editItem.hour, editItem.minute);
        picker.showPopup(layoutRoot,Gravity.CENTER,0,0);
    }

    /**
     * Sends the whole timer list off the UI thread. On success it saves locally for most types,
     * returns result 1 to the caller, and closes the screen.
     */
    private void saveTimer(String[] uniIds)
    {
        // The copy keeps the caller's timerItems free of a new entry, but edited entries are the
        // same objects, so their changes are included.
        ArrayList<TimerDetailItem> items = new ArrayList<>(timerItems);
        if(isNew)
            items.add(editItem);

        // The loading indicator stays up until onPostExecute hides it.
        showLoading(getString(R.string.txt_Loading));
        AsyncTask<String, Void, Boolean> handle = new AsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                ConnectionManager manager = ConnectionManager.getInstance();
                // The packet builder and send call depend on device type and firmware version.
                // Each branch sends the timer packet, waits 500 ms, then sends a time sync to the
                // same ids.
                if(deviceType == 21 && minVersion <= 5)
                {
                    // For type 21 with version 5 or lower, one packet goes to every id through
                    // sendDataToAll; the other branches use sendSplitDataToAll.
                    byte[] sendData = DeviceProtocol.buildTimerCommandMapped(items);

                    Logger.debug("Set Time:" + ByteUtils.bytesToHex(sendData));
                    manager.sendDataToAll(uniIds, sendData);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {

                    }
                    // The older type-21 path syncs time with syncTimeAdjusted, while the other two
                    // use syncTime.
                    DeviceCommands.syncTimeAdjusted(uniIds);
                }
                else if(deviceType == 0xf5 || deviceType == 0xf7) {
                    byte[] sendData = BulbCommands.buildTimerListPacket(items);
                    Logger.debug("Set Time:" + ByteUtils.bytesToHex(sendData));
                    manager.sendSplitDataToAll(uniIds, sendData);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {

                    }
                    DeviceCommands.syncTime(uniIds);
                }
                else
                {
                    byte[] sendData = DeviceProtocol.buildTimerCommand(items);
                    Logger.debug("Set Time:" + ByteUtils.bytesToHex(sendData));
                    manager.sendSplitDataToAll(uniIds, sendData);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {

                    }
                    DeviceCommands.syncTime(uniIds);
                }
                // A further one-second pause before reporting done; an interrupted sleep is
                // ignored, and the task still returns true.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                // This is the only return, so onPostExecute always receives true unless an
                // exception ends the task first.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Runs on the UI thread, which is why view and finish calls are made here rather
                // than in doInBackground.
                self.hideLoading();
                if(result)
                {
                    // The 0xf5 and 0xf7 lists are only sent to the device and never stored
                    // locally.
                    if(deviceType != 0xf5 && deviceType != 0xf7)
                        saveToDatabase(items);
                    self.setResult(1);
                    self.finish();
                }
                super.onPostExecute(result);
            }
        };
        handle.execute();
    }

    /**
     * For each device id, replaces that device's stored timers with the full list. The label is
     * set to the current id on the shared item objects just before saveAll, so each save carries
     * its own device's label.
     */
    private void saveToDatabase(ArrayList<TimerDetailItem> items)
    {
        TimerDetailItemDao dao = new TimerDetailItemDao(self);
        for(String uniId : deviceUniIds) {
            // Deleting first makes the saved set match the sent list, so removed timers do not
            // remain in storage.
            dao.deleteByDeviceUniId(uniId);

            for (TimerDetailItem item : items)
                item.label = uniId;
            dao.saveAll(items);
        }
    }
}
