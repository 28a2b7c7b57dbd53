package com.Welrerio.LEDBluetoothV2.Common;

import android.util.Log;

public class Logger {

  /**
   * error and debug always use this tag; the verbose methods take the caller's tag.
   */
  private static String DEFAULT_TAG = "LedApp";

  /**
   * Log to LogCat on error level.
   */
  public static void error(String stringToLog) {
    // A null message is dropped instead of being passed to Log.
    if (stringToLog != null) {
      Log.e(DEFAULT_TAG, stringToLog);
    }
  }

  /**
   * Log to LogCat.
   *
   * @param logMsg
   *            Message to write to the application log
   */
  public static void debug(String logMsg) {
    if (logMsg != null) {
      Log.d(DEFAULT_TAG, logMsg);
    }
  }

  /**
   * Log to LogCat on verbose level.
   */
  public static void verbose(String TAG, String stringToLog) {
    if (stringToLog != null) {
      Log.v(TAG, stringToLog);
    }
  }

  /**
   * Log to LogCat on verbose level, with a throwable.
   */
  public static void verboseWithThrowable(String TAG, String stringToLog, Throwable e) {
    if (stringToLog != null) {
      Log.v(TAG, stringToLog, e);
    }
  }

    /**
     * This and every wrapper below log at verbose level, whatever their names say, and drop null
     * messages.
     */
    public static void verboseTag(String TAG, String stringToLog) {
        verbose(TAG,stringToLog);
    }

    public static void verboseInfo(String TAG, String stringToLog) {
        verbose(TAG,stringToLog);
    }

    public static void verboseDebug(String TAG, String stringToLog) {
        verbose(TAG,stringToLog);
    }

    public static void verboseWarn(String TAG, String stringToLog) {
        verbose(TAG,stringToLog);
    }

    public static void debugWithThrowable(String TAG, String stringToLog, Throwable e) {
        verboseWithThrowable(TAG,stringToLog,e);
    }

    public static void verboseLog(String TAG, String stringToLog) {
        verbose(TAG,stringToLog);
    }

    public static void errorWithThrowable(String TAG, String stringToLog, Throwable throwable) {
        verboseWithThrowable(TAG,stringToLog,throwable);
    }
}
