/*
 * Shows a microphone-driven music mode and turns the colour and level reported by RecordService
 * into device commands. onCreateView reads the device ids, device type and minimum firmware
 * version from the arguments, then sets up the views and a listener. It starts a PeriodicSendQueue
 * whose send forwards data through ConnectionManager to all those ids. Last, it checks the audio
 * permission before binding RecordService. When bound, the service gets the listener and
 * configuration, and each callback animates CircleView and queues a command built by sendColor for
 * the device type. onDestroyView unbinds the service and stops the queue.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Common.SettingsStore;
import com.Welrerio.LEDBluetoothV2.Record.RecordService;
import com.Welrerio.LEDBluetoothV2.View.CircleView;
import com.Welrerio.LEDBluetoothV2.command.BulbCommands;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceProtocol;
import com.Welrerio.LEDBluetoothV2.command.PeriodicSendQueue;

import app.graphics.ColorUtils;

import java.util.Random;

public class RecordFragment extends Fragment {
    private CircleView circleView;
    String[] deviceIds;
    private Display display;
    int deviceType;
    private SeekBar correctionSeekBar;
    private TextView noteText;
    private PeriodicSendQueue controller;
    private ServiceConnection serviceConnection;
    /**
     * Set in onServiceConnected and cleared in onDestroyView. The seek bar listener only uses it
     * when it is non-null.
     */
    RecordService.LocalBinder recordService;
    RecordService.ColorLevelListener levelListener;
    RecordFragment self = this;

    /**
     * Called back by the hosting activity after the record-audio permission request. When granted
     * it binds the service, and when denied it shows the permission note.
     */
    class RecordPermissionCallback implements LEDControlTabFragmentActivityBase.PermissionCallback {
        RecordPermissionCallback() {
        }

        @Override
        public void onPermissionResult(boolean result) {
            if (result) {
                RecordFragment.this.bindRecordService();
                return;
            }
            RecordFragment.this.noteText.setText(self.getActivity().getString(R.string.permission_record));
        }
    }

    /**
     * color supplies the red, green and blue channels. level is sent only for device types whose
     * command takes it. The deviceType value picks the command builder, and for types 3 and 20
     * minVersion picks between two builders.
     */
    private void sendColor(int color, int level) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Colors with any channel at one of these levels are not sent
        if (red == 221 || green == 221 || blue == 221 || red == 204 || green == 204 || blue == 204 || red == 187 || green == 187 || blue == 187 || red == 153 || green == 153 || blue == 153 || red == 136 || green == 136 || blue == 136 || red == 86 || green == 86 || blue == 86) {
            return;
        }
        // Commands go through the queue, which is null before startAudioSender and after
        // onDestroyView.
        if (controller == null) return;
        if (deviceType == 19) {
            byte[] cmd = DeviceProtocol.buildEffectCommand(red, green, blue);
            controller.enqueue(cmd);
        } else if (deviceType == 68) {
            byte[] cmd = DeviceProtocol.buildCustomEffectCommand(red, green, blue, level, (byte) -16);
            controller.enqueue(cmd);
        }else if (deviceType == 3) {
            // minVersion is 255 when no arguments were given, so the first builder is chosen then.
            if (this.minVersion >= 2) {
                byte[] cmd = DeviceProtocol.buildEffectCommand(red, green, blue);
                controller.enqueue(cmd);
                return;
            }
            byte[] cmd = DeviceProtocol.buildAdjustCommand(red,green,blue);
            controller.enqueue(cmd);
        } else if (deviceType == 20) {
            if (this.minVersion >= 2) {
                byte[] cmd = DeviceProtocol.buildEffectCommandPadded(red, green, blue);
                controller.enqueue(cmd);
                return;
            }
            byte[] cmd = DeviceProtocol.buildExtendedCommand(red,green,blue);
            controller.enqueue(cmd);
        } else if (deviceType == 226) {
            // The level goes to a randomly chosen combination of the first two channels
            int b1 = 0;
            int b2;
            // The remainder 0, 1 or 2 picks a channel pattern. 0 puts the level on the first
            // channel, 1 on the second and 2 on both. The other channel gets 0.
            int rnd = Math.abs(this.randomGen.nextInt()) % 3;
            if (rnd == 0) {
                b1 = level;
                b2 = 0;
            }else if (rnd == 1){
                b2 = level;
            }else{
                b2 = level;
                b1 = b2;
            }
            byte[] cmd = DeviceProtocol.buildCustomEffectCommand(b1, b2, blue, level, (byte) -16);
            controller.enqueue(cmd);

        }  else if (deviceType == 225) {
            // Type 225 ignores the colour and sends the level on all three channels.
            byte[] cmd = DeviceProtocol.buildCustomEffectCommand(level, level, level, level, (byte) -16);
            controller.enqueue(cmd);
        } else if (deviceType == 84 || deviceType == 5) {
            byte[] cmd = DeviceProtocol.buildEffectCommandAlt(red, green, blue);
            controller.enqueue(cmd);
        } else if (deviceType == 245||deviceType == 247) {
            // The two trailing zero arguments are passed as they are for these types.
            byte[] cmd = BulbCommands.buildMusicCommand(red, green, blue, 0, 0, (byte) -16);
            controller.enqueue(cmd);
        } else if (deviceType == 67) {
            byte[] cmd = DeviceProtocol.buildExtendedCommand(red,green,blue);
            controller.enqueue(cmd);
        } else {
            // Every type not matched above gets the padded effect command.
            byte[] cmd = DeviceProtocol.buildEffectCommandPadded(red, green, blue);
            controller.enqueue(cmd);
        }
    }

    private void checkRecordPermission() {
        LEDControlTabFragmentActivityBase baseActivity = (LEDControlTabFragmentActivityBase) this.self.getActivity();
        // When permission is missing, the note shows the permission text and binding waits for
        // RecordPermissionCallback. Request code 112 identifies this request.
        if (!baseActivity.hasPermission("android.permission.RECORD_AUDIO")) {
            noteText.setText(this.self.getActivity().getString(R.string.permission_record));
            baseActivity.requestPermission(
                    "android.permission.RECORD_AUDIO",
                    this.self.getActivity().getString(R.string.permission_record),
                    112,
                    new RecordPermissionCallback());
            return;
        }
        noteText.setText(this.self.getActivity().getString(R.string.MicRecord_Note));
        bindRecordService();
    }

    private void startAudioSender() {
        // Stops any queue still running, so two senders never run at once.
        if (controller != null) {
            controller.stop();
            controller = null;
        }
        controller = new PeriodicSendQueue() {
            @Override
            public void send(byte[] data) {
                ConnectionManager cm = ConnectionManager.getInstance();
                if (cm != null) {
                    // Looks up the manager on every send, so a missing manager just skips that
                    // packet.
                    cm.sendDataToAll(deviceIds, data);
                }
            }
        };
        controller.start(100, 1);
    }

    private void initViews(View view) {
        noteText = view.findViewById(R.id.fragment_record_tvNote);
        circleView = view.findViewById(R.id.fragment_record_CircleView);
        ImageView micImage = view.findViewById(R.id.fragment_record_imgMac);
        correctionSeekBar = view.findViewById(R.id.fragment_record_seekBarCorrection);
        // Makes the microphone image a square one third of the display width.
        int width = display.getWidth() / 3;
        ViewGroup.LayoutParams layoutParams = micImage.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = width;
        micImage.setLayoutParams(layoutParams);
        int correction = SettingsStore.peekInstance().getMacphoneCorrection();
        // -1 is read as "no stored correction", in which case the seek bar keeps the value from
        // the layout.
        if (correction != -1) {
            correctionSeekBar.setProgress(correction);
        }
        correctionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (recordService != null) {
                    // Correction changes reach the service while dragging, but are saved to
                    // settings only when the drag ends.
                    recordService.setVolume(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SettingsStore.peekInstance().setMacphoneCorrection(seekBar.getProgress());
            }
        });
    }

    private void bindRecordService() {
        Intent intent = new Intent(this.self.getActivity(), RecordService.class);
        // One connection object is kept so onDestroyView can unbind with the same instance that
        // was bound.
        if (serviceConnection == null) {
            serviceConnection = new RecordServiceConnection();
        }
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(this.self.getActivity()).inflate(R.layout.fragment_record, null);
        if  (getArguments() != null) {
            // Turns the argument list of ids into the array that sendDataToAll and configure take.
            deviceIds = getArguments().getStringArrayList("DeviceUniIDs").toArray(deviceIds = new String[getArguments().getStringArrayList("DeviceUniIDs").size()]);
            deviceType = getArguments().getInt("DeviceType");

            minVersion = getArguments().getInt("MinDeviceVersion");
        }

        display = getActivity().getWindowManager().getDefaultDisplay();
        initViews(rootView);
        levelListener = new RecordService.ColorLevelListener() {
            @Override
            public void onColorLevel(int color, float level) {
                float finalLevel = ColorUtils.clampedLerp(0f, 1f, 0.36f,0.9f, level);
                // Below 0.36 the circle is still updated but hidden, so it shows current values
                // when it appears again.
                if (finalLevel > 0.36f) {
                    circleView.setVisibility(View.VISIBLE);
                    circleView.setLevelAndColor(finalLevel, color);
                }else{
                    circleView.setLevelAndColor(finalLevel, color);
                    circleView.setVisibility(View.INVISIBLE);
                }
                // For type 227 the colour is dimmed to a brightness derived from level, and the
                // level sent is 35 times that brightness, truncated. A brightness of 0.1 gives 3.
                if (deviceType == 227) {
                    float brightness = ColorUtils.clampedLerp(0,1,0,0.15f,level);
                    int c = ColorUtils.withBrightness(color, brightness);
                    sendColor(c, (int) (35 * brightness));
                } else {
                    // Other types send the level scaled by 255 and truncated, for example 0.5
                    // gives 127.
                    sendColor(color, (int) (255 * level));
                }
            }
        };
        startAudioSender();
        checkRecordPermission();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Dropping the binder first stops the seek bar from calling into it after the view is
        // gone.
        if (recordService != null) recordService = null;
        if (serviceConnection != null) {
            this.self.getActivity().unbindService(serviceConnection);
            serviceConnection = null;
        }
        if (controller != null) {
            controller.stop();
            controller = null;
        }
        super.onDestroyView();
    }

    /**
     * Used when no arguments are given. It is high enough that every minVersion >= 2 check in
     * sendColor passes.
     */
    int minVersion = 255;

    Random randomGen = new Random();

    class RecordServiceConnection implements ServiceConnection {
        RecordServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The listener, device configuration and current correction are handed over once the
            // binder arrives, so the service starts with the seek bar's value.
            if (service != null) {
                recordService = (RecordService.LocalBinder) service;
                if (levelListener != null) {
                    recordService.setColorLevelListener(levelListener);
                }
                recordService.configure(deviceType,minVersion, deviceIds);
                recordService.setVolume(correctionSeekBar.getProgress());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
