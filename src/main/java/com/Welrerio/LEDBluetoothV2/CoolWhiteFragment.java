/*
 * Controls white-light brightness on one or more devices from a brightness wheel and two preset
 * buttons. The wheel and both buttons each produce a brightness fraction from 0 to 1. That
 * fraction is shown in a white preview swatch with a percentage and is sent to the device ids
 * passed in the arguments. The device type argument picks the command format. One type goes
 * through a periodic send queue, which is created in onCreateView and stopped in onDestroyView;
 * the other matched types send at once through the connection manager singleton.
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

import com.Welrerio.LEDBluetoothV2.View.BorderTextView;
import com.Welrerio.LEDBluetoothV2.View.HSVBrightnessWheel;
import com.Welrerio.LEDBluetoothV2.command.BulbCommands;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceProtocol;
import com.Welrerio.LEDBluetoothV2.command.PeriodicSendQueue;

import app.graphics.ColorUtils;

import java.util.ArrayList;

public class CoolWhiteFragment extends Fragment {
    /**
     * Filled from the "DeviceUniIDs" argument in onCreateView, and each command goes to all of
     * these ids.
     */
    String[] deviceIds;
    /**
     * Read from the "DeviceType" argument and used by sendBrightness to pick a command format. It
     * stays 0 without arguments, and no case matches 0, so nothing is sent.
     */
    int deviceType;
    /**
     * Used only by the type 66 branch. It is replaced on each onCreateView and is stopped and
     * cleared in onDestroyView.
     */
    private PeriodicSendQueue sender;
    HSVBrightnessWheel colorWheel;
    BorderTextView colorPreview;
    TextView lightValueText;
    ImageButton blackButton;
    ImageButton warmButton;

    /**
     * Scales the 0..1 fraction to 0..255 by truncation, so 0.5 gives 127 (127.5 cut) and 1.0 gives
     * 255. A device type with no case sends nothing.
     */
    private void sendBrightness(float brightness) {
        final int brightValue = (int) (brightness * 0xff);
        switch (deviceType) {
            case 2:
            case 18: {
                byte[] commands = DeviceProtocol.buildPairCommand(0, brightValue);
                ConnectionManager.getInstance().sendDataToAll(deviceIds, commands);
            }
            break;
            case 34:
            case 50: {
                byte[] commands = DeviceProtocol.buildPairCommand(0, brightValue);
                ConnectionManager.getInstance().sendDataToAll(deviceIds, commands);
            }
            break;
            case 245:
            case 247:
            {
                // Every field except the brightness is fixed, so only the brightness changes
                // between sends of this type.
                byte[] commands = BulbCommands.buildEffectCommand(0, 0, 0, 0, brightValue, (byte) 0x0f);
                ConnectionManager.getInstance().sendDataToAll(deviceIds, commands);
            }
            break;
            case 1:
            case 17:
            case 33: {
                byte[] commands = DeviceProtocol.buildValueCommand(brightValue);
                ConnectionManager.getInstance().sendDataToAll(deviceIds, commands);
            }
            break;
            case 66: {
                // queued and sent periodically by the send queue
                byte[] commands = DeviceProtocol.buildPaddedPairCommand(0, brightValue);
                this.sender.enqueue(commands);
            }
            break;
            default:
                break;
        }
    }

    /**
     * The percentage is truncated rather than rounded, so 0.555 shows "55%". The swatch is white
     * scaled to the same fraction.
     */
    private void updateColorPreview(float percentBright) {
        int color = ColorUtils.withBrightness(Color.WHITE, percentBright);
        this.colorPreview.setBackgroundColor(color);
        this.lightValueText.setText(String.valueOf((int) (percentBright * 100)) + "%");
    }

    private void bindViews(View view) {
        this.colorWheel = view.findViewById(R.id.fragment_coolwhite_hSVCoolColor);
        this.colorPreview = view.findViewById(R.id.fragment_coolwhite_tvColorPrivew);
        this.lightValueText = view.findViewById(R.id.fragment_coolwhite_tvLightValue);
        this.blackButton = view.findViewById(R.id.fragment_coolwhite_imgbtnBlack);
        this.warmButton = view.findViewById(R.id.fragment_coolwhite_imgbtnWarm);

        this.colorWheel.setListener(new HSVBrightnessWheel.AngleListener() {
            @Override
            public void onAngleChanged(int angle) {
                final int maxAngle = 180;
                // Folds the angle so 0 and 360 both mean dark and 180 means full. For example, 90
                // gives 90/180 = 0.5, and 270 gives 180 - 90 = 90, which is also 0.5.
                final float colorAngle = angle > maxAngle ? (float) (maxAngle - (angle - maxAngle)) : (float) angle;
                final float brightness = colorAngle / maxAngle;

                // The device and the preview receive the same fraction, so what is shown matches
                // what was sent.
                sendBrightness(brightness);
                updateColorPreview(brightness);
            }
        });

        // Moves the wheel to angle 0, which the fold maps to brightness 0, then updates the
        // preview and sends 0 itself.
        this.blackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorWheel.setAngle(0);
                updateColorPreview(0);
                sendBrightness(0);
            }
        });
        // Moves the wheel to angle 180, the peak of the fold, then applies full brightness 1.0 to
        // the preview and the devices.
        this.warmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                colorWheel.setAngle(180);
                updateColorPreview(1.0f);
                sendBrightness(1.0f);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(this.getActivity()).inflate(R.layout.fragment_coolwhite, null);
        // Without arguments, deviceIds stays null and deviceType stays 0.
        if (this.getArguments() != null) {
            ArrayList<String> devices = this.getArguments().getStringArrayList("DeviceUniIDs");
            deviceIds = new String[devices.size()];
            deviceIds = devices.toArray(deviceIds);
            deviceType = this.getArguments().getInt("DeviceType");
        }
        this.bindViews(view);
        // Starts the preview at 0% before any wheel input.
        this.updateColorPreview(0);
        // Stops any queue from an earlier view before a new one is made, so the old one is not
        // left running.
        if (this.sender != null) {
            this.sender.stop();
            this.sender = null;
        }

        // The queue calls send for each command it releases. This override forwards the command to
        // all deviceIds and drops it when the connection manager instance is null.
        this.sender = new PeriodicSendQueue() {
            @Override
            public void send(byte[] command) {
                ConnectionManager manager = ConnectionManager.getInstance();
                if (manager != null) {
                    manager.sendDataToAll(deviceIds, command);
                }
            }
        };
        this.sender.start(100, 1);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the start in onCreateView. Until the view is created again, type 66 has no
        // queue.
        if (this.sender != null) {
            this.sender.stop();
            this.sender = null;
        }
        super.onDestroyView();
    }

}
