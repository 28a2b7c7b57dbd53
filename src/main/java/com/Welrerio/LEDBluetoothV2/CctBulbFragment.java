/*
 * Sets warm and cool white on the selected devices and mirrors reported state back into the
 * controls. The wheel angle splits the light into warm and cool shares, which are kept in
 * warmLevel and coolLevel. The seek bar gives a brightness, and sendColorCommand scales both
 * shares by it to 0 to 255 for a builder chosen by device type. Commands for type 66 go to a
 * PeriodicSendQueue that onCreateView creates and starts and onDestroyView stops, while other
 * types are sent at once. applyState works the other way, turning a ColorTempDeviceStateInfo into
 * shares, a slider position and a wheel angle.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Model.ColorTempDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.View.BorderTextView;
import com.Welrerio.LEDBluetoothV2.View.HSVBrightnessWheel;
import com.Welrerio.LEDBluetoothV2.command.BulbCommands;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceProtocol;
import com.Welrerio.LEDBluetoothV2.command.PeriodicSendQueue;

import java.util.ArrayList;

public class CctBulbFragment extends Fragment {
    /**
     * Exists only between onCreateView and onDestroyView; sends for type 66 need it to be
     * non-null.
     */
    private PeriodicSendQueue sender;
    String[] deviceIds;
    int deviceType;
    HSVBrightnessWheel colorWheel;
    BorderTextView warmPreview;
    BorderTextView coolPreview;
    TextView warmValue;
    TextView coolValue;
    ImageButton blackButton;
    ImageButton warmButton;
    SeekBar seekBar;
    TextView lightValue;

    /**
     * Starts fully warm, which onCreateView shows as 100% warm and 0% cool.
     */
    float warmLevel = 1.0f;
    float coolLevel = 0.0f;

    /**
     * For warm 0.5, cool 0.5 and brightness 0.8, both values become 102. Types 34 and 50 use the
     * pair builder, 245 and 247 use the bulb builder with zeros in its first three values, 66 uses
     * the padded pair builder, and any other type sends nothing.
     */
    private void sendColorCommand(float warm, float cool, float brightness) {
        float wl = warm * brightness;
        float cl = cool * brightness;
        byte[] cmd;
        switch (deviceType) {
            case 34:
            case 50:
                cmd = DeviceProtocol.buildPairCommand(Math.round(wl * 255), Math.round(cl * 255));
                ConnectionManager.getInstance().sendDataToAll(deviceIds, cmd);
                break;
            case 245:
            case 247:
                cmd = BulbCommands.buildEffectCommand(0, 0, 0, Math.round(wl * 255), Math.round(cl * 255), (byte) 0x0f);
                ConnectionManager.getInstance().sendDataToAll(deviceIds, cmd);
                break;
            case 66:
                // this device type goes through the periodic send queue
                cmd = DeviceProtocol.buildPaddedPairCommand(Math.round(wl * 255), Math.round(cl * 255));
                sender.enqueue(cmd);
                break;
        }
    }

    private void initViews(View parent) {
        colorWheel = (HSVBrightnessWheel) parent.findViewById(R.id.fragment_cct_bulb_hSVCoolColor);
        warmPreview = (BorderTextView) parent.findViewById(R.id.fragment_cct_bulb_tvWarmPrivew);
        coolPreview = (BorderTextView) parent.findViewById(R.id.fragment_cct_bulb_tvCoolPrivew);
        lightValue = (TextView) parent.findViewById(R.id.fragment_cct_bulb_tvLightValue);
        warmValue = (TextView) parent.findViewById(R.id.fragment_cct_bulb_tvWarmValue);
        coolValue = (TextView) parent.findViewById(R.id.fragment_cct_bulb_tvCoolValue);
        seekBar = (SeekBar) parent.findViewById(R.id.fragment_cct_bulb_seekBar);
        blackButton = (ImageButton) parent.findViewById(R.id.fragment_cct_bulb_imgbtnBlack);
        warmButton = (ImageButton) parent.findViewById(R.id.fragment_cct_bulb_imgbtnWarm);

        colorWheel.setListener(new HSVBrightnessWheel.AngleListener() {
            @Override
            public void onAngleChanged(int angle) {
                // Angles above 180 mirror back, so 240 is treated as 120, giving cool 0.667 and
                // warm 0.333.
                float coolPercentage = angle > 180 ? 180 - (angle - 180) : angle;
                // coolPercentage in 0 ~ 180
                coolPercentage /= 180.0f;

                warmLevel = 1 - coolPercentage;
                coolLevel = coolPercentage;

                // angle 0 : 180
                // W 1 : 0
                // C 0 : 1
                float brightness = seekBar.getProgress() / 100.0f;

                updateValueTexts(warmLevel, coolLevel, brightness);
                sendColorCommand(warmLevel, coolLevel, brightness);
            }
        });

        blackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets full warm at full brightness with the wheel at 0, so 255 warm and 0 cool
                // are sent; the seek bar itself is not moved.
                warmLevel = 1.0f;
                coolLevel = 0.0f;

                colorWheel.setAngle(0);
                updateValueTexts(warmLevel, coolLevel, 1.0f);

                sendColorCommand(warmLevel, coolLevel, 1);
            }
        });

        warmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets full cool at full brightness with the wheel at 180, so 0 warm and 255 cool
                // are sent.
                warmLevel = 0.0f;
                coolLevel = 1.0f;

                colorWheel.setAngle(180);
                updateValueTexts(warmLevel, coolLevel, 1.0f);

                sendColorCommand(warmLevel, coolLevel, 1);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 处理亮度变化
                float brightness = CctBulbFragment.this.seekBar.getProgress() / 100.0f;

                // The brightness label follows every change, including setProgress from
                // applyState, but only user drags send and update the percentages.
                lightValue.setText(String.valueOf(CctBulbFragment.this.seekBar.getProgress()));
                if (fromUser) {
                    sendColorCommand(warmLevel, coolLevel, brightness);

                    updateValueTexts(warmLevel, coolLevel, brightness);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 处理亮度变化
                float brightness = CctBulbFragment.this.seekBar.getProgress() / 100.0f;

                // Sends once more on release so the final position always goes out.
                sendColorCommand(warmLevel, coolLevel, brightness);

                lightValue.setText(String.valueOf(CctBulbFragment.this.seekBar.getProgress()));
                updateValueTexts(warmLevel, coolLevel, brightness);


            }
        });
    }

    /**
     * Each percentage combines share and brightness, so cool 0.25 at brightness 0.8 shows 20%.
     */
    private void updateValueTexts(float w, float c, float brightness) {
        warmValue.setText(String.valueOf(Math.round(w * brightness * 100)) + "%");
        coolValue.setText(String.valueOf(Math.round(c * brightness * 100)) + "%");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载布局文件并创建对应的 View 对象
        View view = LayoutInflater.from(this.getActivity()).inflate(R.layout.fragment_cct_bulb, null);
        if (this.getArguments() != null) {
            ArrayList<String> stringArrayList = this.getArguments().getStringArrayList("DeviceUniIDs");
            deviceIds = stringArrayList.toArray(new String[stringArrayList.size()]);
            deviceType = this.getArguments().getInt("DeviceType");
        }

        initViews(view);
        updateValueTexts(warmLevel, coolLevel, 1.0f);

        // A queue left from an earlier view is stopped first, so a repeated onCreateView does not
        // leave an old queue running.
        if (sender != null) {
            sender.stop();
            sender = null;
        }

        sender = new PeriodicSendQueue() {
            @Override
            public void send(final byte[] data) {
                final ConnectionManager cm = ConnectionManager.getInstance();
                if (cm != null) {
                    cm.sendDataToAll(deviceIds, data);
                }
            }
        };

        // Started at once, so commands for type 66 can go out as soon as the controls are used.
        sender.start(100, 1);

        return view;
    }

    @Override
    public void onDestroyView() {
        // The queue is stopped before super.onDestroyView(), so it sends nothing after this point.
        if (sender != null) {
            sender.stop();
            sender = null;
        }
        super.onDestroyView();
    }

    /**
     * getMode() is read as warm and getBrightness() as cool, both over 255. Brightness is their
     * sum, and each side is its share of it. For example, 128 and 64 give w 0.502 and c 0.251, so
     * brightness is 0.753. The sides are 0.667 and 0.333, the slider goes to 75, and the wheel
     * angle is 60. When both are 0 the sides keep their last values.
     */
    public void applyState(ColorTempDeviceStateInfo state){
        float w = state.getMode() / 255.0f;
        float c = state.getBrightness() / 255.0f;
        // The sum runs from 0 to 2.0, so with both values at 255 the slider is asked for 200 and
        // the label shows 200.
        float brightness = w + c;
        float warmSide = brightness == 0 ? warmLevel : w / brightness;
        float coolSide = brightness == 0 ? coolLevel : c / brightness;

        warmLevel = warmSide;
        coolLevel = coolSide;
        updateValueTexts(warmSide, coolSide, brightness);
        seekBar.setProgress(Math.round(brightness * 100));
        lightValue.setText(String.valueOf(Math.round(brightness * 100)));

        // Uses the same 0 to 180 mapping as the wheel listener, so angle 60 read back there gives
        // cool 60/180 = 0.333 again.
        int coolAngle = Math.round(180*coolSide);
        colorWheel.setAngle(coolAngle);
    }
}
