/*
 * Replaces the default uncaught-exception handler with a singleton that records a crash and ends
 * the process. init must run first to store the context and the previous handler. On a crash, it
 * adds app and device details to a property set and writes them, with the stack trace and its
 * causes, to a timestamped log file on external storage. It then starts the crash dialog with the
 * trace and kills the process.
 */
package com.Welrerio.LEDBluetoothV2.Common;

import android.content.Context;
import android.os.Environment;

import com.Welrerio.LEDBluetoothV2.CrashDialogActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private static CrashHandler instance;
    /**
     * Details accumulate here across calls, and saveCrashLog writes them as a properties block
     * ahead of the trace.
     */
    private Properties crashInfo = new Properties();

    private CrashHandler() {

    }

    /**
     * Returns true if the directory already exists or mkdirs creates it, and false only when
     * creation fails.
     */
    private boolean ensureDirectory(String path)
    {
        File f = new File(path);
        boolean status = false;
        if (!f.exists()) {
            status = f.mkdirs();
            if (!status) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Kills its own pid first, and System.exit runs only if that call returns.
     */
    public static void exitProcess(int status) {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(status);
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * Returns false only for a null throwable. Otherwise it logs the crash, shows the dialog and
     * ends the process, so the true return is not normally reached.
     */
    private boolean handleException(Throwable exe){
        if(exe == null){
            return false;
        }
        collectDeviceInfo(context);
        saveCrashLog(exe);

        StringWriter errors = new StringWriter();
        exe.printStackTrace(new PrintWriter(errors));
        CrashDialogActivity.start(errors.toString());

        exitProcess(0);
        return true;
    }

    /**
     * Prints the full trace, then the trace of each cause down the chain. Returns the log file
     * name, or null if writing fails.
     */
    private String saveCrashLog(Throwable tr) {
        StringWriter errors = new StringWriter();
        PrintWriter pw = new PrintWriter(errors);
        tr.printStackTrace(pw);
        pw.println();
        Throwable ex = tr.getCause();
        while (ex != null) {
            ex.printStackTrace(pw);
            ex = ex.getCause();
        }
        String errorsStr = errors.toString();
        pw.close();

        // The localized message is preferred; if both messages are null, no "EXEPTION" entry is
        // added.
        if (tr.getLocalizedMessage() != null) {
            crashInfo.put("EXEPTION", tr.getLocalizedMessage());
        } else if (tr.getMessage() != null) {
            crashInfo.put("EXEPTION", tr.getMessage());
        }

        try {
            // Logs go to a fixed folder under external storage. The file name carries a timestamp
            // down to milliseconds, so separate crashes get separate files.
            String path = Environment.getExternalStorageDirectory().getPath() + "/MagicLight/";
            SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
            ensureDirectory(path);
            String fileName = "crash-" + SDF.format(new Date()) + ".log";
            File file = new File(path, fileName);

            // The file is opened in append mode; the properties are stored first, then the raw
            // trace bytes.
            FileOutputStream trace = new FileOutputStream(file, true);
            crashInfo.store(trace, "");
            trace.write(errorsStr.getBytes());
            trace.flush();
            trace.close();

            return fileName;
        } catch (Exception e) {
        }
        return null;
    }

    public void collectDeviceInfo(Context context) {

        App app = App.getInstance();

        crashInfo.put("versionName", app.versionName);
        crashInfo.put("phoneMODEL", app.deviceModel);
        crashInfo.put("androidOSVer", app.osVersion);

    }

    /**
     * Keeps the previous default handler so uncaughtException can delegate to it.
     */
    public void init(Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

    }

    @Override
    public void uncaughtException(Thread thread, Throwable exe) {
        // Delegates only when handleException returned false (a null throwable) and a previous
        // handler exists. Otherwise it waits 3 s and kills the process with exit status 10.
        if(!handleException(exe) && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, exe);
        } else {
            try {
                Thread.sleep(3000L);
            } catch(InterruptedException e) {}

            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }



}
