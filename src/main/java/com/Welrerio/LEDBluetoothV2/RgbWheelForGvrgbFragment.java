/*
 * Shows a single HSV color wheel and turns each color the user picks into a command sent to every
 * selected LED device. onCreateView reads the device ids and device type from the fragment
 * arguments, then bindViews attaches the wheel listener that feeds sendColorCommand.
 * setDeviceState pushes a color reported by the device back onto the wheel. The device type
 * decides which DeviceProtocol builder is used, and a failed send finishes the host activity.
 */
package com.Welrerio.LEDBluetoothV2;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.Welrerio.LEDBluetoothV2.Common.Logger;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.View.HSVColorWheelCopyForGVRGB;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceProtocol;

import java.util.ArrayList;

public class RgbWheelForGvrgbFragment extends Fragment {
    RgbWheelForGvrgbFragment self = this;

    /**
     * Copied from the "DeviceUniIDs" argument list and handed unchanged to sendDataToAll; it stays
     * null when the fragment has no arguments.
     */
    String[] deviceUniIds;
    int deviceType;
    /**
     * Starts at 0 and is what bindViews first shows on the wheel; after that it holds the last
     * color the wheel reported.
     */
    int currentColor = 0;

    private FrameLayout rootLayout;

    HSVColorWheelCopyForGVRGB colorWheel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_rgb_wheel_for_gvrgb, null);

        // Without arguments deviceType stays 0, which matches no case in sendColorCommand, so
        // wheel changes then send nothing.
        if (getArguments() != null) {
            ArrayList<String> deviceUniIDsList = getArguments().getStringArrayList("DeviceUniIDs");
            deviceUniIds = new String[deviceUniIDsList.size()];
            deviceUniIds = deviceUniIDsList.toArray(deviceUniIds);
            deviceType = getArguments().getInt("DeviceType");
        }

        bindViews(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void setDeviceState(RGBWDeviceStateInfo deviceState) {
        if (deviceState == null) {
            return;
        }
        // Only the wheel is moved here; currentColor keeps its old value until the wheel reports a
        // change.
        int color = deviceState.getColorIndex();
        // The wheel is null until bindViews has run, so state that arrives before the view exists
        // is dropped.
        if (colorWheel != null) {
            colorWheel.setColor(color);
        }
    }

    private void sendColorCommand(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // the activity is closed when the command could not be sent
        switch (deviceType) {
            // Any deviceType not listed in this switch falls through with no command built or
            // sent.
            case 0x03:
            case 0x13: {
                byte[] commandData = DeviceProtocol.buildAdjustCommand(r, g, b);
                if (ConnectionManager.getInstance().sendDataToAll(deviceUniIds, commandData)) {
                } else {
                    getActivity().finish();
                }
                break;
            }
            case 0x14:
            case 0x15:
            case 0x34:
            case 0xF5:
            case 0x23:
            case 0x24:
            case 0x16:
            case 0xE3:
            case 0xF7:
            case 0x43: {
                byte[] commandData = DeviceProtocol.buildExtendedCommand(r, g, b);
                if (ConnectionManager.getInstance().sendDataToAll(deviceUniIds, commandData)) {
                } else {
                    getActivity().finish();
                }
                break;
            }
            case 0x44: {
                // The custom command gets the three channels plus the fixed values 0 and (byte)
                // -16.
                byte[] commandData = DeviceProtocol.buildCustomCommand(r, g, b, 0, (byte) -16);
                if (ConnectionManager.getInstance().sendDataToAll(deviceUniIds, commandData)) {
                } else {
                    getActivity().finish();
                }
                break;
            }
        }

    }

    private void bindViews(View view) {
        rootLayout = (FrameLayout) view.findViewById(R.id.fragment_rgb_wheel_for_gvrgb_layoutRoot);
        colorWheel = (HSVColorWheelCopyForGVRGB) view.findViewById(R.id.fragment_rgb_wheel_for_gvrgb_hSVColorWheel1);
        // Every change the wheel reports is sent at once, with no throttling or queue.
        colorWheel.setListener(new HSVColorWheelCopyForGVRGB.OnColorChangedListener() {
            @Override
            public void onColorChanged(Integer color) {

                currentColor = color;
                Logger.debug("----colorSelected color :" + currentColor);
                Logger.debug("----colorSelected c :" + currentColor);

                sendColorCommand(color);
            }
        });

        // Shows the starting color; the listener is already attached at this point.
        colorWheel.setColor(currentColor);

    }
}
