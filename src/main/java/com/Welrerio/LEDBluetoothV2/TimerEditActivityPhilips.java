/*
 * An Android screen for editing one scheduled timer that is shared by a group of lighting devices.
 * onCreate reads the device type, device IDs, minimum firmware version, wiring data and current
 * timer list from the launching Intent, then picks the timer to edit or creates one two minutes
 * ahead. Each popup (time, repeat days, mode) and the power switch changes editItem in place and
 * calls showItem to redraw it. Save sends the whole timer list to every device on a background
 * thread, syncs the device clocks, stores the list locally and closes with result 1. deviceType
 * decides which picker, display layout and packet builder is used.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Common.Logger;
import com.Welrerio.LEDBluetoothV2.Data.DefaultData;
import com.Welrerio.LEDBluetoothV2.Data.TimerDetailItemDao;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;
import com.Welrerio.LEDBluetoothV2.View.MySwitch;
import com.Welrerio.LEDBluetoothV2.UserControl.CctPicker;
import com.Welrerio.LEDBluetoothV2.UserControl.TimerModePicker;
import com.Welrerio.LEDBluetoothV2.UserControl.TimerModePickerPopup;
import com.Welrerio.LEDBluetoothV2.UserControl.TimerModeSimplePicker;
import com.Welrerio.LEDBluetoothV2.UserControl.TimerPickerPopup;
import com.Welrerio.LEDBluetoothV2.UserControl.ValueMultiPicker;
import com.Welrerio.LEDBluetoothV2.command.BulbCommands;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceCommands;
import com.Welrerio.LEDBluetoothV2.command.DeviceProtocol;
import app.bytes.ByteUtils;
import app.bytes.TimeFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;

import smb.android.controls.SMBActivityBase;

public class TimerEditActivityPhilips extends SMBActivityBase {

    /**
     * Holds this activity so the anonymous listeners and the AsyncTask callbacks can reach it.
     */
    TimerEditActivityPhilips activity = this;
    String[] deviceUniIds;
    int deviceType;
    /**
     * Defaults to 0xFF when the Intent has no version, so the legacy checks for type 21 (version
     * <= 4 or <= 5) are not taken in that case.
     */
    int minDeviceVersion = 0xFF;

    WiringStruct wiringStruct;
    ArrayList<TimerDetailItem> timerItems;
    /**
     * The timer being edited. If it came from timerItems it is the same object as the list
     * element, so edits show up in the list without copying it back.
     */
    TimerDetailItem editItem;
    // true when the edited timer is not yet part of timerItems
    boolean isNew = false;

    LinearLayout layoutRoot;
    Button btnCancel;
    Button btnSave;
    TextView tvTitle;
    TextView tvTime;
    TextView tvDayInfo;
    TextView tvRgbLabel;
    TextView tvWWInfo;
    TextView tvPowerInfo;
    MySwitch switchPower;
    SwitchCompat switchPowerCompat;
    TextView tvRunMode;
    TextView tvStaticColor;
    LinearLayout layoutToModeInfo;
    LinearLayout layoutMode;

    /**
     * Must run after setContentView. It hides the colour labels until updateModeInfo decides to
     * show them, and it wires every click handler.
     */
    public void bindViews() {
        layoutRoot = findViewById(R.id.activity_timer_edit_layoutRoot);
        btnCancel = findViewById(R.id.activity_timer_edit_btnCancel);
        btnSave = findViewById(R.id.activity_timer_edit_btnSave);
        tvTitle = findViewById(R.id.activity_timer_edit_tvTitle);
        tvTime = findViewById(R.id.activity_timer_edit_tvTime);
        tvDayInfo = findViewById(R.id.activity_timer_edit_tvDayInfo);
        tvPowerInfo = findViewById(R.id.activity_timer_edit_tvPowerInfo);
        switchPower = findViewById(R.id.activity_timer_edit_switchPower);
        switchPowerCompat = findViewById(R.id.switch_power);
        tvRunMode = findViewById(R.id.activity_timer_edit_tvRunMode);
        tvStaticColor = findViewById(R.id.activity_timer_edit_tvStaticColor);
        tvRgbLabel = findViewById(R.id.activity_timer_edit_tvRGBLable);
        tvWWInfo = findViewById(R.id.activity_timer_edit_tvWWInfo);
        layoutToModeInfo = findViewById(R.id.activity_timer_edit_layoutToModeInfo);
        layoutMode = findViewById(R.id.activity_timer_edit_layoutMode);
        tvStaticColor.setVisibility(View.GONE);
        tvRgbLabel.setVisibility(View.GONE);
        tvWWInfo.setVisibility(View.GONE);

        LinearLayout llTime = findViewById(R.id.activity_timer_edit_llTime);
        LinearLayout llWeek = findViewById(R.id.activity_timer_edit_WeekInfo);
        LinearLayout llModeChange = findViewById(
                R.id.activity_timer_edit_ll_ModeChange);

        switchPower.setOnCheckedChangeListener((buttonView, isChecked) ->
                onPowerChanged(buttonView, isChecked));

        llTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });

        llWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRepeatPicker();
            }
        });

        llModeChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Types 34, 50, 66 and 65 get the warm/cool picker, 245 and 247 the extended
                // colour picker, 227 the simple mode picker, and 225 and 226 get no picker. Every
                // other type gets the run-mode picker.
                if (deviceType != 34
                        && deviceType != 50
                        && deviceType != 66
                         && deviceType != 65) {
                    if (deviceType == 245 || deviceType == 247) {
                        showExtendedColorPicker();
                    } else if (deviceType == 225 || deviceType == 226) {
                        // these device types have no mode selection
                    } else if (deviceType == 227) {
                        showModePicker();
                    } else {
                        showRunModePicker();
                    }
                } else {
                    showCctPicker();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimerEditActivityPhilips.this.activity.finish();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTimers(deviceUniIds);
            }
        });
    }

    /**
     * Redraws the whole timer from item. Every edit callback calls it, so it must show the current
     * state without relying on earlier visibility changes.
     */
    private void showItem(TimerDetailItem item) {
        // Pads numbers to two digits, so a month of 3 shows as "03".
        DecimalFormat nf = new DecimalFormat("00");

        tvTime.setText(TimeFormatter.formatTime(activity, item.hour, item.minute));

        boolean[] weeks = item.getWeekdays();
        // A timer with no weekday set runs once and is shown as a date. The year is stored as an
        // offset from 2000, so a stored 25 shows as "2025".
        boolean isOnce = TimerDetailItem.noneTrue(weeks);
        if (isOnce) {
            tvDayInfo.setText(nf.format(item.year + 2000) + "-" +
                    nf.format(item.month) + "-" +
                    nf.format(item.day));
        } else {
            boolean isEveryday = TimerDetailItem.allTrue(weeks);
            if (isEveryday) {
                tvDayInfo.setText(getString(R.string.TIMER_Every_Day));
            } else {
                String info = "";
                // Index 0 is Monday and index 6 is Sunday. Unselected days are wrapped in grey
                // font tags and the string is parsed as HTML, so all seven days stay visible.
                for (int i = 0; i < weeks.length; i++) {
                    boolean b = weeks[i];
                    String day = "";
                    if (i == 0) {
                        day = getString(R.string.TIMER_Mo) + " ";
                    } else if (i == 1) {
                        day = getString(R.string.TIMER_Tu) + " ";
                    } else if (i == 2) {
                        day = getString(R.string.TIMER_We) + " ";
                    } else if (i == 3) {
                        day = getString(R.string.TIMER_Th) + " ";
                    } else if (i == 4) {
                        day = getString(R.string.TIMER_Fr) + " ";
                    } else if (i == 5) {
                        day = getString(R.string.TIMER_Sa) + " ";
                    } else if (i == 6) {
                        day = getString(R.string.TIMER_Su) + " ";
                    }
                    if (b) {
                        info = info + day;
                    } else {
                        info = info + dimText(day);
                    }
                }
                tvDayInfo.setText(Html.fromHtml(info));
            }
        }
        // A disabled timer hides the mode section entirely. Only an enabled timer shows its mode
        // details.
        if (!item.enabled) {
            switchPower.setChecked(false);
            layoutMode.setVisibility(View.GONE);
            tvPowerInfo.setText(R.string.TIMER_Will_Trun_OFF);
        } else {
            switchPower.setChecked(true);
            layoutMode.setVisibility(View.VISIBLE);
            tvPowerInfo.setText(R.string.TIMER_Will_Trun_ON);
            updateModeInfo(item);
        }
    }

    /**
     * The layout depends on item.command. 0 means no mode is set, 0x41 is a static colour or
     * level, and 0x42 is a warm/cool pair read from channelD and extra. Any other value is looked
     * up by id as a named mode or effect.
     */
    private void updateModeInfo(TimerDetailItem item) {
        if (item.command == 0) {
            layoutToModeInfo.setVisibility(View.INVISIBLE);
            if (deviceType == 225 || deviceType == 226) {
                layoutMode.setVisibility(View.GONE);
            }
        } else if (item.command == 0x41) {
            layoutToModeInfo.setVisibility(View.VISIBLE);
            tvStaticColor.setVisibility(View.VISIBLE);
            tvRgbLabel.setVisibility(View.VISIBLE);
            tvWWInfo.setVisibility(View.VISIBLE);
            tvRunMode.setVisibility(View.GONE);

            if (deviceType == 34
                    || deviceType == 50
                    || deviceType == 66 ) {
                tvStaticColor.setVisibility(View.GONE);
                tvRgbLabel.setVisibility(View.GONE);

                // Each byte is masked to 0..255 and scaled to 0..1. For example, channelA 0x80
                // gives 128/255 ≈ 0.502, which displays as 50%.
                float wwLevel = (item.channelA & 0xFF) / 255f;
                float cwLevel = (item.channelB & 0xFF) / 255f;

                String info = getString(R.string.TIMER_modeRunMode_CCT);

                // The string resource contains the placeholders {WW} and {CW}, which are replaced
                // with the rounded percentages.
                info = info.replace("{WW}", String.valueOf(Math.round(wwLevel * 100)) + "%");
                info = info.replace("{CW}", String.valueOf(Math.round(cwLevel * 100)) + "%");

                tvWWInfo.setText(info);
            } else if (deviceType == 65) {
                tvStaticColor.setVisibility(View.GONE);
                tvRgbLabel.setVisibility(View.GONE);

                // Single-channel devices show only channelA as a brightness percentage; channelB
                // and channelC are ignored.
                float level = (item.channelA & 0xFF) / 255f;

                String info = getString(R.string.txt_brightness) +
                        String.valueOf(Math.round(level * 100)) + "%";

                tvWWInfo.setText(info);
            } else if (deviceType == 227) {
                int argb = Color.rgb(item.channelA & 0xFF,
                        item.channelB & 0xFF,
                        item.channelC & 0xFF);
                int r = Color.red(argb);
                int g = Color.green(argb);
                int b = Color.blue(argb);
                // Only the exact triple (200,15,0) is drawn with a different swatch colour,
                // yellow. Any other colour is drawn as stored.
                if (r == 200 && g == 15 && b == 0) {
                    argb = Color.rgb(255, 255, 0);
                } else if (r == 255 && g == 255 && b == 255) {
                    argb = Color.rgb(255, 255, 255);
                }
                tvStaticColor.setBackgroundColor(argb);
                tvWWInfo.setText("");
            } else if (deviceType == 84 || deviceType == 5) {
                showWhiteInfo(item);
            } else {
                // Splits the RGB into HSV. V is shown as a brightness percentage, and the swatch
                // is drawn at full V so only hue and saturation show. For example, rgb(128,0,0)
                // shows "50%" on a pure red swatch.
                float hsv[] = new float[3];
                Color.colorToHSV(Color.rgb(item.channelA & 0xFF,
                                item.channelB & 0xFF,
                                item.channelC & 0xFF),
                        hsv);

                tvStaticColor.setText(String.valueOf(Math.round(hsv[2] * 100)) + "%");
                hsv[2] = 1;
                tvStaticColor.setBackgroundColor(Color.HSVToColor(hsv));

                // channelD carries the warm-white level, shown next to the RGB swatch.
                float wwLevel = (item.channelD & 0xFF) / 255f;
                tvWWInfo.setText(getString(R.string.TIMER_WW_Lable) + " " +
                        String.valueOf(Math.round(wwLevel * 100)) + "%");
            }
        } else if (item.command == 0x42) {
            layoutToModeInfo.setVisibility(View.VISIBLE);
            tvStaticColor.setVisibility(View.GONE);
            tvRgbLabel.setVisibility(View.GONE);
            tvWWInfo.setVisibility(View.VISIBLE);
            tvRunMode.setVisibility(View.GONE);

            float wwLevel = (item.channelD & 0xFF) / 255f;
            float cwLevel = (item.extra & 0xFF) / 255f;

            String info = getString(R.string.TIMER_modeRunMode_CCT);

            info = info.replace("{WW}", String.valueOf(Math.round(wwLevel * 100)) + "%");
            info = info.replace("{CW}", String.valueOf(Math.round(cwLevel * 100)) + "%");

            tvWWInfo.setText(info);
        } else {
            CommandResult cr;
            // Type 227 looks the command up in the effect table; every other type uses the mode
            // table.
            if (deviceType == 227) {
                cr = DefaultData.findEffectById(item.command, this.getActivityBase());
            } else {
                cr = DefaultData.findModeById(item.command, this.getActivityBase());
            }
            // An unknown command hides the info row and returns early, so the visibility of the
            // other views stays as it was before.
            if (cr == null) {
                layoutToModeInfo.setVisibility(View.INVISIBLE);
                return;
            }
            layoutToModeInfo.setVisibility(View.VISIBLE);
            tvStaticColor.setVisibility(View.GONE);
            tvRgbLabel.setVisibility(View.GONE);
            tvWWInfo.setVisibility(View.GONE);
            tvRunMode.setVisibility(View.VISIBLE);
            tvRunMode.setText(cr.message);
        }
    }

    /**
     * Picks one of four layouts, depending on whether the RGB part (HSV value > 0) and the
     * warm-white part (channelD > 0) are lit. When all channels are zero, black converts to hue 0,
     * saturation 0, so the swatch shows "0%" on a white background.
     */
    private void showWhiteInfo(TimerDetailItem item) {
        float hsv[] = new float[3];
        Color.colorToHSV(Color.rgb(item.channelA & 0xFF,
                        item.channelB & 0xFF,
                        item.channelC & 0xFF),
                hsv);
        boolean isRgbOn = hsv[2] > 0;
        float wwLevel = (item.channelD & 0xFF) / 255f;
        boolean isWwOn = wwLevel > 0;

        if (isRgbOn && isWwOn) {
            tvStaticColor.setText(String.valueOf(Math.round(hsv[2] * 100)) + "%");
            hsv[2] = 1;
            tvStaticColor.setBackgroundColor(Color.HSVToColor(hsv));
            tvWWInfo.setText(getString(R.string.TIMER_WW_Lable) + " " +
                    String.valueOf(Math.round(wwLevel * 100)) + "%");
        } else if (isRgbOn) {
            tvStaticColor.setText(String.valueOf(Math.round(hsv[2] * 100)) + "%");
            hsv[2] = 1;
            tvStaticColor.setBackgroundColor(Color.HSVToColor(hsv));
            tvWWInfo.setText("");
        } else if (isWwOn) {
            // Only the warm-white-only case hides the RGB views. The other cases rely on
            // updateModeInfo having made them visible just before.
            tvRgbLabel.setVisibility(View.GONE);
            tvStaticColor.setVisibility(View.GONE);
            tvWWInfo.setText(getString(R.string.TIMER_WW_Lable) + " " +
                    String.valueOf(Math.round(wwLevel * 100)) + "%");
        } else {
            tvStaticColor.setText(String.valueOf(Math.round(hsv[2] * 100)) + "%");
            hsv[2] = 1;
            tvStaticColor.setBackgroundColor(Color.HSVToColor(hsv));
            tvWWInfo.setText("");
        }
    }

    /**
     * A null id returns null, and so does no match. IDs are compared case-insensitively and the
     * first match wins.
     */
    private TimerDetailItem findItemByUniId(ArrayList<TimerDetailItem> items, String uniId) {
        if (uniId == null) {
            return null;
        }
        for (TimerDetailItem item : items) {
            if (item.uuid.equalsIgnoreCase(uniId)) {
                return item;
            }
        }
        return null;
    }

    private String dimText(String txt) {
        // Light-grey HTML font tag used by showItem for days that are not selected.
        return "<font color=\"#d9dce3\">" + txt + "</font>";
    }

    /**
     * Keys 1..7 map Monday..Sunday and match the codes built in showRepeatPicker. Any other key
     * gives an empty label.
     */
    private String weekdayName(int dayKey) {
        switch (dayKey) {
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
     * Keeps editItem's enabled flag in step with the switch, then redraws. Types 245 and 247 also
     * store command 1 when switched on and 0 when switched off.
     */
    private void onPowerChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            layoutMode.setVisibility(View.VISIBLE);
            editItem.setEnabled(true);
            if (deviceType == 245 || deviceType == 247) {
                editItem.command = (byte) 1;
            } else if (deviceType == 225 || deviceType == 226) {
                layoutMode.setVisibility(View.GONE);
            }
        } else {
            layoutMode.setVisibility(View.GONE);
            // Same legacy condition used when a new timer is created in onCreate. These devices
            // are disabled through setEnabledWithDefaults instead of setEnabled.
            if (deviceType == 21 && minDeviceVersion <= 4) {
                editItem.setEnabledWithDefaults(false);
            } else {
                editItem.setEnabled(false);
            }
            if (deviceType == 245 || deviceType == 247) {
                editItem.command = 0;
            }
        }
        showItem(editItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_edit_philips);

        // Falls back to type 0x14 if the caller sent no DeviceType.
        deviceType = getIntent().getIntExtra("DeviceType", 0x14);
        ArrayList<String> deviceIds = getIntent().getStringArrayListExtra("DeviceUniIDs");
        // DeviceUniIDs must be present in the Intent; a null list would throw here.
        deviceUniIds = deviceIds.toArray(new String[deviceIds.size()]);
        minDeviceVersion = getIntent().getIntExtra("MinDeviceVersion", 0xFF);
        wiringStruct = (WiringStruct) getIntent().getSerializableExtra("WiringStruct");

        timerItems = getIntent().getParcelableArrayListExtra("TimerItems");
        String editUniID = getIntent().getStringExtra("EditUniID");
        // An existing timer is matched by uuid. A missing id or no match creates a new one that is
        // added to the list only when saving.
        editItem = findItemByUniId(timerItems, editUniID);
        if (editUniID == null || editItem == null) {
            if (deviceType == 21
                    && minDeviceVersion <= 4) {
                // New timers start two minutes from now. Types 34 and 50 preset channelA to 0xFF
                // and channelB to 0, so the warm/cool picker opens at 100% and 0%.
                editItem = TimerDetailItem.createAfterMinutesWithoutSeconds(2);
            } else if (deviceType == 34
                    || deviceType == 50) {
                editItem = TimerDetailItem.createAfterMinutes(2);
                editItem.channelA = (byte) 0xFF;
                editItem.channelB = 0;
            } else {
                editItem = TimerDetailItem.createAfterMinutes(2);
            }
            isNew = true;
        }

        // Without a connection the screen goes back to the device list, clearing the stack above
        // it, and returns before any view is bound.
        if (ConnectionManager.getInstance() == null) {
            Intent intent = new Intent(getActivityBase(), DeviceListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivityBase().finish();
            return;
        }
        bindViews();
        showItem(editItem);
    }

    private void showCctPicker() {
        // Seeds the picker with the current warm (channelA) and cool (channelB) levels as 0..1
        // fractions. The callback overwrites all channels and the command code.
        float wwLevel = (editItem.channelA & 0xFF) / 255f;
        float cwLevel = (editItem.channelB & 0xFF) / 255f;

        CctPicker picker = new CctPicker(getActivityBase(), deviceType, wwLevel, cwLevel) {

            @Override
            public void sendValues(byte code,
                                   byte channelA,
                                   byte channelB,
                                   byte channelC,
                                   byte channelD) {
                editItem.setChannels(code, channelA, channelB, channelC, channelD);
                showItem(editItem);
            }
        };
        picker.setTitle(getString(R.string.TIMER_EditMode_Title));
        picker.showPopup(layoutRoot, Gravity.CENTER, 0, 0);
    }

    private void showExtendedColorPicker() {
        // This picker also returns an extra byte, which updateModeInfo reads as the cool level for
        // command 0x42.
        TimerModePickerPopup picker = new TimerModePickerPopup(getActivityBase(), deviceType) {

            @Override
            public void sendModeCommand(byte command,
                                        byte channelA,
                                        byte channelB,
                                        byte channelC,
                                        byte channelD,
                                        byte extra) {
                editItem.setChannelsWithExtra(command, channelA, channelB, channelC, channelD, extra);
                showItem(editItem);
            }
        };
        picker.setTitleText(getString(R.string.TIMER_EditMode_Title));
        picker.showPopup(layoutRoot, Gravity.CENTER, 0, 0);
    }

    /**
     * Builds seven entries with codes 1..7, preselected from the weekday array. On confirm a fresh
     * array is filled at index code-1, and hour and minute are kept. Confirming with nothing
     * selected makes a one-shot timer, which shows as a date.
     */
    private void showRepeatPicker() {
        ArrayList<CommandResult> items = new ArrayList<CommandResult>();
        boolean[] weeks = editItem.getWeekdays();
        for (int i = 1; i <= 7; i++) {
            CommandResult cr = new CommandResult(i, weekdayName(i));
            cr.setSelected(weeks[i - 1]);
            items.add(cr);
        }

        ValueMultiPicker picker = new ValueMultiPicker(this.getActivityBase()) {
            @Override
            public void onConfirm(ArrayList<CommandResult> selectedItems) {
                int hour = editItem.hour;
                int minute = editItem.minute;

                boolean[] selectedDays = new boolean[7];
                for (CommandResult selected : selectedItems) {
                    selectedDays[selected.code - 1] = true;
                }

                editItem.setTimeAndWeekdays(hour, minute, selectedDays);
                showItem(editItem);
            }
        };
        picker.setTitle(getString(R.string.TIMER_EditRepeat));
        picker.setItems(items);
        picker.showPopup(layoutRoot, Gravity.CENTER, 0, 0);
    }

    /**
     * Generic run-mode picker, also given wiringStruct. Its callback replaces the command and all
     * four channels.
     */
    private void showRunModePicker() {
        TimerModePicker picker = new TimerModePicker(getActivityBase(),
                deviceType, wiringStruct) {

            @Override
            public void sendValues(byte command,
                                   byte channelA,
                                   byte channelB,
                                   byte channelC,
                                   byte channelD) {
                editItem.setChannels(command, channelA, channelB, channelC, channelD);
                showItem(editItem);
            }
        };
        picker.setTitle("Select Mode");
        picker.showPopup(layoutRoot, Gravity.CENTER, 0, 0);
    }

    private void showModePicker() {
        TimerModeSimplePicker picker = new TimerModeSimplePicker(getActivityBase(),
                deviceType) {

            @Override
            public void sendValues(byte command,
                                   byte channelA,
                                   byte channelB,
                                   byte channelC,
                                   byte channelD) {
                editItem.setChannels(command, channelA, channelB, channelC, channelD);
                showItem(editItem);
            }
        };
        picker.setTitle("Select Mode");
        picker.showPopup(layoutRoot, Gravity.CENTER, 0, 0);
    }

    /**
     * Opens at the current time. The callback only changes hour and minute, so weekdays and mode
     * are kept.
     */
    private void showTimePicker() {
        TimerPickerPopup picker = new TimerPickerPopup(getActivityBase()) {
            @Override
            public void onTimeSelected(int hour, int minute) {
                editItem.setTime(hour, minute);
                showItem(editItem);
            }
        };
        picker.setTime(editItem.hour, editItem.minute);
        picker.showPopup(layoutRoot, Gravity.CENTER, 0, 0);
    }

    private void saveTimers(String[] deviceIds) {
        // Copies the list so a new timer can be appended without changing timerItems. An edited
        // existing timer is already in the list by reference.
        final ArrayList<TimerDetailItem> items = new ArrayList<>(timerItems);
        if (isNew) {
            items.add(editItem);
        }

        showLoading(getString(R.string.txt_Loading));
        // Sending and sleeping run off the UI thread. The task always returns TRUE, so the screen
        // closes once the waits finish.
        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                ConnectionManager cm = ConnectionManager.getInstance();
                // Legacy type 21 uses this limit of <= 5, not the <= 4 used elsewhere. It gets a
                // mapped command sent unsplit, then an adjusted time sync.
                if (deviceType == 21 && minDeviceVersion <= 5) {
                    byte[] cmd = DeviceProtocol.buildTimerCommandMapped(items);
                    Logger.debug("Set Time:" + ByteUtils.bytesToHex(cmd));
                    cm.sendDataToAll(deviceIds, cmd);
                    // Waits 500 ms between the timer packet and the clock sync so the two
                    // transmissions are sent apart.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    DeviceCommands.syncTimeAdjusted(deviceIds);
                } else if (deviceType == 245 || deviceType == 247) {
                    byte[] cmd = BulbCommands.buildTimerListPacket(items);
                    Logger.debug("Set Time:" + ByteUtils.bytesToHex(cmd));
                    cm.sendSplitDataToAll(deviceIds, cmd);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    DeviceCommands.syncTime(deviceIds);
                } else {
                    byte[] cmd = DeviceProtocol.buildTimerCommand(items);
                    Logger.debug("Set Time:" + ByteUtils.bytesToHex(cmd));
                    cm.sendSplitDataToAll(deviceIds, cmd);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    DeviceCommands.syncTime(deviceIds);
                }
                // A further second of waiting before the loading indicator is hidden and the
                // screen closes.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                return Boolean.TRUE;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                activity.hideLoading();
                if (result) {
                    // Types 245 and 247 skip the local database; all other types replace their
                    // stored timers.
                    if (deviceType != 245 && deviceType != 247) {
                        saveToDatabase(items);
                    }
                    // Result code 1 tells the caller the timers were sent.
                    activity.setResult(1);
                    activity.finish();
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * For each device this deletes its stored timers, relabels every item with that device id and
     * saves the list. The same objects are relabeled on each pass, so each save uses the label set
     * just before it.
     */
    private void saveToDatabase(ArrayList<TimerDetailItem> items) {
        TimerDetailItemDao dao = new TimerDetailItemDao(activity);
        for (String uniId : deviceUniIds) {
            dao.deleteByDeviceUniId(uniId);
            for (TimerDetailItem item : items) {
                item.label = uniId;
            }
            dao.saveAll(items);
        }
    }
}
