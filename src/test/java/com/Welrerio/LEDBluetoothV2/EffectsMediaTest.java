/*
 * Drives the effect, Xmas, music and microphone screens end to end under Robolectric and checks
 * the frames a simulated LED device receives. Each test powers up an LedDevice, opens its screen
 * through the device list with open, may switch tab with tab, acts on views, then polls with until
 * while the main looper and clock move. The phone side is faked here: PhoneVisualizer keeps the
 * last Visualizer the app registered so a test can push a waveform into it, Media serves three
 * tracks, players collects every MediaPlayer created, and microphone feeds AudioRecord a square
 * wave and binds a RecordService. musicTab clears players, and PhoneVisualizer.last is replaced
 * whenever the app registers a capture listener.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Common.SettingsStore;
import com.Welrerio.LEDBluetoothV2.Record.RecordService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stubs.device.LedDevice;

/** The effect tabs, the music and microphone tabs, and the Xmas screen that hosts them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EffectsMediaTest.PhoneVisualizer.class)
public class EffectsMediaTest {

    /**
     * Type 35 on the RGB screen's functions tab: stepping back from the first effect wraps to code
     * 30 (0x1E in BB1E1F44), and dragging the wheel 50 px down selects 29 (0x1D). Releasing the
     * speed bar at 50 changes the byte after the code from 0x1F to 0x10, while the code stays
     * 0x1D.
     */
    @Test
    public void effectTabSendsTheEffectOfTheTypesListWithTheInvertedSpeed() {
        LedDevice d = LedDevice.powerOnNearby("LEDBLE-0035", "11:22:33:44:55:35", 35, 6);
        Activity screen = tab(open(d, 35, TabRGBActivity.class), "TAB_RGB_FUNCTIONS");
        screen.findViewById(R.id.fragment_functions_btnPrev).performClick(); // wraps to the last (code 30)
        assertTrue(until(() -> d.getFramesHex().contains("BB1E1F44")));
        View wheel = screen.findViewById(R.id.fragment_functions_pickWheelView1);
        // Each pair is an action and a y position, so the touch goes from y=100 to y=150 at x=50,
        // a 50 px downward drag.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_UP, 150}}) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0)); // one item down: code 29
        }
        assertTrue(until(() -> d.getFramesHex().contains("BB1D1F44")));
        SeekBar speed = screen.findViewById(R.id.fragment_functions_seekBarSpeed);
        speed.setProgress(50);
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        assertTrue(until(() -> d.getFramesHex().contains("BB1D1044")));
        assertEquals(screen.getString(R.string.java_Mode_22), text(screen, R.id.fragment_functions_tvModelName));
        assertEquals("50", text(screen, R.id.fragment_functions_tvSpeedValue));
    }

    /**
     * Type 225 opens the Xmas screen. The bar starts at the device's byte 0x10 (16), and the name
     * reflects effect 0x41. Next sends 0x27 in the code position with the same 0x10 byte, and it
     * hides the bar for the newly chosen effect.
     */
    @Test
    public void xmasScreenShowsTheDeviceStateAndSendsTheNextEffectWithTheBar() {
        LedDevice d = LedDevice.powerOnNearby("LEDBLE-0225", "11:22:33:44:55:25", 225, 6);
        Activity screen = open(d, 225, TabBrightnessXmasActivity.class);
        SeekBar bar = screen.findViewById(R.id.fragment_functions_seekBarSpeed);
        assertTrue(until(() -> bar.getProgress() == 0x10)); // the device's speed byte, read as brightness
        assertEquals("Xmas mode 2", text(screen, R.id.fragment_functions_tvModelName)); // effect 0x41
        assertEquals("6", text(screen, R.id.fragment_functions_tvSpeedValue));
        screen.findViewById(R.id.fragment_functions_btnNext).performClick();
        assertTrue(until(() -> d.getFramesHex().contains("BB271044")));
        assertEquals("Xmas mode 3", text(screen, R.id.fragment_functions_tvModelName));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.fragment_functions_layout_seekBar).getVisibility());
    }

    /**
     * Type 226 uses a list in which 0x41 is absent, so the name falls back to mode 1. Prev wraps
     * to mode 18 (code 0x36), which shows the bar. Releasing the bar at its maximum then puts 0xFF
     * in the level position and shows 100.
     */
    @Test
    public void xmasPlusScreenStepsBackToTheLastEffectAndSendsTheBarOnRelease() {
        LedDevice d = LedDevice.powerOnNearby("LEDBLE-0226", "11:22:33:44:55:26", 226, 6);
        Activity screen = open(d, 226, TabBrightnessXmasActivity.class);
        SeekBar bar = screen.findViewById(R.id.fragment_functions_seekBarSpeed);
        assertTrue(until(() -> bar.getProgress() == 0x10));
        assertEquals("Xmas+ mode 1", text(screen, R.id.fragment_functions_tvModelName)); // 0x41 is not listed
        screen.findViewById(R.id.fragment_functions_btnPrev).performClick();
        assertTrue(until(() -> d.getFramesHex().contains("BB361044")));
        assertEquals("Xmas+ mode 18", text(screen, R.id.fragment_functions_tvModelName));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fragment_functions_layout_seekBar).getVisibility());
        bar.setProgress(bar.getMax()); // dragged to the end: full level
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(until(() -> d.getFramesHex().contains("BB36FF44")));
        assertEquals("100", text(screen, R.id.fragment_functions_tvSpeedValue));
    }

    /**
     * After musicTab, one.mp3 plays on the newest player while the first player has ended. A
     * captured waveform of 12 and 5 gives 169, which is 0xA9, and that value appears four times
     * inside the 78…F0EE frame.
     */
    @Test
    public void musicTabPlaysTheTickedTracksAndSendsTheLevelOfTheSound() {
        LedDevice d = LedDevice.powerOnNearby("LEDBLE-0225", "11:22:33:44:55:25", 225, 6);
        Activity screen = musicTab(d, true);
        assertEquals("one.mp3", text(screen, R.id.fragment_music_tvmusicName));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fragment_music_btnStop).getVisibility());
        // The last entry in players is the one the app created most recently, so it is the player
        // in use.
        assertTrue(shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState()); // the one it replaced
        // Replacing the source of the visualizer the app listens to decides what the next capture
        // reads.
        PhoneVisualizer.last.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                waveform[0] = 12; // 12*12 + 5*5 = 169, above Rock's floor of 150
                waveform[1] = 5;
                return Visualizer.SUCCESS;
            }
        });
        PhoneVisualizer.last.triggerDataCapture();
        assertTrue(until(() -> d.getFramesHex().contains("78A9A9A9A9F0EE")));
    }

    /**
     * A denial delivered for request code 112 still leaves the newest player STARTED.
     */
    @Test
    public void musicPlaysWhenTheRecordPermissionIsRefused() {
        musicTab(LedDevice.powerOnNearby("LEDBLE-0225", "11:22:33:44:55:25", 225, 6), false);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(players.size() - 1)).getState());
    }

    /**
     * With one.mp3 and two.mp3 ticked, Next cycles one → two → one and Prev goes back to two, so
     * the list wraps both ways. The player's data source confirms the file, and Stop and Play move
     * the player between PAUSED and STARTED while swapping which button is visible.
     */
    @Test
    public void musicControlsStepThroughTheTracksWrapAroundPauseAndPlay() {
        LedDevice d = LedDevice.powerOnNearby("LEDBLE-0225", "11:22:33:44:55:25", 225, 6);
        Activity screen = musicTab(d, true);
        screen.findViewById(R.id.fragment_music_btnNext).performClick();
        assertEquals("two.mp3", text(screen, R.id.fragment_music_tvmusicName)); // the unticked three is left out
        screen.findViewById(R.id.fragment_music_btnNext).performClick();
        assertEquals("one.mp3", text(screen, R.id.fragment_music_tvmusicName));
        screen.findViewById(R.id.fragment_music_btnPrev).performClick();
        assertEquals("two.mp3", text(screen, R.id.fragment_music_tvmusicName));
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource("/sdcard/two.mp3"), shadowOf(player).getDataSource());
        screen.findViewById(R.id.fragment_music_btnStop).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fragment_music_btnPlay).getVisibility());
        screen.findViewById(R.id.fragment_music_btnPlay).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fragment_music_btnStop).getVisibility());
    }

    /**
     * An amplitude of 1000 gives level 0.5, sent as 0x7F (127, half of 255 rounded down) in each
     * of the four level bytes of the 78…F0EE frame.
     */
    @Test
    public void microphoneTabSendsTheLoudness() {
        LedDevice d = LedDevice.powerOnNearby("LEDBLE-0225", "11:22:33:44:55:25", 225, 6);
        ServiceController<RecordService> service = microphone(1000); // 60 dB: level 0.5
        Activity screen = tab(open(d, 225, TabBrightnessXmasActivity.class), "TAB_RGB_RECORD");
        assertTrue(until(() -> d.getFramesHex().contains("787F7F7F7FF0EE")));
        assertEquals(screen.getString(R.string.MicRecord_Note), text(screen, R.id.fragment_record_tvNote));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fragment_record_CircleView).getVisibility());
        service.destroy();
    }

    /**
     * Releasing the correction bar at 100 raises the same 1000-amplitude tone to 0xFF in all four
     * level bytes and stores 100 through SettingsStore.
     */
    @Test
    public void correctionBarScalesTheMicrophoneAndIsStored() {
        LedDevice d = LedDevice.powerOnNearby("LEDBLE-0225", "11:22:33:44:55:25", 225, 6);
        ServiceController<RecordService> service = microphone(1000);
        Activity screen = tab(open(d, 225, TabBrightnessXmasActivity.class), "TAB_RGB_RECORD");
        SeekBar correction = screen.findViewById(R.id.fragment_record_seekBarCorrection);
        correction.setProgress(100);
        shadowOf(correction).getOnSeekBarChangeListener().onStopTrackingTouch(correction);
        assertTrue(until(() -> d.getFramesHex().contains("78FFFFFFFFF0EE")));
        assertEquals(100, SettingsStore.peekInstance().getMacphoneCorrection());
        service.destroy();
    }

    /**
     * microphone grants RECORD_AUDIO, so the denial is applied after it. The screen then asks with
     * request code 112, and answering DENIED shows the permission note, binds no service and sends
     * no frame starting with 78.
     */
    @Test
    public void refusedMicrophoneLeavesTheNoteAndSendsNothing() {
        LedDevice d = LedDevice.powerOnNearby("LEDBLE-0225", "11:22:33:44:55:25", 225, 6);
        ServiceController<RecordService> service = microphone(1000);
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Activity screen = tab(open(d, 225, TabBrightnessXmasActivity.class), "TAB_RGB_RECORD");
        assertEquals(112, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(112, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        TestSupport.idle(1000);
        assertEquals(screen.getString(R.string.permission_record), text(screen, R.id.fragment_record_tvNote));
        assertTrue(shadowOf(TestSupport.app()).getBoundServiceConnections().isEmpty());
        assertFalse(d.getFramesHex().stream().anyMatch(f -> f.startsWith("78")));
        service.destroy();
    }

    // ---------------------------------------------------------------- the phone's part

    static final ArrayList<MediaPlayer> players = new ArrayList<>();

    /** The phone's audio effect: capture sizes and rate, and the last visualizer the app set up. */
    @Implements(Visualizer.class)
    public static class PhoneVisualizer extends ShadowVisualizer {
        /**
         * Static so a test can reach the instance the app created; it is overwritten each time the
         * app registers a listener.
         */
        static PhoneVisualizer last;

        /**
         * Fixed limits, so the app's capture setup always sees a size range of 128 to 1024.
         */
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }

        /**
         * Fixed upper bound for the capture rate the app may ask for.
         */
        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }

        /**
         * Records this shadow before delegating, so setSource and triggerDataCapture in the test
         * act on the visualizer whose listener the app set.
         */
        @Override
        @Implementation
        protected int setDataCaptureListener(Visualizer.OnDataCaptureListener l, int rate, boolean waveform, boolean fft) {
            last = this;
            return super.setDataCaptureListener(l, rate, waveform, fft);
        }
    }

    /** The phone's media library. */
    public static class Media extends ContentProvider {
        /**
         * Returning true marks the provider as loaded; nothing else needs setting up, because
         * query builds its rows on every call.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores URI, projection, selection and order, and returns the same three rows each time
         * in the order One, Three, Two. The _data paths match the files musicTab registers with
         * ShadowMediaPlayer.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{"title", "artist", "album", "_size", "duration", "_data", "_display_name"});
            c.addRow(new Object[]{"One", "A", "X", 1000, 61000, "/sdcard/one.mp3", "one.mp3"});
            c.addRow(new Object[]{"Three", "<unknown>", "X", 1000, 62000, "/sdcard/three.mp3", "three.mp3"});
            c.addRow(new Object[]{"Two", "B", "X", 1000, 63000, "/sdcard/two.mp3", "two.mp3"});
            return c;
        }

        /**
         * The type and write methods are inert: no MIME type, no insert, no rows changed.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The music tab of the Xmas screen, with the first and last of the library's three tracks ticked. */
    static Activity musicTab(LedDevice d, boolean recordAllowed) {
        // WRITE_EXTERNAL_STORAGE is granted in every case, and RECORD_AUDIO only when
        // recordAllowed.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (recordAllowed) shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Registers Media under the authority "media", so the app's library query reaches it.
        Robolectric.setupContentProvider(Media.class, "media");
        // Each path gets 60 s of media info, so ShadowMediaPlayer can prepare and play it.
        for (String f : new String[]{"/sdcard/one.mp3", "/sdcard/two.mp3", "/sdcard/three.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // Emptied before the screen opens, so index 0 is the first player this test made.
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Activity screen = tab(open(d, 225, TabBrightnessXmasActivity.class), "TAB_RGB_MUSIC");
        // The denial is delivered straight to the screen as the result for request code 112,
        // before any track is chosen.
        if (!recordAllowed) screen.onRequestPermissionsResult(112, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Opens the picker dialog; the idle lets the library query run and the list rows appear.
        screen.findViewById(R.id.fragment_music_btnSelectMusic).performClick();
        TestSupport.idle(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals(3, list.getChildCount());
        // i takes 0 and 2, ticking the first and last rows and leaving the middle one. The
        // next/previous test shows that three.mp3 is the one left out.
        for (int i = 0; i < 3; i += 2) ((CheckBox) list.getChildAt(i).findViewById(R.id.uc_music_item_checkBox1)).performClick();
        // Confirming starts playback; the second idle lets the player reach STARTED before the
        // caller checks.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(300);
        return screen;
    }

    /** The microphone hears a tone of the given amplitude; the service the system binds for the app. */
    static ServiceController<RecordService> microphone(int amplitude) {
        // Granted here so RecordService can read; a test can still deny it afterwards, as the
        // refused-microphone test does.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
                // Fills the requested span with alternating +amplitude and -amplitude samples, a
                // square wave whose magnitude is always amplitude.
                for (int i = 0; i < size; i++) audioData[offset + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
                try {
                    // Sleeping size/8 ms paces reads at 8000 samples a second; for example, 1024
                    // samples take 128 ms.
                    Thread.sleep(size / 8); // 8000 samples a second
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can still see it.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // Created but not started; the binder from onBind is what the app receives below.
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class).create();
        // Tells the shadow application which binder to return when the app binds RecordService, so
        // the screen connects to this instance.
        shadowOf(TestSupport.app()).setComponentNameAndServiceForBindService(
                new ComponentName(TestSupport.app(), RecordService.class), service.get().onBind(new Intent()));
        return service;
    }

    // ---------------------------------------------------------------- screens

    /** The device stored as added, the device list, a tap on its row: the screen it opens. */
    static <T extends Activity> T open(LedDevice d, int type, Class<T> screen) {
        // Starts a fresh process for each opening, then stores d as already added under the name
        // Lamp with the given type.
        TestSupport.newProcess();
        TestSupport.addedBefore(d, "Lamp", type, 6);
        DeviceListActivity list = TestSupport.startDeviceList();
        // The row appears only once the list has the device, so it is polled for before the tap.
        assertTrue(until(() -> row(list.listView, "Lamp") != null));
        row(list.listView, "Lamp").performClick();
        // The tap starts the screen later on the looper; nextShown then brings up the started
        // activity as the expected class.
        assertTrue(until(() -> shadowOf(list).peekNextStartedActivity() != null));
        return TestSupport.nextShown(list, screen);
    }

    /**
     * Switches by tag and idles 300 ms, so the tab's fragment is created and laid out before the
     * caller uses its views.
     */
    static Activity tab(Activity screen, String tag) {
        ((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        TestSupport.idle(300);
        return screen;
    }

    /**
     * Assumes the view with this id is a TextView.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Runs the main looper with the clock moving until the condition holds (up to 30 s). */
    static boolean until(BooleanSupplier condition) {
        // Each idle moves the clock 100 ms, so 300 rounds make the cap. The condition is read once
        // more so the caller gets its final value.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) TestSupport.idle(100);
        return condition.getAsBoolean();
    }

    /** The list row showing text. */
    static View row(ViewGroup list, String text) {
        // Only direct children count as rows. Each is searched beneath for a view showing text,
        // and the first such row is returned, or null if none matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return list.getChildAt(i);
        }
        return null;
    }
}
