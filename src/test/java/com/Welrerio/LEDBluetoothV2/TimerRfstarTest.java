/*
 * Robolectric tests that drive the app through its real screens against simulated LedDevice
 * peripherals. They go from the device list to a control screen and then to its timer list, and
 * check the bytes each device received per characteristic and what DeviceDataUtils and DefaultData
 * hold afterwards. Each test seeds storage with the helpers at the bottom, opens screens by
 * clicking, and polls with TestSupport.waitFor because the Bluetooth work ends after the click
 * returns. Activity results are handed back by hand through receiveResult. Rows are read by
 * rebuilding adapter views, so checks see the data and not only what is laid out.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Data.CDTimer;
import com.Welrerio.LEDBluetoothV2.Data.DefaultData;
import com.Welrerio.LEDBluetoothV2.Data.DeviceDataUtils;
import com.Welrerio.LEDBluetoothV2.Data.GroupDevice;
import com.Welrerio.LEDBluetoothV2.View.MySwitch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubs.device.LedDevice;

/** Timers, power and clock of timer-type devices (FFF0/FE00), from the device list. */
@RunWith(RobolectricTestRunner.class)
public class TimerRfstarTest {
    /**
     * Two addresses that differ only in the last byte, so a test can have two devices nearby and
     * stored at once; helpers and assertions look devices up by these strings.
     */
    static final String MAC1 = "C4:BE:84:00:00:01", MAC2 = "C4:BE:84:00:00:02";

    @Before
    public void newProcess() {
        TestSupport.newProcess();
    }

    @Test
    public void timerListShowsDeviceClockAndSyncSendsPhoneTime() {
        // The type and version given to the simulated device (2, 3) are repeated in stored, so the
        // stored row and the device agree.
        LedDevice dev = LedDevice.powerOnNearby("LEDnet-0001", MAC1, 2, 3);
        stored(dev, "Hall", 2, 3, null);
        // The expected control screen follows the stored type in these tests: type 2 opens
        // TabCCT_ALLActivity, type 3 TabRGBActivity and type 20 TabRGBWActivity.
        TimerListActivityRFStar timers = openTimers(TestSupport.startDeviceList(), "Hall", TabCCT_ALLActivity.class);
        TextView clock = timers.findViewById(R.id.activity_timerlist_tvDeviceTime);
        View sync = timers.findViewById(R.id.activity_timerlist_btnSynchTimers);
        // A simulated device whose clock nobody has set reports 2000-01-01 00:00, and with that
        // clock the sync button is shown.
        assertTrue(clock.getText().toString().startsWith("2000-01-01 00:00"));
        assertEquals(View.VISIBLE, sync.getVisibility());

        // Sync finishes asynchronously; the button going to GONE is the sign the test waits for
        // before checking the device.
        sync.performClick();
        assertTrue(TestSupport.waitFor(() -> sync.getVisibility() == View.GONE));
        // Sync writes only the single byte 4 to FFF1 and leaves FE03, which carries the timers in
        // the other tests, untouched.
        assertArrayEquals(new byte[]{4}, dev.getWrites(0xFFF1).get(0));
        assertEquals(0, dev.getWrites(0xFE03).size());
        // The 10-second bound leaves room for the polling between the write and this check; the
        // label is then checked only for the current year as its leading characters.
        assertTrue(Math.abs(ChronoUnit.SECONDS.between(dev.getClock(), LocalDateTime.now())) < 10);
        assertTrue(clock.getText().toString().startsWith(String.valueOf(LocalDateTime.now().getYear())));
    }

    @Test
    public void addedTimerIsWrittenToEveryDeviceOfTheGroupAndStored() {
        // Both devices are type 20, version 3, with different broadcast names; the group's UniID
        // is what stored puts into each device's info.
        LedDevice a = LedDevice.powerOnNearby("LEDnet-0001", MAC1, 20, 3);
        LedDevice b = LedDevice.powerOnNearby("FluxBlue-0002", MAC2, 20, 3);
        String group = DeviceDataUtils.createGroup("Garden", TestSupport.app()).getUniID();
        stored(a, "A", 20, 3, group);
        stored(b, "B", 20, 3, group);
        TimerListActivityRFStar timers = openTimers(TestSupport.startDeviceList(), "Garden", TabRGBWActivity.class);
        // Add starts TimerEditActivityRFStar for a result; the request intent is kept so the
        // result can be handed back to the list later, as it is not delivered by itself here.
        timers.findViewById(R.id.activity_timerlist_btnAddTimer).performClick();
        Intent request = shadowOf(timers).getNextStartedActivityForResult().intent;
        TimerEditActivityRFStar edit = TestSupport.next(timers, TimerEditActivityRFStar.class);
        // Ticking repeat and switching power on are the only choices made; the time stays at
        // whatever the edit screen shows first, so it is read from the label just before saving.
        edit.findViewById(R.id.activity_timer_edit_chkRepeat).performClick();
        ((MySwitch) edit.findViewById(R.id.activity_timer_edit_switchPower)).setChecked(true);
        String time = ((TextView) edit.findViewById(R.id.activity_timer_edit_tvTime)).getText().toString();
        edit.findViewById(R.id.activity_timer_edit_btnSave).performClick();
        assertTrue(TestSupport.waitFor(edit::isFinishing));

        // The label is "HH:mm": characters 0–1 give the hour and those after the colon the minute,
        // e.g. "07:05" gives 7 and 5.
        int h = Integer.parseInt(time.substring(0, 2)), m = Integer.parseInt(time.substring(3));
        for (LedDevice d : new LedDevice[]{a, b}) {
            // Every member of the group gets the same 12-byte FE03 frame with that hour and minute
            // in bytes 2 and 3 and FF in bytes 4 to 7, plus one FE05 and one FE06 write and a
            // clock set near now.
            assertEquals(LedDevice.hex(new byte[]{0, 0, (byte) h, (byte) m, -1, -1, -1, -1, 2, 0, 0, 0}),
                    LedDevice.hex(d.getWrites(0xFE03).get(0)));
            assertEquals("0201000000", LedDevice.hex(d.getWrites(0xFE05).get(0)));
            assertEquals("0900", LedDevice.hex(d.getWrites(0xFE06).get(0)));
            assertTrue(Math.abs(ChronoUnit.SECONDS.between(d.getClock(), LocalDateTime.now())) < 10);
            List<CDTimer> rows = DefaultData.loadTimers(d.getMac(), TestSupport.app());
            assertEquals(1, rows.size());
            // Compared as minutes since midnight, so 07:05 must come back as 7*60+5 = 425.
            assertEquals(h * 60 + m, rows.get(0).getHour() * 60 + rows.get(0).getMinute());
            assertTrue(rows.get(0).isEveryDay() && rows.get(0).isTurnOn());
        }
        // Handing the edit screen's result to the list makes it reload; its one row then reads the
        // time, the ON text and the every-day text, joined by spaces as shown builds them.
        shadowOf(timers).receiveResult(request, shadowOf(edit).getResultCode(), null);
        assertEquals(List.of(time + " " + timers.getString(R.string.txt_ON) + " "
                + timers.getString(R.string.TIMER_Every_Day)), shown(timers));
    }

    @Test
    public void editedTimerReplacesItsEventAndRow() {
        LedDevice dev = LedDevice.powerOnNearby("LEDnet-0001", MAC1, 3, 3);
        stored(dev, "Hall", 3, 3, null);
        // One stored every-day timer, 07:30 and on, exists before the timer list opens.
        storedTimers(MAC1, timer(7, 30, true));
        TimerListActivityRFStar timers = openTimers(TestSupport.startDeviceList(), "Hall", TabRGBActivity.class);
        ((ListView) timers.findViewById(R.id.list)).performItemClick(null, 0, 0);
        sheetItem(timers, 0);
        Intent request = shadowOf(timers).getNextStartedActivityForResult().intent;
        TimerEditActivityRFStar edit = TestSupport.next(timers, TimerEditActivityRFStar.class);
        edit.findViewById(R.id.activity_timer_edit_btnTime).performClick();
        // The time button opens a popup window holding a TimePicker, which is found by its type.
        View picker = shadowOf(TestSupport.app()).getLatestPopupWindow().getContentView();
        ((TimePicker) find(picker, TimePicker.class)).setHour(8);
        ((TimePicker) find(picker, TimePicker.class)).setMinute(45);
        picker.findViewById(R.id.uc_pop_timer_picker_btnConfirm).performClick();
        ((MySwitch) edit.findViewById(R.id.activity_timer_edit_switchPower)).setChecked(false);
        edit.findViewById(R.id.activity_timer_edit_btnSave).performClick();
        assertTrue(TestSupport.waitFor(edit::isFinishing));

        // Exactly one FE03 write, so the edit replaced the 07:30 timer rather than adding a second
        // one. 08:45 is 0x08 0x2D; with power off the hour and minute appear in bytes 2–3 and
        // again in 4–5, where the On timer of the add test had FF.
        assertEquals(List.of("0000082D082DFFFF02000000"), hex(dev.getWrites(0xFE03)));
        shadowOf(timers).receiveResult(request, shadowOf(edit).getResultCode(), null);
        assertEquals(List.of("08:45 " + timers.getString(R.string.txt_OFF) + " "
                + timers.getString(R.string.TIMER_Every_Day)), shown(timers));
        // Storage likewise still holds one timer row after the edit.
        assertEquals(1, DefaultData.loadTimers(MAC1, TestSupport.app()).size());
    }

    @Test
    public void deletedTimerLeavesTheRestOnTheDeviceAndInStorage() {
        LedDevice dev = LedDevice.powerOnNearby("LEDnet-0001", MAC1, 2, 3);
        stored(dev, "Hall", 2, 3, null);
        // Two timers, 07:30 on and 22:15 off; row 0 is the 07:30 one, as the check on the
        // remaining row below shows.
        storedTimers(MAC1, timer(7, 30, true), timer(22, 15, false));
        TimerListActivityRFStar timers = openTimers(TestSupport.startDeviceList(), "Hall", TabCCT_ALLActivity.class);
        assertEquals(2, shown(timers).size());

        delete(timers, 0);
        assertTrue(TestSupport.waitFor(() -> shown(timers).size() == 1));
        // The single FE03 write carries only the remaining timer, 22:15 off, as 0x16 0x0F in bytes
        // 2–3 and 4–5, so the device is sent what is left and not the deleted timer.
        assertEquals("0000160F160FFFFF02000000", LedDevice.hex(dev.getWrites(0xFE03).get(0)));
        assertEquals(1, dev.getWrites(0xFE03).size());
        // FE05 gets the same five bytes as after an add.
        assertEquals("0201000000", LedDevice.hex(dev.getWrites(0xFE05).get(0)));
        List<CDTimer> rows = DefaultData.loadTimers(MAC1, TestSupport.app());
        assertEquals(1, rows.size());
        assertEquals(22, rows.get(0).getHour());
        assertTrue(shown(timers).get(0).startsWith("22:15 " + timers.getString(R.string.txt_OFF)));
    }

    @Test
    public void failedDeleteOffersRetryAndKeepsTheTimers() {
        LedDevice dev = LedDevice.powerOnNearby("LEDnet-0001", MAC1, 2, 3);
        stored(dev, "Hall", 2, 3, null);
        storedTimers(MAC1, timer(7, 30, true));
        TimerListActivityRFStar timers = openTimers(TestSupport.startDeviceList(), "Hall", TabCCT_ALLActivity.class);
        // The device is powered off after the list has loaded, so the delete that follows cannot
        // reach it.
        dev.powerOff();
        TestSupport.idle(500);

        delete(timers, 0);
        // A failed delete shows the save-failed dialog; its positive button retries, which fails
        // again and must show a new dialog object rather than leave the old one up.
        AlertDialog retry = waitForDialog(timers.getString(R.string.TIME_Save_failed_Try));
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog again = waitForDialog(timers.getString(R.string.TIME_Save_failed_Try));
        assertTrue(again != retry);
        // Nothing is removed when the device cannot be reached: the stored row, the shown row and
        // the empty FE03 history all stay.
        assertEquals(1, DefaultData.loadTimers(MAC1, TestSupport.app()).size());
        assertEquals(1, shown(timers).size());
        assertEquals(0, dev.getWrites(0xFE03).size());
    }

    @Test
    public void addingATimerDeviceReadsItsClockFromFe01() {
        // The only setting the test changes is the clock of the FluxBlue device, moved 5 minutes
        // past the 2000-01-01 00:00 a fresh device reports; the two devices also differ in name.
        LedDevice fresh = LedDevice.powerOnNearby("LEDnet-0001", MAC1, 2, 3);
        LedDevice old = LedDevice.powerOnNearby("FluxBlue-0002", MAC2, 2, 3);
        old.setClock(LocalDateTime.of(2000, 1, 1, 0, 5, 0));
        DeviceListActivity list = TestSupport.startDeviceList();

        // Clicking that device brings the LIST_repower_ON_1minutes_Note dialog and nothing is
        // stored for MAC2.
        click(list, "FluxBlue-0002");
        waitForDialog(list.getString(R.string.LIST_repower_ON_1minutes_Note));
        assertNull(DeviceDataUtils.findDevice(MAC2, TestSupport.app()));

        // The fresh device instead asks for a name; confirming "Porch" stores it with the device's
        // own type 2 and version 3.
        click(list, "LEDnet-0001");
        AlertDialog input = waitForDialog(list.getString(R.string.LIST_Add_new_Device_Note));
        ((EditText) find(input.getWindow().getDecorView(), EditText.class)).setText("Porch");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(100);
        GroupDevice row = DeviceDataUtils.findDevice(MAC1, TestSupport.app());
        assertEquals("Porch", row.getDeviceName());
        assertEquals(2, row.getDeviceType());
        assertEquals(3, row.getLedVersionNum());
        assertEquals(List.of("EF0177"), fresh.getFramesHex()); // the clock came from FE01, not FFE9
    }

    @Test
    public void groupOnOffSetsFff2OnVersion3AndSendsThePowerFrameBelow() {
        LedDevice v3 = LedDevice.powerOnNearby("LEDnet-0001", MAC1, 2, 3);
        LedDevice v2 = LedDevice.powerOnNearby("FluxBlue-0002", MAC2, 2, 2);
        String group = DeviceDataUtils.createGroup("Garden", TestSupport.app()).getUniID();
        stored(v3, "A", 2, 3, group);
        stored(v2, "B", 2, 2, group);
        DeviceListActivity list = TestSupport.startDeviceList();

        // The group header's off button drives both members: v3 gets 04 on FFF1 then 00 on FFF2,
        // while v2 gets the single CC2433 frame and no FFF2 write.
        row(list, "Garden").findViewById(R.id.uc_cell_group_header_btnPowerOff).performClick();
        assertTrue(TestSupport.waitFor(() -> !v3.isLightOn() && !v2.isLightOn()));
        assertEquals("04", LedDevice.hex(v3.getWrites(0xFFF1).get(0)));
        assertEquals("00", LedDevice.hex(v3.getWrites(0xFFF2).get(0)));
        assertEquals(List.of("CC2433"), v2.getFramesHex());
        assertEquals(0, v2.getWrites(0xFFF2).size());

        row(list, "Garden").findViewById(R.id.uc_cell_group_header_btnPowerOn).performClick();
        assertTrue(TestSupport.waitFor(() -> v3.isLightOn() && v2.isLightOn()));
        // On adds 3F as the second FFF2 value of the version 3 device.
        assertEquals("3F", LedDevice.hex(v3.getWrites(0xFFF2).get(1)));
    }

    @Test
    public void devicePowerButtonTogglesTheLight() {
        // The same two devices as in the group test, here stored without a group so each has its
        // own row.
        LedDevice v3 = LedDevice.powerOnNearby("LEDnet-0001", MAC1, 2, 3);
        LedDevice v2 = LedDevice.powerOnNearby("FluxBlue-0002", MAC2, 2, 2);
        stored(v3, "A", 2, 3, null);
        stored(v2, "B", 2, 2, null);
        DeviceListActivity list = TestSupport.startDeviceList();

        // The same button toggles: the first tap turns A off, the second back on, giving FFF2
        // writes 00 then 3F.
        row(list, "A").findViewById(R.id.uc_deivce_list_cell_btnPowerOn).performClick();
        assertTrue(TestSupport.waitFor(() -> !v3.isLightOn()));
        row(list, "A").findViewById(R.id.uc_deivce_list_cell_btnPowerOn).performClick();
        // Waits for the second FFF2 write to arrive before comparing the whole list of writes.
        assertTrue(TestSupport.waitFor(() -> v3.getWrites(0xFFF2).size() == 2));
        assertEquals(List.of("00", "3F"), hex(v3.getWrites(0xFFF2)));
        assertTrue(v3.isLightOn());

        row(list, "B").findViewById(R.id.uc_deivce_list_cell_btnPowerOn).performClick();
        assertTrue(TestSupport.waitFor(() -> !v2.isLightOn()));
        // For the version 2 device the power frame CC2433 follows EF0177, the frame also sent when
        // its clock is read at add time.
        assertEquals(List.of("EF0177", "CC2433"), v2.getFramesHex());
    }

    // ---------------------------------------------------------------- helpers

    /** Stores a device as added, in the given group (null: none). */
    static void stored(LedDevice device, String name, int type, int version, String group) {
        // Writes the device info straight into storage, skipping the add dialog: the broadcast
        // name comes from the simulated device, name is the label rows show, and the group's UniID
        // goes in through setModel, so null leaves the device outside any group.
        LedDeviceInfo info = new LedDeviceInfo();
        info.setAddress(device.getMac());
        info.setBroadcastName(device.getName());
        info.setName(name);
        info.setDeviceType(type);
        info.setProtocolVersion(version);
        info.setModel(group);
        DeviceDataUtils.saveDeviceInfo(info, TestSupport.app());
    }

    /**
     * An every-day timer with the given time and power; no other day setting is ever used by these
     * tests.
     */
    static CDTimer timer(int hour, int minute, boolean on) {
        CDTimer t = new CDTimer();
        t.setEveryDay(true);
        t.setTime(hour, minute);
        t.setTurnOn(on);
        return t;
    }

    static void storedTimers(String mac, CDTimer... timers) {
        // The varargs are copied into a mutable ArrayList before they are saved under that MAC.
        DefaultData.saveTimers(new ArrayList<>(List.of(timers)), mac, TestSupport.app());
    }

    /** Device list → row (device or group) → its control screen → the screen's timer button. */
    static TimerListActivityRFStar openTimers(DeviceListActivity list, String rowText,
                                              Class<? extends LEDControlTabFragmentActivityBase> tab) {
        // The row click may start the control screen only after the app has done some work, so the
        // test waits until an activity is pending before taking it as the expected tab class.
        click(list, rowText);
        assertTrue(TestSupport.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null));
        LEDControlTabFragmentActivityBase screen = TestSupport.next(list, tab);
        // The clock button in the control screen's header opens the timer list.
        screen.findViewById(R.id.view_led_head_btnClock).performClick();
        TimerListActivityRFStar timers = TestSupport.next(screen, TimerListActivityRFStar.class);
        TextView clock = timers.findViewById(R.id.activity_timerlist_tvDeviceTime);
        // The device time label shows the loading text until the device clock has been read;
        // waiting for it to change means callers get a screen that has finished its first load.
        assertTrue(TestSupport.waitFor(() -> !clock.getText().toString().equals(timers.getString(R.string.txt_Loading))));
        return timers;
    }

    /** Row → Delete in the action sheet → OK. */
    static void delete(TimerListActivityRFStar timers, int position) {
        // A row tap opens the action sheet, item 1 is Delete, and the confirm dialog is found by
        // its message before OK is pressed.
        ListView lv = timers.findViewById(R.id.list);
        lv.performItemClick(null, position, position);
        sheetItem(timers, 1);
        AlertDialog ask = waitForDialog(timers.getString(R.string.TIMER_Item_Delete_Ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps item i of the action sheet on screen. */
    static void sheetItem(TimerListActivityRFStar timers, int i) {
        // The sheet is the latest popup window the application shows; the first ListView in a
        // depth-first search of it holds the items.
        View sheet = shadowOf(TestSupport.app()).getLatestPopupWindow().getContentView();
        ((ListView) find(sheet, ListView.class)).performItemClick(null, i, i);
    }

    /** The rows the timer list shows: "time power day". */
    static List<String> shown(TimerListActivityRFStar timers) {
        // Each row is built anew with getView(i, null, lv), so rows that are not laid out are read
        // too; a row reads as time, power text and day text joined by single spaces.
        ListView lv = timers.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            rows.add(((TextView) v.findViewById(R.id.uc_cell_timeritem_tvTime)).getText() + " "
                    + ((TextView) v.findViewById(R.id.uc_cell_timeritem_tvPowerOn)).getText() + " "
                    + ((TextView) v.findViewById(R.id.uc_cell_timeritem_tvDayInfo)).getText());
        }
        return rows;
    }

    static AlertDialog waitForDialog(String message) {
        // A one-element array carries the dialog out of the lambda, which can only capture
        // effectively final locals.
        AlertDialog[] found = new AlertDialog[1];
        // The assertion message names the expected text when waitFor gives up.
        assertTrue("no dialog: " + message, TestSupport.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Only the latest alert dialog is checked, and it must be showing with exactly this
            // message; an older dialog behind it never matches.
            if (d == null || !d.isShowing() || !message.contentEquals(shadowOf(d).getMessage())) return false;
            found[0] = d;
            return true;
        }));
        return found[0];
    }

    /** The device list row (device or group header) showing text. */
    static View row(DeviceListActivity list, String text) {
        // Only the list's current child views are searched, not every adapter item, so a row must
        // be laid out to be found.
        ViewGroup lv = list.findViewById(R.id.activity_devicelist_lstDevice);
        View[] found = new View[1];
        assertTrue("no row " + text, TestSupport.waitFor(() -> {
            // The loop does not stop at a match, so when several children show the text the last
            // one wins; each child is searched through its whole subtree by hasText.
            for (int i = 0; i < lv.getChildCount(); i++) if (hasText(lv.getChildAt(i), text)) found[0] = lv.getChildAt(i);
            return found[0] != null;
        }));
        return found[0];
    }

    static void click(DeviceListActivity list, String text) {
        row(list, text).performClick();
    }

    static boolean hasText(View v, String text) {
        // contentEquals compares the whole text, so "Garden" does not match a view showing "Garden
        // 2".
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    static View find(View v, Class<?> type) {
        // A pre-order depth-first search: the view itself is checked first, then its children in
        // order, and the first match wins; null when nothing in the tree has the type.
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    static List<String> hex(List<byte[]> writes) {
        List<String> l = new ArrayList<>();
        // The order of the writes is kept, so lists compare in send order.
        for (byte[] w : writes) l.add(LedDevice.hex(w));
        return l;
    }
}
