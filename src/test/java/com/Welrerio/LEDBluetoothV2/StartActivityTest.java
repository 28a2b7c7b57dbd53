/*
 * Checks how the app starts under Robolectric. With Bluetooth on and the permissions granted, the
 * launcher hands over to the device list, which starts empty. With Bluetooth off, it asks the
 * system to enable Bluetooth and finishes when the user refuses.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void launcherOpensTheDeviceListWhichShowsItIsEmpty() {
        // Nothing is stored before this call, so the list has no devices and its empty-text view
        // shows the no-device string.
        DeviceListActivity list = TestSupport.startDeviceList();
        assertEquals("FromStartActivity", list.getIntent().getAction());
        TextView empty = list.findViewById(R.id.activity_devicelist_tvempty);
        assertEquals(list.getString(R.string.device_list_no_device), empty.getText().toString());
    }

    @Test
    public void declinedBluetoothRequestClosesTheApp() {
        TestSupport.bluetoothOn(false);
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        // Robolectric records the enable request instead of showing the system dialog, so the test
        // can read its action and answer it.
        Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // RESULT_CANCELED with no data is what the activity gets when the user declines.
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(controller.get().isFinishing());
    }
}
