/*
 * Shows a list of FM stations and switches between showing the stored ones and scanning for new
 * ones. A non-null scanner means a scan is running; the scan button and onBackPressed both depend
 * on this. While scanning, the list starts empty and grows with each channel found. A finished
 * scan saves what was found, and every end of a scan reloads the list from FrequencyRepository.
 * Before any views are set up, onCreate sends the user to the device list if ConnectionManager has
 * no instance.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Data.FrequencyRepository;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.Model.RGBCWSpeakerBulbStateInfo;
import com.Welrerio.LEDBluetoothV2.adapter.FmChannelAdapter;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.FMChannelScanner;
import com.oblevik.core.BLEPeripheralClient;

import java.util.ArrayList;
import java.util.List;

import smb.android.controls.SMBActivityBase;

/**
 * FM radio of a sound bulb: lists the stored stations and scans the first device for stations,
 * storing those found. Started for result (12) by TabSoundBulbActivity; returns
 * result 1 with the bulb state under "DevStateInfo".
 */
public class FMRadioActivity extends SMBActivityBase implements FMChannelScanner.FMScanListener {
    /**
     * Only the first id is used, to pick the BLE client to scan with.
     */
    String[] deviceUniIDs;
    RGBCWSpeakerBulbStateInfo stateInfo;
    List<CommandResult> channels;
    FmChannelAdapter adapter;
    /**
     * Created in startScan and set back to null in endScan; the button label follows the same two
     * steps.
     */
    FMChannelScanner scanner;
    Button scanButton;
    TextView signalView;
    ListView listView;

    /**
     * Each call makes a new adapter around items and keeps items as channels, so onChannelFound
     * adds to the list that is shown.
     */
    private void showChannels(List<CommandResult> items) {
        channels = items;
        adapter = new FmChannelAdapter(this, channels);
        listView.setAdapter(adapter);
    }

    private void startScan() {
        // If the first device has no client, nothing changes: no scanner is made and the button
        // keeps its label.
        BLEPeripheralClient client = ConnectionManager.getInstance().getClient(deviceUniIDs[0]);
        if (client == null) return;
        scanner = new FMChannelScanner(client);
        // The listener is set before startScan so that no early callback is missed.
        scanner.setListener(this);
        scanButton.setText(R.string.fm_scan_stop);
        showChannels(new ArrayList<CommandResult>());
        scanner.startScan();
    }

    private void endScan() {
        scanner = null;
        scanButton.setText(R.string.fm_scan);
        // The list always comes back from storage, so channels shown during an aborted or failed
        // scan disappear unless they were saved.
        showChannels(FrequencyRepository.getAllFrequencies(this));
    }

    @Override
    public void onChannelFound(FMChannelScanner s, Integer channel) {
        // The frequency becomes the item's code, and through the constructor its value too; the
        // item has no message text.
        channels.add(new CommandResult(channel, null));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSignalStrength(FMChannelScanner s, float strength) {
        // The first "{Signal}" placeholder in the string resource is replaced with the float's
        // text, for example "0.75".
        signalView.setText(getString(R.string.fm_signal).replace("{Signal}", String.valueOf(strength)));
    }

    /** A finished scan replaces the enabled stations; stored names are kept. */
    @Override
    public void onScanFinished(FMChannelScanner s, ArrayList<Integer> found) {
        int[] frequencies = new int[found.size()];
        // Each Integer is unboxed into the array that addFrequencies takes.
        for (int i = 0; i < frequencies.length; i++) frequencies[i] = found.get(i);
        // The enabled set is cleared first, so after this step only the frequencies of this scan
        // are enabled.
        FrequencyRepository.clearEnabled(this);
        FrequencyRepository.addFrequencies(frequencies, this);
        endScan();
    }

    @Override
    public void onError() {
        // Ends the scan without saving anything; the list falls back to the stored stations.
        endScan();
    }

    @Override
    public void onBackPressed() {
        // A running scan is stopped before the screen closes. The state handed back is the same
        // object that was read from the intent in onCreate.
        if (scanner != null) scanner.abortScan();
        Intent data = new Intent();
        data.putExtra("DevStateInfo", stateInfo);
        setResult(1, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fm_radio);
        deviceUniIDs = getIntent().getStringArrayExtra("DeviceUniIDs");
        stateInfo = (RGBCWSpeakerBulbStateInfo) getIntent().getSerializableExtra("DevStateInfo");

        // The return skips all view setup, so the view fields stay null on this path.
        if (ConnectionManager.getInstance() == null) {
            Intent intent = new Intent(this, DeviceListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        scanButton = findViewById(R.id.activity_fm_radio_btnScan);
        signalView = findViewById(R.id.activity_fm_radio_tvSignal);
        listView = findViewById(R.id.activity_fm_radio_listView);
        findViewById(R.id.activity_fm_radio_btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button starts a scan when none is running and aborts the current one
                // otherwise.
                if (scanner == null) {
                    startScan();
                } else {
                    scanner.abortScan();
                    endScan();
                }
            }
        });

        showChannels(FrequencyRepository.getAllFrequencies(this));
    }
}
