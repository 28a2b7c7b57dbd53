/*
 * Keeps one selected colour and one brightness percentage, both taken at the start from the bars.
 * Every change to either one recomputes the dimmed colour, refreshes the readouts and queues an
 * effect command. A PeriodicSendQueue is created in onCreateView and stopped in onDestroyView. It
 * sends the queued commands to every device id passed in the arguments. Taps on the ship lights
 * only copy their colour into the RGB readout and send nothing.
 */
package com.Welrerio.LEDBluetoothV2.paint;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.graphics.ColorUtils;

import com.Welrerio.LEDBluetoothV2.LEDControlTabFragmentActivityBase;
import com.Welrerio.LEDBluetoothV2.R;
import com.Welrerio.LEDBluetoothV2.StartWar.view.StartWarBorderColorView;
import com.Welrerio.LEDBluetoothV2.StartWar.view.StartWarBrightnessBar;
import com.Welrerio.LEDBluetoothV2.StartWar.view.StartWarButton;
import com.Welrerio.LEDBluetoothV2.StartWar.view.StartWarColorBar;
import com.Welrerio.LEDBluetoothV2.StartWar.view.StartWarRGBView;
import com.Welrerio.LEDBluetoothV2.StartWar.view.StartWarShipView;
import com.Welrerio.LEDBluetoothV2.command.BulbCommands;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.PeriodicSendQueue;

import java.util.ArrayList;

/**
 * "Daub" tab of type 247: hue bar, brightness bar, ship lights, RGB readout, DIY button and power
 * button. Colour and brightness are sent as the colour tab sends them for 247 (queued effect
 * command with the dimmed colour); power through the host header's handler. Ship light taps only update the
 * views.
 */
public class DaubFragment extends Fragment {
    /**
     * Filled from the DeviceUniIDs argument list. It stays null when the fragment has no
     * arguments.
     */
    private String[] deviceUniIds;
    /**
     * Created with the view and cleared in onDestroyView, so sendColor may only run while the view
     * exists.
     */
    private PeriodicSendQueue commandSender;
    /**
     * The colour from the hue bar before dimming. The dimmed value is worked out in showColor.
     */
    private int currentColor;
    /**
     * A percentage, divided by 100 before it is used.
     */
    private int brightness;

    private StartWarRGBView rgbView;
    private StartWarBorderColorView diyView;
    private StartWarShipView shipView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_daub, container, false);
        if (getArguments() != null) {
            ArrayList<String> ids = getArguments().getStringArrayList("DeviceUniIDs");
            // The target array has the exact size of the list, so toArray fills and returns that
            // same array.
            deviceUniIds = ids.toArray(new String[ids.size()]);
        }
        rgbView = (StartWarRGBView) view.findViewById(R.id.fragment_daub_rgbView);
        diyView = (StartWarBorderColorView) view.findViewById(R.id.fragment_daub_diyView);
        shipView = (StartWarShipView) view.findViewById(R.id.fragment_daub_shipView);
        StartWarColorBar colorBar = (StartWarColorBar) view.findViewById(R.id.fragment_daub_colorBar);
        StartWarBrightnessBar brightnessBar = (StartWarBrightnessBar) view.findViewById(R.id.fragment_daub_brightnessBar);
        StartWarButton powerButton = (StartWarButton) view.findViewById(R.id.fragment_daub_btnPower);

        currentColor = colorBar.getCurrentColor();
        brightness = brightnessBar.getCurrentProgress();
        shipView.setColor(currentColor);
        shipView.setTouchEnabled(true);
        // This runs before commandSender exists, which works because showColor only updates views.
        // Sending happens only from the listeners attached below.
        showColor();

        // A hue change recolours the ship and sends the new colour dimmed by the current
        // brightness.
        colorBar.setOnColorChangeListener(color -> {
            currentColor = color;
            shipView.setColor(color);
            sendColor(showColor());
        });
        // A brightness change keeps the hue and resends the colour at the new level.
        brightnessBar.setOnProgressChangeListener(progress -> {
            brightness = progress;
            sendColor(showColor());
        });
        shipView.setOnColorChangeListener((light, color) -> rgbView.setColorNumber(color));
        // Power goes through the host's header handler, so it is sent the way the header sends it.
        powerButton.setOnCheckChangeListener(on -> ((LEDControlTabFragmentActivityBase) getActivity()).onPowerChanged(on));

        commandSender = new PeriodicSendQueue() {
            @Override
            public void send(byte[] commandData) {
                // The manager is looked up on every send, so when there is no manager that command
                // is dropped instead of failing.
                ConnectionManager connectionManager = ConnectionManager.getInstance();
                if (connectionManager != null) {
                    connectionManager.sendDataToAll(deviceUniIds, commandData);
                }
            }
        };
        commandSender.start(100, 1);
        return view;
    }

    /** Shows the current colour at the current brightness and returns that colour. */
    private int showColor() {
        // A brightness of 40 gives a factor of 0.4. rgbView gets the dimmed colour, while diyView
        // gets the raw colour and the percentage separately.
        int c = ColorUtils.withBrightness(currentColor, brightness / 100f);
        rgbView.setColorNumber(c);
        diyView.setColorBrightness(currentColor, brightness);
        return c;
    }

    private void sendColor(int color) {
        // Only the red, green and blue of the dimmed colour are sent, and alpha is dropped.
        commandSender.enqueue(BulbCommands.buildEffectCommand(Color.red(color), Color.green(color), Color.blue(color), 0, 0, (byte) -16));
    }

    @Override
    public void onDestroyView() {
        // Stopping here ends the periodic sends together with the view. Clearing the field makes a
        // second call do nothing.
        if (commandSender != null) {
            commandSender.stop();
            commandSender = null;
        }
        super.onDestroyView();
    }
}
