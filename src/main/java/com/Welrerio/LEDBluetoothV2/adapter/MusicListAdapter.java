/*
 * Shows MusicTrack entries as rows with title, artist, an mm:ss duration and a checkbox tied to
 * each track's selected flag. Checkbox changes write straight to the track objects, and
 * getCheckedItems later collects the flagged ones in list order.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Data.MusicTrack;
import com.Welrerio.LEDBluetoothV2.R;

import java.util.ArrayList;

public class MusicListAdapter extends BaseAdapter {

    ArrayList<MusicTrack> items;
    LayoutInflater inflater;
    Context context;

    public MusicListAdapter(Context context, ArrayList<MusicTrack> items) {
        this.items = items;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns a new list on each call; it is empty when no track is flagged.
     */
    public ArrayList<MusicTrack> getCheckedItems() {
        ArrayList<MusicTrack> ret = new ArrayList<>();
        for (MusicTrack track : this.items) {
            if (track.isSelected()) {
                ret.add(track);
            }
        }
        return ret;
    }

    /**
     * Takes milliseconds: for 754000, sec = 754 and min = 12, giving "12:34". Minutes are taken
     * modulo 60, so only the part within the hour is shown.
     */
    public String formatDuration(int duration) {
        int sec = duration / 1000;
        int min = sec / 60;
        return String.format("%02d:%02d", min % 60, sec % 60);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is not used, so each row gets its
        // own new listener.
        View view = inflater.inflate(R.layout.uc_music_item, null);
        TextView tvName = view.findViewById(R.id.uc_music_item_tvMusic_item_name);
        TextView tvSinger = view.findViewById(R.id.uc_music_item_tvMmusic_item_singer);
        TextView tvTime = view.findViewById(R.id.uc_music_item_tvMusic_item_time);
        CheckBox cbSelected = view.findViewById(R.id.uc_music_item_checkBox1);
        MusicTrack item = this.items.get(position);
        tvName.setText(item.getDisplayName());
        tvSinger.setText(item.getArtist());
        // The long duration is narrowed to int before formatting.
        tvTime.setText(this.formatDuration((int) item.getDuration()));
        // The checked state is applied before the listener is set, so binding does not change the
        // track's flag.
        cbSelected.setChecked(item.isSelected());
        cbSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only the track changes here; the box already shows the new state, so no redraw
                // is requested.
                item.setSelected(isChecked);
            }
        });
        return view;
    }
}
