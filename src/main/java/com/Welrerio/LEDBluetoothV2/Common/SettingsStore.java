/*
 * Wraps the app's SharedPreferences in a singleton and adds helpers to save, load and delete JPEG
 * images in a given directory. getInstance must first be called with the preferences, which
 * App.onCreate does; before then peekInstance returns null. Values are stored under composed keys,
 * such as a prefix plus an index for DIY colours or a key plus "isFirst" for first-run flags. Each
 * setter writes through commit(), which saves synchronously.
 */
package com.Welrerio.LEDBluetoothV2.Common;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SettingsStore {

    private static SettingsStore instance;

    public static boolean logEnabled = true;

    public static boolean notifyEnabled = true;

    SharedPreferences prefs;
    private static Object lock = new Object();

    /**
     * Creation is guarded by lock, so the first caller's preferences are kept and the argument of
     * every later call is ignored.
     */
    public static SettingsStore getInstance(SharedPreferences prefs) {
        synchronized (lock) {
            if (instance == null) {
                instance = new SettingsStore();
                instance.init(prefs);
            }
        }
        return instance;
    }

    public static SettingsStore peekInstance() {
        return instance;
    }

    private void init(SharedPreferences prefs) {
        this.prefs = prefs;
        afterInit();
    }

    private void afterInit() {

    }


    /**
     * The key is the prefix plus the index, e.g. index 3 gives "WarmWhile_DIYColor_3";
     * getWarmWhiteDiyValue builds it with the same spelling.
     */
    public void setWarmWhiteDiyValue(int index, float value) {
        String key = "WarmWhile_DIYColor_" + String.valueOf(index);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.commit();
    }


    /**
     * The key is "widgetName" followed by the id, e.g. "widgetName12"; getWidgetName and
     * removeWidgetName build the same key.
     */
    public void setWidgetName(int appWidgetId, String name) {
        String key = "widgetName" + appWidgetId;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, name);
        editor.commit();
    }

    /**
     * Stores under key + "isFirst", the same key that isFirstRun, isFirstRunFlag and
     * setFirstRunFlag use.
     */
    public void setFirstRunKey(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key + "isFirst", value);
        editor.commit();
    }

    /**
     * Paired with getMacphoneCorrection, which reads the same key and returns -1 when nothing was
     * stored.
     */
    public void setMacphoneCorrection(int value) {
        String key = "MacphoneCorrection";
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }


    /**
     * Delete a local image
     */
    public boolean deleteImage(String fileName, File filesDir) {
        // Returns false for a null directory or when File.delete fails, for example when the file
        // does not exist.
        boolean success = false;
        if (filesDir == null) {
            return false;
        }
        File file = new File(filesDir, fileName);

            success = file.delete();
        return success;
    }

    /**
     * Save a bitmap as JPEG into the given directory
     */
    public void saveImage(String fileName, Bitmap image, File dir) {
        FileOutputStream os = null;
        // A null image or directory makes this a no-op with no error reported.
        if (image == null || dir == null) {
            return;
        }
        try {

            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(dir, fileName);
            // Any existing file is deleted first, then the bitmap is written as JPEG at quality
            // 100.
            if (file.exists()) {
                file.delete();
            }
            os = new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
            os.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Load a bitmap from the given directory
     */
    public Bitmap loadImage(String fileName, File dir) {
        // Returns null for a null directory, and BitmapFactory.decodeFile also returns null when
        // the file is missing or cannot be decoded.
        Bitmap bm = null;
        if (dir == null) {
            return null;
        }
        File file = new File(dir, fileName);
        bm = BitmapFactory.decodeFile(file.getAbsolutePath());
        return bm;
    }

    /**
     * Whether the first-run flag for the key is set (true if never stored)
     */
    public boolean isFirstRunFlag(final String key) {
        // Defaults to true, so a key that was never written reads as a first run.
        return prefs.getBoolean(key + "isFirst", true);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public float getWarmWhiteDiyValue(int index, float defaultValue) {
        String key = "WarmWhile_DIYColor_" + String.valueOf(index);
        return prefs.getFloat(key, defaultValue);
    }

    public String getWidgetName(int appWidgetId) {
        String key = "widgetName" + appWidgetId;
        return prefs.getString(key, "");
    }

    public void removeWidgetName(int appWidgetId) {
        String key = "widgetName" + appWidgetId;
        // Removes the key built by setWidgetName, so getWidgetName then returns "".
        prefs.edit().remove(key).commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public boolean isFirstRun(final String key) {
        return prefs.getBoolean(key + "isFirst", true);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public int getMacphoneCorrection() {
        String key = "MacphoneCorrection";
        // A stored -1 and a never-stored value look the same to callers.
        return prefs.getInt(key, -1);

    }

    public void setString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public float getRgbDiyLight(int index, float defaultValue) {
        // The "_light" prefix keeps these float values apart from the int colours stored under
        // "RGB_DIYColor_" + index.
        String key = "RGB_DIYColor_light" + String.valueOf(index);
        return prefs.getFloat(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void setInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public int getRgbDiyColor(int index, int defaultValue) {
        String key = "RGB_DIYColor_" + String.valueOf(index);
        return prefs.getInt(key, defaultValue);
    }


    public void setRgbDiyColor(int index, int value) {
        String key = "RGB_DIYColor_" + String.valueOf(index);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void setRgbDiyLight(int index, float value) {
        String key = "RGB_DIYColor_light" + String.valueOf(index);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * Writes under key + "isFirst", so it overwrites whatever setFirstRunKey stored for the same
     * key.
     */
    public void setFirstRunFlag(final String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key + "isFirst", value);
        editor.commit();
    }

}
