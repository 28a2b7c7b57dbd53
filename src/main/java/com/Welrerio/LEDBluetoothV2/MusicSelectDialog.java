/*
 * Each call to show scans for audio tracks again and shows them in a ListView inside an
 * AlertDialog. Confirm passes the adapter's checked items to the listener, and cancel just closes
 * the dialog. Nothing is kept between calls except the owner and the listener.
 */
package com.Welrerio.LEDBluetoothV2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import com.Welrerio.LEDBluetoothV2.Data.MusicScanner;
import com.Welrerio.LEDBluetoothV2.Data.MusicTrack;
import com.Welrerio.LEDBluetoothV2.adapter.MusicListAdapter;

import java.util.ArrayList;

/**
 * Lists the device's audio tracks with check boxes and hands the ticked ones to the listener.
 */
public class MusicSelectDialog {
    public interface OnSelectionConfirmedListener {
        void onSelectionConfirmed(ArrayList<MusicTrack> selectedList);
    }

    private final Context owner;
    private final OnSelectionConfirmedListener listener;

    /**
     * The owner is used both to scan for tracks and to build the dialog, so it must be a context
     * that can show an AlertDialog, such as an Activity.
     */
    public MusicSelectDialog(Context owner, OnSelectionConfirmedListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    public void show() {
        // scanMusic runs directly inside show, on the caller's thread, before the dialog appears.
        final MusicListAdapter adapter = new MusicListAdapter(owner, MusicScanner.scanMusic(owner));
        ListView listView = new ListView(owner);
        listView.setAdapter(adapter);
        new AlertDialog.Builder(owner)
                .setView(listView)
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is called only on confirm; it gets whatever getCheckedItems
                        // returns at that moment.
                        listener.onSelectionConfirmed(adapter.getCheckedItems());
                    }
                })
                .setNegativeButton(R.string.str_cancel, null)
                .show();
    }
}
