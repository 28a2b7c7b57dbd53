/*
 * Shows CommandResult entries as a single-choice list of radio buttons, keyed by each item's code
 * rather than its position. selectedId holds the choice. A radio tap only moves the choice, while
 * a tap on the row's image moves it and also reports the code to a RingSelectListener. Rows are
 * recycled, so getView reapplies the checked state, the listeners and the image visibility on
 * every bind.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.R;

import java.util.ArrayList;

public class RingSelectAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<CommandResult> items;
    /**
     * Code of the chosen item, not a list index. It starts at 1, so an item with code 1 shows as
     * chosen until another is picked.
     */
    private int selectedId = 1;
    private Context context;
    private RingSelectListener listener;

    public RingSelectAdapter(Context context, ArrayList<CommandResult> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Scans for the first item whose code equals selectedId and returns null if no item has that
     * code.
     */
    public CommandResult getSelectedItem() {
        for (CommandResult item : this.items) {
            if (item.code == this.selectedId) {
                return item;
            }
        }
        return null;
    }

    public void setOnRingSelectListener(RingSelectListener listener) {
        this.listener = listener;
    }

    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
        notifyDataSetChanged();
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
    public View getView(int position, View view, ViewGroup parent) {
        // Reuses convertView when one is given; everything below is reapplied because a recycled
        // row still carries the previous item's state.
        if (view == null) {
            view = inflater.inflate(R.layout.uc_cell_select_ring, null);
        }
        final CommandResult item = this.items.get(position);
        RadioButton radioButton = view.findViewById(R.id.uc_cell_ring_rbName);
        ImageView imageView = view.findViewById(R.id.uc_cell_ring_imageView);
        radioButton.setText(item.message);

        // The check is set in both branches so that a recycled row never keeps an old check mark.
        if (this.selectedId == item.code) {
            radioButton.setChecked(true);
        } else {
            radioButton.setChecked(false);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, an image tap changes nothing, not even the selection.
                if (RingSelectAdapter.this.listener != null) {
                    // The selection is stored and redrawn before the listener runs, so
                    // getSelectedItem called inside the callback already returns this item.
                    RingSelectAdapter.this.selectedId = item.code;
                    RingSelectAdapter.this.notifyDataSetChanged();
                    RingSelectAdapter.this.listener.onRingSelected(item.code);
                }
            }
        });
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RingSelectAdapter.this.selectedId = item.code;
                RingSelectAdapter.this.notifyDataSetChanged();
            }
        });

        // Items with code 0 get no image, so they can be chosen only through the radio button and
        // never reach the listener.
        if (item.code == 0) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        return view;
    }

    public interface RingSelectListener {
        void onRingSelected(int code);
    }
}
