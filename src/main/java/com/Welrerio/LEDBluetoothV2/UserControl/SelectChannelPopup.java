/*
 * Full-screen popup listing the frequencies that FrequencyRepository returns when the popup is
 * built. Tapping a row passes that entry's code to onChannelSelected and closes the popup. The
 * cancel and confirm buttons only close it. The popup field is null until show runs, so dismiss
 * does nothing before then.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.Welrerio.LEDBluetoothV2.Data.FrequencyRepository;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.R;
import com.Welrerio.LEDBluetoothV2.adapter.FmChannelAdapter;

import java.util.List;

import smb.android.controls.BaseControl;

public abstract class SelectChannelPopup extends BaseControl {

    PopupWindow popup;

    Button cancelButton;
    Button confirmButton;

    private ListView channelList;

    /**
     * Loaded once in initViews, so the list keeps what the repository held when the popup was
     * constructed.
     */
    private List<CommandResult> channels;

    public SelectChannelPopup(Context context) {
        super(context);
        setContentView(R.layout.uc_pop_select_channel);
        initViews();
    }

    private void initViews() {

        channelList = (ListView)getRootView().findViewById(R.id.pop_selecete_channel_listView);

        channels = FrequencyRepository.getAllFrequencies(getContext());
        FmChannelAdapter adapter = new FmChannelAdapter(getContext(),channels);
        channelList.setAdapter(adapter);

        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter is built from this same list, so row index i maps directly to
                // channels.get(i).
                onChannelSelected(channels.get(i).code);
                dismiss();
            }
        });

        cancelButton = (Button)getRootView().findViewById(R.id.pop_selecete_channel_btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        confirmButton = (Button)getRootView().findViewById(R.id.pop_selecete_channel_btnConfirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm only closes the popup, and a selection is delivered solely by tapping a
                // row.
                if (popup != null) {
                    dismiss();
                }
            }
        });
    }

    public void dismiss()
    {
        if(popup != null){
            popup.dismiss();
        }
    }

    public abstract void onChannelSelected(int channel);

    public void show(View anchor, int gravity, int x, int y)
    {
        popup = new PopupWindow(getRootView(), WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#C8000000")));
        // Outside touches do not close the popup, so it closes only through a row tap or a button.
        popup.setOutsideTouchable(false);
        popup.setFocusable(true);
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popup.showAtLocation(anchor, gravity, x, y);
    }


}
