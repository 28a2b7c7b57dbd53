/*
 * Lists custom lighting modes, one newly inflated row per mode, showing the mode's name, speed and
 * run-type label, and filling the colour view's slots from the mode's numbered colour items. The
 * list is supplied through setModes, and modes starts null, so setModes must run before the list
 * view asks for a count or a row. Each row's delete, edit, send and share buttons pass that row's
 * mode to the ModeActionListener registered through setModeActionListener. With no listener set,
 * clicks do nothing. The device type given at construction selects between two sets of run-type
 * labels and is handed to each row's colour view.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Data.CustomMode;
import com.Welrerio.LEDBluetoothV2.Data.DefaultData;
import com.Welrerio.LEDBluetoothV2.Data.ModeColorItem;
import com.Welrerio.LEDBluetoothV2.R;
import com.Welrerio.LEDBluetoothV2.View.Color16View;

import java.util.ArrayList;

public class CustomModeAdapter extends BaseAdapter {
    Context context;
    ArrayList<CustomMode> modes;
    LayoutInflater inflater;
    private int deviceType;

    /**
     * Callbacks for a row's four buttons. Each one receives the mode drawn in that row.
     */
    public interface ModeActionListener{
        void  onDelete(CustomMode data);

        void  onEdit(CustomMode data);

        void onSend(CustomMode data);

        void onShare(CustomMode data);
    }

    ModeActionListener listener;

    public CustomModeAdapter(Context context,int deviceType){
        this.context = context;
        this.deviceType = deviceType;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public CustomMode getItem(int position) {
        return modes.get(position);
    }

    /**
     * Stores the caller's list itself, so later changes to it show the next time rows are drawn.
     */
    public void setModes(ArrayList<CustomMode> modes){
        this.modes = modes;
    }

    public void setModeActionListener(ModeActionListener listener){
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return modes.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.uc_cell_custom_modelist, null);

        Color16View colorView = view.findViewById(R.id.uc_cell_custom_modelist_colorView1);
        TextView tvModeName = view.findViewById(R.id.uc_cell_custom_modelist_tvModeName);
        TextView tvModeType = view.findViewById(R.id.uc_cell_custom_modelist_tvModeType);
        TextView tvSpeed = view.findViewById(R.id.uc_cell_custom_modelist_tvSpeed);

        Button btnDelete = view.findViewById(R.id.uc_cell_custom_modelist_btnDelete);
        Button btnEdit = view.findViewById(R.id.uc_cell_custom_modelist_btnEdit);
        Button btnSend = view.findViewById(R.id.uc_cell_custom_modelist_btnSend);
        Button btnShare = view.findViewById(R.id.uc_cell_custom_modelist_btnShare);

        colorView.setDeviceType(deviceType);

        // A null entry keeps the layout's default texts and colours and attaches no button
        // handlers.
        final CustomMode mode = modes.get(position);
        if (mode != null) {
            tvModeName.setText(mode.getItemName());
            tvSpeed.setText(String.valueOf(mode.getSpeed()));

            // Device type 227 uses the GV_ label strings, and any other type uses the gradual,
            // transition and strobe strings. A run type that matches none of the three compared
            // values leaves the type label as inflated.
            if (deviceType == 227) {
                if (mode.getRunModeType() == DefaultData.defaultModeId) {
                    tvModeType.setText(R.string.GV_Mode_Dance);
                } else if (mode.getRunModeType() == DefaultData.jumpModeType) {
                    tvModeType.setText(R.string.GV_Mode_Flash);
                } else if (mode.getRunModeType() == DefaultData.strobeModeType) {
                    tvModeType.setText(R.string.GV_Mode_Strobe);
                }
            } else {
                if (mode.getRunModeType() == DefaultData.defaultModeId)
                    tvModeType.setText(R.string.txt_gradual);
                else if (mode.getRunModeType() == DefaultData.jumpModeType)
                    tvModeType.setText(R.string.txt_transition);
                else if (mode.getRunModeType() == DefaultData.strobeModeType)
                    tvModeType.setText(R.string.txt_Strobe);
            }

            // Color items are numbered from 1
            int[] colors = colorView.getColors();
            // Slot i takes the colour of item number i+1: slot 0 shows item 1 and slot 3 shows
            // item 4. A number with no item leaves that slot's existing colour.
            for (int i=0;i<colors.length;i++){
                ModeColorItem item = mode.findItem(i+1);
                if (item != null){
                    colorView.setItemColor(i,item.getColorInt());
                }
            }

            // Each handler captures this row's mode object, so a click reports the mode that was
            // bound when the row was drawn.
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onDelete(mode);
                    }
                }
            });

            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onEdit(mode);
                    }
                }
            });

            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onSend(mode);
                    }
                }
            });

            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onShare(mode);
                    }
                }
            });
        }

        // The share button is hidden on every row, including rows with a null mode, even though a
        // handler was attached above.
        btnShare.setVisibility(View.GONE);


        return view;
    }


}
