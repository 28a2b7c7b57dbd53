/*
 * Shows a crash dialog that cannot be dismissed, started through start with the crash stack passed
 * as an intent extra. Its three buttons end the process, restart the app from StartActivity, or
 * open an email app with a report built from the stack, the app version and the device model.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AlertDialog;
import android.widget.FrameLayout;

import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.Common.CrashHandler;

import lib.ui.toast.ToastHelper;

public class CrashDialogActivity extends AppCompatActivity
{
    private static String supportEmail = "no-reply@app.example";
    private static String extraKey = "EXTRA_KEY";
    private AlertDialog dialog;

    /**
     * The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to launch
     * from it.
     */
    public static void start(String crashStack)
    {

        Context context = App.getInstance().getApplicationContext();
        Intent intent = new Intent(context, CrashDialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(extraKey, crashStack);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // An empty frame serves as the content, so only the dialog is visible.
        FrameLayout frameLayout = new FrameLayout(this);
        setContentView(frameLayout);

        // setCancelable(false) keeps back presses and outside taps from dismissing it, so one of
        // the three buttons must be pressed; OK ends the process with code 10.
        dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.txt_app_crash))
                .setCancelable(false)
                .setPositiveButton(R.string.str_OK, (dialog, which) -> CrashHandler.exitProcess(10))
                .setNeutralButton(R.string.report, (dialog, which) -> onReportClick(dialog, which))
                .setNegativeButton(R.string.Restart, (dialog, which) -> onRestartClick(dialog, which))
                .create();
        dialog.show();
    }

    private void onReportClick(DialogInterface dialog, int which){
        sendCrashReport();
        finish();
    }

    private void onRestartClick(DialogInterface dialog, int which){
        startActivity(new Intent(this, StartActivity.class));
        finish();
    }

    private void sendCrashReport()
    {
        String versionName = App.getInstance().versionName;
        // The closing parenthesis added here matches the " (build " text below, giving a line of
        // the form App version:name (build code).
        String versionCode = App.getInstance().versionCode + ")";
        String deviceModel = "Product model:"+Build.MODEL;
        deviceModel += ".\nAndroid version: "+Build.VERSION.RELEASE;

        // Comes from the extra set in start; without it the body starts with the text null, as
        // StringBuilder appends a null string that way.
        String crashStack = getIntent().getStringExtra(extraKey);

        StringBuilder body = new StringBuilder();
        body.append(crashStack);
        body.append("\n");
        body.append("-----------------------");
        body.append("\n\n");

        body.append("App version:").append(versionName).append(" (build ").append(versionCode).append(".");
        body.append("\n").append(deviceModel);

        String subject = String.format("%s support for crashing", getString(R.string.app_name));
        Uri uri = Uri.parse("mailto:"+ supportEmail);
        // SENDTO with a mailto URI limits the choice to email apps; if none is installed a toast
        // says so instead of the activity failing.
        Intent intent=new Intent("android.intent.action.SENDTO", uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastHelper.show(App.getInstance().getApplicationContext(), R.string.txt_no_sendEmail_app);
        }

    }
}
