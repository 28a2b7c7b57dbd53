/*
 * Feeds a list view with one row per countdown timer, in the order of the list passed in. Each
 * getView call inflates a new row and fills three fields: the time as a two-digit hour and minute,
 * an on/off label, and either an every-day label or a two-digit year-month-day date. The adapter
 * keeps the caller's list and reads it on each call, so changes to that list appear once the list
 * view redraws.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Data.CDTimer;
import com.Welrerio.LEDBluetoothV2.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class CDTimerAdapter extends BaseAdapter {
    Context context;
    ArrayList<CDTimer> timers;
    LayoutInflater inflater;

    int  deviceType;

    /**
     * Pads each number to at least two digits, so hour 7 and minute 5 give "07:05". Values with
     * more digits, such as a four-digit year, print in full.
     */
    DecimalFormat twoDigitFormat;
   public CDTimerAdapter(Context context, ArrayList<CDTimer> timers, int deviceType)
    {
        this.deviceType=deviceType;
        this.timers = timers;
        this.context = context;
        inflater  = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        twoDigitFormat = new DecimalFormat("00");
    }

    @Override
    public CDTimer getItem(int position) {
        return timers.get(position);
    }

    @Override
    public int getCount() {
        return timers.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs follow list order rather than the timer itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.uc_cell_cdtimeritem, null);

        TextView tvTime = view.findViewById(R.id.uc_cell_timeritem_tvTime);
        TextView tvPowerOn = view.findViewById(R.id.uc_cell_timeritem_tvPowerOn);
        TextView tvDayInfo = view.findViewById(R.id.uc_cell_timeritem_tvDayInfo);

        CDTimer item = timers.get(position);

        tvTime.setText(twoDigitFormat.format(item.getHour()) + ":" + twoDigitFormat.format(item.getMinute()));
        // isTurnOn true shows the ON label, false the OFF label.
        tvPowerOn.setText(item.isTurnOn()? context.getString(R.string.txt_ON) : context.getString(R.string.txt_OFF));

        // Every-day timers show only the label, with no date. Otherwise year, month and day are
        // joined with hyphens, so 2024, 3 and 9 give "2024-03-09".
        if (item.isEveryDay()){
            tvDayInfo.setText(context.getString(R.string.TIMER_Every_Day));
        }else{
            tvDayInfo.setText(twoDigitFormat.format(item.getYear()) + "-" + twoDigitFormat.format(item.getMonth()) + "-" + twoDigitFormat.format(item.getDay()));
        }

        return view;
    }


}
