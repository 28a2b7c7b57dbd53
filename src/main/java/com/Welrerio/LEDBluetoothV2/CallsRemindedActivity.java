/*
 * Edits the call-reminder setting of the selected bulbs. On open it reads the raw state of the
 * first selected device in the background and fills the switch, the sound-mode radios and the ring
 * label from fixed byte offsets. The user then changes these, and saving builds one effect frame
 * that is sent to every selected device. The fields soundType and ringId are shared by the read
 * path, the ring picker and the save path. The switch drives both the enabled text and the dimming
 * of the other controls.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Data.DefaultData;
import com.Welrerio.LEDBluetoothV2.UserControl.SelectRingPopup;
import com.Welrerio.LEDBluetoothV2.View.MySwitch;
import com.Welrerio.LEDBluetoothV2.command.BulbCommands;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.OperationResult;

import app.bytes.ByteUtils;

import java.util.ArrayList;

import smb.android.controls.SMBActivityBase;

/**
 * 来电提醒
 */
public class CallsRemindedActivity extends SMBActivityBase
{
    /**
     * Kept so the anonymous listeners and the popup can pass this activity as their context.
     */
    private CallsRemindedActivity activity = this;
    private View rootLayout;
    private TextView ringNameText;
    private ImageButton selectRingButton;

    private MySwitch enableSwitch;
    private TextView enableInfoText;
    private RadioGroup radioGroup;
    private RadioButton radioMode1,radioMode2,radioMode3;

    /**
     * Target devices from the intent; the state is read only from the first, but saves go to all
     * of them.
     */
    private String[] deviceUniIds;
    /**
     * 0 means mute and 0x02 means a ring from the list; it holds the raw value of state byte 8 and
     * is written back on save.
     */
    private int soundType = 0;
    /**
     * Ring number used when soundType is 0x02; stays 1 if the state read fails or reports mute.
     */
    private int ringId = 1;

    /**
     * 加载铃音设置信息
     */
    private void loadRingSetting()
    {
        // The dialog is hidden in onPostExecute whatever the result, so a failed read leaves the
        // defaults of the fields and initViews in place.
        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<Void, Void, OperationResult<byte[]>>()
        {
            @Override
            protected OperationResult<byte[]> doInBackground(Void... voids) {
                ConnectionManager manager = ConnectionManager.getInstance();
                // Reads only through the first device's client; 8000 is the timeout handed to the
                // request.
                return BulbCommands.requestRawState(manager.getClient(deviceUniIds[0]), 8000);
            }

            @Override
            protected void onPostExecute(OperationResult<byte[]> result)
            {
                hideLoading();
                // Only a 200 code with data applies the frame; any other result leaves the screen
                // unchanged without telling the user.
                if(result.getCode() == 200 && result.getData() != null){
                    applySettings(result.getData());
                }
            }
        }.execute();
    }

    /**
     * Only changes alpha, to 0.3 or back to 1. The radios stay selectable while dimmed; the ring
     * button is blocked by the switch check in showRingPicker instead.
     */
    private void setControlsEnabled(boolean isEnabled){
        if(!isEnabled){
            radioGroup.setAlpha(0.3f);
            selectRingButton.setAlpha(0.3f);
            ringNameText.setAlpha(0.3f);
        }else{
            radioGroup.setAlpha(1f);
            ringNameText.setAlpha(1f);
            selectRingButton.setAlpha(1f);
        }
    }

    /**
     * Reads the state frame by fixed offsets: byte 1 is the enable flag, byte 2 the sound mode,
     * byte 8 the sound type and bytes 9 to 12 the ring number. A frame shorter than 13 bytes
     * throws an index error here.
     */
    private void applySettings(byte[] settingData)
    {
        // Enabled state
        if(settingData[1] == 0){
            enableSwitch.setChecked(false);
            enableInfoText.setText(getString(R.string.editTimer_Disable));
            setControlsEnabled(false);
        }
        else{
            enableSwitch.setChecked(true);
            enableInfoText.setText(getString(R.string.editTimer_Enable));
            setControlsEnabled(true);
        }
        // Sound Mode
        if(settingData[2] == 0x01){
            radioMode1.setChecked(true);
        }else if(settingData[2] == 0x02){
            radioMode2.setChecked(true);
        }else if(settingData[2] == 0x03){
            radioMode3.setChecked(true);
        }

        // Ring select
        soundType = settingData[8] & 0xFF;
        // The four bytes are handed over from index 12 down to 9, mirroring the reversed order in
        // which saveSettings writes the ring bytes.
        ringId = ByteUtils.bytesToIntLE(new byte[]{settingData[12],settingData[11],settingData[10],settingData[9]});
        // Sound types other than 0 and 0x02 leave the ring label untouched, and so does a 0x02
        // ring id that no RING_NAME entry has.
        if(settingData[8] == 0){
            ringNameText.setText(getString(R.string.sound_mute));
        }
        else if(settingData[8] == 0x02){
            // No break is needed for the result: the ids in RING_NAME are distinct, so at most one
            // entry matches.
            for (RING_NAME d: RING_NAME.values())
            {
                if(d.ringId == ringId){
                    ringNameText.setText(d.label);
                }
            }
        }
    }

    /**
     * Maps the checked radio id to the mode byte; button 1, or no selection at all, falls through
     * to 0x01.
     */
    private byte radioIdToMode(int id)
    {
        switch(id){
            case R.id.calls_reminded_radioButton2: return 0x02;
            case R.id.calls_reminded_radioButton3: return 0x03;
            default: return 0x01;
        }
    }

    /**
     * The switch is set on before the state arrives, so the controls start undimmed; its listener
     * is attached afterwards, so this first setChecked does not run it.
     */
    private void initViews(){
        rootLayout = findViewById(R.id.calls_reminded_rootlayout);
        ringNameText = (TextView) findViewById(R.id.calls_reminded_tvSelectRing);
        selectRingButton = (ImageButton) findViewById(R.id.calls_reminded_btnSelectRing);
        selectRingButton.setOnClickListener(clickListener);
        findViewById(R.id.calls_reminded_btnBack).setOnClickListener(clickListener);
        findViewById(R.id.calls_reminded_btnSave).setOnClickListener(clickListener);
        findViewById(R.id.calls_reminded_btnCancel).setOnClickListener(clickListener);

        enableSwitch = findViewById(R.id.calls_reminded_myswitch);
        enableSwitch.setChecked(true);
        enableInfoText = findViewById(R.id.calls_reminded_tvEnableInfo);
        radioGroup = findViewById(R.id.calls_reminded_radioGroup1);
        radioMode1 = findViewById(R.id.calls_reminded_radioButton1);
        radioMode2 = findViewById(R.id.calls_reminded_radioButton2);
        radioMode3 = findViewById(R.id.calls_reminded_radioButton3);

        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked){
                    enableInfoText.setText(getString(R.string.editTimer_Enable));
                    setControlsEnabled(true);
                }else{
                    enableInfoText.setText(getString(R.string.editTimer_Disable));
                    setControlsEnabled(false);
                }
            }
        });
    }

    /**
     * Does nothing while the reminder is disabled. Popup index 0 stands for mute and other indexes
     * equal ring ids, so the current choice is preselected, e.g. soundType 2 with ringId 5 opens
     * at index 5.
     */
    private void showRingPicker()
    {
        if(!enableSwitch.isChecked()) return;

        ArrayList ringtones = DefaultData.getRingtones(activity);
        int index = 0;
        if (soundType == 0){ // none
            index = 0;
        }else{
            index = ringId;
        }

        SelectRingPopup popup = new SelectRingPopup(activity, index,deviceUniIds,ringtones)
        {
            @Override
            public void onRingSelected(int index, String ringName)
            {
                // Picking index 0 switches to mute but keeps the old ringId, which is still
                // written into the frame on save.
                if(index == 0){
                    soundType = 0;
                }else{
                    soundType = 0x02;
                    ringId = index;
                }
                ringNameText.setText(ringName);
            }

            @Override
            public void onLoadFinished(){
                hideLoading();
            }
        };
        // The loading dialog shown here is closed by the popup through onLoadFinished.
        showLoading(getString(R.string.txt_Loading));
        popup.showPopup(rootLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Save sends and then closes at once, without waiting for any reply; Back and Cancel close
     * without sending.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch(v.getId())
            {
                case R.id.calls_reminded_btnSelectRing:{
                    showRingPicker();
                    break;
                }
                case R.id.calls_reminded_btnBack:
                case R.id.calls_reminded_btnCancel:{
                    finish();
                    break;
                }
                case R.id.calls_reminded_btnSave:{
                    saveSettings();
                    finish();
                    break;
                }
            }
        }
    };

    /**
     * Builds one effect frame for all selected devices. When enabled it carries the mode, five
     * zero bytes, soundType, the four ring bytes from index 3 down to 0, a zero and 0x0F as the
     * last byte; when disabled every payload byte is zero and the last byte is 0xF0.
     */
    private void saveSettings()
    {
        if(enableSwitch.isChecked()){
            byte soundMode = radioIdToMode(radioGroup.getCheckedRadioButtonId());
            byte[] ringIdBytes = ByteUtils.intToBytesLE(ringId);
            byte[] cmds = BulbCommands.buildEffectCommandAlt(true,
                    soundMode, (byte) 0, (byte) 0,(byte) 0,(byte) 0,(byte) 0,(byte) soundType,
                    ringIdBytes[3], ringIdBytes[2], ringIdBytes[1], ringIdBytes[0],(byte) 0,(byte) 0x0F);
            sendCommand(cmds);
        }else{
            byte[] cmds = BulbCommands.buildEffectCommandAlt(false,
                    (byte) 0, (byte) 0, (byte) 0,(byte) 0,(byte) 0,(byte) 0,(byte) 0,
                    (byte) 0, (byte) 0, (byte) 0, (byte) 0,(byte) 0,(byte) 0xF0);
            sendCommand(cmds);
        }
    }

    /**
     * Sends the same bytes to every id in deviceUniIds through the shared ConnectionManager.
     */
    private void sendCommand(byte[] data){
        ConnectionManager manager = ConnectionManager.getInstance();
        manager.sendDataToAll(deviceUniIds, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calls_reminded);
        // Expected as a String array extra; CustomEditModeActivity reads the same key as an
        // ArrayList instead.
        deviceUniIds = getIntent().getStringArrayExtra("DeviceUniIDs");
        // Without a connection manager nothing can be read or sent, so the screen closes.
        if(ConnectionManager.getInstance() == null)
        {
            finish();
            return;
        }
        // initViews must run before loadRingSetting, since the result callback writes into the
        // views it looks up.
        initViews();
        loadRingSetting();
    }


    /**
     * Labels for ring ids 1 to 8, used only to name the ring when the state reports sound type
     * 0x02.
     */
    public enum RING_NAME
    {

        RingName1("Strumming",1),
        RingName2("Timeless",2),
        RingName3("Beep",3),
        RingName4("Midnight Sun",4),
        RingName5("Morning Scent",5),
        RingName6("Music box",6),
        RingName7("Rush",7),
        RingName8("Opening",8);

        public String label;
        public int ringId;
        RING_NAME(String label,int ringId){
            this.label = label;
            this.ringId = ringId;
        }
    }

    /**
     * Intercepts the back key: a confirm dialog asks whether to save, and either answer closes the
     * screen. The base handler is not called for back, so closing is left to the dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            showConfirm("", getString(R.string.call_reminded_save_settings), new ConfirmListener()
            {
                @Override
                public void onResult(boolean isOkay)
                {
                    if (isOkay){
                        saveSettings();
                    }
                    finish();
                }
            });
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
