/*
 * Edits one custom color mode: its name, a speed, a run type chosen by three radios, and the
 * colors of a Color16View. onCreate loads the mode named by the modeUniID extra or creates a new
 * one, shows it, and only then sets initialized, so filling the radios sends nothing. After that,
 * releasing the speed bar, switching the run type or changing a color sends a full color frame to
 * every selected device. Save writes the mode and its color steps to the database and closes the
 * screen.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Welrerio.LEDBluetoothV2.Data.CustomMode;
import com.Welrerio.LEDBluetoothV2.Data.CustomModeDao;
import com.Welrerio.LEDBluetoothV2.Data.DefaultData;
import com.Welrerio.LEDBluetoothV2.Data.ModeColorItem;
import com.Welrerio.LEDBluetoothV2.Data.ModeColorItemDao;
import com.Welrerio.LEDBluetoothV2.View.Color16View;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceProtocol;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import smb.android.controls.AutofitTextView;
import smb.android.controls.SMBActivityBase;

public class CustomEditModeActivity extends SMBActivityBase
{
    /**
     * Guards the radio listener; stays false until showMode has filled the controls in onCreate.
     */
    boolean initialized = false;

    ImageButton backButton;
    AutofitTextView titleText;
    Button saveButton;
    EditText nameEdit;
    Color16View colorView;
    RadioGroup modeRadioGroup;
    RadioButton gradualRadio,jumpRadio,strobeRadio;
    TextView speedValueText;
    SeekBar speedSeekBar;

    /**
     * Filled from the DeviceUniIDs list extra; every preview frame goes to all of these.
     */
    String[] deviceUniIds;
    String title;
    /**
     * Defaults to 20 when the extra is absent; 227 hides the color text and renames the three run
     * types.
     */
    int deviceType;
    CustomMode mode;


    /**
     * Color slot idx shows the step numbered idx + 1; a slot whose step is missing keeps the
     * view's current color.
     */
    private void showMode(CustomMode mode)
    {
        nameEdit.setText(this.mode.getItemName());
        speedSeekBar.setProgress(mode.getSpeed());
        speedValueText.setText(String.valueOf(mode.getSpeed()));
        // run mode
        if(mode.getRunModeType() == DefaultData.defaultModeId){
            gradualRadio.setChecked(true);
        }else if(mode.getRunModeType() == DefaultData.jumpModeType){
            jumpRadio.setChecked(true);
        }else if(mode.getRunModeType() == DefaultData.strobeModeType){
            strobeRadio.setChecked(true);
        }
        // colors
        int[] colors = colorView.getColors();
        for (int idx= 0; idx < colors.length; idx++)
        {
            ModeColorItem item = mode.findItem(idx + 1);
            if(item != null){
                colorView.setItemColor(idx, item.getColorInt());
            }
        }
    }

    /**
     * Copies the controls into the mode: existing steps get the new color, and missing ones are
     * created with step number i + 1 and the mode's uniId and appended to its item list. The mode
     * is saved before its steps, then a toast is shown and the screen closes.
     */
    private void saveMode()
    {
        mode.setItemName(nameEdit.getText().toString());
        mode.setSpeed(speedSeekBar.getProgress());
        mode.setRunModeType(selectedModeType());

        int[] colors = colorView.getColors();
        for (int i = 0; i < colors.length; i++)
        {
            ModeColorItem item = mode.findItem(i + 1);
            if(item != null){
                item.setColorInt(colors[i]);
            }
            else{
                item = DefaultData.createStep(colors[i], i + 1, mode.getUniId());
                mode.getModeItems().add(item);
            }
        }
        CustomModeDao modeDao = new CustomModeDao(this);
        modeDao.save(mode);
        ModeColorItemDao itemDao = new ModeColorItemDao(this);
        itemDao.saveAll(mode.getModeItems());
        Toast.makeText(this, getString(R.string.str_SaveSuccessfull), Toast.LENGTH_LONG).show();
        finish();
    }

    SeekBar.OnSeekBarChangeListener speedChangeListener = new SeekBar.OnSeekBarChangeListener()
    {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            speedValueText.setText(String.valueOf(seekBar.getProgress()));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {

        }

        // The label follows the bar while dragging, but the device gets a frame only on release,
        // so one drag sends one frame.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            speedValueText.setText(String.valueOf(seekBar.getProgress()));
            sendModeToDevice();
        }
    };

    /**
     * Sends what the controls show, not what is saved. Speed is scaled by progress / 100 * 30 and
     * rounded: progress 50 gives 15, and progress 33 gives 9.9, rounded to 10.
     */
    private void sendModeToDevice()
    {
        int[] colors = colorView.getColors();
        int progress = speedSeekBar.getProgress();
        int modeType = selectedModeType();
        byte[] data = DeviceProtocol.buildColorFrame(colors, Math.round(progress * 1.0f / 100 * 30.0f), modeType);
        ConnectionManager.getInstance().sendSplitDataToAll(deviceUniIds, data);
    }

    /**
     * Returns the DefaultData type of the checked radio; with none of the three checked it falls
     * back to DefaultData.typeTwo.
     */
    private int selectedModeType(){
        if (modeRadioGroup.getCheckedRadioButtonId() == R.id.activity_custom_mode_rb_Gradual){
            return DefaultData.defaultModeId;
        }else if (modeRadioGroup.getCheckedRadioButtonId() == R.id.activity_custom_mode_rb_Juimp){
            return DefaultData.jumpModeType;
        }else if (modeRadioGroup.getCheckedRadioButtonId() == R.id.activity_custom_mode_rb_Strobe){
            return DefaultData.strobeModeType;
        }
        return DefaultData.typeTwo;
    }

    private void initViews()
    {
        backButton = (ImageButton) findViewById(R.id.activity_custom_mode_btnBack);
        titleText = (AutofitTextView) findViewById(R.id.activity_custom_mode_tvTitle);
        saveButton = (Button)findViewById(R.id.activity_custom_mode_btnSave);
        nameEdit = (EditText) findViewById(R.id.activity_custom_mode_txtName);
        colorView = (Color16View) findViewById(R.id.activity_custom_mode_colorView1);

        modeRadioGroup = (RadioGroup) findViewById(R.id.activity_custom_mode_radioGroup1);
        gradualRadio = (RadioButton) findViewById(R.id.activity_custom_mode_rb_Gradual);
        jumpRadio = (RadioButton) findViewById(R.id.activity_custom_mode_rb_Juimp);
        strobeRadio = (RadioButton) findViewById(R.id.activity_custom_mode_rb_Strobe);

        speedValueText = (TextView) findViewById(R.id.activity_custom_mode_tvSpeedValue);
        speedSeekBar = (SeekBar) findViewById(R.id.activity_custom_mode_seekBarSpeed);
        speedSeekBar.setOnSeekBarChangeListener(speedChangeListener);

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                saveMode();
            }
        });


        // Checked before the listener is attached, so this default sends nothing; showMode later
        // sets the saved type while initialized is still false.
        modeRadioGroup.check(R.id.activity_custom_mode_rb_Gradual);

        modeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
            {
                // init 完成之前,不触发动作
                if(!initialized) return;
                sendModeToDevice();
            }
        });
        // Color changes are not gated by initialized, so each one sends a frame at once.
        colorView.setOnColorChangedListener(new Color16View.ColorChangeListener() {
            @Override
            public void onColorChanged(Integer color, int idx)
            {
                sendModeToDevice();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_mode);

        // Without a connection manager the screen returns to the device list, clearing the
        // activities above it, and stops before any view is set up.
        if(ConnectionManager.getInstance() == null){
            Intent intent = new Intent(getActivityBase(), DeviceListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivityBase().finish();
            return;
        }
        initViews();

        // The ids arrive as an ArrayList extra and are copied into the array form that
        // sendSplitDataToAll takes.
        ArrayList<String> ids = getIntent().getStringArrayListExtra("DeviceUniIDs");
        deviceUniIds = new String[ids.size()];
        deviceUniIds = ids.toArray(deviceUniIds);

        title = getIntent().getStringExtra("Title");

        deviceType = getIntent().getIntExtra("DeviceType", 20);
        colorView.setDeviceType(deviceType);
        if(deviceType == 227){
            colorView.setTextVisible(false);
        }else{
            colorView.setTextVisible(true);
        }

        String modeUniID = getIntent().getStringExtra("modeUniID");
        // A null or empty id means a new mode; an existing mode gets an empty title.
        if(modeUniID == null || modeUniID.equals("")){
            titleText.setText(getString(R.string.java_Newmode));
        }else{
            titleText.setText("");
        }

        if(modeUniID != null && !modeUniID.equalsIgnoreCase(""))
            mode = DefaultData.loadScene(this, modeUniID);

        // Covers both a missing id and an id that loadScene does not find: the new mode is named
        // with the custom-mode text plus month, day and 12-hour time.
        if(mode == null){
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd hh:mm");
            mode = DefaultData.createScene(getString(R.string.str_custom_mode) + dateFormat.format(new Date()));
        }
        showMode(mode);

        // Set only after showMode, so the radio check made while showing the mode does not send a
        // frame.
        initialized = true;
        // Only the radio texts change; the run-type value sent for each radio stays the same.
        if(deviceType == 227){
            gradualRadio.setText(R.string.GV_Mode_Dance);
            jumpRadio.setText(R.string.GV_Mode_Flash);
            strobeRadio.setText(R.string.GV_Mode_Strobe);
        }
    }

    /**
     * onStart and onStop only defer to the base class.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
