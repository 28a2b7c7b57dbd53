/*
 * Renders one row per timer showing the trigger time, an on/off label, a repeat line and an action
 * area. The action area's content is chosen from the item's command byte and the adapter's
 * deviceType. getView fills the common fields, then hands the same set of views to bindSoundInfo
 * for deviceType 245 and 247, or to bindModeInfo otherwise. bindSoundInfo falls back to
 * bindModeInfo, and bindModeInfo passes deviceType 84 and 5 on to bindRgbInfo. Each binder sets
 * the visibility of the color, label, warm-white and mode views itself, so the views left showing
 * depend on which branch ran. Channel bytes are masked with & 0xFF to turn a signed byte into 0 to
 * 255 before scaling to a percent.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.bytes.ByteUtils;
import app.bytes.TimeFormatter;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Data.DefaultData;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * One row per timer: time, on/off, repeat days and the action it switches to. How the action is
 * shown depends on deviceType and on the item's command byte.
 */
public class TimerDetailAdapter extends BaseAdapter {

    ArrayList<TimerDetailItem> timerItems;
    Context context;
    LayoutInflater inflater;
    /**
     * Pads each number to two digits, so 7 becomes "07"; it is used for the date shown when no
     * weekday is set.
     */
    DecimalFormat dateFormat;
    /**
     * Chooses among the sound, mode, CCT, brightness and RGB layouts of the action area.
     */
    int deviceType;
    int minDeviceVersion = 255;

    public TimerDetailAdapter(Context context, ArrayList<TimerDetailItem> items, int deviceType, int minDeviceVersion) {
        this.deviceType = deviceType;
        this.minDeviceVersion = minDeviceVersion;
        this.timerItems = items;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dateFormat = new DecimalFormat("00");
    }

    /**
     * Used for deviceType 245 and 247. Command 3 shows a play action, 0 and 2 hide the action
     * area, and any other command goes to bindModeInfo.
     */
    private void bindSoundInfo(TimerDetailItem item, View viewToMode, TextView tvStaticColor, TextView tvRGBLabel, TextView tvWWInfo, TextView tvRunMode, TextView tvPowerOn) {
        String info = "";
        byte command = item.command;
        if ((command == 3)) {
            tvStaticColor.setVisibility(View.GONE);
            tvRGBLabel.setVisibility(View.GONE);
            tvWWInfo.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the power label's space in the row.
            tvPowerOn.setVisibility(View.INVISIBLE);
            tvRunMode.setVisibility(View.VISIBLE);
            // A flagF above zero adds a minute count, so flagF 10 gives the play text, then "10",
            // then the minute text. A flagA other than 1 or 2 returns with tvRunMode visible and
            // its layout text unchanged.
            if (item.flagF > 0) {
                if (item.flagA == 1) {
                    info = context.getString(R.string.sound_timer_paly_fm) + item.flagF + context.getString(R.string.TIMER_SUN_minute);
                } else if (item.flagA == 2) {
                    info = context.getString(R.string.sound_timer_paly_ring) + item.flagF + context.getString(R.string.TIMER_SUN_minute);
                } else {
                    return;
                }
            } else {
                if (item.flagA == 1) {
                    info = context.getString(R.string.sound_timer_paly_fm);
                } else if (item.flagA == 2) {
                    info = context.getString(R.string.sound_timer_paly_ring);//响铃
                } else {
                    return;
                }
            }
            tvRunMode.setText(info);
        } else if ((command == 0) || (command == 2)) {
            // Hides the whole action area but keeps its space.
            viewToMode.setVisibility(View.INVISIBLE);
        } else {
            bindModeInfo(item, viewToMode, tvStaticColor, tvRGBLabel, tvWWInfo, tvRunMode, tvPowerOn);
        }
    }

    /**
     * Fills the action area from item.command. A command of 0 hides the area. 65 shows a color or
     * white level in a form chosen by deviceType. 0x42 shows warm and cold percents. 0xA1 and 0xA2
     * show a sunrise or sunset brightness ramp. Any other value is looked up as a named mode or
     * effect.
     */
    private void bindModeInfo(TimerDetailItem item, View viewToMode, TextView tvStaticColor, TextView tvRGBLabel, TextView tvWWInfo, TextView tvRunMode, TextView tvPowerOn) {
        String info = "";
        int ww = 0, cw = 0;
        byte command = item.command;
        if (command == 0) {
            viewToMode.setVisibility(View.INVISIBLE);
        } else if (command == 65) {
            tvStaticColor.setVisibility(View.VISIBLE);
            tvRGBLabel.setVisibility(View.VISIBLE);
            tvWWInfo.setVisibility(View.VISIBLE);
            tvRunMode.setVisibility(View.GONE);
            // These device types read channelA as warm and channelB as cold. A channelA of 128
            // gives 128 / 255 ≈ 0.502, shown as "50%".
            if ((deviceType == 34) || (deviceType == 50) || (deviceType == 66)) {
                tvStaticColor.setVisibility(View.GONE);
                tvRGBLabel.setVisibility(View.GONE);
                ww = item.channelA & 0xFF;
                cw = item.channelB & 0xFF;
                float wwF = (float) ww / 255f;
                float cwF = (float) cw / 255f;
                String sWW = String.valueOf(Math.round(wwF * 100)) + "%";
                // The {WW} and {CW} placeholders in the string resource are replaced with the two
                // percents.
                String wwCW = context.getString(R.string.TIMER_modeRunMode_CCT);
                info = wwCW.replace("{WW}", sWW).replace("{CW}", String.valueOf(Math.round(cwF * 100)) + "%");
            } else if (deviceType == 227) {

                // The color comes from channels A to C. One exact value, 200/15/0, is shown as
                // yellow, and pure white stays white.
                int color = Color.rgb(0xFF & item.channelA, 0xFF & item.channelB, 0xFF & item.channelC);
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);

                if (r == 200 && g == 15 && b == 0) {
                    color = Color.rgb(255, 255, 0);
                }else if(r == 255 && g == 255 && b == 255){
                    color = Color.rgb(255, 255, 255);
                }
                // This branch sets only the swatch color and no text; info stays empty, so the
                // warm-white line is cleared at the end.
                tvStaticColor.setBackgroundColor(color);
            } else if (deviceType == 65) {
                tvStaticColor.setVisibility(View.GONE);
                tvRGBLabel.setVisibility(View.GONE);
                // Only channelA is read and shown as a brightness percent; the color views are
                // hidden.
                ww = item.channelA & 0xFF;
                float wwF = (float) ww / 255f;
                info = this.context.getString(R.string.txt_brightness) + String.valueOf(Math.round(wwF * 100)) + "%";
            } else if ((deviceType == 84) || (deviceType == 5)) {
                this.bindRgbInfo(item, viewToMode, tvStaticColor, tvRGBLabel, tvWWInfo, tvRunMode, tvPowerOn);
                // Returns early so the tvWWInfo.setText below does not overwrite the text that
                // bindRgbInfo has set.
                return;
            } else {
                int red = item.channelA & 0xFF;
                int green = item.channelB & 0xFF;
                int blue = item.channelC & 0xFF;
                int color = Color.rgb(red, green, blue);
                // The HSV value gives the RGB brightness: rgb(128, 0, 0) has a value of about
                // 0.502, shown as "50%". The value is then forced to 1, so the swatch shows
                // rgb(255, 0, 0) at full brightness.
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                String rgbBrightness = String.valueOf(Math.round(hsv[2] * 100)) + "%";
                tvStaticColor.setText(rgbBrightness);
                hsv[2] = 1f;
                tvStaticColor.setBackgroundColor(Color.HSVToColor(hsv));
                // channelD holds the warm-white level here, shown after its label.
                ww = item.channelD & 0xFF;
                float wwF = (float) ww / 255f;
                info = this.context.getString(R.string.TIMER_WW_Lable) + " " + String.valueOf(Math.round(wwF * 100)) + "%";
            }
            tvWWInfo.setText(info);
        } else if ((command == (byte) 0x42)) {
            tvStaticColor.setVisibility(View.GONE);
            tvRGBLabel.setVisibility(View.GONE);
            tvWWInfo.setVisibility(View.VISIBLE);
            tvRunMode.setVisibility(View.GONE);
            int wwWarm = item.channelD & 0xFF;
            int wwCold = item.extra & 0xFF;
            float wwF = (float) wwWarm / 255f;
            float cwF = (float) wwCold / 255f;
            String sWW = String.valueOf(Math.round(wwF * 100)) + "%";
            String wwCW = this.context.getString(R.string.TIMER_modeRunMode_CCT);
            info = wwCW.replace("{WW}", sWW).replace("{CW}", String.valueOf(Math.round(cwF * 100)) + "%");
            tvWWInfo.setText(info);
        } else if ((command == (byte) 0xA1) || (command == (byte) 0xA2)) {
            tvStaticColor.setVisibility(View.GONE);
            tvRGBLabel.setVisibility(View.GONE);
            tvWWInfo.setVisibility(View.GONE);
            tvRunMode.setVisibility(View.VISIBLE);
            ByteUtils.bytesToShortLE(new byte[]{item.channelA, item.channelB});
            tvPowerOn.setVisibility(View.VISIBLE);
            // tvPowerOn is reused as the title here, replacing the ON text that getView set.
            tvPowerOn.setText((item.command == (byte) 0xA1) ? this.context.getString(R.string.TIMER_SUN_Title_Sunrise) : this.context.getString(R.string.TIMER_SUN_Title_Sunset));
            int startBr = item.channelB & 0xFF;
            int endBr = item.channelC & 0xFF;
            // Integer math truncates: a startBr of 128 gives 12800 / 255 = 50, shown as "50%".
            info = this.context.getString(R.string.str_Brightness) + ": " + (startBr * 100 / 255) + "%    →    " + (endBr * 100 / 255) + "%";
            tvRunMode.setText(info);
        } else {
            CommandResult mode = null;

            // For deviceType 227 the command is looked up as an effect, otherwise as a mode. An
            // unknown command hides the action area.
            if (deviceType == 227) {
                mode = DefaultData.findEffectById(command, this.context);
            } else {
                mode = DefaultData.findModeById(command, this.context);
            }

            if (mode == null) {
                viewToMode.setVisibility(View.INVISIBLE);
            } else {
                tvStaticColor.setVisibility(View.GONE);
                tvRGBLabel.setVisibility(View.GONE);
                tvWWInfo.setVisibility(View.GONE);
                tvRunMode.setVisibility(View.VISIBLE);
                info = mode.message;
                tvRunMode.setText(info);
            }
        }
    }

    /**
     * Shows the RGB and warm-white parts according to which are nonzero. When both are nonzero,
     * the swatch and the warm line both show. RGB alone clears the warm line, and warm alone hides
     * the swatch and its label. When both are zero, the swatch reads "0%". For black, colorToHSV
     * gives saturation 0, so raising the value to 1 draws the swatch white.
     */
    private void bindRgbInfo(TimerDetailItem item, View viewToMode, TextView tvStaticColor, TextView tvRGBLabel, TextView tvWWInfo, TextView tvRunMode, TextView tvPowerOn) {
        int red = item.channelA & 0xFF;
        int green = item.channelB & 0xFF;
        int blue = item.channelC & 0xFF;
        int color = Color.rgb(red, green, blue);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        // rgbBr is the HSV value in the range 0 to 1, and wwBr is the channelD byte scaled to the
        // same range.
        float rgbBr = hsv[2];
        int wwInt = item.channelD & 0xFF;
        float wwBr = (float) wwInt / 255f;

        if ((rgbBr > 0) && (wwBr > 0)) {
            String rgbBrightness = String.valueOf(Math.round(hsv[2] * 100)) + "%";
            tvStaticColor.setText(rgbBrightness);
            hsv[2] = 1f;
            tvStaticColor.setBackgroundColor(Color.HSVToColor(hsv));
            tvWWInfo.setText(context.getString(R.string.TIMER_WW_Lable) + " " + String.valueOf(Math.round(wwBr * 100)) + "%");
        } else if (rgbBr > 0) {
            String rgbBrightness = String.valueOf(Math.round(hsv[2] * 100)) + "%";
            tvStaticColor.setText(rgbBrightness);
            hsv[2] = 1f;
            tvStaticColor.setBackgroundColor(Color.HSVToColor(hsv));
            tvWWInfo.setText("");
        } else if (wwBr > 0) {
            tvRGBLabel.setVisibility(View.GONE);
            tvStaticColor.setVisibility(View.GONE);
            tvWWInfo.setText(context.getString(R.string.TIMER_WW_Lable) + " " + String.valueOf(Math.round(wwBr * 100)) + "%");
        } else {
            String rgbBrightness = String.valueOf(Math.round(hsv[2] * 100)) + "%";
            tvStaticColor.setText(rgbBrightness);
            hsv[2] = 1f;
            tvStaticColor.setBackgroundColor(Color.HSVToColor(hsv));
            tvWWInfo.setText("");
        }
    }

    /**
     * Unselected day names get this light gray font tag; the row text is later parsed with
     * Html.fromHtml.
     */
    private String wrapInGrayFont(String source) {
        return "<font color=\"#d9dce3\">" + source + "</font>";
    }

    @Override
    public TimerDetailItem getItem(int position) {
        return this.timerItems.get(position);
    }

    @Override
    public int getCount() {
        return this.timerItems.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call, so each view starts from the layout's default
        // visibility before the binders change it.
        View view = this.inflater.inflate(R.layout.uc_cell_timeritem2, null);
        TextView tvTime = view.findViewById(R.id.uc_cell_timeritem_tvTime);
        TextView tvPowerOn = view.findViewById(R.id.uc_cell_timeritem_tvPowerOn);
        TextView tvStaticColor = view.findViewById(R.id.uc_cell_timeritem_tvStaticColor);
        TextView tvRGBLabel = view.findViewById(R.id.uc_cell_timeritem_tvRGBLable);
        TextView tvWWInfo = view.findViewById(R.id.uc_cell_timeritem_tvWWInfo);
        TextView tvRunMode = view.findViewById(R.id.uc_cell_timeritem_tvRunMode);
        TextView tvDayInfo = view.findViewById(R.id.uc_cell_timeritem_tvDayInfo);
        LinearLayout layoutToMode = view.findViewById(R.id.uc_cell_timeritem_layoutToMode);
        TimerDetailItem item = this.timerItems.get(position);
        tvTime.setText(TimeFormatter.formatTime(this.context, item.hour, item.minute));
        // Shows ON or OFF from enabled; the sunrise/sunset branch may later replace this text.
        tvPowerOn.setText((item.enabled) ? context.getString(R.string.txt_ON) : context.getString(R.string.txt_OFF));
        // When no weekday is set, the row shows a date built from year + 2000, month and day, each
        // padded to two digits. When all seven days are set, it shows the every-day text.
        // Otherwise each day is listed.
        boolean noneTrue = TimerDetailItem.noneTrue(item.getWeekdays());
        boolean allTrue = TimerDetailItem.allTrue(item.getWeekdays());
        CharSequence weekdayText = "";
        if (noneTrue) {
            weekdayText = this.dateFormat.format(item.year + 2000) + "-" + this.dateFormat.format(item.month) + "-" + this.dateFormat.format(item.day);
        } else if (allTrue) {
            weekdayText = this.context.getString(R.string.TIMER_Every_Day);
        } else {
            weekdayText = "";
            boolean[] weekdays = item.getWeekdays();
            // Index 0 is Monday through index 6 Sunday. Each name keeps a trailing space, and days
            // that are off are grayed rather than dropped.
            for (int i = 0; i < weekdays.length; i++) {
                boolean selected = weekdays[i];
                String day = "";
                if (i == 0) {
                    day = this.context.getString(R.string.TIMER_Mo) + " ";
                } else if (i == 1) {
                    day = this.context.getString(R.string.TIMER_Tu) + " ";
                } else if (i == 2) {
                    day = this.context.getString(R.string.TIMER_We) + " ";
                } else if (i == 3) {
                    day = this.context.getString(R.string.TIMER_Th) + " ";
                } else if (i == 4) {
                    day = this.context.getString(R.string.TIMER_Fr) + " ";
                } else if (i == 5) {
                    day = this.context.getString(R.string.TIMER_Sa) + " ";
                } else if (i == 6) {
                    day = this.context.getString(R.string.TIMER_Su) + " ";
                }
                if (!selected) {
                    day = wrapInGrayFont(day);
                }
                weekdayText = weekdayText + day;
            }
            // The text is parsed only in this branch, since only the day list carries markup.
            weekdayText = Html.fromHtml(weekdayText.toString());
        }
        tvDayInfo.setText(weekdayText);
        // A disabled timer hides the action area, and no binder runs for it.
        if (!item.enabled) {
            layoutToMode.setVisibility(View.INVISIBLE);
        } else {
            layoutToMode.setVisibility(View.VISIBLE);
            if ((deviceType == 245) || (deviceType == 247)) {
                this.bindSoundInfo(item, layoutToMode, tvStaticColor, tvRGBLabel, tvWWInfo, tvRunMode, tvPowerOn);
            } else {
                this.bindModeInfo(item, layoutToMode, tvStaticColor, tvRGBLabel, tvWWInfo, tvRunMode, tvPowerOn);
            }
        }

        // Rows whose active flag is false fade to 0.4 alpha across all seven text views, whatever
        // the enabled flag is.
        float alpha = item.active ? 1f : 0.4f;
        tvTime.setAlpha(alpha);
        tvPowerOn.setAlpha(alpha);
        tvDayInfo.setAlpha(alpha);
        tvRGBLabel.setAlpha(alpha);
        tvRunMode.setAlpha(alpha);
        tvStaticColor.setAlpha(alpha);
        tvWWInfo.setAlpha(alpha);

        return view;
    }
}
