/*
 * Robolectric tests for the crash dialog, the Wi-Fi status text of the test screen, the hand-drawn
 * colour wheels and the two colour picker popups. The helpers are meant to be used in pairs.
 * `crashScreen` builds the crash activity and `click` then presses a button of the dialog it
 * shows. `wifi` sets the connectivity and Wi-Fi state that the next `wifiStatus` screen reads.
 * `laidOut` fixes a view's size so that the coordinates given to `touch` fall at known spots on
 * the wheel, and `hue` turns each reported colour into degrees for tolerant comparison.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.UserControl.ColorPickerPopup;
import com.Welrerio.LEDBluetoothV2.UserControl.GvRgbColorPickerPopup;
import com.Welrerio.LEDBluetoothV2.View.GridColor;
import com.Welrerio.LEDBluetoothV2.View.HSVColorRingWheel;
import com.Welrerio.LEDBluetoothV2.View.HSVColorWheelCopyForDiodeDynamics;
import com.Welrerio.LEDBluetoothV2.View.HSVColorWheelCopyForFlux;
import com.Welrerio.LEDBluetoothV2.View.HSVColorWheelCopyForGVRGB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CrashWifiControlsTest {

    /**
     * `start` only records an intent on the application, so it is pulled from the application's
     * shadow and passed to `buildActivity`, and the screen is created with whatever extras `start`
     * put on it. `setup()` drives the screen to resumed, which is when the dialog that `click`
     * reads must already be showing.
     */
    private static Activity crashScreen() {
        CrashDialogActivity.start("java.lang.IllegalStateException: boom");
        Intent intent = shadowOf(TestSupport.app()).getNextStartedActivity();
        return Robolectric.buildActivity(CrashDialogActivity.class, intent).setup().get();
    }

    /**
     * Casts to the support `AlertDialog`, so it throws ClassCastException if the latest dialog is
     * a platform one. The short idle lets the click's follow-up work run before the caller
     * inspects started activities or toasts.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestSupport.idle(50);
    }

    @Test
    public void crashDialogRestartsTheAppFromTheLauncher() {
        Activity screen = crashScreen();
        // The negative button must both start `StartActivity` from the crash screen and finish
        // that screen.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(StartActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void crashReportGoesToTheMailAppOrSaysThereIsNone() {
        Activity screen = crashScreen();
        click(DialogInterface.BUTTON_NEUTRAL);
        Intent mail = shadowOf(screen).getNextStartedActivity();
        // The neutral button sends a mail intent whose body starts with exactly the text handed to
        // `CrashDialogActivity.start`.
        assertEquals("mailto:no-reply@app.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("java.lang.IllegalStateException: boom"));

        // With activity checking on, Robolectric refuses to start an intent that no installed
        // activity resolves, so the mail intent now has no handler and the screen must fall back
        // to the toast.
        shadowOf(TestSupport.app()).checkActivities(true);
        // A fresh crash screen is built because the first one was already used by the neutral
        // button.
        crashScreen();
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(TestSupport.app().getString(R.string.txt_no_sendEmail_app), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Marks the Wi-Fi network as connected and sets the SSID, BSSID and address on the shadow
     * `WifiManager`. `wifiStatus` builds a new screen on every call, so each call here changes
     * what the next screen reports.
     */
    private static void wifi(String ssid, String bssid, byte[] ip) throws Exception {
        Context app = TestSupport.app();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(ssid);
        shadowOf(wifiInfo).setBSSID(bssid);
        // `getByAddress` accepts 4 or 16 bytes and throws UnknownHostException for any other
        // length, which is why the helper declares `throws Exception`.
        shadowOf(wifiInfo).setInetAddress(java.net.InetAddress.getByAddress(ip));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    private static String wifiStatus() {
        // Builds and resumes a new `TestActivity` and returns the text of its connection info view
        // as it stands after setup.
        Activity screen = Robolectric.buildActivity(TestActivity.class).setup().get();
        return ((TextView) screen.findViewById(R.id.activity_test_tvConnectionInfo)).getText().toString();
    }

    @Test
    public void wifiTestScreenTellsTheControlBoxFromOtherNetworks() throws Exception {
        // The same address is used for both networks, so only the SSID and BSSID differ between
        // the two checks.
        byte[] ip = {10, 10, 123, 7};
        wifi("Philips-box", "ac:cf:23:01:02:03", ip);
        assertEquals("Status:the user is connected to a Illuminate control box", wifiStatus());
        wifi("Home", "11:22:33:44:55:66", ip);
        assertTrue(wifiStatus().contains("not the Illuminate controller box"));
    }

    /**
     * EXACTLY specs of equal size make the view square, and laying it out at (0,0) makes view
     * coordinates equal touch coordinates. For example, with size 300 the centre is (150,150) and
     * (10,150) is 140 px left of it on the horizontal centre line.
     */
    private static <T extends View> T laidOut(T view, int size) {
        view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }

    private static void touch(View view, int action, float x, float y) {
        // A single event with down time and event time 0 and no meta state. No matching DOWN/UP
        // pair is sent unless the caller sends both.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * `colorToHSV` puts the hue in [0,360) in slot 0, so a red result can come out as 0 rather
     * than 360.
     */
    private static float hue(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[0];
    }

    @Test
    public void wheelsReportTheColourUnderTheFinger() {
        Context context = TestSupport.app();
        ArrayList<Integer> colours = new ArrayList<>();
        // Touched near the left edge at mid-height.
        HSVColorWheelCopyForFlux flux = laidOut(new HSVColorWheelCopyForFlux(context, null), 300);
        flux.setListener(colours::add);
        touch(flux, MotionEvent.ACTION_DOWN, 10, 150);
        HSVColorWheelCopyForDiodeDynamics diode = laidOut(new HSVColorWheelCopyForDiodeDynamics(context, null), 300);
        diode.setListener(colours::add);
        touch(diode, MotionEvent.ACTION_DOWN, 290, 150);
        HSVColorRingWheel ring = laidOut(new HSVColorRingWheel(context, null), 300);
        ring.setListener(colours::add);
        touch(ring, MotionEvent.ACTION_DOWN, 150, 10);
        touch(ring, MotionEvent.ACTION_UP, 150, 10);

        // Each wheel must report exactly one colour, so the ring's DOWN followed by UP together
        // add only one entry.
        assertEquals(3, colours.size());
        // A hue of exactly 0 is mapped to 360, so a single check of 360 ± 5 accepts red reported
        // either as 0 or as a value just below 360 (e.g. 357). A value such as 2 would still fail.
        assertEquals(360f, hue(colours.get(0)) == 0f ? 360f : hue(colours.get(0)), 5f);
        assertEquals(180f, hue(colours.get(1)), 5f);
        assertEquals(90f, hue(colours.get(2)), 5f);
    }

    @Test
    public void diodeWheelPicksTheHueUnderTheFingerInsideTheRing() {
        ArrayList<Integer> colours = new ArrayList<>();
        HSVColorWheelCopyForDiodeDynamics diode = laidOut(new HSVColorWheelCopyForDiodeDynamics(TestSupport.app(), null), 300);
        diode.setListener(colours::add);
        // This is the same direction as the rim touch in the previous test but much nearer the
        // centre, and the tolerance is tighter (1°), so the hue must depend on the angle and not
        // on the distance.
        touch(diode, MotionEvent.ACTION_DOWN, 170, 150); // 20 px right of the middle
        assertEquals(180f, hue(colours.get(0)), 1f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gvRgbWheelShowsARestoredSectorColourInItsSector() {
        HSVColorWheelCopyForGVRGB wheel = laidOut(new HSVColorWheelCopyForGVRGB(TestSupport.app(), null), 300);
        wheel.setColor(Color.GREEN); // the colour of the sector around 30 degrees, upper left
        Bitmap drawn = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        wheel.draw(new Canvas(drawn));
        assertEquals(Color.BLACK, drawn.getPixel(28, 79)); // the crosshair at 30 degrees
    }

    @Test
    public void gridColorPicksFromItsRingAndConfirmsOnTheCentre() {
        // The grid is laid out at 600, so `cx` = 300 and `cy` = 300 − 50 = 250. The ring touch is
        // 600 × 0.35 = 210 px above that, at (300, 40), and the second tap is on (300, 250).
        GridColor grid = new GridColor(TestSupport.app(), null);
        laidOut(grid, 600);
        // Slot 0 receives the colour from the change listener and slot 1 the colour from the click
        // listener. An array is used because the lambdas may only write into elements of an
        // effectively final variable.
        int[] picked = new int[2];
        grid.setChangedListener((color, r, g, b, x, y) -> picked[0] = color);
        grid.setOnClick((color, r, g, b, x, y) -> picked[1] = color);
        float cx = grid.getWidth() / 2f;
        float cy = grid.getHeight() / 2f - 50;
        touch(grid, MotionEvent.ACTION_DOWN, cx, cy - grid.getWidth() * 0.35f);
        touch(grid, MotionEvent.ACTION_UP, cx, cy - grid.getWidth() * 0.35f);
        // Only checks that some non-zero colour was reported, not which one.
        assertTrue(picked[0] != 0);
        touch(grid, MotionEvent.ACTION_DOWN, cx, cy);
        touch(grid, MotionEvent.ACTION_UP, cx, cy);
        // The centre tap must hand over the colour the grid currently holds.
        assertEquals(grid.getColorInt(), picked[1]);
    }

    @Test
    public void colourPickerPopupsReturnTheChosenColour() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        int[] chosen = new int[2];
        // Confirming without touching the picker must return the initial colour unchanged.
        new ColorPickerPopup(host, Color.BLUE) {
            @Override
            public void onColorSelected(Integer color) {
                chosen[0] = color;
            }
        }.showPopup(host.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // The popup is found through the application's shadow, which tracks the latest
        // `PopupWindow` shown.
        PopupWindow popup = shadowOf(TestSupport.app()).getLatestPopupWindow();
        ((Button) popup.getContentView().findViewById(R.id.uc_pop_seletor_color_btnConfirm)).performClick();
        assertEquals(Color.BLUE, chosen[0]);
        // Confirming must also dismiss the popup.
        assertTrue(!popup.isShowing());

        new GvRgbColorPickerPopup(host, Color.RED) {
            @Override
            public void onColorSelected(Integer color) {
                chosen[1] = color;
            }
        }.showPopup(host.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        popup = shadowOf(TestSupport.app()).getLatestPopupWindow();
        View wheel = popup.getContentView().findViewById(R.id.uc_pop_seletor_color_hSVColorWheel1);
        // The wheel inside the popup is given the same 300 px square as the standalone wheels, so
        // (10,150) lands at its left edge.
        laidOut(wheel, 300);
        touch(wheel, MotionEvent.ACTION_DOWN, 10, 150); // the left edge: the cyan sector
        touch(wheel, MotionEvent.ACTION_UP, 10, 150);
        ((Button) popup.getContentView().findViewById(R.id.uc_pop_seletor_color_btnConfirm)).performClick();
        // Only checks that the chosen colour changed from the initial red and is non-zero, not its
        // exact value.
        assertTrue(chosen[1] != 0 && chosen[1] != Color.RED);
    }
}
