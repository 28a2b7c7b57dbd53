/*
 * Robolectric tests that register LedDevice objects as powered on nearby and open their control
 * screen by tapping the row in the device list. The tests then use wheels, sliders, tabs and
 * header buttons and compare the hex frames each device received. open records how many frames
 * each device had once its screen finished the opening state read. sent returns only the frames
 * after that point, so each assertion sees just what the test's own actions produced. macs is
 * static and keeps counting across tests, so every device gets a MAC not used before.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Data.GroupDevice;
import com.Welrerio.LEDBluetoothV2.Data.GroupDeviceDao;
import com.Welrerio.LEDBluetoothV2.Data.GroupInfo;
import com.Welrerio.LEDBluetoothV2.Data.GroupInfoDao;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.device.LedDevice;

/** The colour-temperature strip and bulb screens and the brightness screen, opened from the device list. */
@RunWith(RobolectricTestRunner.class)
public class CctBrightnessTest {

    @Before
    public void newProcess() {
        TestSupport.newProcess();
    }

    @Test
    public void cctStripShowsTheStateReadOnOpenAndHidesTheTimerBelowVersion3() {
        // Type 18 at version 2, and the screen should hide its clock button.
        LedDevice d = device("LEDBlue-Strip", 18, 2);
        d.setLightOn(false);
        TabCCT_ALLActivity s = open("Strip", TabCCT_ALLActivity.class);
        // The first frame the device got is the request the screen sends when it opens.
        assertEquals("EF0177", d.getFramesHex().get(0));
        assertEquals("Strip", text(s, R.id.view_led_head_tvTitle));
        // The light was set off before opening. assertPowerShown(false) expects the on button
        // hidden and the off button visible.
        assertPowerShown(s, false);
        assertEquals(View.GONE, s.findViewById(R.id.view_led_head_btnClock).getVisibility());
        assertTrue(s.getSupportFragmentManager().findFragmentByTag("TAB_CCT_CCT") instanceof CctAllFragment);
    }

    @Test
    public void cctStripWheelSliderAndButtonsSendWarmAndCool() {
        LedDevice d = device("LEDBlue-Strip", 2, 3);
        TabCCT_ALLActivity s = open("Strip", TabCCT_ALLActivity.class);
        touchWheel(s, R.id.fragment_cct_all_hSVCoolColor); // 45 degrees: warm 0.75, cool 0.25
        assertEquals("75%", text(s, R.id.fragment_cct_all_tvWarmValue));
        release(s.findViewById(R.id.fragment_cct_all_seekBar), 50);
        assertEquals("38%", text(s, R.id.fragment_cct_all_tvWarmValue));
        s.findViewById(R.id.fragment_cct_all_imgbtnBlack).performClick();
        s.findViewById(R.id.fragment_cct_all_imgbtnWarm).performClick();
        // Four frames in order: the wheel touch, the slider release, the black button and the warm
        // button.
        assertEquals(Arrays.asList("56BF40AA", "566020AA", "560000AA", "56FFFFAA"), sent(d, 4));
    }

    @Test
    public void cctStripTimerButtonOpensTheTimerTypeList() {
        LedDevice d = device("LEDBlue-Strip", 2, 3);
        TabCCT_ALLActivity s = open("Strip", TabCCT_ALLActivity.class);
        Intent timer = clickClock(s);
        assertEquals(TimerListActivityRFStar.class.getName(), timer.getComponent().getClassName());
        // The device type reaches the timer list as the DeviceType extra.
        assertEquals(2, timer.getIntExtra("DeviceType", 0));
    }

    @Test
    public void warmWhiteTabSendsTheWarmLevel() {
        LedDevice d = device("LEDBlue-Strip", 2, 3);
        TabCCT_ALLActivity s = open("Strip", TabCCT_ALLActivity.class);
        tab(s, "TAB_RGB_WARM");
        touchWheel(s, R.id.fragment_warmwhite_hSVCoolColor);
        assertEquals("25%", text(s, R.id.fragment_warmwhite_tvLightValue));
        s.findViewById(R.id.fragment_warmwhite_imgbtnWarm).performClick();
        assertEquals(Arrays.asList("563F00AA", "56FF00AA"), sent(d, 2));
    }

    @Test
    public void coolWhiteTabSendsTheCoolLevel() {
        LedDevice d = device("LEDBlue-Strip", 18, 3);
        TabCCT_ALLActivity s = open("Strip", TabCCT_ALLActivity.class);
        tab(s, "TAB_CCT_COOL");
        touchWheel(s, R.id.fragment_coolwhite_hSVCoolColor);
        assertEquals("25%", text(s, R.id.fragment_coolwhite_tvLightValue));
        s.findViewById(R.id.fragment_coolwhite_imgbtnBlack).performClick();
        assertEquals(Arrays.asList("56003FAA", "560000AA"), sent(d, 2));
    }

    @Test
    public void cctBulbShowsTheReportedLevelsAndItsTimerButtonOpensTheList() {
        LedDevice d = device("LEDBlue-Bulb", 50, 3);
        d.setWhites(128, 64);
        TabCCT_BulbActivity s = open("Bulb", TabCCT_BulbActivity.class);
        assertPowerShown(s, true);
        assertEquals(75, ((SeekBar) s.findViewById(R.id.fragment_cct_bulb_seekBar)).getProgress());
        assertEquals("50%", text(s, R.id.fragment_cct_bulb_tvWarmValue));
        assertEquals("25%", text(s, R.id.fragment_cct_bulb_tvCoolValue));
        Intent timer = clickClock(s);
        assertEquals(TimerListActivity.class.getName(), timer.getComponent().getClassName());
        assertEquals(3, timer.getIntExtra("MinDeviceVersion", 0));
        ConnectionManager.getInstance().close(); // as the device list does when destroyed: no client left
        // The clock button still opens the list when no client is connected.
        assertEquals(TimerListActivity.class.getName(), clickClock(s).getComponent().getClassName());
    }

    @Test
    public void cctBulbReportedOffKeepsItsWarmLevelForTheSlider() {
        LedDevice d = device("LEDBlue-Bulb", 34, 3);
        // Both whites are reported as zero, and the slider release must still produce a frame.
        d.setWhites(0, 0);
        TabCCT_BulbActivity s = open("Bulb", TabCCT_BulbActivity.class);
        release(s.findViewById(R.id.fragment_cct_bulb_seekBar), 50);
        assertEquals(Arrays.asList("568000AA"), sent(d, 1));
    }

    @Test
    public void cctBulbWheelSliderAndButtonsSendWarmAndCool() {
        LedDevice d = device("LEDBlue-Bulb", 34, 2);
        d.setWhites(255, 0);
        TabCCT_BulbActivity s = open("Bulb", TabCCT_BulbActivity.class);
        // At version 2 this type 34 bulb hides its clock button.
        assertEquals(View.GONE, s.findViewById(R.id.view_led_head_btnClock).getVisibility());
        touchWheel(s, R.id.fragment_cct_bulb_hSVCoolColor);
        release(s.findViewById(R.id.fragment_cct_bulb_seekBar), 50);
        s.findViewById(R.id.fragment_cct_bulb_imgbtnBlack).performClick();
        s.findViewById(R.id.fragment_cct_bulb_imgbtnWarm).performClick();
        assertEquals(Arrays.asList("56BF40AA", "566020AA", "56FF00AA", "5600FFAA"), sent(d, 4));
        assertEquals("100%", text(s, R.id.fragment_cct_bulb_tvCoolValue));
    }

    @Test
    public void type66BulbQueuesItsLevelsAndKeepsTheTimerButton() {
        LedDevice d = device("LEDBlue-Bulb", 66, 2);
        d.setWhites(255, 0);
        TabCCT_BulbActivity s = open("Bulb", TabCCT_BulbActivity.class);
        // Type 66 keeps the clock button even at version 2. Its frames are longer than those of
        // type 34 for the same touch.
        assertEquals(View.VISIBLE, s.findViewById(R.id.view_led_head_btnClock).getVisibility());
        touchWheel(s, R.id.fragment_cct_bulb_hSVCoolColor);
        assertEquals(Arrays.asList("56BF40000000AA"), sent(d, 1));
        tab(s, "TAB_CCT_COOL");
        touchWheel(s, R.id.fragment_coolwhite_hSVCoolColor);
        // sent returns everything since the screen opened, so the earlier frame appears again.
        assertEquals(Arrays.asList("56BF40000000AA", "56003F000000AA"), sent(d, 2));
    }

    @Test
    public void brightnessScreenSendsTheLevelOfTypes1To33() {
        LedDevice d = device("LEDBlue-Dim", 33, 2);
        TabBrightnessActivity s = open("Dim", TabBrightnessActivity.class);
        assertPowerShown(s, true);
        assertEquals(View.GONE, s.findViewById(R.id.view_led_head_btnClock).getVisibility());
        touchWheel(s, R.id.fragment_coolwhite_hSVCoolColor);
        assertEquals(Arrays.asList("563FAA"), sent(d, 1));
        assertEquals(63, d.getCoolWhite());
    }

    @Test
    public void brightnessScreenQueuesTheLevelOfType65AndOpensItsTimers() {
        LedDevice d = device("LEDBlue-Dim", 65, 2);
        TabBrightnessActivity s = open("Dim", TabBrightnessActivity.class);
        // On this screen, type 65 uses the warm-white wheel id.
        touchWheel(s, R.id.fragment_warmwhite_hSVCoolColor);
        assertEquals(Arrays.asList("563F00000000AA"), sent(d, 1));
        Intent timer = clickClock(s);
        assertEquals(TimerListActivity.class.getName(), timer.getComponent().getClassName());
        assertEquals(65, timer.getIntExtra("DeviceType", 0));
    }

    @Test
    public void headerPowerButtonsSwitchEveryDeviceOfTheScreen() {
        LedDevice a = device("LEDBlue-A", 34, 3), b = device("LEDBlue-B", 34, 3);
        // Two devices of type 34 are put into one group, so tapping the group row opens one screen
        // for both.
        GroupInfo group = new GroupInfo();
        group.setUniID("G1");
        group.setGroupName("Lounge");
        group.setImageName("");
        new GroupInfoDao(TestSupport.app()).save(group);
        GroupDeviceDao dao = new GroupDeviceDao(TestSupport.app());
        for (LedDevice d : Arrays.asList(a, b)) {
            // Each device's stored record is found by its MAC, which serves as its unique id, and
            // is moved into group G1.
            GroupDevice record = dao.findByUniID(d.getMac());
            record.setGroupUniID("G1");
            dao.save(record);
        }
        TabCCT_BulbActivity s = open("Lounge", TabCCT_BulbActivity.class);
        s.findViewById(R.id.view_led_head_btnPowerOn).performClick();
        // Both devices receive the same frame from one tap. The header is then expected to hide
        // the on button and show the off button.
        assertEquals(Arrays.asList("CC2433"), sent(a, 1));
        assertEquals(Arrays.asList("CC2433"), sent(b, 1));
        assertPowerShown(s, false);
        s.findViewById(R.id.view_led_head_btnPowerOff).performClick();
        assertEquals(Arrays.asList("CC2433", "CC2333"), sent(b, 2));
        assertTrue(a.isLightOn() && b.isLightOn());
    }

    // ------------------------------------------------------------------ helpers

    private static int macs;
    /** Frames each device had received when its screen had opened and read its state. */
    private static final Map<LedDevice, Integer> opened = new HashMap<>();

    /** A stand-in device powered on nearby and stored as added before under its own name. */
    private static LedDevice device(String broadcastName, int type, int version) {
        // The last byte of the MAC is the counter as two hex digits, so the third device ends in
        // 03. substring(8) drops the eight characters of LEDBlue-, so LEDBlue-Strip is stored as
        // Strip.
        LedDevice d = LedDevice.powerOnNearby(broadcastName, String.format("AA:BB:CC:00:00:%02X", ++macs), type, version);
        TestSupport.addedBefore(d, broadcastName.substring(8), type, version);
        return d;
    }

    /** Starts the app, taps the row (device or group) titled name and returns the screen it opens, state read. */
    private static <T extends LEDControlTabFragmentActivityBase> T open(String name, Class<T> type) {
        // Waits for the row titled name and taps it. It then polls up to 200 times at 50 ms, 10 s
        // in all, for the activity it starts.
        DeviceListActivity list = TestSupport.startDeviceList();
        ViewGroup rows = list.findViewById(R.id.activity_devicelist_lstDevice);
        assertTrue(TestSupport.waitFor(() -> row(rows, name) != null));
        row(rows, name).performClick();
        for (int i = 0; i < 200 && shadowOf(list).peekNextStartedActivity() == null; i++) TestSupport.idle(50);
        // A phone has drawn the screen long before the state read's 500 ms wait ends; a loaded test
        // machine may take seconds: the screen's background work starts once it is shown.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        T screen = TestSupport.next(list, type);
        // The default executor is restored before the held tasks are released onto the real thread
        // pool.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable task : held) AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        // Waits up to 100 × 50 ms = 5 s for the loading dialog to close. Then, on every screen
        // except the CCT strip, it waits up to 10 s for the timer request.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) TestSupport.idle(50);
        for (int i = 0; i < 200 && !(screen instanceof TabCCT_ALLActivity) && !timersRequested(); i++) TestSupport.idle(50);
        // Snapshot of the frame count for every nearby device, so sent leaves out the frames from
        // the opening reads.
        for (LedDevice each : LedDevice.nearby()) opened.put(each, each.getFrames().size());
        return screen;
    }

    /** The bulb and brightness screens request the timers (then the clock) after the state read. */
    private static boolean timersRequested() {
        // A device that has received 121A1B21 counts as having had its timers requested.
        for (LedDevice d : LedDevice.nearby()) if (d.getFramesHex().contains("121A1B21")) return true;
        return false;
    }

    private static View row(ViewGroup rows, String name) {
        // Device rows and group header rows use different title ids, so both are tried, and rows
        // with neither are skipped. contentEquals works with any CharSequence, including styled
        // text.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View r = rows.getChildAt(i);
            TextView t = r.findViewById(R.id.uc_deivce_list_cell_tvTitle);
            if (t == null) t = r.findViewById(R.id.uc_cell_group_header_tvTitle);
            if (t != null && name.contentEquals(t.getText())) return r;
        }
        return null;
    }

    /** Frames the device received since its screen opened, once there are n. */
    private static List<String> sent(LedDevice d, int n) {
        TestSupport.idle(300); // queued commands go out on the queue's own clock
        // Unboxing this value requires that the device was nearby when open took its snapshot.
        int from = opened.get(d);
        // waitFor limits the wait. The returned list can hold more than n frames if more arrived.
        assertTrue(TestSupport.waitFor(() -> d.getFrames().size() >= from + n));
        return d.getFramesHex().subList(from, d.getFrames().size());
    }

    /** A touch at the wheel's top-left corner: 45 degrees on the wheel. */
    private static void touchWheel(Activity s, int id) {
        long t = SystemClock.uptimeMillis();
        // A down event at (0, 0) with no up event after it, so only the touch-down handling runs.
        s.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** The user lets go of the slider at progress p. */
    private static void release(SeekBar bar, int p) {
        bar.setProgress(p);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called directly,
        // as a finger lifting off would do.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private static void tab(Activity s, String tag) {
        ((TabHost) s.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        // Idles 200 ms so the new tab's content is created before its views are looked up.
        TestSupport.idle(200);
    }

    private static Intent clickClock(Activity s) {
        s.findViewById(R.id.view_led_head_btnClock).performClick();
        // getNextStartedActivity takes the intent out of the queue, so a second click can be
        // checked on its own, as the bulb test does.
        return shadowOf(s).getNextStartedActivity();
    }

    private static void assertPowerShown(Activity s, boolean on) {
        // Exactly one of the two power buttons is expected to be visible.
        assertEquals(on ? View.VISIBLE : View.GONE, s.findViewById(R.id.view_led_head_btnPowerOn).getVisibility());
        assertEquals(on ? View.GONE : View.VISIBLE, s.findViewById(R.id.view_led_head_btnPowerOff).getVisibility());
    }

    private static String text(Activity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }
}
