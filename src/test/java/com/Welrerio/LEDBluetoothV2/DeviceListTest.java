/*
 * Robolectric tests that drive `DeviceListActivity` against nearby `LedDevice` objects, which
 * record every frame they receive as hex strings. Each test first creates groups and devices with
 * `near`, which stores a device as already added only when it gets a name. It then opens the list
 * with `start` and waits with `until` for rows, dialogs or popups to appear. After acting on the
 * views, it checks the stored `GroupDevice`/`GroupInfo` rows, `SettingsStore` values, frames sent,
 * and intents started. `row` and `texts` re-read the list view on every call, so they always see
 * the list as it is after the last looper run. `until` is the only way the tests wait, so every
 * asynchronous step goes through it.
 */
package com.Welrerio.LEDBluetoothV2;

import static com.Welrerio.LEDBluetoothV2.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.SettingsStore;
import com.Welrerio.LEDBluetoothV2.Data.DeviceDataUtils;
import com.Welrerio.LEDBluetoothV2.Data.GroupDevice;
import com.Welrerio.LEDBluetoothV2.Data.GroupDeviceDao;
import com.Welrerio.LEDBluetoothV2.Data.GroupInfo;
import com.Welrerio.LEDBluetoothV2.Data.GroupInfoDao;
import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.device.LedDevice;

/** The jobs of the device list (notes/core-devicelist.md D1-D15), with stand-in devices answering. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /**
     * Set only by `start`. `row`, `texts` and `checkOpened` read it, so they must not be called
     * before `start`.
     */
    private DeviceListActivity list;

    @Before
    public void newProcess() {
        // `@Before` runs this ahead of each test method, before that test creates any group or
        // device.
        TestSupport.newProcess();
    }

    // D1
    @Test
    public void scanListsStoredGroupsThenTheRestWithNewDevicesUnderTheirBroadcastName() {
        GroupInfo kitchen = DeviceDataUtils.createGroup("Kitchen", app());
        DeviceDataUtils.createGroup("Hall", app());
        // The first device is stored with a name in Kitchen. The second gets no name, so it stays
        // unstored and should appear under "New device" with its broadcast name. Its MAC ends in
        // "55:02", so `near` names it "LEDBLE-5502".
        near("11:22:33:44:55:01", 0x44, "Lamp", kitchen);
        near("11:22:33:44:55:02", 0, null, null);
        start();
        // Scan results arrive asynchronously, so the test waits for the last expected row before
        // reading the texts.
        until(() -> row("LEDBLE-5502") != null);
        List<String> t = texts();
        // Passing the full text list as the message shows the whole list order when the assertion
        // fails.
        assertTrue(t.toString(), t.indexOf("Kitchen") < t.indexOf("Lamp") && t.indexOf("Lamp") < t.indexOf("Hall")
                && t.indexOf("Hall") < t.indexOf("New device") && t.indexOf("New device") < t.indexOf("LEDBLE-5502"));
        // `collect` walks each row in view order, so the text right after a name is its subtitle.
        // Here that is the device count of a group and the hardware version of a device (6, as set
        // by `near`).
        assertEquals("1 device(s)", t.get(t.indexOf("Kitchen") + 1));
        assertEquals("Hardware version V6", t.get(t.indexOf("Lamp") + 1));
    }

    // D2
    @Test
    public void rescanFindsADeviceThatCameAfterTheScanAndIgnoresASecondTapWithinOneAndAHalfSeconds() {
        start();
        TestSupport.idle(9000); // the scan times out after 8 s
        // This device only appears after the first scan has stopped, so no row for it is expected
        // until a rescan.
        near("11:22:33:44:55:01", 0, null, null);
        TestSupport.idle(1000);
        assertNull(row("LEDBLE-5501"));
        ConnectionManager first = ConnectionManager.getInstance();
        list.findViewById(R.id.activity_devicelist_btn_Scan).performClick();
        until(() -> row("LEDBLE-5501") != null);
        ConnectionManager second = ConnectionManager.getInstance();
        // A rescan replaces the `ConnectionManager` singleton with a new instance.
        assertNotSame(first, second);
        list.findViewById(R.id.activity_devicelist_btn_Scan).performClick();
        TestSupport.idle(1000);
        // The second tap comes 1000 ms after the wait, and it must not create another manager
        // instance.
        assertSame(second, ConnectionManager.getInstance());
        assertTrue(row("LEDBLE-5501") != null);
    }

    // D3
    @Test
    public void addingANewDeviceReadsStateAndClockAsksANameAgainUntilGivenAndStoresIt() {
        LedDevice d = near("11:22:33:44:55:01", 0x44, null, null);
        start();
        until(() -> row("LEDBLE-5501") != null);
        row("LEDBLE-5501").performClick();
        // An empty name only shows a toast, and the prompt comes back, so the next `input` finds a
        // dialog with the same title again.
        input("New device", "");
        assertEquals("Please enter a name.", ShadowToast.getTextOfLatestToast());
        input("New device", "Desk");
        // `containsAll` checks only that both frames were sent, in any order and alongside any
        // others.
        assertTrue(d.getFramesHex().containsAll(Arrays.asList("EF0177", "121A1B21")));
        GroupDevice row = stored(d);
        assertEquals("Desk", row.getDeviceName());
        assertEquals(0x44, row.getDeviceType());
        // The version 6 comes from `powerOnNearby` in `near`, since nothing was stored for this
        // device beforehand.
        assertEquals(6, row.getLedVersionNum());
        assertEquals("LEDBLE-5501", row.getLocalName());
        until(() -> row("Desk") != null);
    }

    // D3 rules: the clock gate and an unknown type
    @Test
    public void addingRefusesADeviceWhoseClockRanPastTwoMinutesAndOneOfTypeZero() {
        LedDevice late = near("11:22:33:44:55:01", 0x44, null, null);
        // This device's clock runs three minutes past its power-up time, which the list must
        // refuse when adding it.
        late.setClock(LedDevice.POWER_UP_TIME.plusMinutes(3));
        LedDevice unknown = near("11:22:33:44:55:02", 0, null, null);
        start();
        until(() -> row("LEDBLE-5501") != null && row("LEDBLE-5502") != null);
        row("LEDBLE-5501").performClick();
        assertEquals("Switch the device off and on again, then add it within 1 minute.",
                shadowOf(dialog("Power the device again")).getMessage().toString());
        row("LEDBLE-5502").performClick();
        assertEquals("This device is not supported by the app.",
                shadowOf(dialog("Adding the device failed")).getMessage().toString());
        // Neither refused device may leave a stored row behind.
        assertNull(stored(late));
        assertNull(stored(unknown));
    }

    // D4
    @Test
    public void tappingADeviceOpensTheScreenForItsTypeAfterReadingTheWiringOf0x54() {
        LedDevice lamp = near("11:22:33:44:55:01", 0x44, "Lamp", null);
        LedDevice strip = near("11:22:33:44:55:02", 0x54, "Strip", null);
        // The device reports wires 2 and 3, while the stored setting for its MAC holds 2.
        strip.setWiring(2, 3);
        SettingsStore.peekInstance().setInt("WiringType_RGBW_" + strip.getMac(), 2);
        start();
        until(() -> row("Lamp") != null && row("Strip") != null);
        row("Lamp").performClick();
        checkOpened(TabRGBWActivity.class, "Lamp", 0x44, lamp);
        // Opening the 0x44 device must not send the wiring read frame that the 0x54 device gets
        // below.
        assertFalse(lamp.getFramesHex().contains("E20177"));
        row("Strip").performClick();
        Intent tab = checkOpened(TabRGBWActivity.class, "Strip", 0x54, strip);
        assertTrue(strip.getFramesHex().contains("E20177"));
        // The wiring passed to the next screen is what the device reported (2 and 3).
        WiringStruct wiring = (WiringStruct) tab.getSerializableExtra("WiringStruct");
        assertEquals(2, wiring.firstWire);
        assertEquals(3, wiring.secondWire);
    }

    // D5
    @Test
    public void tappingAGroupConnectsAllAndOpensTheScreenOfTheFirstDevicesTypeAndAnEmptyGroupSaysSo() {
        GroupInfo porch = DeviceDataUtils.createGroup("Porch", app());
        DeviceDataUtils.createGroup("Empty", app());
        // Both devices share type 0x05, and only A reports a wiring (1 and 2).
        LedDevice a = near("11:22:33:44:55:01", 0x05, "A", porch);
        LedDevice b = near("11:22:33:44:55:02", 0x05, "B", porch);
        a.setWiring(1, 2);
        start();
        until(() -> row("B") != null);
        row("Porch").performClick();
        // For a group, the started screen must carry the group name as title, the type of the
        // first device, and the MACs of all members in group order.
        Intent tab = checkOpened(TabRGBActivity.class, "Porch", 0x05, a, b);
        assertTrue(a.isConnected() && b.isConnected());
        assertTrue(a.getFramesHex().contains("E20177"));
        // The wiring comes from the first device, A.
        assertEquals(1, ((WiringStruct) tab.getSerializableExtra("WiringStruct")).firstWire);
        row("Empty").performClick();
        // An empty group opens no screen and shows a dialog instead.
        assertEquals("This group has no devices yet.", shadowOf(dialog("No devices")).getMessage().toString());
    }

    // D6
    @Test
    public void groupOffAndOnButtonsSwitchEveryDeviceOfTheGroup() {
        GroupInfo porch = DeviceDataUtils.createGroup("Porch", app());
        LedDevice a = near("11:22:33:44:55:01", 0x44, "A", porch);
        LedDevice b = near("11:22:33:44:55:02", 0x44, "B", porch);
        start();
        until(() -> row("B") != null);
        // Power buttons are found inside the group header row itself, since `row` returns the
        // whole row view.
        row("Porch").findViewById(R.id.uc_cell_group_header_btnPowerOff).performClick();
        until(() -> !a.isLightOn() && !b.isLightOn());
        row("Porch").findViewById(R.id.uc_cell_group_header_btnPowerOn).performClick();
        until(() -> a.isLightOn() && b.isLightOn());
        // Exact lists: each device got exactly the off frame and then the on frame, with nothing
        // else sent, so no state was read first.
        assertEquals(Arrays.asList("CC2433", "CC2333"), a.getFramesHex());
        assertEquals(Arrays.asList("CC2433", "CC2333"), b.getFramesHex());
        ConnectionManager.getInstance().close(); // as an earlier list does when destroyed: no clients left
        row("Porch").findViewById(R.id.uc_cell_group_header_btnPowerOff).performClick();
        // Passes once every dialog shown so far is closed. If the tap leaves a dialog open when
        // there are no clients, the wait runs out after about 30 s and the test fails.
        until(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    // D6 with five devices: over four connections, the others close and the ones being switched stay
    @Test
    public void overFourConnectionsCloseTheOtherDevicesButNotTheOnesBeingSwitched() {
        GroupInfo porch = DeviceDataUtils.createGroup("Porch", app());
        List<LedDevice> five = new ArrayList<>();
        for (int i = 1; i <= 5; i++) five.add(near("11:22:33:44:55:0" + i, 0x44, "L" + i, porch));
        start();
        // Waits until the manager knows all five devices before acting on the group.
        until(() -> ConnectionManager.getInstance().getAllDeviceInfos().size() == 5);
        row("Porch").findViewById(R.id.uc_cell_group_header_btnPowerOff).performClick();
        // All five must be connected at once while being switched off.
        until(() -> five.stream().allMatch(d -> d.isConnected() && !d.isLightOn()));
        // Keeps only the first device, passed as a mutable copy of a one-element list.
        ConnectionManager.getInstance().limitConnections(new ArrayList<>(List.of(five.get(0).getMac())));
        TestSupport.idle(500);
        assertTrue(five.get(0).isConnected());
        // Only the kept device and one of the others are checked.
        assertFalse(five.get(1).isConnected());
    }

    // D7
    @Test
    public void devicePowerButtonReadsTheStateAndSwitchesTheLightTheOtherWay() {
        LedDevice lamp = near("11:22:33:44:55:01", 0x44, "Lamp", null);
        start();
        until(() -> row("Lamp") != null);
        // The device is connected through its connect text first, because the power button only
        // becomes visible once connected.
        row("Lamp").findViewById(R.id.tv_connect).performClick();
        until(() -> row("Lamp").findViewById(R.id.uc_deivce_list_cell_btnPowerOn).getVisibility() == View.VISIBLE);
        row("Lamp").findViewById(R.id.uc_deivce_list_cell_btnPowerOn).performClick();
        until(() -> !lamp.isLightOn());
        // The first frame is the same one asserted when adding a device, and the second is the
        // same off frame the group button sends. So the light is read as on and then switched off.
        assertEquals(Arrays.asList("EF0177", "CC2433"), lamp.getFramesHex());
    }

    // D8
    @Test
    public void connectTextConnectsTheDeviceShowingTheSpinnerThenThePowerButton() {
        LedDevice lamp = near("11:22:33:44:55:01", 0x44, "Lamp", null);
        start();
        until(() -> row("Lamp") != null);
        assertEquals(View.VISIBLE, row("Lamp").findViewById(R.id.tv_connect).getVisibility());
        row("Lamp").findViewById(R.id.tv_connect).performClick();
        // A short idle catches the spinner while the connection is still in progress.
        TestSupport.idle(50);
        assertEquals(View.VISIBLE, row("Lamp").findViewById(R.id.uc_deivce_list_cell_progressBar).getVisibility());
        until(() -> row("Lamp").findViewById(R.id.uc_deivce_list_cell_btnPowerOn).getVisibility() == View.VISIBLE);
        assertTrue(lamp.isConnected());
        // Once connected, the connect text is hidden entirely (GONE), not just made invisible.
        assertEquals(View.GONE, row("Lamp").findViewById(R.id.tv_connect).getVisibility());
    }

    // D9 (from the group menu: the wiring goes to every device of the group)
    @Test
    public void changeWiringSendsTheChosenWiringToEachDeviceAndStoresIt() {
        GroupInfo porch = DeviceDataUtils.createGroup("Porch", app());
        LedDevice a = near("11:22:33:44:55:01", 0x54, "A", porch);
        LedDevice b = near("11:22:33:44:55:02", 0x54, "B", porch);
        // A reports wires 1 and 1, and the picker must open with type 1 already checked.
        a.setWiring(1, 1);
        start();
        until(() -> row("B") != null);
        row("Porch").performLongClick();
        pick("Change wiring type");
        View picker = popup(R.id.uc_pop_wiringtype_for_rgbwmini_btnConfirm);
        assertTrue(((RadioButton) picker.findViewById(R.id.uc_pop_wiringtype_for_rgbwmini_rdoBtnType1)).isChecked());
        ((RadioButton) picker.findViewById(R.id.uc_pop_wiringtype_for_rgbwmini_rdoBtnType3)).setChecked(true);
        ((RadioButton) picker.findViewById(R.id.uc_pop_wiringtype_for_rgbwmini_rdoBtnSort2)).setChecked(true);
        picker.findViewById(R.id.uc_pop_wiringtype_for_rgbwmini_btnConfirm).performClick();
        // Waits on B, the second member, so the wiring has reached both devices.
        until(() -> b.getFirstWire() == 3);
        for (LedDevice d : Arrays.asList(a, b)) {
            // Every member gets the same frame, its second wire set from the Sort2 choice, and the
            // type stored under its own MAC.
            assertTrue(d.getFramesHex().contains("22020311"));
            assertEquals(2, d.getSecondWire());
            assertEquals(3, SettingsStore.peekInstance().getInt("WiringType_RGBW_" + d.getMac(), 0));
        }
    }

    // D10
    @Test
    public void deviceMenuAddsToANewGroupRenamesAndRemovesFromTheGroup() {
        LedDevice lamp = near("11:22:33:44:55:01", 0x44, "Lamp", null);
        start();
        until(() -> row("Lamp") != null);
        row("Lamp").performLongClick();
        pick("Add to group");
        // A group made from the device menu is the only group, so `findAll().get(0)` is it, and
        // the device is moved into it.
        input("Add group", "Kitchen");
        GroupInfo kitchen = new GroupInfoDao(app()).findAll().get(0);
        assertEquals("Kitchen", kitchen.getGroupName());
        assertEquals(kitchen.getUniID(), stored(lamp).getGroupUniID());
        // Waits until the new group header is listed above the device.
        until(() -> row("Kitchen") != null && texts().indexOf("Kitchen") < texts().indexOf("Lamp"));
        row("Lamp").performLongClick();
        pick("Rename");
        input("Rename device", "");
        assertEquals("Please enter a name.", ShadowToast.getTextOfLatestToast());
        input("Rename device", "Desk");
        assertEquals("Desk", stored(lamp).getDeviceName());
        until(() -> row("Desk") != null);
        row("Desk").performLongClick();
        pick("Remove from group");
        // Removing the device clears its group id but keeps the group, which then shows a count of
        // 0.
        assertNull(stored(lamp).getGroupUniID());
        until(() -> "0 device(s)".equals(texts().get(texts().indexOf("Kitchen") + 1)));
    }

    // D10 move rules
    @Test
    @Config(qualifiers = "h1200dp")
    public void moveToGroupRefusesAFullGroupAndAnotherTypeButMixesTypes0x34And0x15() {
        GroupInfo full = DeviceDataUtils.createGroup("Full", app());
        GroupInfo other = DeviceDataUtils.createGroup("Other", app());
        GroupInfo mixed = DeviceDataUtils.createGroup("Mixed", app());
        // Four devices of type 0x15 fill the Full group.
        for (int i = 1; i <= 4; i++) near("11:22:33:44:55:0" + i, 0x15, "F" + i, full);
        near("11:22:33:44:55:05", 0x44, "O", other);
        near("11:22:33:44:55:06", 0x34, "M", mixed);
        // X is stored with a name but in no group, so it can be offered every group.
        LedDevice x = near("11:22:33:44:55:07", 0x15, "X", null);
        start();
        until(() -> row("X") != null && row("M") != null && row("F4") != null);
        row("X").performLongClick();
        pick("Add to group");
        pick("Full");
        // Refused because Full already has four members.
        assertEquals("The group Full already holds 4 devices.", shadowOf(dialog("Operation failed")).getMessage().toString());
        row("X").performLongClick();
        pick("Add to group");
        pick("Other");
        // Refused because X's type does not match the 0x44 member of Other.
        assertEquals("This device does not match the devices of Other.",
                shadowOf(dialog("Cannot add to group")).getMessage().toString());
        row("X").performLongClick();
        pick("Add to group");
        // Accepted even though Mixed holds a 0x34 device and X is 0x15.
        pick("Mixed");
        assertEquals(mixed.getUniID(), stored(x).getGroupUniID());
        // The refused moves leave Full's existing members where they were.
        assertEquals(full.getUniID(), new GroupDeviceDao(app()).findByUniID("11:22:33:44:55:04").getGroupUniID());
    }

    // D11
    @Test
    public void groupMenuRenamesAndDeletesTheGroupKeepingItsDevices() {
        GroupInfo kitchen = DeviceDataUtils.createGroup("Kitchen", app());
        LedDevice lamp = near("11:22:33:44:55:01", 0x44, "Lamp", kitchen);
        start();
        until(() -> row("Lamp") != null);
        row("Kitchen").performLongClick();
        pick("Rename");
        input("Rename group", "Hall");
        assertEquals("Hall", new GroupInfoDao(app()).findAll().get(0).getGroupName());
        until(() -> row("Hall") != null);
        row("Hall").performLongClick();
        // Deleting the group removes only the group row. Its device stays stored, with no group
        // id, and is still listed.
        pick("Delete group");
        assertTrue(new GroupInfoDao(app()).findAll().isEmpty());
        assertNull(stored(lamp).getGroupUniID());
        until(() -> row("Hall") == null && row("Lamp") != null);
    }

    // D12
    @Test
    public void addGroupButtonStoresANamedGroupShownEmpty() {
        start();
        list.findViewById(R.id.activity_devicelist_btnAddGroup).performClick();
        input("Add group", "Hall");
        assertEquals("Hall", new GroupInfoDao(app()).findAll().get(0).getGroupName());
        // the list shows groups once devices are around
        near("11:22:33:44:55:01", 0x44, "Lamp", null);
        until(() -> row("Hall") != null);
        assertEquals("0 device(s)", texts().get(texts().indexOf("Hall") + 1));
    }

    // D13
    @Test
    public void helpButtonOpensHelpWhichLeadsToAboutShowingTheVersionAndItsPage() throws Exception {
        start();
        list.findViewById(R.id.activity_devicelist_btnHelp).performClick();
        // `peek` leaves the intent queued so `TestSupport.next` can still start Help from it. A
        // default of true makes the check fail when the extra is missing.
        assertFalse(shadowOf(list).peekNextStartedActivity().getBooleanExtra("update", true));
        HelpActivity help = TestSupport.next(list, HelpActivity.class);
        help.findViewById(R.id.activity_help_btnAbout).performClick();
        AboutActivity about = TestSupport.next(help, AboutActivity.class);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        WebView web = about.findViewById(R.id.activity_help_webView1);
        assertEquals("file:///android_asset/about.html", shadowOf(web).getLastLoadedUrl());
        // Opening the asset throws IOException if `about.html` is not packaged, so the loaded URL
        // is known to point at a real file.
        app().getAssets().open("about.html").close();
        about.findViewById(R.id.activity_help_btnBack).performClick();
        help.findViewById(R.id.activity_help_btnBack).performClick();
        assertTrue(about.isFinishing() && help.isFinishing());
    }

    // D14
    @Test
    public void backSavesTheConnectedMacsAndClosesTheManager() {
        LedDevice lamp = near("11:22:33:44:55:01", 0x44, "Lamp", null);
        start();
        until(() -> row("Lamp") != null);
        row("Lamp").findViewById(R.id.tv_connect).performClick();
        until(() -> row("Lamp").findViewById(R.id.uc_deivce_list_cell_btnPowerOn).getVisibility() == View.VISIBLE);
        // Back is sent straight to `onKeyDown` and must finish the list.
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(list.isFinishing());
        // Finishing alone does not run `onDestroy` here, so it is invoked through the
        // instrumentation. The saving of MACs and closing of the manager are checked after it.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(list);
        // The saved list puts a comma before each MAC, so one device gives "," followed by its
        // MAC.
        assertEquals("," + lamp.getMac(), SettingsStore.peekInstance().getString("LAST_MAC_LIST", null));
        assertTrue(ConnectionManager.getInstance().getAllDeviceInfos().isEmpty());
        // The device disconnects some time after the manager empties, hence the wait.
        until(() -> !lamp.isConnected());
    }

    // D15
    @Test
    public void launcherReentryRefreshesTheRunningList() {
        near("11:22:33:44:55:01", 0x44, "Lamp", null);
        start();
        until(() -> row("Lamp") != null);
        DeviceDataUtils.createGroup("Hall", app());
        // A group is created after the list loaded. Relaunching `StartActivity` yields the intent
        // that is then delivered to the running list as a new intent.
        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent reentry = shadowOf(again).getNextStartedActivity();
        assertEquals("FromStartActivity", reentry.getAction());
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(list, reentry);
        until(() -> row("Hall") != null);
        // Re-entry must refresh the list without registering it with the manager a second time.
        assertEquals(1, ConnectionManager.getInstance().countObservers());
    }

    // ---------------------------------------------------------------- helpers

    private void start() {
        list = TestSupport.startDeviceList();
    }

    /** Powers on "LEDBLE-<last 4 hex of mac>"; stores it as added (version 6) when a name is given. */
    private static LedDevice near(String mac, int type, String name, GroupInfo group) {
        // The broadcast name is "LEDBLE-" plus the last two MAC bytes without the colon. For
        // example, a MAC ending in "55:01" gives "LEDBLE-5501". The version passed is always 6.
        LedDevice d = LedDevice.powerOnNearby("LEDBLE-" + mac.substring(12).replace(":", ""), mac, type, 6);
        if (name != null) {
            LedDeviceInfo info = new LedDeviceInfo();
            info.setAddress(mac);
            info.setBroadcastName(d.getName());
            info.setName(name);
            info.setDeviceType(type);
            info.setProtocolVersion(6);
            // The group's unique id is carried in the model field when the device is saved.
            info.setModel(group == null ? null : group.getUniID());
            DeviceDataUtils.saveDeviceInfo(info, app());
        }
        return d;
    }

    private static GroupDevice stored(LedDevice d) {
        // Looks the device up by its MAC, and returns null when it was never stored.
        return new GroupDeviceDao(app()).findByUniID(d.getMac());
    }

    /**
     * Waits for the next started intent, which is kept through the one-slot array because the
     * lambda cannot assign a local. It then checks the target screen, title, device type (−1 when
     * missing) and the MACs in the order given. The intent is returned so callers can read further
     * extras.
     */
    private Intent checkOpened(Class<?> screen, String title, int type, LedDevice... devices) {
        Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(list).getNextStartedActivity()) != null);
        Intent i = started[0];
        assertEquals(screen.getName(), i.getComponent().getClassName());
        assertEquals(title, i.getStringExtra("Title"));
        assertEquals(type, i.getIntExtra("DeviceType", -1));
        List<String> macs = new ArrayList<>();
        for (LedDevice d : devices) macs.add(d.getMac());
        assertEquals(macs, i.getStringArrayListExtra("DeviceUniIDs"));
        return i;
    }

    /** The list row (header or device) holding a text shown exactly so, or null. */
    private View row(String text) {
        // Only the rows currently laid out as children are searched, so a row scrolled out of view
        // reads as null.
        ViewGroup lv = list.findViewById(R.id.activity_devicelist_lstDevice);
        for (int i = 0; i < lv.getChildCount(); i++) {
            List<String> t = new ArrayList<>();
            collect(lv.getChildAt(i), t);
            // Returns the whole row, so callers can reach its buttons with `findViewById`.
            if (t.contains(text)) return lv.getChildAt(i);
        }
        return null;
    }

    private List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(list.findViewById(R.id.activity_devicelist_lstDevice), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Hidden or gone views and all their children are skipped, and empty texts are left out.
        // The depth-first walk keeps texts in view order, so a name is followed by its subtitle.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Waits (running the main looper and the device clock) until the dialog with this title shows. */
    private static AlertDialog dialog(String title) {
        until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The title is compared with `contentEquals` because the shadow returns a
            // CharSequence.
            return d != null && d.isShowing() && title.contentEquals(shadowOf(d).getTitle());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types text into the input prompt with this title and taps OK. */
    private static void input(String title, String text) {
        AlertDialog d = dialog(title);
        ((EditText) shadowOf(d).getView()).setText(text);
        // A short idle after OK lets the prompt's result be applied before the caller checks the
        // stored rows or the toast.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(100);
    }

    /** The content of the latest popup once it holds the given view. */
    private static View popup(int id) {
        View[] v = new View[1];
        // Waits until the latest popup holds the wanted view and is showing, and captures its
        // content on the way.
        until(() -> shadowOf(app()).getLatestPopupWindow() != null
                && (v[0] = shadowOf(app()).getLatestPopupWindow().getContentView()).findViewById(id) != null
                && shadowOf(app()).getLatestPopupWindow().isShowing());
        return v[0];
    }

    /** Taps the item of the shown action sheet. */
    private static void pick(String item) {
        ListView lv = popup(R.id.uc_pop_actionsheet_lstView).findViewById(R.id.uc_pop_actionsheet_lstView);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each item view is built fresh from the adapter with no view to reuse, only to read
            // its text. The matching position is then clicked, and that position is also passed as
            // the id.
            View v = lv.getAdapter().getView(i, null, lv);
            if (item.contentEquals(((TextView) v).getText())) {
                lv.performItemClick(v, i, i);
                TestSupport.idle(100);
                return;
            }
        }
        // Fails when the shown sheet has no item with exactly this text.
        throw new AssertionError("no item " + item);
    }

    /**
     * Runs the main looper until the condition holds (about 30 s at most), device time going on no
     * faster than real time, so the app's timeouts are not cut short when the machine is busy.
     */
    private static void until(BooleanSupplier condition) {
        // 3000 rounds of 10 ms looper time plus a 10 ms sleep give about 30 s of device time and
        // at least that much real time.
        for (int i = 0; i < 3000; i++) {
            if (condition.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // On timeout the last dialog's message goes into the failure, which shows what the app
        // reported instead.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        throw new AssertionError("condition not reached; last dialog: " + (d == null ? null : shadowOf(d).getMessage()));
    }
}
