package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private BluetoothAdapter adapter() {
        Application app = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @Test
    public void launcherOpensTheDeviceListWhichShowsItIsEmpty() {
        shadowOf(adapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("FromStartActivity", next.getAction());
        assertTrue(start.isFinishing());

        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView empty = list.findViewById(R.id.activity_devicelist_tvempty);
        assertEquals(list.getString(R.string.device_list_no_device), empty.getText().toString());
    }

    @Test
    public void declinedBluetoothRequestClosesTheApp() {
        shadowOf(adapter()).setEnabled(false);
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(controller.get().isFinishing());
    }
}
