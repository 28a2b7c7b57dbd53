/*
 * Sets up process-wide state once at start: device and app version details, the screen density for
 * dp conversion, the settings store, a main-thread handler and thread id, and the BLE manager with
 * its connect and scan settings. Other code reaches it through the static instance and static
 * helpers such as runOnUiThread, which depend on onCreate having run. On terminate, it disconnects
 * all BLE devices before destroying the manager.
 */
package com.Welrerio.LEDBluetoothV2.Common;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.clj.fastble.BleManager;
import com.clj.fastble.scan.BleScanRuleConfig;

public class App extends Application {

    public String deviceModel = "";
    public String osVersion = "";
    public String versionName = "";
    public String packageName = "";
    public int versionCode = 0;
    public boolean enabled = false;

    /**
     * This stays 1.5 until onCreate stores the real display density through setDensity.
     */
    private static float density = 1.5f;

    public static float dpToPx(float dp) {
        return (dp * density);
    }

    /**
     * Adding 0.5 lets a truncating int cast round to the nearest pixel: 10 dp at density 2.625
     * gives 26.75, which casts to 26.
     */
    public float dpToPxRounded(float dp) {
        return (dp * getDensity() + 0.5f);
    }

    /**
     * onCreate passes these name prefixes to the BLE scan rule to filter devices by name.
     */
    private String[] deviceNamePrefixes = new String[]{"LEDBlue", "LEDBLE", "LEDSpeaker", "LEDShoe", "LEDnet", "FluxBlue", "TIBURN"};

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    static App instance;

    public static App getInstance() {
        return instance;
    }

    private static float getDensity() {
        return density;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    private static long lastCallTime = 0;

    /**
     * Returns true when the previous call was at most ms milliseconds earlier, and records this
     * call's time either way. The first call returns false because lastCallTime starts at 0. With
     * ms 500, calls at t and t+300 give false then true. Synchronization keeps concurrent callers
     * from interleaving the read and update of lastCallTime.
     */
    public synchronized static boolean isWithinInterval(int ms) {
        boolean retval = false;
        long curr = System.currentTimeMillis();
        if (curr - lastCallTime <= ms) {
            retval = true;
        }
        lastCallTime = curr;
        return retval;
    }

    /**
     * mainThreadId stays 0 until onCreate records it.
     */
    public static boolean isMainThread() {
        return mainThreadId == android.os.Process.myTid();
    }

    /**
     * This relies on onCreate having run, because the handler used for posting from other threads
     * is created there.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (!isMainThread()) {
            getMainHandler().post(runnable);
        } else {
            runnable.run();
        }
    }

    private static void setInstance(App app) {
        instance = app;
    }

    @Override
    public void onCreate() {

        deviceModel = android.os.Build.MODEL;
        osVersion = android.os.Build.VERSION.RELEASE;
        // A NameNotFoundException is ignored, leaving the version fields at their empty or zero
        // defaults.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;
            packageName = pi.packageName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        // The crash handler is installed at the start of setup. collectDeviceInfo later reads
        // version and model details through App.getInstance().
        CrashHandler.getInstance().init(getApplicationContext());
        Logger.debug("Application onCreate");
        setInstance(this);

        setDensity(getResources().getDisplayMetrics().density);
        Logger.debug("Density:" + getDensity());

        SettingsStore.getInstance(PreferenceManager.getDefaultSharedPreferences(this));

        // new Handler() binds to the calling thread's looper; onCreate runs on the main thread, so
        // both this handler and the recorded tid belong to it.
        mainHandler = new Handler();
        mainThreadId = android.os.Process.myTid();

        // The manager is initialised before its retry count, timeouts and scan rule are set on it.
        BleManager.getInstance().init(App.getInstance());

        BleManager.getInstance().enableLog(true)
                .setReConnectCount(4)
                .setOperateTimeout(3000)
                .setConnectOverTime(2000L);


        BleScanRuleConfig config = new BleScanRuleConfig.Builder()
                .setDeviceName(true, deviceNamePrefixes)
                .setScanTimeOut(8000L)
                .setAutoConnect(false)
                .build();
        BleManager.getInstance().initScanRule(config);

        super.onCreate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {

        // Keep this order: disconnectAllDevice(), a 400 ms pause, then destroy().
        BleManager.getInstance().disconnectAllDevice();
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        BleManager.getInstance().destroy();


        super.onTerminate();
    }

    private static Handler mainHandler;
    private static int mainThreadId;


    public static void setDensity(float density) {
        App.density = density;
    }

}
