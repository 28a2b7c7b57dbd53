/*
 * Shows the help layout, with a back button that closes the screen and an about button that opens
 * AboutActivity on top of it.
 */
package com.Welrerio.LEDBluetoothV2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * How to use the app, with the way into the about screen.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        findViewById(R.id.activity_help_btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.activity_help_btnAbout).setOnClickListener(
                v -> startActivity(new Intent(this, AboutActivity.class)));
    }
}
