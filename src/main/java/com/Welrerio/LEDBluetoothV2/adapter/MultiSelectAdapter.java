/*
 * Binds CommandResult objects to rows holding a name label and a checkbox. Checkbox taps and
 * toggleItem both write each object's selected flag, and getSelectedItems later collects the
 * flagged objects, so the selection survives rebuilding the rows.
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

import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.R;

import java.util.ArrayList;

/**
 * Lists CommandResult entries with a checkbox each. The selection lives in each item's selected
 * flag, not in the adapter, so it stays with the shared objects.
 */
public class MultiSelectAdapter extends BaseAdapter {

    /**
     * The same list the caller passed in, not a copy; getCount and getView read it on every call.
     */
    ArrayList<CommandResult> items;
    Context context;
    LayoutInflater inflater;

    public MultiSelectAdapter(Context context, ArrayList<CommandResult> items) {
        this.items = items;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public CommandResult getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Builds a new list on each call; it is empty when nothing is selected.
     */
    public ArrayList<CommandResult> getSelectedItems() {
        ArrayList<CommandResult> list = new ArrayList<>();
        for (CommandResult item : this.items) {
            // The result keeps list order.
            if (item.isSelected()) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Flips one item's flag and calls notifyDataSetChanged, so the rows are rebuilt with their
     * checkboxes matching the new state.
     */
    public void toggleItem(int position) {
        CommandResult item = getItem(position);
        if (item != null) {
            item.setSelected(!item.isSelected());
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not used, so no earlier listener
        // is attached to the checkbox set below.
        View view = inflater.inflate(R.layout.uc_cell_valueitem_multi, null);
        TextView tvName = view.findViewById(R.id.uc_cell_valueitem_multi_tvName);
        CheckBox chkSelect = view.findViewById(R.id.uc_cell_valueitem_multi_chkSelect);
        CommandResult item = this.items.get(position);
        tvName.setText(item.message);
        // The checked state is applied before the listener is attached, so binding does not write
        // back to the item.
        chkSelect.setChecked(item.isSelected());
        chkSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only the model changes here; the box already shows the new state, so no redraw
                // is requested.
                item.setSelected(isChecked);
            }
        });
        return view;
    }
}
