/*
 * Popup list of CommandResult items that the user can multi-select, handing the chosen ones to the
 * subclass's onConfirm. The constructor inflates the layout and wires the buttons, while setItems
 * supplies the data by building a MultiSelectAdapter that tracks the selection; tapping a row
 * toggles it in that adapter. setItems must be called before confirm is pressed, because confirm
 * reads the selection from the adapter and only setItems assigns it. Both buttons close the popup
 * if showPopup has created one.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.adapter.MultiSelectAdapter;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.R;

import java.util.ArrayList;

import smb.android.controls.BaseControl;

public abstract class ValueMultiPicker extends BaseControl {
    PopupWindow popupWindow;

    ListView listView;
    Button cancelButton;
    Button confirmButton;
    TextView titleView;

    ArrayList<CommandResult> items;
    MultiSelectAdapter adapter;

    public abstract void onConfirm(ArrayList<CommandResult> items);

    /**
     * Each call replaces both the adapter and the click listener, so the earlier selection state
     * is dropped. The field holds the caller's list reference.
     */
    public void setItems(ArrayList<CommandResult> items) {
        this.items = items;
        adapter = new MultiSelectAdapter(getContext(), this.items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is passed straight to the adapter, which owns the selected /
                // unselected state.
                adapter.toggleItem(position);
            }
        });
    }

    public void setTitle(String title) { titleView.setText(title); }

    private void bindViews() {
        cancelButton = (Button)getRootView().findViewById(R.id.uc_pop_valueitem_multi_picker_btnCancel);
        confirmButton = (Button)getRootView().findViewById(R.id.uc_pop_valueitem_multi_picker_btnConfirm);
        listView = (ListView)getRootView().findViewById(R.id.uc_pop_valueitem_multi_picker_lstView);
        titleView = (TextView)getRootView().findViewById(R.id.uc_pop_valueitem_multi_picker_tvTitle);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) popupWindow.dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The subclass receives whatever the adapter reports as selected at the moment
                // confirm is pressed.
                onConfirm(adapter.getSelectedItems());
                if (popupWindow != null) popupWindow.dismiss();
            }
        });
    }

    /**
     * bindViews needs the layout set first, because it finds the list and the buttons under
     * getRootView.
     */
    public ValueMultiPicker(Context context) {
        super(context);
        setContentView(R.layout.uc_pop_valueitem_multi_picker);
        bindViews();
    }

    public void showPopup(View v, int gravity, int x, int y) {
        popupWindow = new PopupWindow(getRootView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // Semi-opaque black backdrop with alpha 0xC8 (200), behind a new full-screen, focusable
        // window.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#C8000000")));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(v, gravity, x, y);
    };
}
