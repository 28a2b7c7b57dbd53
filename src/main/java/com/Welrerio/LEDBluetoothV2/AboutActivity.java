/*
 * Shows the app's version, read from the App singleton, and loads a local HTML page into a
 * WebView; the back button only finishes the activity.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Common.App;

public class AboutActivity extends AppCompatActivity
{
    private void goBack(View view) {
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findViewById(R.id.activity_help_btnBack).setOnClickListener(view -> goBack(view));

        TextView tv_versionName = findViewById(R.id.tv_version);
        tv_versionName.setText("Version "+App.getInstance().versionName);

        WebView webView = findViewById(R.id.activity_help_webView1);
        // The page name comes from a string resource and is resolved inside the app's assets
        // folder through the android_asset file URL.
        String filepath = "file:///android_asset/" + getString(R.string.about_web_philips);
        webView.loadUrl(filepath);
    }
}
