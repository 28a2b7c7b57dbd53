/*
 * Controls the warm-white level of a set of devices from a wheel, two preset buttons and five user
 * slots, and sends each change as a command chosen by device type. Wheel moves, button presses and
 * slot taps all set the brightness field, refresh the yellow preview and label through
 * updatePreview, and pass the level to applyBrightness. A long press stores the current brightness
 * in SettingsStore under slot number 1 to 5, and a tap reads it back; -1 marks an empty slot.
 * Types 84 and 5 go through a PeriodicSendQueue that lives from onCreateView to onDestroyView; the
 * others go straight to ConnectionManager.
 */
package com.Welrerio.LEDBluetoothV2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Welrerio.LEDBluetoothV2.Common.SettingsStore;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.View.BorderTextView;
import com.Welrerio.LEDBluetoothV2.View.HSVBrightnessWheel;
import com.Welrerio.LEDBluetoothV2.View.RoundedImageView;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceProtocol;
import com.Welrerio.LEDBluetoothV2.command.PeriodicSendQueue;

import app.graphics.BitmapUtils;
import app.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class FluxWarmWhiteFragment extends Fragment {
    RelativeLayout slotLayout1;
    RelativeLayout slotLayout2;
    RelativeLayout slotLayout3;
    RelativeLayout slotLayout4;
    RelativeLayout slotLayout5;
    RoundedImageView slotImage1;
    RoundedImageView slotImage2;
    RoundedImageView slotImage3;
    RoundedImageView slotImage4;
    RoundedImageView slotImage5;
    TextView slotText1;
    TextView slotText2;
    TextView slotText3;
    TextView slotText4;
    TextView slotText5;
    private ImageButton blackButton;
    private ImageButton warmButton;
    HSVBrightnessWheel colorWheel;
    BorderTextView colorPreview;
    TextView valueText;
    /**
     * loadSlotBitmap checks this cache by color; when the cache is null or lacks the color, a new
     * bitmap is made on every call.
     */
    private HashMap<Integer, Bitmap> bitmapCache;
    /**
     * This is the last level chosen, 0..1, and it is what a long press saves. It keeps the raw
     * value even when applyBrightness floors what is sent.
     */
    float brightness = 1.0f;
    String[] deviceIds;
    int deviceType;
    private RGBWDeviceStateInfo deviceState;
    private LEDControlTabFragmentActivityBase activity;
    /**
     * applyBrightness uses this queue for types 84 and 5. It is created in onCreateView and
     * stopped and cleared in onDestroyView, so those types work only while the view exists.
     */
    private PeriodicSendQueue sender;

    /**
     * Saves the brightness field, not the wheel angle, so a stored 0 is a valid value; only
     * negatives mean empty.
     */
    private void saveSlot(ImageView image, TextView text) {
        setSlotValue(image, text, brightness);
    }

    private void applyBrightness(float fraction) {
        // The floor applies to every type except 84 and 5, which can therefore be sent 0. The
        // black button sends (int)(0.01*255) = 2 to a type 20 device but 0 to a type 84 device.
        if (fraction < 0.01d) {
            if (deviceType != 84 && deviceType != 5) {
                fraction = 0.01f;
            }
        }
        // Each branch scales to 0..255 by truncation, so 0.5 gives 127, and picks a command
        // builder by deviceType; a type that is not listed sends nothing.
        if (deviceType == 4) {
            ConnectionManager.getInstance().sendDataToAll(deviceIds, DeviceProtocol.buildChecksummedCommand(0, 0, 0, (int) (255.0f * fraction)));
        } else if (deviceType == 20 || deviceType == 21 || deviceType == 52 || deviceType == 245 || deviceType == 36 || deviceType == 22 || deviceType == 247) {
            int value = (int) (255.0f * fraction);
            ConnectionManager.getInstance().sendDataToAll(deviceIds, DeviceProtocol.buildBrightnessCommandAlt(value));
            // Only this group writes the level back into the shared state and reports it to the
            // activity.
            if (deviceState != null) {
                deviceState.setWhite(value);
                activity.updateDeviceState(deviceState);
            }
        } else if (deviceType == 2 || deviceType == 18) {
            ConnectionManager.getInstance().sendDataToAll(deviceIds, DeviceProtocol.buildPairCommand((int) (255.0f * fraction), 0));
        } else if (deviceType == 34 || deviceType == 50) {
            ConnectionManager.getInstance().sendDataToAll(deviceIds, DeviceProtocol.buildPairCommand((int) (255.0f * fraction), 0));
        } else if (deviceType == 66) {
            ConnectionManager.getInstance().sendDataToAll(deviceIds, DeviceProtocol.buildPaddedPairCommand((int) (255.0f * fraction), 0));
        } else if (deviceType == 68) {
            ConnectionManager.getInstance().sendDataToAll(deviceIds, DeviceProtocol.buildCustomCommand(0, 0, 0, (int) (255.0f * fraction), (byte) 15));
        } else if (deviceType == 84 || deviceType == 5) {
            // These types are queued instead of sent at once; the queue's send callback forwards
            // each command to every device id.
            sender.enqueue(DeviceProtocol.buildBrightnessCommand((int) (255.0f * fraction)));
        }
    }

    private void refreshAllSlots() {
        refreshSlotImage(slotImage1, slotText1);
        refreshSlotImage(slotImage2, slotText2);
        refreshSlotImage(slotImage3, slotText3);
        refreshSlotImage(slotImage4, slotText4);
        refreshSlotImage(slotImage5, slotText5);
    }

    private Bitmap loadSlotBitmap(int color) {
        // With no cached entry, a new 200x200 solid bitmap of that color is built.
        return (bitmapCache == null || !bitmapCache.containsKey(color)) ? BitmapUtils.createSolidBitmap(200, 200, color) : bitmapCache.get(color);
    }

    /**
     * Matches the image to a slot by identity: slotImage1 to slotImage5 are slots 1 to 5. The
     * result is -1 when the slot is empty or the image is not a slot.
     */
    private float getSlotValue(ImageView image) {
        if (image == slotImage1) {
            return SettingsStore.peekInstance().getWarmWhiteDiyValue(1, -1.0f);
        }
        if (image == slotImage2) {
            return SettingsStore.peekInstance().getWarmWhiteDiyValue(2, -1.0f);
        }
        if (image == slotImage3) {
            return SettingsStore.peekInstance().getWarmWhiteDiyValue(3, -1.0f);
        }
        if (image == slotImage4) {
            return SettingsStore.peekInstance().getWarmWhiteDiyValue(4, -1.0f);
        }
        return image == slotImage5 ? SettingsStore.peekInstance().getWarmWhiteDiyValue(5, -1.0f) : -1.0f;
    }

    private void initViews(View view) {
        slotText1 = (TextView) view.findViewById(R.id.fragment_warmwhite_tvfish_cs1);
        slotText2 = (TextView) view.findViewById(R.id.fragment_warmwhite_tvfish_cs2);
        slotText3 = (TextView) view.findViewById(R.id.fragment_warmwhite_tvfish_cs3);
        slotText4 = (TextView) view.findViewById(R.id.fragment_warmwhite_tvfish_cs4);
        slotText5 = (TextView) view.findViewById(R.id.fragment_warmwhite_tvfish_cs5);
        slotLayout1 = (RelativeLayout) view.findViewById(R.id.fragment_warmwhite_layoutfish_cs1);
        slotLayout2 = (RelativeLayout) view.findViewById(R.id.fragment_warmwhite_layoutfish_cs2);
        slotLayout3 = (RelativeLayout) view.findViewById(R.id.fragment_warmwhite_layoutfish_cs3);
        slotLayout4 = (RelativeLayout) view.findViewById(R.id.fragment_warmwhite_layoutfish_cs4);
        slotLayout5 = (RelativeLayout) view.findViewById(R.id.fragment_warmwhite_layoutfish_cs5);
        slotImage1 = (RoundedImageView) view.findViewById(R.id.fragment_warmwhite_ivfish_cs1);
        slotImage2 = (RoundedImageView) view.findViewById(R.id.fragment_warmwhite_ivfish_cs2);
        slotImage3 = (RoundedImageView) view.findViewById(R.id.fragment_warmwhite_ivfish_cs3);
        slotImage4 = (RoundedImageView) view.findViewById(R.id.fragment_warmwhite_ivfish_cs4);
        slotImage5 = (RoundedImageView) view.findViewById(R.id.fragment_warmwhite_ivfish_cs5);
        colorWheel = (HSVBrightnessWheel) view.findViewById(R.id.fragment_warmwhite_hSVCoolColor);
        colorPreview = (BorderTextView) view.findViewById(R.id.fragment_warmwhite_tvColorPrivew);
        valueText = (TextView) view.findViewById(R.id.fragment_warmwhite_tvLightValue);
        blackButton = (ImageButton) view.findViewById(R.id.fragment_warmwhite_imgbtnBlack);
        warmButton = (ImageButton) view.findViewById(R.id.fragment_warmwhite_imgbtnWarm);
        blackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // brightness stays at 0 even where applyBrightness floors the sent value, so a
                // long press after this saves 0.
                brightness = 0.0f;
                colorWheel.setAngle(0);
                updatePreview(brightness);
                applyBrightness(brightness);
            }
        });
        warmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                brightness = 1.0f;
                colorWheel.setAngle(180);
                updatePreview(brightness);
                applyBrightness(brightness);
            }
        });
        colorWheel.setListener(new HSVBrightnessWheel.AngleListener() {
            @Override
            public void onAngleChanged(int degrees) {
                // angles past 180 mirror back, so the whole wheel maps to 0..1
                if (degrees > 180) {
                    degrees = 180 - (degrees - 180);
                }
                // 270 degrees mirrors to 90 and gives 0.5, and 360 mirrors to 0.
                float fraction = ((float) degrees) / 180.0f;
                brightness = fraction;
                applyBrightness(fraction);
                updatePreview(brightness);
            }
        });
        // A single listener serves all five slot layouts, and onSlotClicked tells them apart by
        // identity.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSlotClicked((RelativeLayout) view);
            }
        };
        slotLayout1.setOnClickListener(clickListener);
        slotLayout2.setOnClickListener(clickListener);
        slotLayout3.setOnClickListener(clickListener);
        slotLayout4.setOnClickListener(clickListener);
        slotLayout5.setOnClickListener(clickListener);

        // Saves into the slot whose layout was pressed and returns true to consume the event; any
        // other view returns false and saves nothing.
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ImageView slotImage;
                TextView slotLabel;

                if (view == slotLayout1) {
                    slotImage = slotImage1;
                    slotLabel = slotText1;
                } else if (view == slotLayout2) {
                    slotImage = slotImage2;
                    slotLabel = slotText2;
                } else if (view == slotLayout3) {
                    slotImage = slotImage3;
                    slotLabel = slotText3;
                } else if (view == slotLayout4) {
                    slotImage = slotImage4;
                    slotLabel = slotText4;
                } else if (view == slotLayout5) {
                    slotImage = slotImage5;
                    slotLabel = slotText5;
                } else {
                    return false;
                }
                saveSlot(slotImage, slotLabel);
                return true;
            }
        };
        slotLayout1.setOnLongClickListener(longClickListener);
        slotLayout2.setOnLongClickListener(longClickListener);
        slotLayout3.setOnLongClickListener(longClickListener);
        slotLayout4.setOnLongClickListener(longClickListener);
        slotLayout5.setOnLongClickListener(longClickListener);
    }

    private void onSlotClicked(RelativeLayout layout) {
        float slotValue;

        if (layout == slotLayout1) {
            slotValue = getSlotValue(slotImage1);
        } else if (layout == slotLayout2) {
            slotValue = getSlotValue(slotImage2);
        } else if (layout == slotLayout3) {
            slotValue = getSlotValue(slotImage3);
        } else if (layout == slotLayout4) {
            slotValue = getSlotValue(slotImage4);
        } else if (layout == slotLayout5) {
            slotValue = getSlotValue(slotImage5);
        } else {
            slotValue = -1.0f;
        }
        // An empty slot holds -1, so any negative value shows the hint toast and changes nothing;
        // a stored 0 is recalled normally.
        if (slotValue < 0.0f) {
            Toast.makeText(getActivity(), R.string.RGBVCtrller_DIY_note, Toast.LENGTH_SHORT).show();
        } else {
            brightness = slotValue;
            // The wheel spans 0..180 degrees for 0..1, so a stored 0.5 sets 90 degrees.
            colorWheel.setAngle(Math.round(180.0f * slotValue));
            updatePreview(slotValue);
            applyBrightness(slotValue);
        }
    }

    private void setSlotValue(ImageView image, TextView text, float fraction) {
        if (image == slotImage1) {
            SettingsStore.peekInstance().setWarmWhiteDiyValue(1, fraction);
        } else if (image == slotImage2) {
            SettingsStore.peekInstance().setWarmWhiteDiyValue(2, fraction);
        } else if (image == slotImage3) {
            SettingsStore.peekInstance().setWarmWhiteDiyValue(3, fraction);
        } else if (image == slotImage4) {
            SettingsStore.peekInstance().setWarmWhiteDiyValue(4, fraction);
        } else if (image == slotImage5) {
            SettingsStore.peekInstance().setWarmWhiteDiyValue(5, fraction);
        }
        // The slot is redrawn at once, so its tile and label show the newly saved value.
        refreshSlotImage(image, text);
    }

    private void refreshSlotImage(ImageView image, TextView text) {
        float v = getSlotValue(image);
        // An empty slot gets a 200x200 bitmap of color 0, which is transparent, and its label text
        // is left as it was.
        if (v < 0.0f) {
            image.setImageBitmap(BitmapUtils.createSolidBitmap(200, 200, 0));
        } else {
            // A stored 0.375 labels the tile 38%.
            image.setImageBitmap(loadSlotBitmap(Color.YELLOW));
            text.setText(Math.round(v * 100.0f) + "%");
        }
    }

    private void updatePreview(float fraction) {
        colorPreview.setBackgroundColor(ColorUtils.withBrightness(Color.YELLOW, fraction));
        valueText.setText(Math.round(100.0f * fraction) + "%");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_warmwhite_for_flux, null);
        if (getArguments() != null) {
            ArrayList uuids = getArguments().getStringArrayList("DeviceUniIDs");
            deviceIds = (String[]) uuids.toArray(new String[uuids.size()]);
            deviceType = getArguments().getInt("DeviceType");
        }
        // deviceState may be null, and then the preview starts at 100%.
        activity = (LEDControlTabFragmentActivityBase) getActivity();
        deviceState = (RGBWDeviceStateInfo) activity.getDeviceState();
        initViews(view);
        if (deviceState != null) {
            updateFromState(deviceState);
        } else {
            updatePreview(1.0f);
        }
        // Slots are read from SettingsStore only after initViews, because refreshSlotImage draws
        // into the views it finds.
        refreshAllSlots();
        // Any queue left from an earlier onCreateView is stopped first, so only one runs per
        // fragment.
        if (sender != null) {
            sender.stop();
            sender = null;
        }
        sender = new PeriodicSendQueue() {
            @Override
            public void send(byte[] data) {
                ConnectionManager connMgr = ConnectionManager.getInstance();
                // If there is no ConnectionManager instance, the queued data is dropped.
                if (connMgr != null) {
                    connMgr.sendDataToAll(deviceIds, data);
                }
            }
        };
        // Started after the views and state are set up; applyBrightness for types 84 and 5 needs
        // it from here on.
        sender.start(100, 1);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The queue is stopped and dropped with the view; types 84 and 5 can no longer be sent
        // until onCreateView runs again.
        if (sender != null) {
            sender.stop();
            sender = null;
        }
        super.onDestroyView();
    }

    public void updateFromState(RGBWDeviceStateInfo state) {
        // % 255 turns a level of 255 into 0. The check below then maps 0 to 1.0, so it
        // shows as full. The mask reads the signed white byte as 0..255. Example: 128 gives 0.502, which is 90 degrees.
        float level = ((state.getWhite() & 0xFF) % 255) / 255.0f;
        if (!(level > 0.0f)) {
            level = 1.0f;
        }
        // Storing the restored level here means a long press right after restore saves the level
        // on screen.
        brightness = level;
        updatePreview(brightness);
        // A white byte of 0 maps to level 1.0 and 180 degrees.
        colorWheel.setAngle(Math.round(brightness * 180.0f));
    }
}
