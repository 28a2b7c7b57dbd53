/*
 * Reads the microphone on its own thread from the first bind until onDestroy. Each read of 400
 * samples becomes an RMS value, then decibels, then a level from 0 to 1 scaled by the sensitivity.
 * The level also moves a rotating hue. Colour and level are posted to the main looper, where the
 * current listener gets them. The binder sets the listener and the sensitivity while recording
 * runs; configure only stores device values that this class does not use.
 */
package com.Welrerio.LEDBluetoothV2.Record;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Bound service that reads the microphone and reports its loudness as a level (0..1) and a colour
 * to the listener, on the main thread.
 */
public class RecordService extends Service {
    public interface ColorLevelListener {
        void onColorLevel(int color, float level);
    }

    /**
     * All the sizes below are based on 8000 mono 16-bit samples per second.
     */
    private static final int SAMPLE_RATE = 8000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the binder sets it and the posted runnables read it; onDestroy sets it to
     * null.
     */
    private volatile ColorLevelListener listener;
    /** Sensitivity from the correction seek bar (0..100); 50 leaves the level as measured. */
    private volatile int volume = 50;
    /**
     * Written only by configure and not read anywhere in this class.
     */
    int deviceType;
    int minVersion;
    String[] deviceIds;
    /**
     * Shared between the main thread and the recording loop; clearing it ends the loop after the
     * read in progress returns.
     */
    private volatile boolean recording;
    private Thread recordThread;

    public class LocalBinder extends Binder {
        public void setColorLevelListener(ColorLevelListener l) {
            listener = l;
        }

        public void configure(int type, int version, String[] ids) {
            deviceType = type;
            minVersion = version;
            deviceIds = ids;
        }

        public void setVolume(int value) {
            volume = value;
        }
    }

    private final LocalBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind calls this, but the recording flag makes sure only the first one starts a
        // thread.
        startRecording();
        return binder;
    }

    @Override
    public void onDestroy() {
        recording = false;
        listener = null;
        super.onDestroy();
    }

    private void startRecording() {
        if (recording) return;
        recording = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readMicrophone();
            }
        }, "RecordService");
        recordThread.start();
    }

    private void readMicrophone() {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, SAMPLE_RATE / 5));
            record.startRecording();
            // Holds 400 samples, so each read covers 50 ms and leads to one colour update.
            short[] buffer = new short[SAMPLE_RATE / 20];
            float hue = 0;
            while (recording) {
                int n = record.read(buffer, 0, buffer.length);
                // Error codes and empty reads are skipped, and the loop reads again.
                if (n <= 0) continue;
                double sum = 0;
                // The square is taken as a double, so the sum over 400 full-scale samples cannot
                // overflow.
                for (int i = 0; i < n; i++) sum += (double) buffer[i] * buffer[i];
                double rms = Math.sqrt(sum / n);
                // 30 dB (quiet room) .. 90 dB (full scale) map to 0..1, scaled by the sensitivity.
                double db = rms > 0 ? 20 * Math.log10(rms) : 0;
                // For example, an RMS of 1000 is 60 dB, which gives (60-30)/60 = 0.5 at
                // sensitivity 50, 1.0 at 100 and 0 at 0.
                float level = (float) Math.max(0, Math.min(1, (db - 30) / 60 * volume / 50.0));
                // The hue moves on faster the louder it is.
                hue = (hue + 2 + level * 30) % 360;
                final int color = Color.HSVToColor(new float[]{hue, 1f, 1f});
                final float value = level;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The field is copied into a local so that a null set between the check
                        // and the call cannot be used.
                        ColorLevelListener l = listener;
                        if (l != null) l.onColorLevel(color, value);
                    }
                });
            }
        } catch (Exception ignored) {
        } finally {
            if (record != null) {
                try {
                    // stop can throw when recording never started; it is wrapped so that release
                    // always runs.
                    record.stop();
                } catch (Exception ignored) {
                }
                record.release();
            }
        }
    }
}
