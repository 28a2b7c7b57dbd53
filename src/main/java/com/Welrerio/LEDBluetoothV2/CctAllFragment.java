/*
 * Sets warm and cool white on the selected devices. The wheel angle splits the light into warm and
 * cool shares, which are kept in warmLevel and coolLevel. The seek bar supplies a brightness from
 * 0 to 1, and sendColorCommand scales both shares by it into 0 to 255 values for a builder chosen
 * by device type. The two buttons set fixed levels, and the percentage labels are refreshed with
 * every send.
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

import com.Welrerio.LEDBluetoothV2.View.BorderTextView;
import com.Welrerio.LEDBluetoothV2.View.HSVBrightnessWheel;
import com.Welrerio.LEDBluetoothV2.command.BulbCommands;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceProtocol;

import java.util.ArrayList;

public class CctAllFragment extends Fragment {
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
     * Shared by the wheel, the buttons and the seek bar; the seek bar reuses whatever the last
     * wheel or button action stored.
     */
    float warmLevel = 0.0f;
    float coolLevel = 0.0f;

    /**
     * Each share is multiplied by brightness and scaled to 0 to 255, so warm 0.75, cool 0.25 and
     * brightness 0.8 give the builder 153 and 51. Types 2 and 18 use the pair builder, 245 and 247
     * use the bulb builder with zeros in its first three values, and any other type sends nothing.
     */
    private void sendColorCommand(float warm, float cool, float brightness) {
        float wl = warm * brightness;
        float cl = cool * brightness;
        byte[] cmd;
        switch (deviceType) {
            case 2:
            case 18:
                cmd = DeviceProtocol.buildPairCommand(Math.round(wl * 255), Math.round(cl * 255));
                ConnectionManager.getInstance().sendDataToAll(deviceIds, cmd);
                break;
            case 245:
            case 247:
                cmd = BulbCommands.buildEffectCommand(0, 0, 0, Math.round(wl * 255), Math.round(cl * 255), (byte) 0x0f);
                ConnectionManager.getInstance().sendDataToAll(deviceIds, cmd);
                break;
        }
    }

    private void initViews(View parent) {
        colorWheel = (HSVBrightnessWheel) parent.findViewById(R.id.fragment_cct_all_hSVCoolColor);
        warmPreview = (BorderTextView) parent.findViewById(R.id.fragment_cct_all_tvWarmPrivew);
        coolPreview = (BorderTextView) parent.findViewById(R.id.fragment_cct_all_tvCoolPrivew);
        lightValue = (TextView) parent.findViewById(R.id.fragment_cct_all_tvLightValue);
        warmValue = (TextView) parent.findViewById(R.id.fragment_cct_all_tvWarmValue);
        coolValue = (TextView) parent.findViewById(R.id.fragment_cct_all_tvCoolValue);
        seekBar = (SeekBar) parent.findViewById(R.id.fragment_cct_all_seekBar);
        blackButton = (ImageButton) parent.findViewById(R.id.fragment_cct_all_imgbtnBlack);
        warmButton = (ImageButton) parent.findViewById(R.id.fragment_cct_all_imgbtnWarm);

        colorWheel.setListener(new HSVBrightnessWheel.AngleListener() {
            @Override
            public void onAngleChanged(int angle) {
                // Angles above 180 are mirrored, so 270 counts the same as 90; an angle of 45
                // gives cool 0.25 and warm 0.75.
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
                warmLevel = 0.0f;
                coolLevel = 0.0f;

                // Both shares and the brightness sent are zero, so the devices get 0 on both
                // channels; the seek bar is left where it was.
                colorWheel.setAngle(0);
                updateValueTexts(warmLevel, coolLevel, 0.0f);

                sendColorCommand(0, 0, 0);
            }
        });

        warmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both shares are set to full, so the send below carries 255 on both channels.
                warmLevel = 1.0f;
                coolLevel = 1.0f;

                colorWheel.setAngle(180);
                updateValueTexts(warmLevel, coolLevel, 1.0f);

                sendColorCommand(1, 1, 1);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 处理亮度变化
                float brightness = CctAllFragment.this.seekBar.getProgress() / 100.0f;
                // Only user drags send here, so a programmatic progress change neither sends nor
                // updates the labels.
                if (fromUser) {
                    sendColorCommand(warmLevel, coolLevel, brightness);

                    lightValue.setText(String.valueOf(CctAllFragment.this.seekBar.getProgress()));
                    updateValueTexts(warmLevel, coolLevel, brightness);

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 处理亮度变化
                float brightness = CctAllFragment.this.seekBar.getProgress() / 100.0f;

                // Sends once more on release so the final position always goes out.
                sendColorCommand(warmLevel, coolLevel, brightness);

                lightValue.setText(String.valueOf(CctAllFragment.this.seekBar.getProgress()));
                updateValueTexts(warmLevel, coolLevel, brightness);


            }
        });
    }

    /**
     * Each percentage combines share and brightness, so warm 0.75 at brightness 0.8 shows 60%.
     */
    private void updateValueTexts(float w, float c, float brightness) {
        warmValue.setText(String.valueOf(Math.round(w * brightness * 100)) + "%");
        coolValue.setText(String.valueOf(Math.round(c * brightness * 100)) + "%");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载布局文件并创建对应的 View 对象
        View view = LayoutInflater.from(this.getActivity()).inflate(R.layout.fragment_cct_all, null);
        // When getArguments() is null, deviceIds stays null and deviceType stays 0, so sendColorCommand
        // matches no case and sends nothing.
        if (this.getArguments() != null) {
            ArrayList<String> stringArrayList = this.getArguments().getStringArrayList("DeviceUniIDs");
            // The "DeviceUniIDs" list is converted without a null check, so it must be present
            // whenever arguments are.
            deviceIds = stringArrayList.toArray(new String[stringArrayList.size()]);
            deviceType = this.getArguments().getInt("DeviceType");
        }

        initViews(view);
        // Before any input both labels read 100%, even though warmLevel and coolLevel start at 0.
        updateValueTexts(1.0f, 1.0f, 1.0f);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
