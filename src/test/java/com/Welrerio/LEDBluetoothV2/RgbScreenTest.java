/*
 * Drives the RGB screen the device list opens for a simulated LED device: the colour wheel,
 * presets, custom modes, sharing, camera, timer and key handling, checked through the frames the
 * device receives. open connects a device under a fresh address and waits out the state and timer
 * reads. It then clears the device's records, so each assertion sees only frames the test caused.
 * Custom modes are saved through the DAOs before the screen opens, share tests run a ShareServer
 * stopped in @After, and camera tests feed NV21 frames through the CameraFragment's camera. Every
 * wait goes through until, which fails the test after 30 s.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Common.SettingsStore;
import com.Welrerio.LEDBluetoothV2.Data.CustomMode;
import com.Welrerio.LEDBluetoothV2.Data.CustomModeDao;
import com.Welrerio.LEDBluetoothV2.Data.DefaultData;
import com.Welrerio.LEDBluetoothV2.Data.ModeColorItemDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import stubs.device.LedDevice;
import stubs.share.ShareServer;

/** The RGB screen as the device list opens it: colour tabs, custom modes, share, camera, timer, exit sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RgbScreenTest.PhoneCamera.class)
public class RgbScreenTest {
    /**
     * open creates this only when null, so a test may build and configure the device before
     * calling open.
     */
    private LedDevice device;
    /**
     * Set by open; view, text, tab and the other helpers act on it.
     */
    private TabRGBActivity screen;
    /**
     * Only share tests start one, so stopServer checks for null.
     */
    private ShareServer server;
    /**
     * Static, so the counter keeps rising across tests in the same run and each test gets a new
     * address.
     */
    private static int macs;

    /**
     * Calls TestSupport.newProcess before each test; open itself does not call it.
     */
    @Before
    public void newProcess() {
        TestSupport.newProcess();
    }

    /**
     * Stops the server only when a share test started one, so the next test can start its own.
     */
    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    // ------------------------------------------------------------------ colour wheel tab

    @Test
    public void wheelColourIsSentToTheDevice() {
        // Type 3 sends colours directly: the touch at the right edge gives cyan, sent as 00FFFF
        // inside 56…00AA.
        open("LEDBlue-01", 3);
        touchEdge(view(R.id.fragment_rgb_wheel_hSVColorWheel1)); // right edge: hue 180, cyan
        until(() -> device.getFramesHex().contains("5600FFFF00AA"));
        assertEquals("R:0  G:255  B:255", text(R.id.fragment_rgb_wheel_rGBView1));
    }

    /**
     * Type 5 sends the same colour in a frame with F0 before the closing AA.
     */
    @Test
    public void queuedTypeSendsTheWheelColourThroughTheQueue() {
        open("LEDBlue-01", 5);
        touchEdge(view(R.id.fragment_rgb_wheel_hSVColorWheel1));
        until(() -> device.getFramesHex().contains("5600FFFF00F0AA"));
    }

    /**
     * After the device is switched off and the disconnect is seen, the next colour send fails and
     * the screen finishes.
     */
    @Test
    public void failedDirectSendClosesTheScreen() {
        open("LEDBlue-01", 3);
        device.powerOff();
        until(() -> !device.isConnected());
        TestSupport.idle(500);
        touchEdge(view(R.id.fragment_rgb_wheel_hSVColorWheel1));
        assertTrue(screen.isFinishing());
    }

    /**
     * White at the middle of the bar gives 128 (0x80) on each channel and shows 50.
     */
    @Test
    public void brightnessBarSendsTheDimmedColour() {
        open("LEDBlue-01", 3);
        SeekBar bar = view(R.id.fragment_rgb_wheel_seekBarLight);
        drag(bar, 0.5f); // white from the device's state, at half brightness
        assertEquals("50", text(R.id.fragment_rgb_wheel_tvLightValue));
        until(() -> device.getFramesHex().contains("5680808000AA"));
    }

    /**
     * The popup's bars set 10, 20 and 30, sent as 0A141E. The label shows the largest channel, 30
     * of 255, which is 11.8 %, rounded to 12.
     */
    @Test
    public void exactColourFromThePopupIsSent() {
        open("LEDBlue-01", 3);
        view(R.id.fragment_rgb_wheel_rGBView1).performClick();
        View popup = latestPopup();
        ((SeekBar) popup.findViewById(R.id.uc_pop_edit_color_seekBarR)).setProgress(10);
        ((SeekBar) popup.findViewById(R.id.uc_pop_edit_color_seekBarG)).setProgress(20);
        ((SeekBar) popup.findViewById(R.id.uc_pop_edit_color_seekBarB)).setProgress(30);
        popup.findViewById(R.id.uc_pop_edit_color_btnConfirm).performClick();
        until(() -> device.getFramesHex().contains("560A141E00AA"));
        assertEquals("12", text(R.id.fragment_rgb_wheel_tvLightValue)); // value 30/255
    }

    /**
     * A long press stores the current cyan in slot 2, read back as colour 0 of slot 2, and shows
     * 100%. After the popup turns the colour white, a short press on the slot resends cyan, so the
     * device sees cyan, white, cyan in that order.
     */
    @Test
    public void presetSlotSavesAndReappliesAColour() {
        open("LEDBlue-01", 3);
        touchEdge(view(R.id.fragment_rgb_wheel_hSVColorWheel1));
        view(R.id.fragment_rgb_wheel_layoutfish_cs2).performLongClick();
        assertEquals(Color.CYAN, SettingsStore.peekInstance().getRgbDiyColor(2, 0));
        assertEquals("100%", text(R.id.fragment_rgb_wheel_tvfish_cs2));

        view(R.id.fragment_rgb_wheel_rGBView1).performClick(); // white
        View popup = latestPopup();
        ((SeekBar) popup.findViewById(R.id.uc_pop_edit_color_seekBarR)).setProgress(255);
        popup.findViewById(R.id.uc_pop_edit_color_btnConfirm).performClick();
        view(R.id.fragment_rgb_wheel_layoutfish_cs2).performClick();
        until(() -> device.getFramesHex().equals(Arrays.asList("5600FFFF00AA", "56FFFFFF00AA", "5600FFFF00AA")));
        assertEquals("R:0  G:255  B:255", text(R.id.fragment_rgb_wheel_rGBView1));
    }

    /**
     * Slot 4 holds no colour here, so a press shows the note toast and sends nothing, even after
     * 300 ms.
     */
    @Test
    public void emptyPresetSlotShowsTheNote() {
        open("LEDBlue-01", 3);
        view(R.id.fragment_rgb_wheel_layoutfish_cs4).performClick();
        assertEquals(screen.getString(R.string.RGBVCtrller_DIY_note), ShadowToast.getTextOfLatestToast());
        TestSupport.idle(300);
        assertTrue(device.getFrames().isEmpty());
    }

    /**
     * The device is made here with colour 128,0,0, and open keeps it. The screen shows those
     * components and puts the bar at 50, since 128 of 255 is about 50 %.
     */
    @Test
    public void reportedStateMovesTheWheelAndBar() {
        device = LedDevice.powerOnNearby("LEDBlue-01", nextMac(), 3, 3);
        device.setRgb(128, 0, 0);
        open("LEDBlue-01", 3);
        assertEquals("R:128  G:0  B:0", text(R.id.fragment_rgb_wheel_rGBView1));
        assertEquals(50, ((SeekBar) view(R.id.fragment_rgb_wheel_seekBarLight)).getProgress());
    }

    /**
     * Type 227 uses a sectored wheel, where the same right-edge touch lands on red, sent as FF0000
     * in the frame ending F0AA.
     */
    @Test
    public void gvRgbWheelSendsTheSectorColour() {
        open("LEDBlue-01", 227);
        View wheel = view(R.id.fragment_rgb_wheel_for_gvrgb_hSVColorWheel1);
        touchEdge(wheel); // hue 180: the red sector
        until(() -> device.getFramesHex().contains("56FF000000F0AA"));
    }

    // ------------------------------------------------------------------ custom modes

    @Test
    public void storedModeIsListedAndSentAsOneFrame() {
        // A default scene saved as Party with run type 0 is listed as gradual. Send emits one
        // frame: 99, the scene's four colours, the other twelve slots as 010203, then 10, 3A and
        // FF66.
        storeMode("Party", 0);
        open("LEDBlue-01", 3);
        View row = modeRow();
        assertEquals("Party", ((TextView) row.findViewById(R.id.uc_cell_custom_modelist_tvModeName)).getText().toString());
        assertEquals(screen.getString(R.string.txt_gradual),
                ((TextView) row.findViewById(R.id.uc_cell_custom_modelist_tvModeType)).getText().toString());
        row.findViewById(R.id.uc_cell_custom_modelist_btnSend).performClick();
        until(() -> device.getCustomFrame() != null);
        assertEquals("99" + "FF0000" + "00FF00" + "0000FF" + "FFFFFF" + "010203".repeat(12) + "10" + "3A" + "FF66",
                LedDevice.hex(device.getCustomFrame()));
    }

    /**
     * Delete must remove both the mode and its colour items; with the list empty, its empty view
     * turns visible.
     */
    @Test
    public void deleteRemovesTheModeAndItsColours() {
        String id = storeMode("Party", 0);
        open("LEDBlue-01", 3);
        modeRow().findViewById(R.id.uc_cell_custom_modelist_btnDelete).performClick();
        TestSupport.idle(200);
        assertNull(new CustomModeDao(screen).queryByUniId(id));
        assertTrue(new ModeColorItemDao(screen).findByMasterUniID(id).isEmpty());
        assertEquals(View.VISIBLE, view(R.id.fragment_custom_modelist_tvempty).getVisibility());
    }

    /**
     * Edit passes the mode's uniId as modeUniID. In the editor, picking cyan for slot 1 makes it
     * the first colour of the previewed frame, and Strobe turns the byte before FF66 into 3C. Save
     * then stores the renamed mode with strobe type, all 16 items, and cyan in item 1.
     */
    @Test
    public void editorPreviewsAndSavesAnEditedMode() {
        String id = storeMode("Party", 0);
        open("LEDBlue-01", 3);
        modeRow().findViewById(R.id.uc_cell_custom_modelist_btnEdit).performClick();
        Intent edit = shadowOf(screen).peekNextStartedActivity();
        assertEquals(id, edit.getStringExtra("modeUniID"));
        CustomEditModeActivity editor = TestSupport.next(screen, CustomEditModeActivity.class);
        assertEquals("Party", ((TextView) editor.findViewById(R.id.activity_custom_mode_txtName)).getText().toString());

        View slots = editor.findViewById(R.id.activity_custom_mode_colorView1); // slot 1 → picker
        // width/16 is half of one eighth of the width, the middle of the first of eight columns;
        // the same offset in y keeps the tap in the first row.
        tapAt(slots, slots.getWidth() / 16f, slots.getWidth() / 16f);
        View picker = latestPopup();
        touchEdge(picker.findViewById(R.id.uc_pop_seletor_color_hSVColorWheel1));
        picker.findViewById(R.id.uc_pop_seletor_color_btnConfirm).performClick();
        until(() -> device.getCustomFrame() != null && LedDevice.hex(device.getCustomFrame()).startsWith("9900FFFF00FF000000FF"));
        editor.findViewById(R.id.activity_custom_mode_rb_Strobe).performClick();
        until(() -> LedDevice.hex(device.getCustomFrame()).endsWith("3CFF66"));

        ((TextView) editor.findViewById(R.id.activity_custom_mode_txtName)).setText("Disco");
        editor.findViewById(R.id.activity_custom_mode_btnSave).performClick();
        assertTrue(editor.isFinishing());
        CustomMode saved = DefaultData.loadScene(editor, id);
        assertEquals("Disco", saved.getItemName());
        assertEquals(DefaultData.strobeModeType, saved.getRunModeType());
        assertEquals(16, saved.getModeItems().size());
        assertEquals(Color.CYAN, saved.findItem(1).getColorInt());
    }

    /**
     * Add starts the editor with no modeUniID. Dragging speed to the end sets byte 49 of the
     * preview, and Save stores one mode with speed 100.
     */
    @Test
    public void addOpensTheEditorForANewModeWhichIsSaved() {
        open("LEDBlue-01", 3);
        tab("TAB_RGB_CUSTOMS");
        view(R.id.fragment_custom_modelist_btnAdd).performClick();
        assertNull(shadowOf(screen).peekNextStartedActivity().getStringExtra("modeUniID"));
        CustomEditModeActivity editor = TestSupport.next(screen, CustomEditModeActivity.class);
        SeekBar speed = editor.findViewById(R.id.activity_custom_mode_seekBarSpeed);
        drag(speed, 1f);
        // Byte 49 follows the 0x99 marker and 16 colours of 3 bytes each (1 + 48), so it is the
        // byte after the colours; at full speed it is 31 - 30 = 1.
        until(() -> device.getCustomFrame() != null && (device.getCustomFrame()[49] & 0xFF) == 31 - 30);
        editor.findViewById(R.id.activity_custom_mode_btnSave).performClick();
        assertEquals(1, new CustomModeDao(editor).queryAll().size());
        assertEquals(100, new CustomModeDao(editor).queryAll().get(0).getSpeed());
    }

    /**
     * With type 227, a tap on empty slot 5 of a new mode takes red from the sector wheel, so the
     * preview reads red, green, blue, white, red. Back then leaves without storing anything.
     */
    @Test
    public void gvRgbEditorPicksSlotColoursFromTheSectorWheel() {
        open("LEDBlue-01", 227);
        tab("TAB_RGB_CUSTOMS");
        view(R.id.fragment_custom_modelist_btnAdd).performClick();
        CustomEditModeActivity editor = TestSupport.next(screen, CustomEditModeActivity.class);
        View slots = editor.findViewById(R.id.activity_custom_mode_colorView1);
        // 4.5/8 of the width is the middle of the fifth of eight columns.
        tapAt(slots, slots.getWidth() * 4.5f / 8, slots.getWidth() / 16f); // slot 5, empty
        View picker = latestPopup();
        touchEdge(picker.findViewById(R.id.uc_pop_seletor_color_hSVColorWheel1)); // the red sector
        picker.findViewById(R.id.uc_pop_seletor_color_btnConfirm).performClick();
        until(() -> device.getCustomFrame() != null
                && LedDevice.hex(device.getCustomFrame()).startsWith("99FF000000FF000000FFFFFFFFFF0000"));
        editor.findViewById(R.id.activity_custom_mode_btnBack).performClick(); // back: nothing stored
        assertTrue(editor.isFinishing());
        assertTrue(new CustomModeDao(editor).queryAll().isEmpty());
    }

    // ------------------------------------------------------------------ share

    @Test
    public void shareGetsAnIdFromTheServerAndOffersIt() throws Exception {
        // The server assigns M1 to the mode's frame, which it records in lower case with 32 where
        // the sent frame carried 10. The app then starts an ACTION_SEND whose text holds /M1
        // followed by a space.
        server = ShareServer.start();
        storeMode("Party", 0);
        open("LEDBlue-01", 3);
        modeRow().findViewById(R.id.uc_cell_custom_modelist_btnShare).performClick(); // hidden on the row
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String hex = "99" + "FF0000" + "00FF00" + "0000FF" + "FFFFFF" + "010203".repeat(12) + "32" + "3A" + "FF66";
        assertEquals(Collections.singletonMap(hex.toLowerCase(), "M1"), server.getIds());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/M1 "));
    }

    /**
     * An empty name is refused by the server. The app shows the no-network alert, starts no share,
     * and the server records no id.
     */
    @Test
    public void shareErrorReplyShowsTheNetworkAlert() throws Exception {
        server = ShareServer.start();
        storeMode("", 0); // the server refuses a mode without a name
        open("LEDBlue-01", 3);
        modeRow().findViewById(R.id.uc_cell_custom_modelist_btnShare).performClick();
        until(() -> screen.getString(R.string.str_share_notNetWork_note)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(server.getIds().isEmpty());
    }

    // ------------------------------------------------------------------ camera

    @Test
    public void cameraSendsTheCentreColourInAutoAndWhileHeldInManual() {
        // The camera needs both the permission checked by PhoneCamera and a registered camera 0
        // before the tab opens it.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        open("LEDBlue-01", 3);
        tab("TAB_RGB_CAMERA");
        frame(100, 20, 200); // manual, button not held: shown, not sent
        assertEquals("R:126  G:24  B:255", text(R.id.fragment_camera_rbgView1)); // brightest channel to 255
        // The idle gives any send time to happen before checking that none did.
        TestSupport.idle(300);
        assertTrue(device.getFrames().isEmpty());

        // Holding the pick button (DOWN without UP) makes the next frame go out once as 7E18FF,
        // the 126, 24, 255 shown above.
        View pick = view(R.id.fragment_camera_btnColorPix);
        pick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        frame(100, 20, 200);
        until(() -> device.getFramesHex().equals(Arrays.asList("787E18FF00EE")));
        // After release, a frame of a different colour is not sent, and the count stays at one.
        pick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        frame(200, 20, 100);
        TestSupport.idle(300);
        assertEquals(1, device.getFrames().size());

        // In auto mode frames are sent without holding: 200,20,100 goes out as FF197D, which is
        // 255, 25, 125.
        view(R.id.fragment_camera_radioAuto).performClick();
        frame(200, 20, 100);
        until(() -> device.getFramesHex().equals(Arrays.asList("787E18FF00EE", "78FF197D00EE")));
    }

    /**
     * Without CAMERA granted, the tab asks with request code 111; a denial shows the no-camera
     * note and removes the preview layout.
     */
    @Test
    public void refusedCameraPermissionLeavesTheCameraOff() {
        open("LEDBlue-01", 3);
        tab("TAB_RGB_CAMERA");
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(111, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(111, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, view(R.id.fragment_camera_tvNotCamera).getVisibility());
        assertEquals(View.GONE, view(R.id.fragment_camera_relativeLayout).getVisibility());
    }

    // ------------------------------------------------------------------ header and keys

    @Test
    public void timerButtonOpensTheTimerList() {
        // The header clock opens TimerListActivity with MinDeviceVersion 3, the version the device
        // was added with.
        open("LEDBlue-01", 3);
        screen.findViewById(R.id.view_led_head_btnClock).performClick();
        Intent i = shadowOf(screen).getNextStartedActivity();
        assertEquals(TimerListActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(3, i.getIntExtra("MinDeviceVersion", 0));
    }

    @Test
    public void timerButtonOfATimerClientOpensItsTimerList() {
        // A device named LEDnet-01 opens TimerListActivityRFStar instead, with the same type and
        // version as above.
        open("LEDnet-01", 3);
        screen.findViewById(R.id.view_led_head_btnClock).performClick();
        assertEquals(TimerListActivityRFStar.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keyOnTheMicTabOffersToLeaveOrGoToBackground() {
        // The volume key shows nothing on the first tab. On the microphone tab it opens a two-item
        // sheet, where item 1 starts the home screen while this screen keeps running.
        open("LEDBlue-01", 3);
        screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertNull(shadowOf(TestSupport.app()).getLatestPopupWindow());
        tab("TAB_RGB_RECORD");
        screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        ListView items = latestPopup().findViewById(R.id.uc_pop_actionsheet_lstView);
        assertEquals(2, items.getAdapter().getCount());
        items.performItemClick(null, 1, 1);
        assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(screen.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /** The phone's camera: like a phone, it does not open for an app without the CAMERA permission. */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        /**
         * The check runs on every open, so the permission must be granted before the camera tab
         * opens for the camera to start.
         */
        @Implementation
        protected static Camera open() {
            if (TestSupport.app().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open();
        }
    }

    /** Stand-in device nearby, stored as added, tapped in the device list: the RGB screen, state read. */
    private void open(String name, int type) {
        // Reuses a device a test built first; addedBefore stores it under the name Strip with
        // version 3.
        if (device == null) device = LedDevice.powerOnNearby(name, nextMac(), type, 3);
        TestSupport.addedBefore(device, "Strip", type, 3);
        DeviceListActivity list = TestSupport.startDeviceList();
        // The whole window is searched for the exact text, and tap then climbs to the clickable
        // ancestor.
        until(() -> find(list.getWindow().getDecorView(), "Strip") != null);
        tap(find(list.getWindow().getDecorView(), "Strip"));
        until(() -> shadowOf(list).peekNextStartedActivity() != null);
        screen = TestSupport.nextShown(list, TabRGBActivity.class);
        until(() -> !ShadowDialog.getLatestDialog().isShowing()); // the state read
        TestSupport.idle(1500); // and the timer read after it
        // Drops the frames from the reads, so assertions start from an empty record.
        device.clearRecords();
    }

    /** A new address per test: the BLE library's connections outlive a test. */
    private static String nextMac() {
        // ++macs runs before formatting, so the first address ends in 01; %02X gives two hex
        // digits up to 0xFF.
        return String.format("11:22:33:44:55:%02X", ++macs);
    }

    /**
     * The colour items are saved apart from the mode and found by its uniId, as the delete test
     * checks; that id is returned for lookups.
     */
    private String storeMode(String name, int runType) {
        CustomMode mode = DefaultData.createScene(name);
        mode.setRunModeType(runType);
        new CustomModeDao(TestSupport.app()).save(mode);
        new ModeColorItemDao(TestSupport.app()).saveAll(mode.getModeItems());
        return mode.getUniId();
    }

    /**
     * Switches to the custom tab and returns the first row, the single mode these tests store.
     */
    private View modeRow() {
        tab("TAB_RGB_CUSTOMS");
        ListView list = view(R.id.fragment_custom_modelist_lstView);
        return list.getChildAt(0);
    }

    /**
     * Waits 500 ms so the chosen tab's fragment is built.
     */
    private void tab(String tag) {
        ((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        TestSupport.idle(500);
    }

    /** One camera preview frame, all of one colour (NV21). */
    private void frame(int r, int g, int b) {
        // Uses the preview size of the camera the fragment opened, so the buffer matches what the
        // app decodes.
        Camera.Size size = camera().getParameters().getPreviewSize();
        int n = size.width * size.height;
        byte[] nv21 = new byte[n * 3 / 2];
        // Integer BT.601 conversion from RGB to YUV, rounding with +128 >> 8 and offsetting Y by
        // 16 and U and V by 128.
        int y = (66 * r + 129 * g + 25 * b + 128 >> 8) + 16, u = (-38 * r - 74 * g + 112 * b + 128 >> 8) + 128,
                v = (112 * r - 94 * g - 18 * b + 128 >> 8) + 128;
        // NV21 holds n luma bytes, then n/2 bytes of interleaved V and U, one pair per 2×2 block,
        // hence n*3/2 in all.
        for (int i = 0; i < n; i++) nv21[i] = (byte) y;
        for (int i = n; i < nv21.length; i += 2) {
            nv21[i] = (byte) v;
            nv21[i + 1] = (byte) u;
        }
        ((ShadowCamera) Shadow.extract(camera())).invokePreviewCallback(nv21);
        // After the buffer goes to the preview callback the app set, the idle lets the screen show
        // or send the colour.
        TestSupport.idle(200);
    }

    private Camera camera() {
        try {
            // Reads the private camera field of the fragment tagged TAB_RGB_CAMERA; a reflection
            // failure fails the test as an AssertionError.
            java.lang.reflect.Field f = CameraFragment.class.getDeclaredField("camera");
            f.setAccessible(true);
            return (Camera) f.get(screen.getSupportFragmentManager().findFragmentByTag("TAB_RGB_CAMERA"));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // Fails on a missing id, and casts to whatever view type the caller expects.
        View v = screen.findViewById(id);
        assertNotNull(v);
        return (T) v;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static View latestPopup() {
        // Fails if no popup window was shown, then idles 100 ms so its content is laid out.
        PopupWindow p = shadowOf(TestSupport.app()).getLatestPopupWindow();
        assertNotNull(p);
        TestSupport.idle(100);
        return p.getContentView();
    }

    private static void until(BooleanSupplier condition) {
        // Polls up to 300 × 100 ms, then asserts, so a timeout fails the test here.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) TestSupport.idle(100);
        assertTrue(condition.getAsBoolean());
    }

    private static View find(View v, String text) {
        // Depth-first over the tree, matching the whole text exactly.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static void tap(View v) {
        // Climbs from the text view to the nearest ancestor with a click listener, such as the
        // list row.
        assertNotNull(v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static void tapAt(View v, float x, float y) {
        // Down then up at the same point; the idle lets the click handlers and posted work run.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        TestSupport.idle(100);
    }

    /** A touch at the wheel's right edge, level with its centre: full saturation at hue 180. */
    private static void touchEdge(View wheel) {
        // A zero width means the wheel has not been laid out, and the touch would miss.
        assertTrue(wheel.getWidth() > 0);
        // width - 1 is the last pixel column inside the wheel.
        tapAt(wheel, wheel.getWidth() - 1, wheel.getHeight() / 2);
    }

    private static void drag(SeekBar bar, float at) {
        // x is the left padding plus the track width times at, so 0.5 is the middle of the track
        // and 1 its right end; y is the bar's middle.
        tapAt(bar, bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * at,
                bar.getHeight() / 2f);
    }
}
