package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Data.FrequencyRepository;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.Model.RGBCWSpeakerBulbStateInfo;
import com.Welrerio.LEDBluetoothV2.adapter.FmChannelAdapter;
import com.Welrerio.LEDBluetoothV2.command.BulbCommands;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.FMChannelScanner;
import com.Welrerio.LEDBluetoothV2.command.OperationResult;
import com.oblevik.core.BLEPeripheralClient;

import java.util.ArrayList;
import java.util.List;

import smb.android.controls.SMBActivityBase;

/**
 * FM radio of a sound bulb: lists the stored stations, scans the first device for stations and
 * tunes every device to the tapped one. Started for result (12) by TabSoundBulbActivity; returns
 * result 1 with the bulb state under "DevStateInfo".
 */
public class FMRadioActivity extends SMBActivityBase implements FMChannelScanner.FMScanListener {
    String[] deviceUniIDs;
    RGBCWSpeakerBulbStateInfo stateInfo;
    List<CommandResult> channels;
    FmChannelAdapter adapter;
    FMChannelScanner scanner;
    int selectedChannel = 0;
    Button scanButton;
    TextView signalView;
    ListView listView;

    private void showChannels(List<CommandResult> items) {
        channels = items;
        adapter = new FmChannelAdapter(this, channels);
        adapter.setSelectedChannel(selectedChannel);
        listView.setAdapter(adapter);
    }

    /** Reads the device's station list and current station; both are kept in the local list. */
    private void loadDeviceChannels() {
        new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected Object[] doInBackground(Void... params) {
                BLEPeripheralClient client = ConnectionManager.getInstance().getClient(deviceUniIDs[0]);
                if (client == null) return null;
                return new Object[]{BulbCommands.queryIntList(client), BulbCommands.queryVersion(client)};
            }

            @Override
            protected void onPostExecute(Object[] results) {
                if (results == null || scanner != null) return;
                OperationResult<int[]> list = (OperationResult<int[]>) results[0];
                OperationResult<Integer> current = (OperationResult<Integer>) results[1];
                if (list.getCode() == 200 && list.getData() != null && list.getData().length > 0)
                    FrequencyRepository.addFrequencies(list.getData(), FMRadioActivity.this);
                if (current.getCode() == 200) selectedChannel = current.getData();
                showChannels(FrequencyRepository.getAllFrequencies(FMRadioActivity.this));
            }
        }.execute();
    }

    private void tune(final int frequency) {
        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean tuned = false;
                for (String id : deviceUniIDs) {
                    BLEPeripheralClient client = ConnectionManager.getInstance().getClient(id);
                    if (client == null) continue;
                    OperationResult<Boolean> r = BulbCommands.queryPowerStatus(client, frequency);
                    tuned |= Boolean.TRUE.equals(r.getData());
                }
                return tuned;
            }

            @Override
            protected void onPostExecute(Boolean tuned) {
                hideLoading();
                if (tuned) {
                    selectedChannel = frequency;
                    adapter.setSelectedChannel(frequency);
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    private void startScan() {
        BLEPeripheralClient client = ConnectionManager.getInstance().getClient(deviceUniIDs[0]);
        if (client == null) return;
        scanner = new FMChannelScanner(client);
        scanner.setListener(this);
        scanButton.setText(R.string.fm_scan_stop);
        showChannels(new ArrayList<CommandResult>());
        scanner.startScan();
    }

    private void endScan() {
        scanner = null;
        scanButton.setText(R.string.fm_scan);
        showChannels(FrequencyRepository.getAllFrequencies(this));
    }

    @Override
    public void onChannelFound(FMChannelScanner s, Integer channel) {
        channels.add(new CommandResult(channel, null));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSignalStrength(FMChannelScanner s, float strength) {
        signalView.setText(getString(R.string.fm_signal).replace("{Signal}", String.valueOf(strength)));
    }

    /** A finished scan replaces the enabled stations; stored names are kept. */
    @Override
    public void onScanFinished(FMChannelScanner s, ArrayList<Integer> found) {
        int[] frequencies = new int[found.size()];
        for (int i = 0; i < frequencies.length; i++) frequencies[i] = found.get(i);
        FrequencyRepository.clearEnabled(this);
        FrequencyRepository.addFrequencies(frequencies, this);
        endScan();
    }

    @Override
    public void onError() {
        endScan();
    }

    @Override
    public void onBackPressed() {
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
                if (scanner == null) {
                    startScan();
                } else {
                    scanner.abortScan();
                    endScan();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (scanner == null) tune(channels.get(position).code);
            }
        });

        showChannels(FrequencyRepository.getAllFrequencies(this));
        loadDeviceChannels();
    }
}
