/*
 * Static helpers that Robolectric tests use to act as the phone and the user. Call newProcess
 * before each test, because it resets the app's static state, and call startDeviceList to reach
 * the first screen. idle and waitFor run the main looper while also sleeping in real time, so
 * background threads and BLE replies make progress between looper runs. next and nextShown take
 * the intent a screen recorded, then build and show the activity it names. Apart from those
 * resets, the class holds no state of its own.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.Common.SettingsStore;
import com.Welrerio.LEDBluetoothV2.Data.DeviceDataUtils;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.clj.fastble.BleManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.device.LedDevice;

/**
 * What the tests share: the phone's part of the start (Bluetooth on, permissions granted, the
 * launcher), running the main looper while the app's background work and the stand-in devices
 * answer, and the started screens.
 */
public final class TestSupport {

    /**
     * Only static helpers, so no instances.
     */
    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void bluetoothOn(boolean on) {
        // Sets the enabled flag on the shadow adapter, which the app reads when it checks
        // Bluetooth. StartActivityTest passes false to reach the enable request.
        shadowOf(((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(on);
    }

    /** Bluetooth on and the scan permissions granted, as a user would; then the launcher. */
    public static DeviceListActivity startDeviceList() {
        bluetoothOn(true);
        // These are granted before StartActivity is built, so its permission check passes and it
        // does not ask.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Building the list from the intent StartActivity recorded keeps that intent's action,
        // which StartActivityTest checks as "FromStartActivity".
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        // Gives the list's first scan and load about a second of device time before callers look
        // at it.
        idle(1000);
        return list;
    }

    /** Stores a device as added (name, type and version), as the add-device job does. */
    public static void addedBefore(LedDevice device, String name, int type, int version) {
        LedDeviceInfo info = new LedDeviceInfo();
        info.setAddress(device.bluetoothDevice().getAddress());
        info.setBroadcastName(device.bluetoothDevice().getName());
        info.setName(name);
        info.setDeviceType(type);
        info.setProtocolVersion(version);
        DeviceDataUtils.saveDeviceInfo(info, app());
    }

    /**
     * Runs the main looper for about ms of device time, letting background threads answer; device
     * time runs no faster than real time, as the app's own waits are in real time.
     */
    public static void idle(long ms) {
        // For example, idle(1000) runs 20 steps of 50 ms of looper time, each followed by a 50 ms
        // sleep, so it takes at least one real second. A value under 50 still runs one step, and 0
        // runs none.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(50);
        }
    }

    /** Runs the main looper until the condition holds; false after about 20 s of real time. */
    public static boolean waitFor(BooleanSupplier condition) {
        // idle() runs only the looper tasks already due and does not move the clock. The 10 ms
        // sleep over 2000 tries is what gives the roughly 20 s limit.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(10);
        }
        return false;
    }

    /** The next screen the given one started, built and shown. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A null intent short-circuits before getComponent, so a screen that started nothing fails
        // with "got null" rather than a NullPointerException.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        // setup() takes the activity through create, start and resume, so its views exist and are
        // shown when it is returned.
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        idle(500);
        return screen;
    }

    /**
     * Like next, but the background tasks the screen starts while it is built run once it is shown,
     * as on a phone, where building a screen takes far less than the real-time waits those tasks
     * allow for a device's reply; under Robolectric on a busy machine a build can take seconds.
     */
    public static <T extends Activity> T nextShown(Activity from, Class<T> type) {
        List<Runnable> held = new ArrayList<>();
        // From here until the override ends, every AsyncTask started while the screen is being
        // built is only added to held.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            return next(from, type);
        } finally {
            // The override ends in finally, so a failing build does not leave later tests' tasks
            // stuck in the list. The held tasks are then submitted in the order they were started.
            ShadowPausedAsyncTask.overrideExecutor(null);
            // They go to the thread pool, so they may run at the same time rather than one after
            // another.
            held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        }
    }

    /**
     * Robolectric keeps the app's static fields from one test to the next, where a phone starts a
     * new process: forgets the connection manager, the scan-tap time and the settings of the last
     * test, the FileProvider's paths (they name the last test's folders), and drops the BLE
     * library's connections. Call it before each test.
     */
    public static void newProcess() {
        try {
            // The cache is read by reflection on a static field, hence get(null). Clearing the map
            // makes FileProvider read its paths again against this test's folders.
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
            // A null instance makes the next getInstance call build a new one, as in a fresh
            // process.
            setStatic(ConnectionManager.class, "instance", null);
            setStatic(App.class, "lastCallTime", 0L);
            setStatic(SettingsStore.class, "instance", null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Rebuilt at once, bound to this test's default preferences, so code that only reads the
        // instance finds one.
        SettingsStore.getInstance(PreferenceManager.getDefaultSharedPreferences(app()));
        // Both flags are forced on no matter what the preferences hold, so logging and
        // notifications run in every test.
        SettingsStore.logEnabled = true;
        SettingsStore.notifyEnabled = true;
        // Runs after the fields are reset and drops whatever the BLE library kept from the
        // previous test.
        BleManager.getInstance().destroy();
    }

    /**
     * Handles static fields only (null receiver). A wrong name throws, and newProcess wraps that
     * as IllegalStateException.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag. Afterwards every Thread.sleep throws at once, so idle
            // and waitFor then loop without real-time waits.
            Thread.currentThread().interrupt();
        }
    }
}
