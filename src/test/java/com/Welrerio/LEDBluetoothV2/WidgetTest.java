/*
 * Robolectric tests for the home-screen widget: ShadowAppWidgetManager creates a widget of
 * ExampleAppWidgetProvider and the tests click the buttons on the view it inflated, then check
 * what the simulated LedDevice peripherals received. The set-up screen, WidgetManagerActivity, is
 * built from the intent the Set button starts, and its list, rename field and result are checked
 * against WidgetConfigStore and SettingsStore. Devices come from added, which puts them nearby and
 * stores them as added before any screen opens.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.AppWidget.ExampleAppWidgetProvider;
import com.Welrerio.LEDBluetoothV2.AppWidget.WidgetManagerActivity;
import com.Welrerio.LEDBluetoothV2.Common.SettingsStore;
import com.Welrerio.LEDBluetoothV2.Data.WidgetConfigStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.device.LedDevice;

/** The home-screen widget: its On/Off buttons, its set-up screen, its removal. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Shadow of the app's AppWidgetManager, taken anew in setUp after the new process; it creates
     * widgets and gives their inflated views and provider.
     */
    ShadowAppWidgetManager home;

    @Before
    public void setUp() {
        TestSupport.newProcess();
        // Bluetooth starts on; the second test switches it off only after creating its widget.
        TestSupport.bluetoothOn(true);
        home = shadowOf(AppWidgetManager.getInstance(TestSupport.app()));
    }

    @Test
    public void offAndOnSendThePowerFrameToEachStoredDevice() {
        // Three kinds of stored device: type 0x44 version 6, and type 2 at version 3 and at
        // version 2.
        LedDevice led = added("LEDBlue-0001", "C4:BE:84:00:00:01", 0x44, 6);
        LedDevice timer3 = added("LEDnet-0002", "C4:BE:84:00:00:02", 2, 3);
        LedDevice timer2 = added("FluxBlue-0003", "C4:BE:84:00:00:03", 2, 2);
        int id = home.createWidget(ExampleAppWidgetProvider.class, R.layout.widget_layout_main);
        // The widget's device list is written straight into WidgetConfigStore, without the set-up
        // screen.
        WidgetConfigStore.saveWidgetMacs(id, List.of(led.getMac(), timer3.getMac(), timer2.getMac()), TestSupport.app());

        tap(id, R.id.widget_layout_main_btnOff);
        assertTrue(TestSupport.waitFor(() -> !led.isLightOn() && !timer3.isLightOn() && !timer2.isLightOn()));
        // Off sends the CC2433 frame to the type 0x44 device and to the version 2 device, and 04
        // on FFF1 plus 00 on FFF2 to the version 3 device, as a group off from the device list
        // does.
        assertEquals(List.of("CC2433"), led.getFramesHex());
        assertEquals(List.of("CC2433"), timer2.getFramesHex());
        assertEquals("04", LedDevice.hex(timer3.getWrites(0xFFF1).get(0)));
        assertEquals("00", LedDevice.hex(timer3.getWrites(0xFFF2).get(0)));
        // After the command every device is disconnected again, so the On tap that follows must
        // connect anew.
        assertTrue(TestSupport.waitFor(() -> !led.isConnected() && !timer3.isConnected() && !timer2.isConnected()));

        tap(id, R.id.widget_layout_main_btnOn);
        assertTrue(TestSupport.waitFor(() -> led.isLightOn() && timer3.isLightOn() && timer2.isLightOn()));
        // The frames list still holds the earlier CC2433, so the On frame CC2333 is at index 1.
        assertEquals("3F", LedDevice.hex(timer3.getWrites(0xFFF2).get(1)));
        assertEquals("CC2333", led.getFramesHex().get(1));
    }

    @Test
    public void withBluetoothOffTheButtonsWarnAndSetUpAsksToEnableIt() {
        int id = home.createWidget(ExampleAppWidgetProvider.class, R.layout.widget_layout_main);
        // Bluetooth goes off after the widget exists, so the tap meets a disabled adapter and
        // shows the Widget_openBluetooth toast.
        TestSupport.bluetoothOn(false);
        tap(id, R.id.widget_layout_main_btnOn);
        TestSupport.idle(100);
        assertEquals(TestSupport.app().getString(R.string.Widget_openBluetooth), ShadowToast.getTextOfLatestToast());

        // With Bluetooth off, set-up asks for ACTION_REQUEST_ENABLE at once; answering
        // RESULT_CANCELED makes it finish.
        WidgetManagerActivity setup = openSetUp(id).get();
        Intent request = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(setup).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(setup.isFinishing());
    }

    @Test
    public void setUpStoresThePickedDevicesAndNameAndRenamesTheWidget() {
        LedDevice a = added("LEDnet-0001", "C4:BE:84:00:00:01", 2, 3);
        LedDevice b = added("LEDBlue-0002", "C4:BE:84:00:00:02", 0x44, 6);
        added("LEDBLE-0003", "C4:BE:84:00:00:03", 0x44, 6);
        LedDevice.powerOnNearby("LEDnet-0004", "C4:BE:84:00:00:04", 2, 3); // never added: no type
        int id = home.createWidget(ExampleAppWidgetProvider.class, R.layout.widget_layout_main);
        WidgetManagerActivity setup = openSetUp(id).get();
        // The device list loads in the background; the loading layout going to GONE marks it
        // ready.
        assertTrue(TestSupport.waitFor(() -> setup.findViewById(R.id.activity_widget_update_Layoutloadding).getVisibility() == View.GONE));

        ListView list = setup.findViewById(R.id.activity_widget_update_listView1);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Only added devices are listed, by stored name; LEDBLE-0003 shares type and version with
        // LEDBlue-0002 yet carries the device_not_support suffix.
        assertEquals(List.of("LEDnet-0001", "LEDBlue-0002", "LEDBLE-0003" + setup.getString(R.string.device_not_support)),
                names(list));
        // box() inflates a new row view on each call, so the ticks land on views that are then
        // dropped; the stored MACs checked below show the adapter keeps the choice.
        tick(list, 0);
        tick(list, 1);
        tick(list, 2);
        // The unsupported row's check box is invisible, and its tick does not reach the stored
        // list, which holds only a and b.
        assertEquals(View.INVISIBLE, box(list, 2).getVisibility());
        ((EditText) setup.findViewById(R.id.activity_widget_update_tv_Rename)).setText("Bedroom");
        // Confirm stores the MACs in list order, saves and shows the name, and returns RESULT_OK
        // with EXTRA_APPWIDGET_ID, which Android expects from a widget configuration activity.
        setup.findViewById(R.id.activity_widget_update_btnConfirm).performClick();

        assertEquals(List.of(a.getMac(), b.getMac()), WidgetConfigStore.getMacAddresses(id, TestSupport.app()));
        assertEquals("Bedroom", SettingsStore.peekInstance().getWidgetName(id));
        assertEquals("Bedroom", ((TextView) home.getViewFor(id).findViewById(R.id.widget_layout_main_tvName)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertEquals(id, shadowOf(setup).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void setUpRefusesMoreThanFourAndCancelKeepsTheRowsItStartedFrom() {
        List<String> macs = new ArrayList<>();
        // Five added devices; the widget starts with only the first one stored.
        for (int i = 1; i <= 5; i++) macs.add(added("LEDnet-000" + i, "C4:BE:84:00:00:0" + i, 2, 3).getMac());
        int id = home.createWidget(ExampleAppWidgetProvider.class, R.layout.widget_layout_main);
        WidgetConfigStore.saveWidgetMacs(id, List.of(macs.get(0)), TestSupport.app());
        WidgetManagerActivity setup = openSetUp(id).get();
        assertTrue(TestSupport.waitFor(() -> setup.findViewById(R.id.activity_widget_update_Layoutloadding).getVisibility() == View.GONE));

        ListView list = setup.findViewById(R.id.activity_widget_update_listView1);
        // Rows 1 to 4 are ticked on top of the stored first device, five picks in all, one over
        // the limit of four.
        for (int i = 1; i < 5; i++) tick(list, i);
        setup.findViewById(R.id.activity_widget_update_btnConfirm).performClick();
        // Confirm refuses: tvCountOut shows and the screen stays open.
        assertEquals(View.VISIBLE, setup.findViewById(R.id.activity_widget_update_tvCountOut).getVisibility());
        assertTrue(!setup.isFinishing());

        setup.findViewById(R.id.activity_widget_update_btnCancel).performClick();
        // Cancel leaves the stored list as it was when the screen opened and returns
        // RESULT_CANCELED.
        assertEquals(List.of(macs.get(0)), WidgetConfigStore.getMacAddresses(id, TestSupport.app()));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setup).getResultCode());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void removingTheWidgetForgetsItsName() {
        int id = home.createWidget(ExampleAppWidgetProvider.class, R.layout.widget_layout_main);
        SettingsStore.peekInstance().setWidgetName(id, "Bedroom");
        Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The deleted broadcast is handed straight to the provider's onReceive, with the widget id
        // as its extra.
        home.getAppWidgetProviderFor(id).onReceive(TestSupport.app(), deleted);
        // After removal the name reads as an empty string, not null.
        assertEquals("", SettingsStore.peekInstance().getWidgetName(id));
    }

    // ---------------------------------------------------------------- helpers

    /** A device powered on nearby and added on this phone before (named after its broadcast name). */
    static LedDevice added(String name, String mac, int type, int version) {
        // The stored name equals the broadcast name, so set-up lists these devices under their
        // broadcast names.
        LedDevice d = LedDevice.powerOnNearby(name, mac, type, version);
        TestSupport.addedBefore(d, name, type, version);
        return d;
    }

    /** Taps a button of the widget on the home screen. */
    void tap(int id, int button) {
        // Clicks the button on the view the shadow inflated for this widget, then calls
        // TestSupport.idle(100) before returning.
        home.getViewFor(id).findViewById(button).performClick();
        TestSupport.idle(100);
    }

    /** The widget's Set button, then the screen it opens. */
    ActivityController<WidgetManagerActivity> openSetUp(int id) {
        tap(id, R.id.widget_layout_main_btnSet);
        // The Set button starts an activity from the application context; its intent must carry
        // this widget's id.
        Intent intent = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(id, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // setup() takes the activity through create, start and resume, so it is live when
        // returned.
        return Robolectric.buildActivity(WidgetManagerActivity.class, intent).setup();
    }

    static List<String> names(ListView list) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built with a null convertView, so every adapter item is read, not only
            // those on screen.
            View row = list.getAdapter().getView(i, null, list);
            l.add(((TextView) row.findViewById(R.id.uc_cell_valueitem_multi_tvName)).getText().toString());
        }
        return l;
    }

    static CheckBox box(ListView list, int i) {
        // Each call inflates a new row view; what it shows comes from the adapter's state at that
        // moment.
        return list.getAdapter().getView(i, null, list).findViewById(R.id.uc_cell_valueitem_multi_chkSelect);
    }

    /** Taps row i's check box. */
    static void tick(ListView list, int i) {
        box(list, i).performClick();
    }
}
