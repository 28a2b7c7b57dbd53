/*
 * Controls the warm-white level of a set of devices with a wheel and two preset buttons, and sends
 * a command chosen by device type for each change. Wheel turns and button presses call
 * updatePreview for the yellow preview and label, then applyBrightness to send. onCreateView loads
 * the ids, type and shared state, shows that state, and then starts the PeriodicSendQueue used for
 * types 66 and 65; onDestroyView stops it. No field keeps the chosen level.
 */
package com.Welrerio.LEDBluetoothV2;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.View.BorderTextView;
import com.Welrerio.LEDBluetoothV2.View.HSVBrightnessWheel;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceProtocol;
import com.Welrerio.LEDBluetoothV2.command.PeriodicSendQueue;

import app.graphics.ColorUtils;

import java.util.ArrayList;

public class WarmWhiteFragment extends Fragment {
    /**
     * This queue carries commands for types 66 and 65 and exists only from onCreateView to
     * onDestroyView.
     */
    private PeriodicSendQueue sender;
    String[] deviceIds;
    int deviceType;
    HSVBrightnessWheel colorWheel;
    BorderTextView colorPreview;
    TextView valueText;
    ImageButton blackButton;
    ImageButton warmButton;
    private RGBWDeviceStateInfo deviceState;
    private LEDControlTabFragmentActivityBase activity;

    /**
     * fraction is 0..1 and is scaled to 0..255 by truncation, with no floor, so 0 can be sent. Any
     * deviceType not listed sends nothing. Only the 20/21/52/36/22 group updates the shared state.
     */
    private void applyBrightness(float fraction) {
        if (deviceType == 4) {
            ConnectionManager.getInstance().sendDataToAll(deviceIds, DeviceProtocol.buildChecksummedCommand(0, 0, 0, (int) (255.0f * fraction)));
        } else if (deviceType == 20 || deviceType == 21 || deviceType == 52 || deviceType == 36 || deviceType == 22) {
            int value = (int) (255.0f * fraction);
            ConnectionManager.getInstance().sendDataToAll(deviceIds, DeviceProtocol.buildBrightnessCommandAlt(value));
            if (deviceState != null) {
                deviceState.setWhite(value);
                activity.updateDeviceState(deviceState);
            }
        } else if (deviceType == 2 || deviceType == 18) {
            ConnectionManager.getInstance().sendDataToAll(deviceIds, DeviceProtocol.buildPairCommand((int) (255.0f * fraction), 0));
        } else if (deviceType == 34 || deviceType == 50) {
            ConnectionManager.getInstance().sendDataToAll(deviceIds, DeviceProtocol.buildPairCommand((int) (255.0f * fraction), 0));
        } else if (deviceType == 66 || deviceType == 65) {
            // These types are queued instead of sent at once; the queue's send callback forwards
            // each command to every device id.
            sender.enqueue(DeviceProtocol.buildPaddedPairCommand((int) (255.0f * fraction), 0));
        } else if (deviceType == 68) {
            ConnectionManager.getInstance().sendDataToAll(deviceIds, DeviceProtocol.buildCustomCommand(0, 0, 0, (int) (255.0f * fraction), (byte) 15));
        }
    }

    private void initViews(View view) {
        colorWheel = (HSVBrightnessWheel) view.findViewById(R.id.fragment_warmwhite_hSVCoolColor);
        colorPreview = (BorderTextView) view.findViewById(R.id.fragment_warmwhite_tvColorPrivew);
        valueText = (TextView) view.findViewById(R.id.fragment_warmwhite_tvLightValue);
        blackButton = (ImageButton) view.findViewById(R.id.fragment_warmwhite_imgbtnBlack);
        warmButton = (ImageButton) view.findViewById(R.id.fragment_warmwhite_imgbtnWarm);
        colorWheel.setListener(new HSVBrightnessWheel.AngleListener() {
            @Override
            public void onAngleChanged(int degrees) {
                // angles past 180 mirror back, so the whole wheel maps to 0..1
                if (degrees > 180) {
                    degrees = 180 - (degrees - 180);
                }
                // 90 degrees gives 0.5, which is sent as (int)(0.5*255) = 127; 360 degrees mirrors
                // to 0 and sends 0.
                float fraction = ((float) degrees) / 180.0f;
                applyBrightness(fraction);
                updatePreview(fraction);
            }
        });
        blackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Because applyBrightness has no floor here, this button sends a level of 0.
                colorWheel.setAngle(0);
                updatePreview(0.0f);
                applyBrightness(0.0f);
            }
        });
        warmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorWheel.setAngle(180);
                updatePreview(1.0f);
                applyBrightness(1.0f);
            }
        });
    }

    private void updatePreview(float fraction) {
        // Only an exact 0 is lifted, and only for display: the preview is never fully black and
        // the label reads 1%, while the device still gets 0. The label truncates, so 0.999 shows
        // 99%.
        if (fraction == 0.0f) {
            fraction = 0.01f;
        }
        colorPreview.setBackgroundColor(ColorUtils.withBrightness(Color.YELLOW, fraction));
        valueText.setText(String.valueOf((int) (100.0f * fraction)) + "%");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_warmwhite, null);
        if (getArguments() != null) {
            ArrayList stringArrayList = getArguments().getStringArrayList("DeviceUniIDs");
            deviceIds = (String[]) stringArrayList.toArray(new String[stringArrayList.size()]);
            deviceType = getArguments().getInt("DeviceType");
        }
        activity = (LEDControlTabFragmentActivityBase) getActivity();
        deviceState = (RGBWDeviceStateInfo) activity.getDeviceState();
        initViews(view);
        if (deviceState != null) {
            updateFromState(deviceState);
        } else {
            // With no shared state the preview starts at the 1% display floor, and nothing is
            // sent.
            updatePreview(0.0f);
        }
        // Any queue left from an earlier onCreateView is stopped first, so only one runs per
        // fragment.
        if (sender != null) {
            sender.stop();
            sender = null;
        }
        sender = new PeriodicSendQueue() {
            @Override
            public void send(byte[] data) {
                ConnectionManager instance = ConnectionManager.getInstance();
                // If there is no ConnectionManager instance, the queued data is dropped.
                if (instance != null) {
                    instance.sendDataToAll(deviceIds, data);
                }
            }
        };
        sender.start(100, 1);
        return view;
    }

    @Override
    public void onDestroyView() {
        if (sender != null) {
            sender.stop();
            sender = null;
        }
        super.onDestroyView();
    }

    public void updateFromState(RGBWDeviceStateInfo state) {
        // 0 and 255 get no special case here. 255 gives 1.0 and 180 degrees; 128 gives 0.502, 90
        // degrees and a 50% label; 0 gives angle 0 with the 1% display floor.
        float brightness = (state.getWhite() & 0xFF) / 255.0f;
        updatePreview(brightness);
        colorWheel.setAngle(Math.round(brightness * 180.0f));
    }
}
