/*
 * Lets the user choose a color for the selected LED devices with a color wheel, a brightness
 * slider, a numeric color editor popup and five stored preset slots. The wheel, slider, popup and
 * preset taps scale or replace currentColor and end in sendColor, which picks a command builder by
 * deviceType. Most types send directly and finish the activity when the send fails, while 0xF7,
 * 0x54 and 0x05 are enqueued on a PeriodicSendQueue that is started in onCreateView and stopped in
 * onDestroyView. Presets live in SettingsStore as a color and a brightness fraction per slot 1 to
 * 5, and a stored color of 0 marks an empty slot. setDeviceState pushes a reported color back onto
 * the wheel, preview and slider.
 */
package com.Welrerio.LEDBluetoothV2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.graphics.BitmapUtils;
import app.graphics.ColorUtils;

import com.Welrerio.LEDBluetoothV2.Common.Logger;
import com.Welrerio.LEDBluetoothV2.Common.SettingsStore;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.UserControl.EditColorPopup;
import com.Welrerio.LEDBluetoothV2.View.BorderTextView;
import com.Welrerio.LEDBluetoothV2.View.HSVColorWheel;
import com.Welrerio.LEDBluetoothV2.View.RGBView;
import com.Welrerio.LEDBluetoothV2.View.RoundedImageView;
import com.Welrerio.LEDBluetoothV2.command.BulbCommands;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceProtocol;
import com.Welrerio.LEDBluetoothV2.command.PeriodicSendQueue;

import java.util.ArrayList;
import java.util.HashMap;

public class RgbWheelFragment extends Fragment {
    RgbWheelFragment self = this;

    /**
     * Copied from the "DeviceUniIDs" argument and passed unchanged to every sendDataToAll call,
     * both direct and queued; it stays null without arguments.
     */
    String[] deviceUniIds;
    /**
     * Read from the "DeviceType" argument; it is 0 without arguments, and 0 matches no case in
     * sendColor.
     */
    int deviceType;
    /**
     * Base color last set on the wheel. Wheel changes and presets keep it unscaled and apply the
     * slider brightness only when sending, so moving the slider can rescale it again later.
     */
    int currentColor = 0;


    private FrameLayout rootLayout;

    TextView presetText1;
    TextView presetText2;
    TextView presetText3;
    TextView presetText4;
    TextView presetText5;

    RelativeLayout presetLayout1;
    RelativeLayout presetLayout2;
    RelativeLayout presetLayout3;
    RelativeLayout presetLayout4;
    RelativeLayout presetLayout5;

    RoundedImageView presetImage1;
    RoundedImageView presetImage2;
    RoundedImageView presetImage3;
    RoundedImageView presetImage4;
    RoundedImageView presetImage5;

    HSVColorWheel colorWheel;
    RGBView rgbView;
    BorderTextView colorPreview;
    SeekBar brightnessBar;
    TextView brightnessText;

    private HashMap<Integer, Bitmap> bitmapCache;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_rgb_wheel, null);

        if (getArguments() != null) {
            ArrayList<String> deviceUniIDsList = getArguments().getStringArrayList("DeviceUniIDs");
            deviceUniIds = new String[deviceUniIDsList.size()];
            deviceUniIds = deviceUniIDsList.toArray(deviceUniIds);
            deviceType = getArguments().getInt("DeviceType");
        }

        bindViews(view);
        // Must run after bindViews, because refreshPreset writes into the preset image and text
        // views found there.
        refreshAllPresets();

        // Stops a queue that is still set, so two queues never send for the same fragment.
        if (commandSender != null) {
            commandSender.stop();
            commandSender = null;
        }
        // queued commands are sent to all selected devices
        commandSender = new PeriodicSendQueue() {
            @Override
            public void send(byte[] commandData) {
                ConnectionManager connectionManager = ConnectionManager.getInstance();
                if (connectionManager != null) {
                    connectionManager.sendDataToAll(deviceUniIds, commandData);
                }
            }
        };
        // The queue has to exist and be started before sendColor enqueues anything for types 0xF7,
        // 0x54 and 0x05.
        commandSender.start(100, 1);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Stopped before the view is torn down so queued commands stop going out; commandSender is
        // null afterwards, so the queued branches of sendColor may only run while the view exists.
        if (commandSender != null) {
            commandSender.stop();
            commandSender = null;
        }
        super.onDestroyView();
    }

    /**
     * Created in onCreateView and set back to null in onDestroyView.
     */
    private PeriodicSendQueue commandSender;

    public void setDeviceState(RGBWDeviceStateInfo deviceState) {
        if (deviceState == null) {
            return;
        }
        // Unlike setCurrentColor, every view is null-checked here, so this can be called before
        // the views are bound.
        int color = deviceState.getColorIndex();
        updateColorPreview(color);
        if (colorWheel != null) {
            colorWheel.setColor(color);
        }
        currentColor = color;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // A color with HSV value 0 puts the slider at 100 rather than 0. For example, red 128 with
        // green and blue 0 gives a value of about 0.502, so progress and text become 50.
        float brightness = hsv[2] == 0 ? 1.0f : hsv[2];
        if (brightnessBar != null) {
            brightnessBar.setProgress(Math.round(brightness * 100));
        }
        if (brightnessText != null) {
            brightnessText.setText(String.valueOf(Math.round(brightness * 100)));
        }
    }

    /**
     * Progress is divided by 100 and applied to currentColor, so progress 40 gives brightness 0.4;
     * currentColor itself is not changed.
     */
    SeekBar.OnSeekBarChangeListener lightSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int seekBarValue, boolean fromUser) {
            float light = (float) seekBarValue / 100.0f;
            int c = ColorUtils.withBrightness(currentColor, light);
            brightnessText.setText(String.valueOf(seekBarValue));
            updateColorPreview(c);
            // Calls to setProgress from setDeviceState, setCurrentColor and applyPreset refresh
            // the text and preview but send nothing; only changes the user drags are sent.
            if (fromUser) {
                sendColor(c);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Sends the final slider position once more when the drag ends, so that position is
            // the last command sent from the slider.
            float light = (float) seekBar.getProgress() / 100.0f;
            int c = ColorUtils.withBrightness(currentColor, light);
            brightnessText.setText(String.valueOf(seekBar.getProgress()));
            updateColorPreview(c);
            sendColor(c);
        }
    };

    private void showColorPicker() {
        // The popup opens on the color the devices currently show, that is, currentColor at the
        // slider brightness.
        float light = (float) brightnessBar.getProgress() / 100.0f;
        int c = ColorUtils.withBrightness(currentColor, light);
        EditColorPopup popup = new EditColorPopup(getActivity(), c) {
            @Override
            public void onColorChanged(int r, int g, int b) {

            }

            @Override
            public void onColorConfirmed(int r, int g, int b) {
                int rgb = Color.rgb(r, g, b);
                // The confirmed color replaces the base color, and setCurrentColor moves the
                // slider to its HSV value, so brightness is not applied twice.
                setCurrentColor(rgb);
                sendColor(rgb);
            }
        };
        popup.show(rootLayout,
                Gravity.CENTER, 0, 0);
    }

    /**
     * Only updates the screen; it never sends a command.
     */
    private void updateColorPreview(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        if (colorPreview != null) {
            colorPreview.setBackgroundColor(color);
        }
        if (rgbView != null) {
            rgbView.setRgb(r, g, b);
        }
    }

    /**
     * Stores the unscaled currentColor together with the slider fraction, e.g. progress 60 stores
     * 0.6.
     */
    private void savePreset(ImageView presetImage, TextView presetText) {
        float light = (float) brightnessBar.getProgress() / 100.0f;
        storePreset(presetImage, presetText, currentColor, light);
    }

    private void sendColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // direct sends close the activity when they fail; some types go through the send queue
        switch (deviceType) {
            // Types 0x03 and 0x13 take the adjust command and send it directly.
            case 0x03:
            case 0x13: {
                byte[] commandData = DeviceProtocol.buildAdjustCommand(r, g, b);
                if (ConnectionManager.getInstance().sendDataToAll(deviceUniIds, commandData)) {
                } else {
                    getActivity().finish();
                }
                break;
            }
            // Same bytes as 0xF7, but sent directly, and a failed send finishes the activity.
            case 0xF5: {
                byte[] commandData = BulbCommands.buildEffectCommand(r, g, b, 0, 0, (byte) -16);
                if (ConnectionManager.getInstance().sendDataToAll(deviceUniIds, commandData)) {
                } else {
                    getActivity().finish();
                }
                break;
            }
            case 0x14:
            case 0x15:
            case 0x34:
            case 0x23:
            case 0x24:
            case 0x16:
            case 0xE3:
            case 0x43: {
                // This group takes the extended command and sends it directly.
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
            case 0xF7: {
                byte[] commandData = BulbCommands.buildEffectCommand(r, g, b, 0, 0, (byte) -16);
                // The result of a queued send is never checked here, so queued failures do not
                // finish the activity.
                commandSender.enqueue(commandData);
                break;
            }
            case 0x54:
            case 0x05: {
                // Types 0x54 and 0x05 use the alternate extended command, also through the queue.
                byte[] commandData = DeviceProtocol.buildExtendedCommandAlt(r, g, b);
                commandSender.enqueue(commandData);
                break;
            }
        }

    }

    /**
     * Slots are refreshed in order 1 to 5, each from its own SettingsStore entry.
     */
    private void refreshAllPresets() {
        refreshPreset(presetImage1, presetText1);
        refreshPreset(presetImage2, presetText2);
        refreshPreset(presetImage3, presetText3);
        refreshPreset(presetImage4, presetText4);
        refreshPreset(presetImage5, presetText5);
    }

    /**
     * Returns the bitmap held in bitmapCache for this exact color when there is one, otherwise
     * draws a new 200 by 200 solid bitmap; this method does not add new bitmaps to the cache.
     */
    private Bitmap getColorBitmap(int color) {
        Bitmap bitmap;
        if (bitmapCache != null && bitmapCache.containsKey(color)) {
            bitmap = bitmapCache.get(color);
        } else {
            bitmap = BitmapUtils.createSolidBitmap(200, 200, color);
        }
        return bitmap;
    }

    /**
     * Maps the image view to slot 1 to 5 by identity and reads that slot's color with default 0,
     * which is the empty-slot marker; any other view yields Color.BLUE.
     */
    private int getPresetColor(ImageView imageView) {
        int color = Color.BLUE;
        if (imageView == presetImage1) {
            color = SettingsStore.peekInstance().getRgbDiyColor(1, 0);
        } else if (imageView == presetImage2) {
            color = SettingsStore.peekInstance().getRgbDiyColor(2, 0);
        } else if (imageView == presetImage3) {
            color = SettingsStore.peekInstance().getRgbDiyColor(3, 0);
        } else if (imageView == presetImage4) {
            color = SettingsStore.peekInstance().getRgbDiyColor(4, 0);
        } else if (imageView == presetImage5) {
            color = SettingsStore.peekInstance().getRgbDiyColor(5, 0);
        }
        return color;
    }

    /**
     * Slot brightness is a fraction of 1; -1.0f is returned when none is stored or the view is not
     * one of the five preset images.
     */
    private float getPresetBrightness(ImageView imageView) {
        float light = -1.0f;
        if (imageView == presetImage1) {
            light = SettingsStore.peekInstance().getRgbDiyLight(1, -1.0f);
        } else if (imageView == presetImage2) {
            light = SettingsStore.peekInstance().getRgbDiyLight(2, -1.0f);
        } else if (imageView == presetImage3) {
            light = SettingsStore.peekInstance().getRgbDiyLight(3, -1.0f);
        } else if (imageView == presetImage4) {
            light = SettingsStore.peekInstance().getRgbDiyLight(4, -1.0f);
        } else if (imageView == presetImage5) {
            light = SettingsStore.peekInstance().getRgbDiyLight(5, -1.0f);
        }
        return light;
    }

    /**
     * Requires bound views, since nothing here is null-checked. The slider follows the color's HSV
     * value, with black shown as 100.
     */
    private void setCurrentColor(int color) {
        updateColorPreview(color);
        colorWheel.setColor(color);
        currentColor = color;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float brightness = hsv[2] == 0 ? 1.0f : hsv[2];
        brightnessBar.setProgress(Math.round(brightness * 100));
        brightnessText.setText(String.valueOf(Math.round(brightness * 100)));
    }

    private void bindViews(View view) {
        rootLayout = (FrameLayout) view.findViewById(R.id.fragment_rgb_wheel_layoutRoot);

        presetText1 = (TextView) view.findViewById(R.id.fragment_rgb_wheel_tvfish_cs1);
        presetText2 = (TextView) view.findViewById(R.id.fragment_rgb_wheel_tvfish_cs2);
        presetText3 = (TextView) view.findViewById(R.id.fragment_rgb_wheel_tvfish_cs3);
        presetText4 = (TextView) view.findViewById(R.id.fragment_rgb_wheel_tvfish_cs4);
        presetText5 = (TextView) view.findViewById(R.id.fragment_rgb_wheel_tvfish_cs5);

        presetLayout1 = (RelativeLayout) view.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs1);
        presetLayout2 = (RelativeLayout) view.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs2);
        presetLayout3 = (RelativeLayout) view.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs3);
        presetLayout4 = (RelativeLayout) view.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs4);
        presetLayout5 = (RelativeLayout) view.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs5);

        presetImage1 = (RoundedImageView) view.findViewById(R.id.fragment_rgb_wheel_ivfish_cs1);
        presetImage2 = (RoundedImageView) view.findViewById(R.id.fragment_rgb_wheel_ivfish_cs2);
        presetImage3 = (RoundedImageView) view.findViewById(R.id.fragment_rgb_wheel_ivfish_cs3);
        presetImage4 = (RoundedImageView) view.findViewById(R.id.fragment_rgb_wheel_ivfish_cs4);
        presetImage5 = (RoundedImageView) view.findViewById(R.id.fragment_rgb_wheel_ivfish_cs5);

        colorWheel = (HSVColorWheel) view.findViewById(R.id.fragment_rgb_wheel_hSVColorWheel1);
        rgbView = (RGBView) view.findViewById(R.id.fragment_rgb_wheel_rGBView1);
        colorPreview = (BorderTextView) view.findViewById(R.id.fragment_rgb_wheel_tvColorPrivew);
        brightnessBar = (SeekBar) view.findViewById(R.id.fragment_rgb_wheel_seekBarLight);
        brightnessText = (TextView) view.findViewById(R.id.fragment_rgb_wheel_tvLightValue);

        brightnessBar.setOnSeekBarChangeListener(lightSeekBarListener);

        // Keeps the raw wheel color as currentColor but sends it scaled by the slider, e.g. slider
        // 50 sends the wheel color at brightness 0.5.
        colorWheel.setListener(new HSVColorWheel.OnColorChangedListener() {
            @Override
            public void onColorChanged(Integer color) {
                float light = (float) brightnessBar.getProgress() / 100.0f;
                currentColor = color;
                Logger.debug("----colorSelected color :" + currentColor);
                int c = ColorUtils.withBrightness(color, light);
                Logger.debug("----colorSelected c :" + currentColor);

                updateColorPreview(c);
                sendColor(c);
            }
        });

        // One listener serves all five preset layouts, and applyPreset tells them apart by
        // identity.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyPreset((RelativeLayout) v);
                Logger.debug("clickListener_layout");
            }
        };
        presetLayout1.setOnClickListener(clickListener);
        presetLayout2.setOnClickListener(clickListener);
        presetLayout3.setOnClickListener(clickListener);
        presetLayout4.setOnClickListener(clickListener);
        presetLayout5.setOnClickListener(clickListener);

        // a long press stores the current color and brightness in that preset slot
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean isLongClick = false;
                ImageView presetImage = null;
                TextView presetText = null;
                if (v == presetLayout1) {
                    presetImage = presetImage1;
                    presetText = presetText1;
                } else if (v == presetLayout2) {
                    presetImage = presetImage2;
                    presetText = presetText2;
                } else if (v == presetLayout3) {
                    presetImage = presetImage3;
                    presetText = presetText3;
                } else if (v == presetLayout4) {
                    presetImage = presetImage4;
                    presetText = presetText4;
                } else if (v == presetLayout5) {
                    presetImage = presetImage5;
                    presetText = presetText5;
                }
                if (presetImage != null) {
                    isLongClick = true;
                    savePreset(presetImage, presetText);
                }
                return isLongClick;
            }
        };
        presetLayout1.setOnLongClickListener(longClickListener);
        presetLayout2.setOnLongClickListener(longClickListener);
        presetLayout3.setOnLongClickListener(longClickListener);
        presetLayout4.setOnLongClickListener(longClickListener);
        presetLayout5.setOnLongClickListener(longClickListener);

        // Shows the starting color, 0 on a fresh fragment; the slider listener is already attached
        // by now.
        colorWheel.setColor(currentColor);

        // Tapping the RGB readout opens the numeric color editor.
        rgbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker();
            }
        });
    }

    /**
     * Loads a slot's color and brightness, updates wheel, slider and preview, and sends the scaled
     * color.
     */
    private void applyPreset(RelativeLayout layout) {
        int color = 0;
        float light = -1;
        if (layout == presetLayout1) {
            color = getPresetColor(presetImage1);
            light = getPresetBrightness(presetImage1);
        } else if (layout == presetLayout2) {
            color = getPresetColor(presetImage2);
            light = getPresetBrightness(presetImage2);
        } else if (layout == presetLayout3) {
            color = getPresetColor(presetImage3);
            light = getPresetBrightness(presetImage3);
        } else if (layout == presetLayout4) {
            color = getPresetColor(presetImage4);
            light = getPresetBrightness(presetImage4);
        } else if (layout == presetLayout5) {
            color = getPresetColor(presetImage5);
            light = getPresetBrightness(presetImage5);
        }
        // A color of 0 means the slot was never saved; a note is shown and nothing is sent or
        // changed.
        if (color == 0) {
            Toast.makeText(getActivity(), R.string.RGBVCtrller_DIY_note, Toast.LENGTH_LONG).show();
            return;
        }
        int c = ColorUtils.withBrightness(color, light);
        // The unscaled slot color becomes the base color so later slider moves rescale it.
        currentColor = color;
        colorWheel.setColor(color);
        // The slider shows the stored fraction, e.g. light 0.75 gives progress 75; this
        // setProgress is not from the user, so the listener does not send and the sendColor call
        // below does.
        brightnessBar.setProgress(Math.round(100 * light));
        updateColorPreview(c);
        sendColor(c);
    }

    /**
     * Writes the color and brightness for the slot that matches the image by identity, then
     * redraws that slot; an image that matches no slot writes nothing.
     */
    private void storePreset(ImageView presetImage, TextView presetText, int color, float light) {
        if (presetImage == presetImage1) {
            SettingsStore.peekInstance().setRgbDiyColor(1, color);
            SettingsStore.peekInstance().setRgbDiyLight(1, light);
        } else if (presetImage == presetImage2) {
            SettingsStore.peekInstance().setRgbDiyColor(2, color);
            SettingsStore.peekInstance().setRgbDiyLight(2, light);
        } else if (presetImage == presetImage3) {
            SettingsStore.peekInstance().setRgbDiyColor(3, color);
            SettingsStore.peekInstance().setRgbDiyLight(3, light);
        } else if (presetImage == presetImage4) {
            SettingsStore.peekInstance().setRgbDiyColor(4, color);
            SettingsStore.peekInstance().setRgbDiyLight(4, light);
        } else if (presetImage == presetImage5) {
            SettingsStore.peekInstance().setRgbDiyColor(5, color);
            SettingsStore.peekInstance().setRgbDiyLight(5, light);
        }
        refreshPreset(presetImage, presetText);
    }

    /**
     * An empty slot (color 0) shows a solid bitmap of color 0 and keeps its existing text. A
     * filled slot shows its color and a percentage, e.g. light 0.6 gives "60%".
     */
    private void refreshPreset(ImageView presetImage, TextView presetText) {
        int color = getPresetColor(presetImage);
        float light = getPresetBrightness(presetImage);
        if (color == 0) {
            presetImage.setImageBitmap(BitmapUtils.createSolidBitmap(200, 200, 0));
            presetText.setVisibility(View.VISIBLE);
        } else {
            // The thumbnail is drawn at full brightness; the stored brightness appears only in the
            // percentage text.
            color = ColorUtils.withBrightness(color, 1.0f);
            presetImage.setImageBitmap(getColorBitmap(color));
            presetText.setVisibility(View.VISIBLE);
            presetText.setText(String.valueOf(Math.round(light * 100)) + "%");
        }
    }
}
