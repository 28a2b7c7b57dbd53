/*
 * Handles the launch steps in a fixed order: enable Bluetooth if needed, then check the runtime
 * permissions, then open the device list and finish. Each step moves to the next one either
 * directly or through its activity or permission result. A refusal at any step closes the app
 * screen instead.
 */
package com.Welrerio.LEDBluetoothV2;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * The launcher: makes sure Bluetooth is on and the permissions a BLE scan needs are granted, then
 * opens the device list.
 */
public class StartActivity extends Activity {

    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_PERMISSIONS = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // With no Bluetooth adapter at all, the enable request is skipped and the permission check
        // runs directly.
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        } else {
            checkPermissions();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                checkPermissions();
            } else {
                finish();
            }
        }
    }

    private void checkPermissions() {
        // Before Android 6.0 permissions are granted at install, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            openDeviceList();
            return;
        }
        ArrayList<String> missing = new ArrayList<>();
        ArrayList<String> needed = new ArrayList<>();
        needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // Android 12 and later also need the scan and connect permissions; fine location is asked
        // for on every version that checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            needed.add(Manifest.permission.BLUETOOTH_SCAN);
            needed.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        for (String permission : needed) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            openDeviceList();
        } else {
            // Only the permissions not yet granted are requested.
            requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // One denied permission is enough to close the screen without opening the device list.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                finish();
                return;
            }
        }
        openDeviceList();
    }

    private void openDeviceList() {
        Intent intent = new Intent(this, DeviceListActivity.class);
        intent.setAction("FromStartActivity");
        // CLEAR_TOP with SINGLE_TOP reuses a DeviceListActivity already in the task instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Finishing here keeps back navigation from coming back to this screen.
        finish();
    }
}
