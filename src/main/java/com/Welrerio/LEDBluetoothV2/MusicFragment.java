/*
 * Plays audio tracks the user picks and, while they play, turns the audio level from a Visualizer
 * into colour commands sent to every device named in the arguments. onCreateView reads the
 * arguments, binds views and asks for recording permission. startColorSync then creates the
 * MediaPlayer, the visualizer (only when recording is allowed), a timer that picks a random
 * palette colour every ten seconds, the button handlers and a PeriodicSendQueue that forwards
 * queued commands to all devices. Each waveform capture is scaled by the chosen music style and
 * the device type, and sendColor picks a command format by deviceType and enqueues it.
 * releaseResources and onDestroyView tear these down, and the first track played triggers one full
 * rebuild.
 */
package com.Welrerio.LEDBluetoothV2;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.Welrerio.LEDBluetoothV2.Common.Logger;
import com.Welrerio.LEDBluetoothV2.Data.MusicTrack;
import com.Welrerio.LEDBluetoothV2.View.CircleView;
import com.Welrerio.LEDBluetoothV2.View.SegmentedRadioGroup;
import com.Welrerio.LEDBluetoothV2.command.BulbCommands;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceProtocol;
import com.Welrerio.LEDBluetoothV2.command.PeriodicSendQueue;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import app.graphics.ColorUtils;

public class MusicFragment extends Fragment {
    /**
     * Written by the timer task with a palette entry and read by each waveform capture; it is 0
     * until the first timer run, which is scheduled with no delay.
     */
    int color;
    /**
     * Lets the anonymous listeners reach the fragment and its activity.
     */
    MusicFragment fragment = this;

    String[] deviceIds;
    int deviceType;
    /**
     * Overwritten from the "MinDeviceVersion" argument. sendColor reads it for types 3 and 20.
     */
    int minDeviceVersion = 255;

    /**
     * Replaced as a whole by each confirmed selection in the track picker.
     */
    ArrayList<MusicTrack> tracks = new ArrayList();
    /**
     * Index into tracks; playNext and playPrevious wrap it around both ends.
     */
    private int trackIndex = 0;
    /**
     * Refreshed from the player by the timer task and reset to 0 when a track is switched; the
     * play button resumes from it when it is positive.
     */
    int playPosition = 0;

    Button selectButton;
    SegmentedRadioGroup styleGroup;
    CircleView circleView;
    /**
     * Level of the last capture that passed the change filter.
     */
    int lastLevel = 0;
    ImageButton playButton;
    ImageButton stopButton;
    ImageButton prevButton;
    ImageButton nextButton;
    TextView trackNameView;

    Timer timer;
    private MediaPlayer player;
    private Visualizer visualizer;
    /**
     * Set again in onCreateView; playTrack clears it the first time a track starts.
     */
    private boolean firstPlay = true;


    /**
     * Twelve colours; the timer task picks one at random each period.
     */
    int[] palette = {
            Color.rgb(255, 0, 0), Color.rgb(0, 255, 0), Color.rgb(0, 0, 255),
            Color.rgb(255, 255, 0), Color.rgb(0, 255, 255), Color.rgb(255, 0, 255),
            Color.rgb(255, 128, 0), Color.rgb(128, 0, 255), Color.rgb(0, 255, 128),
            Color.rgb(255, 0, 128), Color.rgb(0, 128, 255), Color.rgb(128, 255, 0)
    };

    /**
     * Created in startColorSync; stopped and cleared in onDestroyView or before a new one replaces
     * it.
     */
    private PeriodicSendQueue commandSender;
    /**
     * Set from the record-permission result; when false, setupVisualizer creates nothing and no
     * colour commands come from the audio.
     */
    boolean visualizerEnabled = true;

    Random random = new Random();

    private void initViews(View view) {
        selectButton = (Button) view.findViewById(R.id.fragment_music_btnSelectMusic);
        playButton = (ImageButton) view.findViewById(R.id.fragment_music_btnPlay);
        nextButton = (ImageButton) view.findViewById(R.id.fragment_music_btnNext);
        prevButton = (ImageButton) view.findViewById(R.id.fragment_music_btnPrev);
        stopButton = (ImageButton) view.findViewById(R.id.fragment_music_btnStop);
        trackNameView = (TextView) view.findViewById(R.id.fragment_music_tvmusicName);
        styleGroup = (SegmentedRadioGroup) view.findViewById(R.id.fragment_music_segment_Group);
        circleView = (CircleView) view.findViewById(R.id.fragment_music_circleView1);

        // Rock is the default style.
        styleGroup.check(R.id.fragment_music_rdbtnRock);
        trackNameView.setText("");
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickMusicWithPermission();
            }
        });
    }

    private void showTrackPicker() {
        MusicSelectDialog dialog = new MusicSelectDialog(fragment.getActivity(), new MusicSelectDialog.OnSelectionConfirmedListener() {
            @Override
            public void onSelectionConfirmed(ArrayList<MusicTrack> selectedList) {
                // An empty selection only replaces the list; a non-empty one starts its first
                // track from position 0 and refreshes the buttons and title.
                tracks = selectedList;
                if (tracks.size() > 0) {
                    trackIndex = 0;
                    playPosition = 0;
                    MusicTrack track = tracks.get(trackIndex);
                    playTrack(track);
                    updatePlayUi();
                }
                Logger.debug("musicList size:" + selectedList.size());
            }
        });
        dialog.show();
    }

    private void setupVisualizer() {
        if (!visualizerEnabled) return;
        // Attaches to the current player's audio session, so the player must exist first, as
        // initPlayer makes sure.
        visualizer = new Visualizer(player.getAudioSessionId());
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        visualizer.setDataCaptureListener(
                new Visualizer.OnDataCaptureListener()
                {
                    @Override
                    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate)
                    {

                        // The mask reads the byte from computeLevel as unsigned, giving 0..255.
                        int level = computeLevel(waveform) & 255;
                        // ignore small changes to limit the command rate
                        if (Math.abs(lastLevel - level) < 10) {
                            Logger.debug("Skip!!!!!");
                            return;
                        }
                        // Only levels at least 10 away from the last accepted one reach this
                        // point: after 100, a capture of 105 is skipped and 112 is taken.
                        lastLevel = level;
                        // The circle shows the unscaled level; only the level sent to the devices
                        // depends on the style.
                        circleView.setLevelAndColor((float) level / 255.0F, color);
                        float scaledLevel;
                        if (styleGroup.getCheckedRadioButtonId() == R.id.fragment_music_rdbtnRock) {

                            // Rock: below 100 is off, 100 to 149 becomes 30, 150 and up pass
                            // through; level 120 gives 30 / 255 ≈ 0.118.
                            if (level < 100) {
                                level = 0;
                            } else if (level < 150) {
                                level = 30;
                            }
                            scaledLevel = level / 255.0F;
                        } else if (styleGroup.getCheckedRadioButtonId() == R.id.fragment_music_rdbtnJazz) {
                            // Jazz maps 0..255 to about 0.1..0.9: level 255 gives 0.9 and level 0
                            // gives 0.1.
                            scaledLevel = level / 255.0F * 0.79999995F + 0.1F;
                        } else if (styleGroup.getCheckedRadioButtonId() == R.id.fragment_music_rdbtnClassical) {
                            // Classical maps to 0.2..0.8: level 128 gives 128 / 255 * 0.6 + 0.2 ≈
                            // 0.50.
                            scaledLevel = level / 255.0F * 0.6F + 0.2F;
                        } else {
                            scaledLevel = level / 255.0F;
                        }

                        int dimmedColor;
                        float sentLevel;
                        // For type 0xe3 the scaled level goes through ColorUtils.clampedLerp with
                        // the ranges 0..1 and 0..0.15; the colour is dimmed by the result and the
                        // value sent is the result times 35.
                        if (deviceType == 0xe3) {
                            sentLevel = ColorUtils.clampedLerp(0.0F, 1.0F, 0.0F, 0.15F, scaledLevel);
                            dimmedColor = ColorUtils.withBrightness(color, sentLevel);
                            sentLevel *= 35f;
                        } else {
                            dimmedColor = ColorUtils.withBrightness(color, scaledLevel);
                            // Other types send brightness on a 0..255 scale: scaledLevel 0.5 gives
                            // 127.5, which the int cast at the call truncates to 127.
                            sentLevel = scaledLevel * 255f;
                        }

                        // The cast drops the fraction, so the brightness sent is a whole number.
                        sendColor(dimmedColor, (int) sentLevel);


                    }

                    @Override
                    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate)
                    {}
                },
                Visualizer.getMaxCaptureRate() / 2, true, false);
    }

    private void updatePlayUi() {
        // The play and stop buttons swap places, so exactly one of them is visible.
        if (player.isPlaying()) {
            playButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
        }
        // Guards against an empty list: with no tracks, 0 <= -1 is false and the title keeps its
        // text.
        if (trackIndex <= tracks.size() - 1) {
            MusicTrack track = tracks.get(trackIndex);
            Logger.verboseTag("aaa", "currentListItem," + track.getDisplayName());
            trackNameView.setText(track.getDisplayName());
        }
    }

    /**
     * Splits the colour into channels, drops it if any channel has one of the values listed below,
     * then builds the command format for deviceType and only enqueues it; the queue does the
     * actual sending.
     */
    private void sendColor(int color, int brightness) {
        byte[] command;
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // colors with any of these channel values are not sent
        if (red == 0xdd || green == 0xdd || blue == 0xdd) {
            return;
        }
        if (red == 0xcc || green == 0xcc || blue == 0xcc) {
            return;
        }
        if (red == 0xbb || green == 0xbb || blue == 0xbb) {
            return;
        }
        if (red == 0x99 || green == 0x99 || blue == 0x99) {
            return;
        }

        if (red == 0x88 || green == 0x88 || blue == 0x88) {
            return;
        }

        if (red == 0x56 || green == 0x56 || blue == 0x56) {
            return;
        }

        // Captures can arrive before startColorSync creates the queue or after onDestroyView clears
        // it; nothing is sent then.
        if (this.commandSender == null) {
            return;
        }
        if (this.deviceType == 0x13) {
            command = DeviceProtocol.buildEffectCommand(red, green, blue);
            this.commandSender.enqueue(command);
        } else if (this.deviceType == 0x44) {
            command = DeviceProtocol.buildCustomEffectCommand(red, green, blue, brightness, (byte) -16);
            this.commandSender.enqueue(command);
        } else if (this.deviceType == 0x3) {
            // Type 3 chooses its format by minDeviceVersion: 2 or more gets the effect command,
            // lower versions get the adjust command.
            if (this.minDeviceVersion >= 2) {
                command = DeviceProtocol.buildEffectCommand(red, green, blue);
                this.commandSender.enqueue(command);
            } else {
                command = DeviceProtocol.buildAdjustCommand(red, green, blue);
                this.commandSender.enqueue(command);
            }
        } else if (this.deviceType == 0x14) {
            if (this.minDeviceVersion >= 2) {
                command = DeviceProtocol.buildEffectCommandPadded(red, green, blue);
                this.commandSender.enqueue(command);
            } else {
                command = DeviceProtocol.buildExtendedCommand(red, green, blue);
                this.commandSender.enqueue(command);
            }
        } else if (this.deviceType == 0xe2) {

            // Picks one of three channel layouts at random: 0 puts brightness in red, 1 in green,
            // 2 in both, and the unused channel is 0 while blue keeps the colour's blue; nextInt
            // giving -7 yields 7 % 3 = 1, so green carries the brightness.
            int index = Math.abs(random.nextInt()) % 3;
            int nr = 0;
            int ng;
            if (index == 0) {
                nr = brightness;
                ng = 0;
            } else if (index == 1) {
                ng = brightness;
            } else {
                ng = brightness;
                nr = ng;
            }
            command = DeviceProtocol.buildCustomEffectCommand(nr, ng, blue, brightness, (byte) -16);
            this.commandSender.enqueue(command);
        } else if (this.deviceType == 0xe1) {
            // Type 0xe1 ignores the hue and sends the brightness on every channel.
            command = DeviceProtocol.buildCustomEffectCommand(brightness, brightness, brightness, brightness, (byte) -16);
            this.commandSender.enqueue(command);
        } else if (this.deviceType == 0x54 || this.deviceType == 0x05) {
            command = DeviceProtocol.buildEffectCommandAlt(red, green, blue);
            this.commandSender.enqueue(command);
        } else if (this.deviceType == 0xf5 || this.deviceType == 0xf7) {
            command = BulbCommands.buildMusicCommand(red, green, blue, 0, 0, (byte) -16);
            this.commandSender.enqueue(command);
        } else if (this.deviceType == 0x43) {
            command = DeviceProtocol.buildExtendedCommand(red, green, blue);
            this.commandSender.enqueue(command);
        } else {
            // Any type not matched above gets the padded effect command.
            command = DeviceProtocol.buildEffectCommandPadded(red, green, blue);
            this.commandSender.enqueue(command);
        }
    }

    /**
     * Opens the picker at once if storage permission is held; otherwise it asks with request code
     * 113 and opens the picker only when permission is granted. The activity must be a
     * LEDControlTabFragmentActivityBase.
     */
    private void pickMusicWithPermission() {
        LEDControlTabFragmentActivityBase activity = (LEDControlTabFragmentActivityBase) this.fragment.getActivity();
        if (!activity.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            activity.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", this.fragment.getActivity().getString(R.string.permission_store2), 113, new LEDControlTabFragmentActivityBase.PermissionCallback() {
                @Override
                public void onPermissionResult(boolean granted) {
                    if (granted) {
                        MusicFragment.this.showTrackPicker();
                    }
                }
            });
            return;
        }
        showTrackPicker();
    }

    private byte computeLevel(byte[] data) {
        int[] levels = new int[(1)];
        for (int i = 0; i < 1; i++) {
            levels[i] = (data[i * 2] * data[(i * 2)] + data[(i * 2) + 1] * data[(i * 2) + 1]) ;
        }
        return (byte) levels[0];


    }

    /**
     * Color sync starts either way: the permission result only sets visualizerEnabled, so a
     * refusal still creates the player, timer, buttons and queue, just without a visualizer.
     */
    private void requestRecordPermission() {
        LEDControlTabFragmentActivityBase activity = (LEDControlTabFragmentActivityBase) this.fragment.getActivity();
        if (!activity.hasPermission("android.permission.RECORD_AUDIO")) {
            activity.requestPermission("android.permission.RECORD_AUDIO", this.fragment.getActivity().getString(R.string.permission_record), 112, new LEDControlTabFragmentActivityBase.PermissionCallback() {
                @Override
                public void onPermissionResult(boolean granted) {
                    visualizerEnabled = granted;
                    startColorSync();
                }
            });
        } else {
            startColorSync();
        }
    }

    private void startColorSync() {
        // The player has to exist before the timer task reads its position and before
        // setupVisualizer attaches to its session. Each call makes a new player and timer, which
        // is why playTrack calls releaseResources first.
        initPlayer();
        startColorTimer(10);
        setupButtons();
        // Any queue left from an earlier call is stopped before the new one takes its place, so
        // only one queue sends at a time.
        if (this.commandSender != null) {
            this.commandSender.stop();
            this.commandSender = null;
        }
        this.commandSender = new PeriodicSendQueue() {
            @Override
            public void send(byte[] command) {
                ConnectionManager manager = ConnectionManager.getInstance();
                if (manager != null) {
                    manager.sendDataToAll(MusicFragment.this.deviceIds, command);
                }
            }
        };
        this.commandSender.start(100, 1);
    }

    private void initPlayer() {
        player = new MediaPlayer();
        setupVisualizer();
        updatePlayUi();
    }

    /**
     * Runs at once and then every periodSeconds seconds, so 10 gives a 10000 ms period; each run
     * picks a colour and saves the playback position.
     */
    private void startColorTimer(int periodSeconds) {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                int max = palette.length - 1;
                Random random = new Random();
                // nextInt(12) yields 0 to 11, so every palette colour can be picked.
                int index = random.nextInt(max + 1);
                color = palette[index];
                // A resume can start up to one period before the point where playback was paused,
                // until the next run reads the paused position.
                playPosition = player.getCurrentPosition();
            }
        }, 0, (long) (periodSeconds * 1000));
    }

    void playPrevious() {
        // Wraps from the first track to the last: with 4 tracks and trackIndex 0 it is set to 4
        // and then lowered to 3. The prev button makes sure the list is not empty.
        if (trackIndex < 1) {
            trackIndex = tracks.size();
        }
        trackIndex--;
        playPosition = 0;
        playTrack(tracks.get(trackIndex));
    }

    void setupButtons() {
        playButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
                if (tracks.size() < 1) {
                    Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.music_select), Toast.LENGTH_SHORT).show();
                    return;
                }
                // A positive playPosition means a track has already played, so play continues from
                // there instead of restarting the track.
                if (playPosition > 0) {

                    resumeFrom(playPosition);
                } else {
                    MusicTrack track = tracks.get(trackIndex);
                    playTrack(track);
                }
                updatePlayUi();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tracks.size() < 1) {
                    Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.music_select), Toast.LENGTH_SHORT).show();
                } else {
                    playNext();
                    updatePlayUi();
                }
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pausing keeps the position, and turning off the visualizer stops captures, so no
                // colours are sent while paused.
                MusicFragment.this.player.pause();
                if (MusicFragment.this.visualizer != null) MusicFragment.this.visualizer.setEnabled(false);
                updatePlayUi();
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MusicFragment.this.tracks.size() < 1) {
                    Toast.makeText(MusicFragment.this.fragment.getActivity(), MusicFragment.this.fragment.getActivity().getString(R.string.music_select), Toast.LENGTH_SHORT).show();
                } else {
                    MusicFragment.this.playPrevious();
                    MusicFragment.this.updatePlayUi();
                }
            }
        });
    }

    /**
     * Wraps from the last track to the first; the completion listener also calls this, so playback
     * loops through the list.
     */
    void playNext() {
        trackIndex++;
        if (trackIndex >= tracks.size()) {
            trackIndex = 0;
        }
        playPosition = 0;
        MusicTrack track = tracks.get(trackIndex);
        playTrack(track);
    }

    /**
     * Resets the player, sets the source, prepares synchronously, turns on the visualizer and
     * starts. Any exception, including a missing file, ends the attempt without a message and
     * leaves the player unstarted.
     */
    void playTrack(MusicTrack track) {
        try {
            player.reset();
            // When the manufacturer is HUAWEI the file is opened through a descriptor, and mp3
            // paths use the overload that takes an offset and a length.
            if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                File file = new File(track.getPath());
                if (file.exists()) {
                    FileInputStream fis = new FileInputStream(file);
                    try {
                        FileDescriptor fd = fis.getFD();
                        // The extension is the text after the last dot; a path with no dot gives
                        // the whole path, which does not match mp3.
                        String[] values = track.getPath().split("\\.");
                        if (values[values.length - 1].equalsIgnoreCase("mp3")) {
                            player.setDataSource(fd, 4000L, 576460752303423487L);
                        } else {
                            player.setDataSource(fd);
                        }
                    } finally {
                        // The descriptor may be closed once setDataSource returns or throws.
                        fis.close();
                    }
                } else {
                    throw new IOException("setDataSource failed.");
                }
            } else {
                player.setDataSource(track.getPath());
            }
            player.prepare();
            if (visualizer != null) visualizer.setEnabled(true);
            player.start();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {


                @Override
                public void onCompletion(MediaPlayer mp) {
                    playNext();
                    updatePlayUi();
                }
            });
            // on the first track, rebuild player, visualizer and sender once and start over
            if (this.firstPlay) {
                this.firstPlay = false;
                releaseResources();
                startColorSync();
                // firstPlay is already false, so this call plays the track on the newly built
                // player without rebuilding again.
                playTrack(track);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Seeks to the saved position and starts again; errors are ignored, just as in playTrack.
     */
    void resumeFrom(int positionMs) {
        try {
            player.seekTo(positionMs);
            if (visualizer != null) visualizer.setEnabled(true);
            player.start();
        } catch (Exception ignored) {

        }
    }

    @Override
    @SuppressLint({"InflateParams"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_music, null);
        // Set again so that a recreated view rebuilds once more on its first track.
        firstPlay = true;
        if (getArguments() != null) {
            ArrayList<String> ids = getArguments().getStringArrayList("DeviceUniIDs");
            this.deviceIds = new String[ids.size()];
            this.deviceIds = ids.toArray(this.deviceIds);
            this.deviceType = getArguments().getInt("DeviceType");
            // When arguments exist without this key, getInt returns 0, which makes types 3 and 20
            // use the older command formats.
            this.minDeviceVersion = getArguments().getInt("MinDeviceVersion");
        }
        initViews(view);
        // This comes after initViews because startColorSync sets listeners on the bound buttons.
        requestRecordPermission();
        return view;
    }

    @Override
    public void onDestroyView() {
        // The queue is stopped after the player, visualizer and timer are released, so any capture
        // still arriving finds commandSender null and sends nothing.
        releaseResources();
        if (this.commandSender != null) {
            this.commandSender.stop();
            this.commandSender = null;
        }
        super.onDestroyView();
    }

    /**
     * The player and the visualizer are released but their fields are kept.
     * startColorSync must rebuild both before playTrack uses them again.
     */
    public void releaseResources() {
        if (this.player != null) {
            player.stop();
            player.release();
        }
        if (this.visualizer != null) {
            visualizer.release();
        }
        if (this.timer != null) {
            // Only the timer field is cleared, so a second call skips it; player and visualizer
            // keep their released objects.
            timer.cancel();
            timer = null;
        }
    }
}
