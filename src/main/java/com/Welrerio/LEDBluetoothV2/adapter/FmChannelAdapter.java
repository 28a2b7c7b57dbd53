/*
 * Shows one row per FM channel from the list passed in, with its frequency and name. The row whose
 * code equals the value set through setSelectedChannel is drawn in the light colour, and all other
 * rows use the normal colour. Rows are inflated on every getView call, so a new selection appears
 * once the list redraws.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.R;

import java.util.List;

public class FmChannelAdapter extends BaseAdapter {
    private List<CommandResult> channels;
    private Context context;
    LayoutInflater inflater;
    /**
     * Compared against each item's code. It stays 0 until set, so no row is highlighted unless
     * some channel has code 0.
     */
    int selectedChannel = 0;

    public FmChannelAdapter(Context context, List<CommandResult> channels){
        this.context = context;
        this.channels = channels;
        inflater  = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setSelectedChannel(int channel){
        this.selectedChannel = channel;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.uc_cell_fmchannel, null);

        TextView tvFrequency = view.findViewById(R.id.uc_cell_fmchannel_tvFrequency);
        TextView tvName = view.findViewById(R.id.uc_cell_fmchannel_tvName);

        CommandResult item = channels.get(position);
        // Both text views get the same colour, so the frequency and the name of a row are
        // highlighted together.
        int colorRes = selectedChannel == item.code ? R.color.ContentFontLightColor : R.color.ContentFontColor;
        tvFrequency.setTextColor(tvFrequency.getResources().getColor(colorRes));
        tvName.setTextColor(tvFrequency.getResources().getColor(colorRes));

        // The code is divided by 1000 as a float, so a code of 101500 shows as "101.5 MHz".
        tvFrequency.setText((float) item.code/1000 + " MHz");
        tvName.setText(item.message);


        return view;
    }


}
