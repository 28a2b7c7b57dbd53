/*
 * Drives the sound bulb screen end to end under Robolectric. Each test powers on simulated speaker
 * bulbs, opens the screen from the device list through open, then taps views, answers dialogs and
 * reads the frames, replies and state recorded on each LedDevice. All waiting goes through until,
 * which polls a condition between idle steps, so loaded, confirm and popup turn asynchronous UI
 * into blocking checks. open fills devices and screen, and menu, tabs, touch and started read
 * them, so open must run first; the two view tests build their views directly instead.
 */
package com.Welrerio.LEDBluetoothV2;

import static com.Welrerio.LEDBluetoothV2.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Data.DeviceDataUtils;
import com.Welrerio.LEDBluetoothV2.Data.FrequencyRepository;
import com.Welrerio.LEDBluetoothV2.Data.GroupDevice;
import com.Welrerio.LEDBluetoothV2.Data.GroupDeviceDao;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.StartWar.view.StartWarBrightnessBar;
import com.Welrerio.LEDBluetoothV2.StartWar.view.StartWarColorBar;
import com.Welrerio.LEDBluetoothV2.StartWar.view.StartWarShipView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.device.LedDevice;

/** The sound bulb screen (types 245, 247): tabs, power prompt, more menu, paint tab, FM radio, calls reminder. */
@RunWith(RobolectricTestRunner.class)
public class SoundBulbTest {
    /**
     * Filled only by open, in power-on order; started compares these MACs with the started
     * intent's DeviceUniIDs in that same order.
     */
    private final List<LedDevice> devices = new ArrayList<>();
    /**
     * Set by open to the activity built from the intent the device list recorded; helpers that
     * read it need open to have run first.
     */
    private TabSoundBulbActivity screen;

    /**
     * JUnit makes a new instance per test, so the fields start empty; this resets the shared
     * process state through TestSupport before any bulb is powered on.
     */
    @Before
    public void newProcess() {
        TestSupport.newProcess();
    }

    @Test
    public void speakerBulbShowsItsTabsAndReadsTheStateWithTheBulbQuery() {
        open(245, 1);
        assertEquals(Arrays.asList("Colors", "CCT", "Modes", "Music", "Custom", "Mic", "Camera", "Scene"), tabs());
        // Waiting for the loading overlay to close first ensures the state query has been
        // answered, so the first frame sent and the first reply (15 bytes) can be checked.
        until(this::loaded);
        assertEquals("EF0177", devices.get(0).getFramesHex().get(0));
        assertEquals(15, devices.get(0).getReplies().get(0).length);
    }

    @Test
    public void powerOnOffersTheRingWhichConfirmedPlaysAndDeclinedShowsPowerOff() {
        LedDevice d = open(245, 1).get(0);
        until(this::loaded);
        screen.findViewById(R.id.view_led_head_btnPowerOff).performClick();
        // Accepting the ring prompt is expected to send 750357, then CC2333, leave the simulated
        // speaker in mode 3 and switch the header to its power-on button.
        confirm("Play the ring sound on the device?", true);
        until(() -> d.getFramesHex().contains("750357"));
        assertTrue(d.getFramesHex().contains("CC2333"));
        assertEquals(3, d.getSpeakerMode());
        assertTrue(screen.findViewById(R.id.view_led_head_btnPowerOn).isShown());

        screen.findViewById(R.id.view_led_head_btnPowerOn).performClick();
        screen.findViewById(R.id.view_led_head_btnPowerOff).performClick();
        // Declining the same prompt keeps the power-off button and sends no new ring frame, which
        // count checks: 750357 still appears exactly once.
        confirm("Play the ring sound on the device?", false);
        assertTrue(screen.findViewById(R.id.view_led_head_btnPowerOff).isShown());
        assertEquals(1, count(d, "750357"));
    }

    @Test
    public void moreMenuOpensTheTimersAndSoundSettingsSwitchTheSpeaker() {
        LedDevice d = open(245, 1).get(0);
        until(this::loaded);
        // The timer item uses a plain startActivity, read back with getNextStartedActivity,
        // carrying the MAC list, type 245 and the version 4 passed to powerOnNearby in open.
        menu(R.id.head_more_tvTimer);
        Intent timers = shadowOf(screen).getNextStartedActivity();
        assertEquals(TimerListActivity.class.getName(), timers.getComponent().getClassName());
        assertEquals(Arrays.asList(d.getMac()), timers.getStringArrayListExtra("DeviceUniIDs"));
        assertEquals(245, timers.getIntExtra("DeviceType", 0));
        assertEquals(4, timers.getIntExtra("MinDeviceVersion", 0));

        menu(R.id.head_more_tvStartSoundSetting);
        View sound = popup(R.id.pop_visualizer_switchPower);
        // Tapping the switch while a progress dialog still shows could be lost, so the test waits
        // for loaded first.
        until(this::loaded);
        sound.findViewById(R.id.pop_visualizer_switchPower).performClick();
        until(d::isSpeakerOn);
        sound.findViewById(R.id.pop_visualizer_switchPower).performClick();
        until(() -> !d.isSpeakerOn());
        // indexOf finds first occurrences, so this proves the first on frame was sent before the
        // first off frame.
        assertTrue(d.getFramesHex().indexOf("720127") < d.getFramesHex().indexOf("720027"));
    }

    @Test
    public void paintTabOf247SendsColourAndBrightnessAsTheColourTabAndPowerAsTheHeader() {
        // Type 247 swaps CCT for Paint and has no Scene tab.
        LedDevice d = open(247, 1).get(0);
        assertEquals(Arrays.asList("Colors", "Paint", "Modes", "Music", "Custom", "Mic", "Camera"), tabs());
        until(this::loaded);
        ((android.widget.TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTabByTag("TAB_START_WAR");
        // Idling lets the switched-to fragment attach so its bar views can be found.
        TestSupport.idle(200);
        // A y far past the view's height relies on the bar clamping the touch to its end.
        touch(R.id.fragment_daub_colorBar, 100000); // the bottom of the hue bar: hue 0
        until(() -> d.getFramesHex().contains("57FF00000000F075"));
        touch(R.id.fragment_daub_brightnessBar, 100000); // the bottom of the brightness bar: 0
        until(() -> d.getFramesHex().contains("570000000000F075"));
        assertEquals(0, d.getRed());
        // The paint tab's power button is expected to send the header's CC2333 frame and raise the
        // same ring prompt, declined so no dialog stays open.
        screen.findViewById(R.id.fragment_daub_btnPower).performClick();
        until(() -> d.getFramesHex().contains("CC2333"));
        confirm("Play the ring sound on the device?", false);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void paintViewsKeepTheChosenThemeAndShipImageWhenResized() {
        // One set is laid out at 200 wide and then relaid at 240x480; the other is laid out at
        // 240x480 from the start. Theme and ship image are set after the first layout, so matching
        // bitmaps show resizing keeps them.
        View[] resized = paintViews(200), fresh = paintViews(240);
        for (View v : resized) v.layout(0, 0, 240, 480);
        List<Boolean> same = new ArrayList<>();
        // sameAs compares pixel by pixel; the NATIVE graphics mode is what makes draw render real
        // pixels here.
        for (int i = 0; i < 3; i++) same.add(drawn(resized[i]).sameAs(drawn(fresh[i])));
        assertEquals(Arrays.asList(true, true, true), same); // hue bar, brightness bar, ship
    }

    @Test
    public void lowestLadderStepIsLight62() {
        StartWarShipView ship = new StartWarShipView(app(), null);
        ship.layout(0, 0, 300, 600);
        ship.setTouchEnabled(true);
        int[] light = {0};
        ship.setOnColorChangeListener((i, color) -> light[0] = i);
        // The scan stops at the first touch whose listener reports a nonzero index, so a step
        // reporting 0 would not end it.
        for (float y = 599.5f; light[0] == 0 && y > 0; y--) // upwards from the bottom: the first step hit
            ship.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, y, 0));
        assertEquals(62, light[0]);
    }

    @Test
    public void fmRadioScansTheBulbStoresTheStationsFoundAndListsThem() {
        // A frequency stored before the screen opens is listed first as "87.5 MHz" with its name
        // "Old".
        FrequencyRepository.addFrequency(87500, "Old", app());
        LedDevice d = open(245, 1).get(0);
        d.addFmStation(101500, 80);
        d.addFmStation(99000, 150);
        until(this::loaded);
        menu(R.id.head_more_tvStartFM);
        // The FM screen is started for a result with request code 12 and must carry both bulbs'
        // MACs, checked by started.
        FMRadioActivity fm = started(FMRadioActivity.class, 12);
        assertEquals(Arrays.asList("87.5 MHz", "Old"), texts(fm.findViewById(R.id.activity_fm_radio_listView)));

        fm.findViewById(R.id.activity_fm_radio_btnScan).performClick();
        until(() -> texts(fm.findViewById(R.id.activity_fm_radio_listView)).size() == 2);
        // After the scan the list holds only the found stations in ascending order, and the button
        // text is back to Scan.
        assertEquals(Arrays.asList("99.0 MHz", "101.5 MHz"), texts(fm.findViewById(R.id.activity_fm_radio_listView)));
        assertEquals("Scan", ((TextView) fm.findViewById(R.id.activity_fm_radio_btnScan)).getText().toString());
        assertEquals("Signal: 1.5", ((TextView) fm.findViewById(R.id.activity_fm_radio_tvSignal)).getText().toString());
        assertTrue(d.getFramesHex().contains("830138"));
        List<Integer> stored = new ArrayList<>();
        // The stored codes equal the station frequencies, ascending, and 87500 is no longer among
        // them.
        for (CommandResult c : FrequencyRepository.getAllFrequencies(app())) stored.add(c.code);
        assertEquals(Arrays.asList(99000, 101500), stored);

        // Back finishes with result code 1 and a DevStateInfo extra.
        fm.findViewById(R.id.activity_fm_radio_btnBack).performClick();
        assertTrue(fm.isFinishing());
        assertEquals(1, shadowOf(fm).getResultCode());
        assertTrue(shadowOf(fm).getResultIntent().hasExtra("DevStateInfo"));
    }

    @Test
    public void callsReminderChoosesARingWithPreviewAndVolumeAndSavesToEveryDeviceOnBack() {
        // Two bulbs open as the group Room, so saving must reach both.
        List<LedDevice> room = open(245, 2);
        until(this::loaded);
        menu(R.id.head_more_tvStartCallsReminded);
        CallsRemindedActivity calls = started(CallsRemindedActivity.class, 13);
        until(this::loaded);
        calls.findViewById(R.id.calls_reminded_btnSelectRing).performClick();
        View rings = popup(R.id.pop_selectring_listView);
        until(this::loaded);
        ListView list = rings.findViewById(R.id.pop_selectring_listView);
        assertEquals(Arrays.asList("Mute", "Strumming", "Timeless", "Beep", "Midnight Sun", "Morning Scent", "Music box",
                "Rush", "Opening"), texts(list));
        View beep = list.getAdapter().getView(3, null, list); // 0 is mute, then the rings from 1
        // Tapping the row's image is the preview; the seek bar below sets the volume.
        beep.findViewById(R.id.uc_cell_ring_imageView).performClick();
        SeekBar volume = rings.findViewById(R.id.pop_selectring_seekBar);
        volume.setProgress(40);
        // setProgress alone does not call onStopTrackingTouch, so the test invokes it as a lifted
        // finger would.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        rings.findViewById(R.id.pop_selectring_btnConfirm).performClick();
        assertEquals("Beep", ((TextView) calls.findViewById(R.id.calls_reminded_tvSelectRing)).getText().toString());
        calls.findViewById(R.id.calls_reminded_radioButton2).performClick();

        // Back does not finish at once; it raises the save prompt, and only confirming finishes.
        calls.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        confirm("Save the call reminder settings?", true);
        assertTrue(calls.isFinishing());
        // Every device in the group gets the same setting bytes, ring id 3 (the Beep row) and
        // volume 40.
        for (LedDevice d : room) {
            until(() -> d.getRingSetting() != null);
            assertEquals("73010200000000000200000003000F37", LedDevice.hex(d.getRingSetting()));
            assertEquals(3, d.getRingId());
            assertEquals(40, d.getVolume());
        }
    }

    @Test
    public void callsReminderSwitchedOffIgnoresTheRingPickerAndSavesItOff() {
        LedDevice d = open(245, 1).get(0);
        until(this::loaded);
        menu(R.id.head_more_tvStartCallsReminded);
        CallsRemindedActivity calls = started(CallsRemindedActivity.class, 13);
        until(this::loaded);
        // Clicking the switch turns the reminder off, shown as "Disabled".
        calls.findViewById(R.id.calls_reminded_myswitch).performClick();
        assertEquals("Disabled", ((TextView) calls.findViewById(R.id.calls_reminded_tvEnableInfo)).getText().toString());
        PopupWindow before = shadowOf(app()).getLatestPopupWindow();
        calls.findViewById(R.id.calls_reminded_btnSelectRing).performClick();
        // The latest popup being unchanged shows the ring picker did not open.
        assertEquals(before, shadowOf(app()).getLatestPopupWindow());
        // The save button finishes without a prompt, and the setting written carries the off
        // state.
        calls.findViewById(R.id.calls_reminded_btnSave).performClick();
        assertTrue(calls.isFinishing());
        until(() -> d.getRingSetting() != null);
        assertEquals("7300000000000000000000000000F037", LedDevice.hex(d.getRingSetting()));
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Powers on n speaker bulbs of the type, stored as added before (in the group "Room" when more
     * than one), starts the app and taps the device (or group) in the list; the sound bulb screen.
     */
    private List<LedDevice> open(int type, int n) {
        for (int i = 1; i <= n; i++) {
            // Names and MACs come from the index, starting at 1, so bulb i is "LEDSpeaker-0i" at
            // C0:00:00:00:02:0i with version 4.
            LedDevice d = LedDevice.powerOnNearby("LEDSpeaker-0" + i, "C0:00:00:00:02:0" + i, type, 4);
            TestSupport.addedBefore(d, "Speaker " + i, type, 4);
            devices.add(d);
        }
        // With more than one bulb, a group Room is created and each stored device is moved into it
        // by MAC.
        if (n > 1) {
            String group = DeviceDataUtils.createGroup("Room", app()).getUniID();
            GroupDeviceDao dao = new GroupDeviceDao(app());
            for (LedDevice d : devices) {
                GroupDevice g = dao.findByUniID(d.getMac());
                g.setGroupUniID(group);
                dao.save(g);
            }
        }
        DeviceListActivity list = TestSupport.startDeviceList();
        String name = n > 1 ? "Room" : "Speaker 1";
        ViewGroup rows = list.findViewById(R.id.activity_devicelist_lstDevice);
        View[] row = new View[1];
        // Rows are rebuilt as the list loads, so this polls; a group row must also show "n
        // device(s)", and when several rows match the last one wins.
        until(() -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                List<String> t = texts(rows.getChildAt(i));
                if (t.contains(name) && (n == 1 || t.contains(n + " device(s)"))) row[0] = rows.getChildAt(i);
            }
            return row[0] != null;
        });
        row[0].performClick();
        Intent[] tab = new Intent[1];
        // The click only records the intent, so the screen is built from it with setup, which runs
        // the activity through to resumed.
        until(() -> (tab[0] = shadowOf(list).getNextStartedActivity()) != null);
        screen = Robolectric.buildActivity(TabSoundBulbActivity.class, tab[0]).setup().get();
        return devices;
    }

    /** The tab labels (Robolectric's TabHost keeps the indicators as its own children). */
    /** The hue bar, brightness bar and ship laid out at width w, then given theme and ship image 2. */
    private static View[] paintViews(int w) {
        StartWarColorBar colour = new StartWarColorBar(app(), null);
        StartWarBrightnessBar brightness = new StartWarBrightnessBar(app(), null);
        StartWarShipView ship = new StartWarShipView(app(), null);
        View[] views = {colour, brightness, ship};
        // Height is twice the width, so paintViews(240) matches the 240x480 relayout.
        for (View v : views) v.layout(0, 0, w, 2 * w);
        colour.setTheme(2);
        brightness.setTheme(2);
        ship.setShipImage(2);
        return views;
    }

    private static Bitmap drawn(View v) {
        // The bitmap takes the view's current layout size, so both sets draw at 240x480.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private List<String> tabs() {
        ViewGroup host = screen.findViewById(android.R.id.tabhost);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < host.getChildCount(); i++) {
            // Children without a label view, such as the tab content, are skipped.
            TextView label = host.getChildAt(i).findViewById(R.id.view_tab_indicator_label);
            if (label != null) labels.add(label.getText().toString());
        }
        return labels;
    }

    /** No loading overlay is showing. */
    private boolean loaded() {
        // Only a showing ProgressDialog blocks; alert dialogs do not count as loading.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return false;
        return true;
    }

    /** Waits for the confirm with this message and answers it. */
    private static void confirm(String message, boolean ok) {
        until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Matching the message keeps an older alert that is still showing from satisfying the
            // wait; contentEquals is used because getMessage returns a CharSequence.
            return d != null && d.isShowing() && message.contentEquals(shadowOf(d).getMessage());
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling after the click lets the answer's work run before the caller checks the device.
        TestSupport.idle(200);
    }

    /** Opens the header's "more" menu and taps the item. */
    private void menu(int item) {
        screen.findViewById(R.id.view_led_head_btnMore).performClick();
        // The menu popup appears after the tap, so popup waits until it shows and holds the item
        // before it is clicked.
        popup(item).findViewById(item).performClick();
        TestSupport.idle(100);
    }

    /** The content of the latest popup once it shows and holds the view. */
    private static View popup(int id) {
        View[] v = new View[1];
        until(() -> {
            PopupWindow p = shadowOf(app()).getLatestPopupWindow();
            // The assignment inside the condition keeps the content view to return; requiring the
            // id stops an earlier popup from matching.
            return p != null && p.isShowing() && (v[0] = p.getContentView()).findViewById(id) != null;
        });
        return v[0];
    }

    /** The screen the sound bulb screen started for result with this request, built and shown. */
    private <T extends android.app.Activity> T started(Class<T> type, int request) {
        // Reads the next startActivityForResult, checks class and request code, then requires
        // DeviceUniIDs as a string array equal to devices' MACs in order.
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        assertEquals(request, next.requestCode);
        String[] ids = next.intent.getStringArrayExtra("DeviceUniIDs");
        List<String> macs = new ArrayList<>();
        for (LedDevice d : devices) macs.add(d.getMac());
        assertArrayEquals(macs.toArray(), ids);
        // The start is only recorded, so the activity is built from its intent and given 200 ms to
        // load.
        T s = Robolectric.buildActivity(type, next.intent).setup().get();
        TestSupport.idle(200);
        return s;
    }

    /** A finger put down and lifted at y on the view. */
    private void touch(int id, float y) {
        View v = screen.findViewById(id);
        long t = SystemClock.uptimeMillis();
        // Down and up share a down time, the up 50 ms later, both at the view's horizontal centre.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, y, 0));
    }

    private static int count(LedDevice d, String frame) {
        int n = 0;
        // Whole-frame equality, so a frame only containing this hex inside a longer one is not
        // counted.
        for (String f : d.getFramesHex()) if (f.equals(frame)) n++;
        return n;
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A ListView is read through its adapter, building each row afresh with a null convert
        // view, so rows not laid out on screen still count.
        if (v instanceof ListView) {
            ListView l = (ListView) v;
            for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) out.addAll(texts(l.getAdapter().getView(i, null, l)));
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** Runs the main looper, device time going on, until the condition holds (about 20 s at most). */
    private static void until(BooleanSupplier condition) {
        // The condition is checked before each idle, so one that already holds returns without
        // advancing time; after 1500 failed checks the test fails.
        for (int i = 0; i < 1500; i++) {
            if (condition.getAsBoolean()) return;
            TestSupport.idle(50);
        }
        throw new AssertionError("condition not reached");
    }
}
