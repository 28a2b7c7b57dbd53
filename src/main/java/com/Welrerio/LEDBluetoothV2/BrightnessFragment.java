/*
 * Shows the white level of a set of devices as a percentage on a vertical seek bar, and sends a
 * brightness command to every device id when the user moves the bar. onCreateView reads the ids
 * and type from the arguments, takes the shared state from the host activity, then sets up the
 * views. applyBrightness writes the level into that state, reports it through the activity, and
 * broadcasts the command. updateFromState works the other way, turning a stored white byte into
 * the bar position and label.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.View.VerticalSeekBar;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceProtocol;

import java.util.ArrayList;

public class BrightnessFragment extends Fragment {

    private LEDControlTabFragmentActivityBase activity;
    /**
     * These stay null and 0 when the fragment has no arguments; no shown code here branches on
     * deviceType.
     */
    String[] deviceIds;
    int deviceType;
    VerticalSeekBar brightnessSeekBar;
    TextView brightnessText;
    private RGBWDeviceStateInfo deviceState;

    /**
     * fraction is 0..1. It is floored at 0.01, so the smallest level sent is (int)(0.01*255) =
     * 2, never 0. Scaling truncates: 0.5 gives 127.
     */
    private void applyBrightness(float fraction) {
        if (fraction < 0.01d) {
            fraction = 0.01f;
        }
        int value = (int) (fraction * 255.0f);
        // With no shared state the command is still sent; only the state write-back is skipped.
        if (deviceState != null) {
            deviceState.setWhite(value);
            activity.updateDeviceState(deviceState);
        }
        byte[] cmd = DeviceProtocol.buildBrightnessCommandAlt(value);
        ConnectionManager.getInstance().sendDataToAll(deviceIds, cmd);
    }

    private void initViews(View view) {
        brightnessText = (TextView) view.findViewById(R.id.activity_ctr_brightness_tvBrightness);
        brightnessSeekBar = (VerticalSeekBar) view.findViewById(R.id.activity_ctr_brightness_mySeekBarBrightness);
        // This runs before the listener is attached, so setting the progress here sends nothing
        // and the label keeps the rounded value from updateFromState.
        if (deviceState != null) {
            updateFromState(deviceState);
        }
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                brightnessText.setText(new StringBuilder(String.valueOf(getString(R.string.str_Brightness))).append(":").append(progress).append("%").toString());
                // When fromUser is false (setProgress from code), only the label changes and
                // nothing is sent.
                if (fromUser) {
                    applyBrightness(((float) progress) / 100.0f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends the final position once more on release, after the per-step sends from
                // onProgressChanged; a drag ending at 40 sends (int)(0.4*255) = 102.
                int progress = seekBar.getProgress();
                applyBrightness(((float) progress) / 100.0f);
                brightnessText.setText(new StringBuilder(String.valueOf(getString(R.string.str_Brightness))).append(":").append(progress).append("%").toString());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.activity_ctr_brightness, null);
        if (getArguments() != null) {
            // When arguments exist they must hold the "DeviceUniIDs" list, or toArray is called on
            // null.
            ArrayList stringArrayList = getArguments().getStringArrayList("DeviceUniIDs");
            deviceIds = (String[]) stringArrayList.toArray(new String[stringArrayList.size()]);
            deviceType = getArguments().getInt("DeviceType");
        }
        // The cast requires getActivity() to return a LEDControlTabFragmentActivityBase and throws
        // ClassCastException otherwise.
        activity = (LEDControlTabFragmentActivityBase) getActivity();
        deviceState = (RGBWDeviceStateInfo) activity.getDeviceState();
        initViews(view);
        return view;
    }

    public void updateFromState(RGBWDeviceStateInfo state) {
        // The mask reads the white byte as 0..255. The label rounds but the bar truncates: white 5
        // gives 0.0196, so the label shows 2% and the progress is 1.
        float brightness = (state.getWhite() & 0xFF) / 255.0f;
        brightnessText.setText(new StringBuilder(String.valueOf(getString(R.string.str_Brightness))).append(":").append(Math.round(brightness * 100.0f)).append("%").toString());
        brightnessSeekBar.setProgress((int) (brightness * 100.0f));
    }
}
