/*
 * Drives the timer screens end to end against a LedDevice that answers over BLE. Each test stores
 * the device, walks from the device list through its control screen to TimerListActivity, then
 * works the list and its editors through their popups. It then checks the hex frames the device
 * received, the times the list shows, and what TimerDetailItemDao stored. openTimerList sets the
 * shared device field, and the helpers below read it. Tests call clearRecords right before the
 * step under test, so getFramesHex holds only that step's frames. Every wait goes through until,
 * which keeps the main looper running while background tasks talk to the device.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Data.FrequencyRepository;
import com.Welrerio.LEDBluetoothV2.Data.TimerDetailItemDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import stubs.device.LedDevice;

/**
 * Timers of LED devices: start, the stored device tapped in the device list, its control screen's
 * timer button, then the timer list and its editors, with the stand-in device answering.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerLedTest {
    /**
     * Used as the device address, and as the key that stored timers are labelled with and looked
     * up by (stored.label and findByDeviceUniId).
     */
    private static final String MAC = "AA:BB:CC:00:00:01";
    /**
     * The two frames every load of the timer list sends, always QUERY first, then CLOCK, as the
     * list tests assert.
     */
    private static final String QUERY = "242A2B42", CLOCK = "121A1B21";
    /** Weekly, Monday 07:30, colour FF0000 with warm 80, power on. */
    private static final String MON_0730 = "F0000000071E0002" + "41FF000080" + "F0";
    /**
     * Set anew by each openTimerList call. The helpers and assertions read it.
     */
    private LedDevice device;

    /**
     * Runs before every test because Robolectric keeps static fields between tests.
     */
    @Before
    public void newProcess() {
        TestSupport.newProcess();
    }

    @Test
    public void listShowsTheTimersStillToComeAndTheDeviceClock() {
        // The lambda runs just before the timer button is tapped, so the list's first load reads
        // this timer list and clock.
        TimerListActivity list = openTimerList("LEDBlue-A1", 0x44, 8, () -> {
            // The second slot is a one-off timer in the past, so only the 7:30 timer is listed.
            device.setTimerList(bytes(frame87(MON_0730, "F0010101080000004100000000F0"))); // one-off, 2001
            device.setClock(LocalDateTime.of(2024, 3, 5, 6, 7, 8));
        });
        // After clearRecords in openTimerList, the load sends exactly these two frames and nothing
        // else.
        assertEquals(List.of(QUERY, CLOCK), device.getFramesHex());
        assertEquals(List.of("7:30 AM"), shown(list));
        // One timer leaves free slots, so the add button stays visible. Compare six timers, which
        // hide it.
        assertEquals(View.VISIBLE, list.addButton.getVisibility());
        // The clock read during the load is shown as a short date and time, with the seconds
        // dropped.
        assertEquals("3/5/24 6:07 AM", list.timeView.getText().toString());
    }

    @Test
    public void failedLoadOffersRetryThenCloses() {
        // A powered-off device does not answer, so the load fails and the retry dialog appears.
        TimerListActivity list = openTimerList("LEDBlue-A1", 0x44, 8, () -> device.powerOff());
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.TIMER_Load_timer_failed), shadowOf(retry).getTitle());
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a newer dialog and for the progress dialog to close, meaning the second load
        // has run and failed too.
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != retry && !loading())); // loaded again, failed again
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(shadowOf(retry).getTitle(), shadowOf(again).getTitle());
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Choosing the negative button closes the list screen.
        assertTrue(until(list::isFinishing));
    }

    @Test
    public void legacyDeviceReportingNoTimersGetsTheStoredOnesAgain() {
        // Stored only in the app's database, with the same time, weekMask and channels as
        // MON_0730. That is why frame87(MON_0730) is what gets sent.
        TimerDetailItem stored = new TimerDetailItem();
        stored.hour = 7;
        stored.minute = 30;
        stored.weekMask = 2;
        stored.setChannels((byte) 0x41, (byte) 0xFF, (byte) 0, (byte) 0, (byte) 0x80);
        stored.enabled = true;
        stored.label = MAC;
        new TimerDetailItemDao(TestSupport.app()).saveAll(new ArrayList<>(List.of(stored)));

        // The empty lambda leaves the device's timer list untouched, so this type 0x15, version 5
        // device reports no timers at the first load.
        TimerListActivity list = openTimerList("LEDBlue-L5", 0x15, 5, () -> { });
        // After the query and the clock read, the app writes the stored timers back to the device
        // as a third frame.
        assertEquals(List.of(QUERY, CLOCK, frame87(MON_0730)), device.getFramesHex());
        assertEquals(frame87(MON_0730), LedDevice.hex(device.getTimerList()));
        assertEquals(List.of("7:30 AM"), shown(list));
        // The listed timer keeps the uuid of the database row instead of getting a new one.
        assertEquals(stored.uuid, list.timers.get(0).uuid); // loaded under the key it was stored with
    }

    @Test
    public void tappingTheTimeReadsTheDeviceClock() {
        TimerListActivity list = openTimerList("LEDBlue-A1", 0x44, 8, () -> { });
        // Changed after the list has loaded, and the records are cleared, so only the tap's frames
        // are counted.
        device.setClock(LocalDateTime.of(2024, 12, 24, 18, 30, 0));
        device.clearRecords();
        list.timeView.performClick();
        // The tap sends one clock read, and the text changes to the new clock.
        assertTrue(until(() -> list.timeView.getText().toString().equals("12/24/24 6:30 PM")));
        assertEquals(List.of(CLOCK), device.getFramesHex());
    }

    @Test
    public void deleteSendsTheListWithoutTheTimerStoresAndReloadsIt() {
        String[] slots = new String[6];
        // Slot i puts i + 1 in the hour position. Because it is a single digit, each slot stays 28
        // hex characters (14 bytes), and the list reads 1:00 AM to 6:00 AM.
        for (int i = 0; i < 6; i++) slots[i] = "F00000000" + (i + 1) + "00000241FF000080F0";
        TimerListActivity list = openTimerList("LEDBlue-A1", 0x44, 8, () -> device.setTimerList(bytes(frame87(slots))));
        assertEquals(6, shown(list).size());
        // Six timers fill all six slots, so the add button is hidden.
        assertEquals(View.INVISIBLE, list.addButton.getVisibility());

        // Position 1 is the 2:00 AM timer, and tapping it opens the action sheet.
        list.listView.performItemClick(null, 1, 1);
        // The Delete choice asks for confirmation in an AlertDialog.
        sheet(1); // Delete
        device.clearRecords();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The CLOCK frame only comes with the reload that follows the delete write, so seeing it
        // means the whole sequence ran.
        assertTrue(until(() -> device.getFramesHex().contains(CLOCK) && !loading()));

        // The remaining five slots move up, and frame87 pads the sixth with an empty slot.
        String rest = frame87(slots[0], slots[2], slots[3], slots[4], slots[5]);
        assertEquals(List.of(rest, QUERY, CLOCK), device.getFramesHex());
        assertEquals(List.of("1:00 AM", "3:00 AM", "4:00 AM", "5:00 AM", "6:00 AM"), shown(list));
        // With a slot free again, the add button returns.
        assertEquals(View.VISIBLE, list.addButton.getVisibility());
        // The database is updated too: five timers remain under MAC.
        assertEquals(5, new TimerDetailItemDao(list).findByDeviceUniId(MAC).size());
    }

    @Test
    public void deleteOnSpeakerBulbSendsTheLongFrame() {
        // Speaker devices use 19-byte slots, laid out as 8 + 5 + 1 + 4 + 1 bytes.
        String first = "01000000071E0203" + "0000000000" + "01" + "00018C7C" + "0A";
        String second = "01000000081E0241" + "FF00000000" + "00" + "00000000" + "00";
        TimerListActivity list = openTimerList("LEDSpeaker-S1", 0xF5, 3, () -> device.setTimerList(bytes(frame117(first, second))));
        list.listView.performItemClick(null, 0, 0);
        sheet(1); // Delete
        device.clearRecords();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> device.getFramesHex().contains(CLOCK) && !loading()));

        // Only the second slot remains. Speaker devices show times in 24-hour form, such as 08:30.
        assertEquals(List.of(frame117(second), QUERY, CLOCK), device.getFramesHex());
        assertEquals(List.of("08:30"), shown(list));
    }

    @Test
    public void addSavesTheWholeListThenTheClockAndStoresIt() {
        TimerListActivity list = openTimerList("LEDBlue-A1", 0x44, 8, () -> { });
        assertEquals(0, shown(list).size());
        // On this device type, add opens TimerEditActivity directly, with no action sheet, unlike
        // the 0x34 devices below.
        list.addButton.performClick();
        TimerEditActivity edit = TestSupport.next(list, TimerEditActivity.class);
        pickTime(edit.timeButton, 7, 30);
        // Days count from 0 = Monday, so 0 and 2 are Monday and Wednesday.
        pickDays(edit.weekInfoButton, 0, 2); // Monday, Wednesday
        edit.powerSwitch.setChecked(true);
        edit.modeChangeButton.performClick();
        ((RadioGroup) popup().findViewById(R.id.uc_pop_timermode_picker_segment_Group)).check(R.id.uc_pop_timermode_picker_rdbtnBuiltIn);
        popup().findViewById(R.id.uc_pop_timermode_picker_btnConfirm).performClick();
        // Cleared after all edits, so only the frames sent by saving are counted.
        device.clearRecords();
        edit.saveButton.performClick();
        // Hands the editor's result to the list and waits for the reload it triggers.
        returnTo(list, edit);

        List<String> frames = device.getFramesHex();
        // The first frame is the whole list, with the new timer in slot 0 and the other five
        // padded empty.
        assertEquals(frame87("F0000000071E000A" + "251F000000" + "F0"), frames.get(0)); // first built-in mode, its speed
        // The second frame is checked only by its 1014 prefix.
        assertTrue(frames.get(1).startsWith("1014"));
        // Then comes the reload: query, then clock.
        assertEquals(List.of(QUERY, CLOCK), frames.subList(2, 4));
        assertEquals(List.of("7:30 AM"), shown(list));
        assertEquals(1, new TimerDetailItemDao(list).findByDeviceUniId(MAC).size());
    }

    @Test
    public void editChangesTheTimerInTheList() {
        TimerListActivity list = openTimerList("LEDBlue-A1", 0x44, 8, () -> device.setTimerList(bytes(frame87(MON_0730))));
        // Opens the sheet for the only timer, and Edit opens the editor on it.
        list.listView.performItemClick(null, 0, 0);
        sheet(0); // Edit
        TimerEditActivity edit = TestSupport.next(list, TimerEditActivity.class);
        pickTime(edit.timeButton, 21, 15);
        device.clearRecords();
        edit.saveButton.performClick();
        returnTo(list, edit);

        // Apart from the time bytes, the slot matches MON_0730, so only the time was rewritten.
        assertEquals(frame87("F000000015" + "0F00" + "02" + "41FF000080F0"), device.getFramesHex().get(0));
        assertEquals(List.of("9:15 PM"), shown(list));
        assertEquals(1, new TimerDetailItemDao(list).findByDeviceUniId(MAC).size());
    }

    @Test
    public void fmTimerGetsAnotherStationAndPlayTime() {
        FrequencyRepository.addFrequency(101500, "Radio A", TestSupport.app());
        FrequencyRepository.addFrequency(98000, "Radio B", TestSupport.app()); // listed first
        String fm = "01000000071E0203" + "0000000000" + "01" + "00018C7C" + "0A"; // Monday 07:30, 101.5 MHz, 10 min
        TimerListActivity list = openTimerList("LEDSpeaker-S1", 0xF5, 3, () -> device.setTimerList(bytes(frame117(fm))));
        list.listView.performItemClick(null, 0, 0);
        sheet(0); // Edit
        TimerEditActivityFM edit = TestSupport.next(list, TimerEditActivityFM.class);
        // The editor shows the station the timer already had.
        assertEquals("101.5MHz", ((TextView) edit.findViewById(R.id.activity_timer_fm_tvRadioChannels)).getText().toString());
        edit.findViewById(R.id.activity_timer_fm_btnSelectRadioChannels).performClick();
        ((ListView) popup().findViewById(R.id.pop_selecete_channel_listView)).performItemClick(null, 0, 0); // Radio B
        assertEquals("98.0MHz", ((TextView) edit.findViewById(R.id.activity_timer_fm_tvRadioChannels)).getText().toString());
        ((SeekBar) edit.findViewById(R.id.activity_timer_fm_seekBarPlayTime)).setProgress(25);
        device.clearRecords();
        edit.findViewById(R.id.activity_timer_fm_btnSave).performClick();
        returnTo(list, edit);

        // Compared with the loaded slot, only the station bytes and the last byte changed, after
        // picking Radio B and play time 25.
        String saved = frame117("01000000071E0203" + "0000000000" + "01" + "00017ED0" + "19");
        assertEquals(saved, device.getFramesHex().get(0));
        assertTrue(device.getFramesHex().get(1).startsWith("1014"));
        assertEquals(List.of("07:30"), shown(list));
    }

    @Test
    public void speakerTimerWithLightModeRingAndPlayTime() {
        // On this speaker device, add opens TimerEditActivitySpeaker directly.
        TimerListActivity list = openTimerList("LEDSpeaker-S1", 0xF5, 3, () -> { });
        list.addButton.performClick();
        TimerEditActivitySpeaker edit = TestSupport.next(list, TimerEditActivitySpeaker.class);
        pickTime(edit.timeButton, 6, 45);
        pickDays(edit.weekInfoButton, 6); // Sunday
        edit.powerSwitch.setChecked(true);
        edit.modeChangeButton.performClick();
        ((RadioGroup) popup().findViewById(R.id.uc_pop_timermode_picker_rgbcw_segment_Group)).check(R.id.uc_pop_timermode_picker_rgbcw_rdbtnCCT);
        popup().findViewById(R.id.uc_pop_timermode_picker_rgbcw_btnConfirm).performClick();
        // Row 0 is mute and shows "-". Picking row 3 afterwards replaces it.
        pickRing(edit.selectRingButton, 0); // mute
        assertEquals("-", edit.selectRingView.getText().toString());
        pickRing(edit.selectRingButton, 3);
        ((SeekBar) edit.findViewById(R.id.activity_timer_ring_seekBarPlayTime)).setProgress(5);
        device.clearRecords();
        edit.saveButton.performClick();
        returnTo(list, edit);

        String saved = frame117("01000000062D" + "80" + "42000000FF00" + "02" + "00000003" + "05");
        assertEquals(saved, device.getFramesHex().get(0));
        assertTrue(device.getFramesHex().get(1).startsWith("1014"));
        assertEquals(List.of("06:45"), shown(list));
    }

    @Test
    public void sunriseFromTheAddMenuRampsOverTheChosenTime() {
        TimerListActivity list = openTimerList("LEDBlue-B1", 0x34, 8, () -> { });
        list.addButton.performClick();
        sheet(1); // Sunrise
        TimerEditChangeSunModeActivity edit = TestSupport.next(list, TimerEditChangeSunModeActivity.class);
        pickDays(edit.findViewById(R.id.activity_timer_edit_sunmode_btnWeekInfo), 0);
        // drag fires the start and stop tracking callbacks, where the editor adjusts the other
        // bar. setProgress alone would not trigger that.
        drag(edit.findViewById(R.id.activity_timer_edit_sunmode_seekBarDuration), 45);
        drag(edit.findViewById(R.id.activity_timer_edit_sunmode_seekBarEndLight), 100);
        drag(edit.findViewById(R.id.activity_timer_edit_sunmode_seekBarStartLight), 95); // pushes the end to 108
        device.clearRecords();
        edit.findViewById(R.id.activity_timer_edit_sunmode_btnSave).performClick();
        returnTo(list, edit);

        assertEquals(frame87("F0000000061E0002" + "A12D5F6C00" + "F0"), device.getFramesHex().get(0));
        assertTrue(device.getFramesHex().get(1).startsWith("1014"));
        // No time is picked, so 6:30 AM is the sunrise editor's starting time.
        assertEquals(List.of("6:30 AM"), shown(list));
    }

    @Test
    public void sunsetOnCctDeviceTakesTheCctMode() {
        // On this 0x42 device, Sunset opens TimerEditChangeSunModeFor26Activity.
        TimerListActivity list = openTimerList("LEDBlue-C1", 0x42, 8, () -> { });
        list.addButton.performClick();
        sheet(2); // Sunset
        TimerEditChangeSunModeFor26Activity edit = TestSupport.next(list, TimerEditChangeSunModeFor26Activity.class);
        pickDays(edit.findViewById(R.id.activity_timer_edit_sunmode_btnWeekInfo), 4);
        // The mode row opens its own action sheet, where row 2 is CCT.
        edit.findViewById(R.id.tv_mode).performClick();
        sheet(2); // CCT
        drag(edit.findViewById(R.id.activity_timer_edit_sunmode_seekBarEndLight), 200);
        drag(edit.findViewById(R.id.activity_timer_edit_sunmode_seekBarStartLight), 205); // pushes the end to 192
        device.clearRecords();
        edit.findViewById(R.id.activity_timer_edit_sunmode_btnSave).performClick();
        returnTo(list, edit);

        assertEquals(frame87("F0000000111E0020" + "A21ECDC002" + "F0"), device.getFramesHex().get(0));
        assertTrue(device.getFramesHex().get(1).startsWith("1014"));
        // No time is picked, so 5:30 PM is the sunset starting time.
        assertEquals(List.of("5:30 PM"), shown(list));
    }

    @Test
    public void philipsEditorStartedLikeItsTwinSavesAndStores() {
        TimerListActivity list = openTimerList("LEDBlue-B1", 0x34, 8, () -> { });
        list.addButton.performClick();
        sheet(0); // Normal
        // Nothing opens this editor, so twin builds it from the extras of the Normal editor the
        // list did start.
        TimerEditActivityPhilips edit = twin(list, TimerEditActivityPhilips.class);
        edit.findViewById(R.id.activity_timer_edit_llTime).performClick();
        // Tapping the time row opens the time popup directly, so setTime is used rather than
        // pickTime.
        setTime(8, 5);
        pickDays(edit.findViewById(R.id.activity_timer_edit_WeekInfo), 1);
        device.clearRecords();
        edit.btnSave.performClick();
        returnTo(list, edit);

        assertEquals(frame87("F00000000805000400000000000F"), device.getFramesHex().get(0));
        assertTrue(device.getFramesHex().get(1).startsWith("1014"));
        assertEquals(List.of("8:05 AM"), shown(list));
        assertEquals(1, new TimerDetailItemDao(list).findByDeviceUniId(MAC).size());
    }

    @Test
    public void ringEditorStartedLikeItsTwinSavesTheRing() {
        TimerListActivity list = openTimerList("LEDSpeaker-S1", 0xF5, 3, () -> { });
        // No add tap here: twin taps add itself when the list has started nothing yet.
        TimerEditActivityRing edit = twin(list, TimerEditActivityRing.class);
        pickTime(edit.findViewById(R.id.activity_timer_ring_btnTime), 22, 0);
        pickDays(edit.findViewById(R.id.activity_timer_ring_btnWeekInfo), 5);
        pickRing(edit.findViewById(R.id.activity_timer_ring_btnSelectRing), 4);
        ((SeekBar) edit.findViewById(R.id.activity_timer_ring_seekBarPlayTime)).setProgress(3);
        device.clearRecords();
        edit.findViewById(R.id.activity_timer_ring_btnSave).performClick();
        returnTo(list, edit);

        String saved = frame117("02000000160040" + "03000000000002" + "00000005" + "03");
        assertEquals(saved, device.getFramesHex().get(0));
        assertEquals(List.of("22:00"), shown(list));
    }

    @Test
    public void olderSunEditorStartedLikeItsTwinSavesTheSteps() {
        TimerListActivity list = openTimerList("LEDBlue-B1", 0x34, 8, () -> { });
        list.addButton.performClick();
        sheet(1); // Sunrise
        // Built from the Sunrise editor's intent. Only a day is chosen, and the saved steps are
        // this editor's own starting values.
        TimerEditSunModeActivity edit = twin(list, TimerEditSunModeActivity.class);
        pickDays(edit.weekButton, 0);
        device.clearRecords();
        edit.saveButton.performClick();
        returnTo(list, edit);

        assertEquals(frame87("F0000000061E0002" + "A109F60A01" + "F0"), device.getFramesHex().get(0));
        assertEquals(List.of("6:30 AM"), shown(list));
    }

    // ------------------------------------------------------------------ frames

    private static String frame87(String... slots) {
        // The frame is "23", then the given slots, then empty slots up to six, then "0032". For
        // example, one slot gives 1 + 14 + 5 × 14 + 2 = 87 bytes.
        StringBuilder f = new StringBuilder("23");
        for (String s : slots) f.append(s);
        // Each empty slot is "0F" plus 13 zero bytes, 14 bytes in all. With six or more slots
        // given, nothing is padded.
        for (int i = slots.length; i < 6; i++) f.append("0F").append("00".repeat(13));
        return f.append("0032").toString();
    }

    /**
     * The same shape with 19-byte slots: 1 + 6 × 19 + 2 = 117 bytes.
     */
    private static String frame117(String... slots) {
        StringBuilder f = new StringBuilder("23");
        for (String s : slots) f.append(s);
        // An empty slot here is 19 zero bytes, with no leading "0F".
        for (int i = slots.length; i < 6; i++) f.append("00".repeat(19));
        return f.append("0032").toString();
    }

    private static byte[] bytes(String hex) {
        // Two hex characters make one byte. For example, "FF" parses to 255 and casts to -1. An
        // odd trailing character is dropped.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    // ------------------------------------------------------------------ the way there and back

    /** Start, tap the stored device, then the control screen's timer button; before runs before that tap. */
    private TimerListActivity openTimerList(String name, int type, int version, Runnable before) {
        // A new device for each call, kept in the field for later assertions.
        device = LedDevice.powerOnNearby(name, MAC, type, version);
        // Stored as added under the name "Desk", which is the row title searched for below.
        TestSupport.addedBefore(device, "Desk", type, version);
        DeviceListActivity devices = TestSupport.startDeviceList();
        ExpandableListView rows = devices.findViewById(R.id.activity_devicelist_lstDevice);
        // A one-element array, so the lambda can hand back the row it finds.
        View[] row = new View[1];
        assertTrue(until(() -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView title = rows.getChildAt(i).findViewById(R.id.uc_deivce_list_cell_tvTitle);
                // Looks only at the rows built so far and keeps the last one titled Desk.
                if (title != null && title.getText().toString().equals("Desk")) row[0] = rows.getChildAt(i);
            }
            return row[0] != null;
        }));
        row[0].performClick();
        // Waits until the tap has started the control screen.
        assertTrue(until(() -> shadowOf(devices).peekNextStartedActivity() != null));
        Intent tab = shadowOf(devices).getNextStartedActivity();
        Activity control;
        try {
            // The class comes from the intent, so the test builds whichever control screen the app
            // chose for this device type.
            control = Robolectric.buildActivity(Class.forName(tab.getComponent().getClassName()).asSubclass(Activity.class), tab).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Lets the control screen's own reads finish first, so they do not mix with the timer
        // frames.
        settle();
        // Runs after those reads, so a change such as powerOff affects only the timer list load.
        before.run();
        // Clears the control screen's frames, so the list tests see only QUERY and CLOCK.
        device.clearRecords();
        control.findViewById(R.id.view_led_head_btnClock).performClick();
        TimerListActivity list = TestSupport.next(control, TimerListActivity.class);
        // The list is returned once its load progress dialog has closed.
        assertTrue(until(() -> !loading()));
        return list;
    }

    /** Lets the screen's own reads (state, then timers) finish: the AsyncTask queue runs in order. */
    private static void settle() {
        // First waits for any progress dialog to close, then gives a second of looper time.
        assertTrue(until(() -> !loading()));
        TestSupport.idle(1000);
        AtomicBoolean drained = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after every
        // task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.set(true));
        assertTrue(until(drained::get));
        // Extra looper time for those tasks' results, which are posted back to the main thread.
        TestSupport.idle(200);
    }

    /** An editor nothing opens, started with the extras the list gives the editor it does open. */
    private static <T extends Activity> T twin(TimerListActivity list, Class<T> editor) {
        // Clicking add makes the list start the editor intent whose extras are then copied.
        if (shadowOf(list).peekNextStartedActivity() == null) list.addButton.performClick();
        // The copy keeps the extras, and setClass only changes the target screen.
        Intent intent = new Intent(shadowOf(list).getNextStartedActivity()).setClass(list, editor);
        T screen = Robolectric.buildActivity(editor, intent).setup().get();
        TestSupport.idle(500);
        return screen;
    }

    /** The editor's result handed back to the list, as Android does, and the reload it starts. */
    private void returnTo(TimerListActivity list, Activity editor) {
        // The editor finishes once saving is done.
        assertTrue(until(editor::isFinishing));
        // This is still the intent the list started for result, even for a twin, and receiveResult
        // routes the result back to the list through it.
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        // The result code is whatever the editor set. No data intent is passed.
        shadowOf(list).receiveResult(started, shadowOf(editor).getResultCode(), null);
        assertTrue(until(() -> !loading()));
    }

    private static boolean loading() {
        // Any shown ProgressDialog that is still showing counts as a load in progress.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) return true;
        }
        return false;
    }

    /** The time each row of the list shows. */
    private static List<String> shown(TimerListActivity list) {
        List<String> times = new ArrayList<>();
        // Rows are built through the adapter, so rows not yet laid out are counted too.
        for (int i = 0; i < list.listView.getAdapter().getCount(); i++) {
            View row = list.listView.getAdapter().getView(i, null, list.listView);
            times.add(((TextView) row.findViewById(R.id.uc_cell_timeritem_tvTime)).getText().toString());
        }
        return times;
    }

    private static View popup() {
        return shadowOf(TestSupport.app()).getLatestPopupWindow().getContentView();
    }

    /**
     * Taps a row of the latest popup's action sheet, using index as both position and id.
     */
    private static void sheet(int index) {
        ((ListView) popup().findViewById(R.id.uc_pop_actionsheet_lstView)).performItemClick(null, index, index);
    }

    private static void pickTime(View button, int hour, int minute) {
        button.performClick();
        setTime(hour, minute);
    }

    /**
     * Works on the latest popup, so the time popup must have been opened just before.
     */
    private static void setTime(int hour, int minute) {
        TimePicker picker = popup().findViewById(R.id.uc_pop_timer_picker_TimePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        popup().findViewById(R.id.uc_pop_timer_picker_btnConfirm).performClick();
    }

    /** Ticks the given days (0 = Monday) in the repeat picker and confirms. */
    private static void pickDays(View button, int... days) {
        button.performClick();
        ListView list = popup().findViewById(R.id.uc_pop_valueitem_multi_picker_lstView);
        // Each listed day is tapped once, then the picker is confirmed.
        for (int d : days) list.performItemClick(null, d, d);
        popup().findViewById(R.id.uc_pop_valueitem_multi_picker_btnConfirm).performClick();
    }

    /** Opens the ring picker, waits for its volume read, ticks the row and confirms. */
    private static void pickRing(View button, int row) {
        button.performClick();
        View picker = popup();
        ListView rings = picker.findViewById(R.id.pop_selectring_listView);
        // Clicks the radio button in a row view built fresh by the adapter, not a child of the
        // list.
        rings.getAdapter().getView(row, null, rings).findViewById(R.id.uc_cell_ring_rbName).performClick();
        assertTrue(until(() -> !loading()));
        picker.findViewById(R.id.pop_selectring_btnConfirm).performClick();
    }

    /** Drags a seek bar to progress, as a finger does. */
    private static void drag(SeekBar bar, int progress) {
        // Calls the listener directly, because setProgress alone does not fire the start and stop
        // tracking callbacks.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        l.onStopTrackingTouch(bar);
    }

    /** Runs the main looper in 100 ms steps until the condition holds; false after at least 40 s of real time. */
    private static boolean until(BooleanSupplier condition) {
        // The condition is checked before each round. Each round runs idle(100), which is two 50
        // ms looper steps with a 50 ms sleep each, so 2000 rounds take at least 200 s of real
        // time.
        for (int i = 0; i < 2000; i++) {
            if (condition.getAsBoolean()) return true;
            TestSupport.idle(100);
        }
        return false;
    }
}
