/*
 * Binds a list of timer entries to rows that show the trigger time, the days or date the timer
 * runs on, the light action and an optional sound. getView inflates a row for each position and
 * fills in the time and days itself. It then hands the light and sound parts to bindActionText,
 * which passes colour and mode commands on to bindRunMode. The adapter keeps the caller's list by
 * reference, not a copy, so changes the owner makes are seen on the next getView call. Inactive
 * entries are dimmed, not hidden.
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

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Data.DefaultData;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.R;

import app.bytes.ByteUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

//带语音功能的列表适配器
public class SpeakerTimerAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	ArrayList<TimerDetailItem> items;
	int minDeviceVersion = 255;
	int deviceType;
	DecimalFormat df;

	/**
	 * context must be able to supply the layout inflater service. items must not be null, because
	 * getCount and getView read it directly.
	 */
	public SpeakerTimerAdapter(Context context,ArrayList<TimerDetailItem> items,int deviceType, int minDeviceVersion) {
		this.deviceType = deviceType;
		this.minDeviceVersion = minDeviceVersion;
		this.items = items;
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Pads hour, minute, month and day to two digits, so 7 becomes "07".
		df = new DecimalFormat("00");
	}
	@Override
	public TimerDetailItem getItem(int position) {
		// A position outside the list makes ArrayList throw IndexOutOfBoundsException.
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		// Row ids are plain positions, so they are not stable when the list is edited.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = inflater.inflate(R.layout.uc_cell_timeritem_speaker, null);
		TextView tvTime = convertView
				.findViewById(R.id.uc_cell_timeritem_tvTime);
		TextView tvStaticColor = convertView
				.findViewById(R.id.uc_cell_timeritem_tvStaticColor);
		TextView txtRunMode = convertView
				.findViewById(R.id.uc_cell_timeritem_tvRunMode);
		TextView tvDays = convertView
				.findViewById(R.id.uc_cell_timeritem_tvDayInfo);

		TextView txtSoundMode = convertView
				.findViewById(R.id.uc_cell_timeritem_tvSoundMode);
		LinearLayout layoutLight = convertView.findViewById(R.id.layoutLight);
		LinearLayout layoutSound = convertView.findViewById(R.id.layoutSound);
		
		TimerDetailItem item = items.get(position);

		// The time reads as HH:mm, so hour 7 and minute 5 give 07:05.
		tvTime.setText(df.format(item.hour) + ":" + df.format(item.minute));

		// Which weekdays are selected decides the label: none selected, all selected, or a mix.
		boolean[] weekTemplate = item.getWeekdays();
		// No weekday set means a one-shot timer, so the stored date is shown instead. The year is
		// kept as an offset from 2000.
		if(TimerDetailItem.noneTrue(weekTemplate)){
			String dateStr = df.format(item.year+2000)+"-"+df.format(item.month)+"-"+df.format(item.day);
			tvDays.setText(dateStr);
		}else if(TimerDetailItem.allTrue(weekTemplate)){
			String content = context.getString(R.string.TIMER_Every_Day);
			tvDays.setText(content);
		}else{
			String content = "";
			// Index 0 is Monday through index 6 Sunday. Every day is listed, and the days the
			// timer skips are grayed with HTML font tags, so the text must go through
			// Html.fromHtml.
			for (int i = 0; i < weekTemplate.length; i++) {
				String cur = "";
				if (i == 0)
					cur = context.getString(R.string.TIMER_Mo) + " ";
				else if (i == 1)
					cur = context.getString(R.string.TIMER_Tu) + " ";
				else if (i == 2)
					cur = context.getString(R.string.TIMER_We) + " ";
				else if (i == 3)
					cur = context.getString(R.string.TIMER_Th) + " ";
				else if (i == 4)
					cur = context.getString(R.string.TIMER_Fr) + " ";
				else if (i == 5)
					cur = context.getString(R.string.TIMER_Sa) + " ";
				else if (i == 6)
					cur = context.getString(R.string.TIMER_Su) + " ";
				
				content += weekTemplate[i]?cur:grayFont(cur);
			}
			tvDays.setText(Html.fromHtml(content));
		}

		// This runs before the alpha step so that the dimming also covers the texts it sets.
		bindActionText(item,tvStaticColor, txtRunMode, txtSoundMode,layoutLight,layoutSound);
		
		// Inactive timers stay in the list but are dimmed to 40% opacity.
		float alpha = item.active ? 1f : 0.4f;
		tvTime.setAlpha(alpha);
		tvDays.setAlpha(alpha);
		txtRunMode.setAlpha(alpha);
		tvStaticColor.setAlpha(alpha);
		txtSoundMode.setAlpha(alpha);
		
		return convertView;
	}

	/**
	 * Fills the light action text from command and the sound row from the flag fields. The two
	 * halves are independent, so a row can show a light action, a sound, both, or neither.
	 */
	private void bindActionText(TimerDetailItem item, TextView tvStaticColor,
						   TextView txtRunMode, TextView txtSoundMode, LinearLayout layoutLight, LinearLayout layoutSound) {
		// 0x03 shows no light action, and 0x00 and 0x01 are plain off and on. Every other value is
		// a color or mode command.
		switch (item.command) {
		case 0x03:
			txtRunMode.setText("-");
			break;
		case 0x00:
			txtRunMode.setText(context
					.getString(R.string.TIMER_Will_Trun_OFF));
			break;
		case 0x01:
			txtRunMode.setText(context
					.getString(R.string.TIMER_Will_Trun_ON));
			break;
		default:
			bindRunMode(item,tvStaticColor,txtRunMode);
			break;
		}

		// flagA selects the sound: 0 none, 1 FM radio, 2 a ringtone. Any other value leaves the
		// sound row as inflated.
		int soundMode = item.flagA;
		if(soundMode==0){
			txtSoundMode.setText("-");
			// Hiding the sound row also hides the dash that was set just before it.
			layoutSound.setVisibility(View.GONE);
		}else if (soundMode == 1) {
			layoutSound.setVisibility(View.VISIBLE);
			//FM radio
			if(item.flagF > 0){
				// A positive flagF is a play duration in minutes. Zero shows the plain play label
				// instead.
				txtSoundMode.setText(context.getString(R.string.sound_timer_paly_fm) + ", "
						+item.flagF+context.getString(R.string.TIMER_SUN_minute) );
			}else{
				txtSoundMode.setText(context.getString(R.string.sound_timer_paly_fm) + ", "
						+ context.getString(R.string.sound_timer_play));
			}
		}else if (soundMode == 2) {
			layoutSound.setVisibility(View.VISIBLE);
			//Sounds: the ringtone id is built from the four sound bytes
			byte[] bytes = {item.flagE,item.flagD,item.flagC,item.flagB};
			// The four bytes go to bytesToIntLE in the order E, D, C, B. The result is used
			// directly as a position in the ringtone list, so it must be in range for that list.
			int ringtoneIndex = ByteUtils.bytesToIntLE(bytes);
			CommandResult soundData = DefaultData.getRingtones(context).get(ringtoneIndex);
			// The ringtone's display name is taken from the message field of the entry found.
			String soundName = soundData.message;
			if(item.flagF > 0){
				txtSoundMode.setText(soundName + ", "
						+item.flagF+context.getString(R.string.TIMER_SUN_minute));
			}else{
				txtSoundMode.setText(soundName + ", "
						+ context.getString(R.string.sound_timer_play));
			}
		}
	}


	/**
	 * Sets the run-mode text for commands other than on, off and none: an RGB swatch, a warm/cool
	 * percentage pair, or the name of a built-in mode.
	 */
	private void bindRunMode(TimerDetailItem item,TextView tvStaticColor,
			TextView txtRunMode)
	{
		// The swatch is hidden by default, and only an RGB command shows it.
		tvStaticColor.setVisibility(View.GONE);
		String display = "";
		switch (item.command) {
		case 0x41:
			display = "RGB:";
			tvStaticColor.setVisibility(View.VISIBLE);
			// Masking turns signed bytes into 0-255: (byte)0xC8 is -56, but 0xff&-56 is 200.
			tvStaticColor.setBackgroundColor(Color.rgb(0xff&item.channelA, 0xff&item.channelB,0xff&item.channelC));
			break;
		case 0x42:
			// Warm and cool white become percentages: 128/255 is 0.502, which rounds to 50%.
			float ww = ((float)(0xff&item.channelD)) / 255;
			float cw = ((float)(0xff&item.extra)) / 255;
			int percent_ww = Math.round(ww * 100);
			int percent_cw = Math.round(cw * 100);
			// The {WW} and {CW} placeholders in the resource text are replaced in turn, and a
			// placeholder that is missing is simply left out. With channelD 255 and extra 0, the
			// text reads 100% warm and 0% cool.
			display = context.getString(R.string.TIMER_modeRunMode_CCT);
			display = display.replace("{WW}", String.valueOf(percent_ww) + "%");
			display = display.replace("{CW}", String.valueOf(percent_cw) + "%");
			break;
		default:
			// Any other command is treated as a built-in mode id and shown by the message of the
			// matching entry.
			CommandResult mode = DefaultData.findModeById(item.command,context);
			// An unknown mode id returns early and leaves the run-mode text untouched.
			if(mode == null)
				return;

			display = mode.message;
			break;
		}
		txtRunMode.setText(display);
	}


	/**
	 * Wraps the text in a light grey font tag. The text only shows grey after it goes through
	 * Html.fromHtml.
	 */
	private String grayFont(String text){
		return  "<font color=\"#d9dce3\">" + text + "</font>";
	}
}
