/*
 * Shows a list of CommandResult entries in a full-screen dimmed popup and hands the tapped entry
 * to a subclass through onItemSelected. The constructor inflates the layout and wires the
 * listeners. Callers then bind a list with setItems and open the window with show. Tapping a row
 * reports its index and entry and then closes the popup. Tapping the dimmed background or the
 * cancel button closes it without any callback. The popup field is null until show runs, so
 * dismissing before that does nothing.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.R;

import java.util.ArrayList;

import smb.android.controls.BaseControl;

public abstract class ActionSheet extends BaseControl
{
    public ActionSheet(Context context)
    {
        super(context);
        setContentView(R.layout.uc_pop_actionsheet);
        initViews();
    }

    /**
     * Created fresh by each show call, so dismiss and the cancel button only close the window
     * opened most recently.
     */
    PopupWindow popup;

    /**
     * The same list the adapter draws from, so a clicked row position indexes straight into it.
     */
    ArrayList<CommandResult> items;

    ActionSheetAdapter adapter;

    ListView listView;
    Button cancelButton;

    private void initViews()
    {
        cancelButton = (Button) getRootView().findViewById(R.id.uc_pop_actionsheet_btnCancel);
        listView = (ListView) getRootView().findViewById(R.id.uc_pop_actionsheet_lstView);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClicked(parent, view, position, id));
        // Clicks that land on the root view rather than on the list or the button close the sheet.
        getRootView().setOnClickListener(view -> onRootClicked(view));
        cancelButton.setOnClickListener(view -> onCancelClicked(view));
    }

    private void onItemClicked(AdapterView parent, View view, int position, long id)
    {
        // The subclass callback runs before dismiss, so it sees the sheet still showing.
        onItemSelected(position, items.get(position));
        dismiss();
    }

    private void onRootClicked(View view)
    {
        dismiss();
    }

    private void onCancelClicked(View view)
    {
        if (popup != null) {
            popup.dismiss();
        }
    }

    public void dismiss()
    {
        if (popup != null) {
            popup.dismiss();
        }
    }

    /**
     * 在subclass中实现
     */
    public abstract void onItemSelected(int index, CommandResult item);

    public void setItems(ArrayList<CommandResult> items)
    {
        this.items = items;
        adapter = new ActionSheetAdapter(getContext(), items);
        listView.setAdapter(adapter);
    }

    public void show(View anchor)
    {
        // Both sizes are MATCH_PARENT, so the window covers the whole screen, and the translucent
        // black background (alpha 200 of 255) dims what lies behind it.
        popup = new PopupWindow(getRootView(), WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Centered with zero offsets, so the anchor view only supplies the window to attach to,
        // not a position.
        popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    class ActionSheetAdapter extends BaseAdapter
    {
        private Context context;
        private ArrayList<CommandResult> items;

        /**
         * A row gets the grey highlight only when its index equals this value, and at -1 no row
         * matches.
         */
        private int selectedIndex = -1;

        public ActionSheetAdapter(Context context, ArrayList<CommandResult> items)
        {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public CommandResult getItem(int i)
        {

            return items.get(i);
        }

        @Override
        public long getItemId(int i)
        {

            // The row id is simply its position.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            CommandResult item = getItem(i);
            // Every call builds a new TextView instead of using the view passed in, and styles it
            // in code.
            TextView textView = new TextView(context);
            textView.setTextColor(Color.parseColor("#FF23a1ee"));

            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundColor(Color.parseColor(selectedIndex == i ? "#FFd9dce3" : "#00FFFFFF"));
            textView.setTextSize(20);
            // Converts 8 dp to pixels and truncates it to an int for equal padding on all four
            // sides.
            float p = App.dpToPx(8);
            textView.setPadding((int) p, (int) p, (int) p, (int) p);
            textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            // A null entry leaves the row without text.
            if (item != null) {
                textView.setText(item.message);
            }
            return textView;
        }
    }

}
