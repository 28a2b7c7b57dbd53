/*
 * Drives the RGBW control screen and its scene editor end to end under Robolectric, against
 * simulated Bluetooth lamps, and checks both the frames each lamp receives and the rows and
 * picture files the app stores. Every test starts a fresh process with mounted external storage,
 * stores one or more devices as already added, and opens the device row through open(), which
 * waits for the screen's first exchange with the lamp. From there the helpers act as the user:
 * tab() switches tabs, pick() and answer() work the action sheets and text dialogs, and drag(),
 * lift() and userSets() move lamps and bars. grant(), takePhoto() and cropAs() stand in for the
 * system permission prompt, the camera app and the crop app, answering the activities the screen
 * starts for a result in the order the screen asks for them. Results are read back through
 * frames(), which waits for the device, pixel(), which renders a view, and the scene DAOs.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Common.SettingsStore;
import com.Welrerio.LEDBluetoothV2.Data.DeviceDataUtils;
import com.Welrerio.LEDBluetoothV2.Data.GroupDevice;
import com.Welrerio.LEDBluetoothV2.Data.GroupDeviceDao;
import com.Welrerio.LEDBluetoothV2.Data.SceneDeviceDetails;
import com.Welrerio.LEDBluetoothV2.Data.SceneDeviceDetailsDao;
import com.Welrerio.LEDBluetoothV2.Data.SceneItem;
import com.Welrerio.LEDBluetoothV2.Data.SceneItemDao;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;
import com.Welrerio.LEDBluetoothV2.View.SceneLampView;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.device.LedDevice;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class SceneRgbwTest {

    /** Greys: they come back from the app's JPEG files unchanged. */
    private static final int DARK = 0xFF404040, LIGHT = 0xFFC0C0C0;
    /** The built-in scene1.jpg. */
    private static final int CORAL = 0xFFFF7F50;

    /**
     * Runs before every test so that each one begins with no stored devices, scenes or settings.
     * Storage is reported as mounted because the scene pictures are written to external files.
     */
    @Before
    public void newPhoneWithStorage() {
        TestSupport.newProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Builds a powered-on lamp whose MAC ends in the digit n. For n = 2 the MAC is
     * "11:22:33:44:55:62", and character 16 of it is '2', which open() uses as the lamp's name.
     * Only single-digit n keeps that name and the MAC distinct, and every device here reports
     * version 5.
     */
    private static LedDevice device(int n, int type) {
        return LedDevice.powerOnNearby("LEDBlue-" + n, "11:22:33:44:55:6" + n, type, 5);
    }

    /** Stores the devices as added (several in the group "Room"), starts the app and taps the row. */
    private static TabRGBWActivity open(int type, LedDevice... ds) {
        // The group id is created once, on the first device, and only when there is more than one
        // device. A single lamp therefore stays ungrouped and shows its own row, "Lamp 1", while
        // several lamps show the single row "Room".
        String groupId = null;
        for (LedDevice d : ds) {
            // Each device is stored as already added, named "Lamp " plus the last digit of its
            // MAC.
            TestSupport.addedBefore(d, "Lamp " + d.getMac().charAt(16), type, d.getVersion());
            if (ds.length > 1) {
                if (groupId == null) groupId = DeviceDataUtils.createGroup("Room", TestSupport.app()).getUniID();
                GroupDeviceDao dao = new GroupDeviceDao(TestSupport.app());
                // Reads back the row that addedBefore stored under the MAC and moves it into the
                // shared group before saving.
                GroupDevice g = dao.findByUniID(d.getMac());
                g.setGroupUniID(groupId);
                dao.save(g);
            }
        }
        DeviceListActivity list = TestSupport.startDeviceList();
        // The row text is found first, and the loop below climbs to the view that is a direct
        // child of the ExpandableListView, because only that list row reacts to performClick.
        View row = find(list.getWindow().getDecorView(), ds.length > 1 ? "Room" : "Lamp 1");
        while (!(row.getParent() instanceof ExpandableListView)) row = (View) row.getParent();
        row.performClick();
        // Idles in 50 ms steps, at most 400 times, until the list has started the next activity.
        // The click opens the screen asynchronously, so nextShown would otherwise find nothing.
        for (int i = 0; i < 400 && shadowOf(list).peekNextStartedActivity() == null; i++) TestSupport.idle(50);
        TabRGBWActivity tab = TestSupport.nextShown(list, TabRGBWActivity.class);
        // the screen reads the state, then the timers and the clock
        for (int i = 0; i < 400 && !ds[0].getFramesHex().contains("121A1B21"); i++) TestSupport.idle(50);
        // The screen is returned only after the first device has received the frame the wait above
        // looks for. Tests that call clearRecords afterwards therefore start from a quiet device.
        return tab;
    }

    /** The first TextView showing text (null: the first EditText) under v. */
    static View find(View v, String text) {
        // A null text matches the first EditText. Otherwise a TextView matches when its text
        // equals the given text exactly. The search is depth first in child order, so the first
        // match in layout order wins, and null comes back when nothing matches.
        if (text == null ? v instanceof EditText : v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** The user taps the tab (Robolectric's TabHost stand-in has no tab strip to tap). */
    private static void tab(Activity a, String tag) {
        ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        // Idles a full second so the newly shown tab fragment can inflate and finish its first
        // load before the test reads its views.
        TestSupport.idle(1000);
    }

    private static GridView scenes(Activity tab) {
        GridView grid = tab.findViewById(R.id.fragment_scene_gridView1);
        // The grid fills asynchronously from the stored scenes, so the short idle gives it time to
        // lay out its cells before getChildCount is used.
        TestSupport.idle(200);
        return grid;
    }

    /**
     * Collects the caption of each laid-out grid cell in order. Only attached children count, so
     * this sees what is on screen rather than every adapter item.
     */
    private static List<String> names(GridView grid) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            l.add(((TextView) grid.getChildAt(i).findViewById(R.id.uc_cell_scene_item_textView1)).getText().toString());
        return l;
    }

    /** Taps the action sheet row showing text. */
    private static void pick(String text) {
        // The action sheet is the latest popup window of the application, not a dialog, so it is
        // reached through the application shadow.
        View content = shadowOf(TestSupport.app()).getLatestPopupWindow().getContentView();
        ListView lv = content.findViewById(R.id.uc_pop_actionsheet_lstView);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((CommandResult) lv.getAdapter().getItem(i)).message.equals(text)) lv.performItemClick(null, i, i);
        TestSupport.idle(500);
    }

    private static void answer(String text) {
        // Types into the first EditText of the most recent dialog and presses OK, which is how the
        // rename and name-the-new-scene prompts are answered.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(d.getWindow().getDecorView(), null)).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(500);
    }

    /**
     * The scene pictures live in the app's external Pictures directory, one file per scene, named
     * by the scene's unique id.
     */
    private static File pictures() {
        return TestSupport.app().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    @Test
    public void sceneTabSeedsTheThreeBuiltInScenesOnFirstRun() {
        // Type 20 is the plain RGBW lamp used by most tests here.
        TabRGBWActivity tab = open(20, device(1, 20));
        tab(tab, "TAB_RGB_SCENE");

        List<SceneItem> rows = new SceneItemDao(tab).findAll();
        assertEquals(3, rows.size());
        // Each seeded scene must have a non-empty picture file under its own id.
        for (SceneItem s : rows) assertTrue(new File(pictures(), s.getUniId()).length() > 0);
        // The grid always ends with one extra cell with an empty caption, which is the add-scene
        // cell. The tests that add a scene click it at index 3.
        assertEquals(Arrays.asList("Coral", "Dusk", "Steppe", ""), names(scenes(tab)));
        // The first-run flag is cleared once the seed has run, so opening the tab again does not
        // add the three scenes a second time.
        assertFalse(SettingsStore.peekInstance().isFirstRun("LEDSceneFragment"));
    }

    @Test
    public void tappingASceneSendsEachDeviceItsStoredColourOrBrightnessElseTheBaseColour() {
        LedDevice a = device(1, 20), b = device(2, 20), c = device(3, 20);
        TabRGBWActivity tab = open(20, a, b, c);
        tab(tab, "TAB_RGB_SCENE");
        // Scene rows come back in insertion order, so index 0 is Coral, which is also the first
        // grid cell.
        String coral = new SceneItemDao(tab).findAll().get(0).getUniId();
        // Lamp a gets a colour row (type 1) and lamp b a white row (type 2) with white level 0x80.
        // Lamp c gets no row at all for this scene.
        store(coral, a.getMac(), 1, 0xFF102030, 0, 0, 0);
        store(coral, b.getMac(), 2, 0, 0x80, 0, 0);
        // Clears what the devices received while the screen opened, so only the frames caused by
        // the tap are compared.
        a.clearRecords();
        b.clearRecords();
        c.clearRecords();

        scenes(tab).getChildAt(0).performClick();
        // The stored colour 0xFF102030 reaches a as the bytes 10 20 30 in its frame.
        assertEquals(Arrays.asList("5610203000F0AA"), frames(a, 1));
        // b receives its stored white level 0x80, with the colour bytes at zero.
        assertEquals(Arrays.asList("56000000800FAA"), frames(b, 1));
        // c, having no stored row, receives FFFFFF in the colour bytes.
        assertEquals(Arrays.asList("56FFFFFF00F0AA"), frames(c, 1));
    }

    @Test
    public void onType68EachDeviceGetsOnlyItsOwnSceneColour() {
        // The same as the test above on type 68 lamps: one lamp with a stored colour row and one
        // without.
        LedDevice a = device(1, 68), b = device(2, 68);
        TabRGBWActivity tab = open(68, a, b);
        tab(tab, "TAB_RGB_SCENE");
        store(new SceneItemDao(tab).findAll().get(0).getUniId(), a.getMac(), 1, 0xFF102030, 0, 0, 0);
        a.clearRecords();
        b.clearRecords();

        scenes(tab).getChildAt(0).performClick();
        assertEquals(Arrays.asList("5610203000F0AA"), frames(a, 1));
        assertEquals(Arrays.asList("56FFFFFF00F0AA"), frames(b, 1));
    }

    @Test
    public void longPressRenamesEditsAndDeletesAScene() {
        LedDevice a = device(1, 20);
        TabRGBWActivity tab = open(20, a);
        tab(tab, "TAB_RGB_SCENE");
        String coral = new SceneItemDao(tab).findAll().get(0).getUniId();
        store(coral, a.getMac(), 1, 0xFF102030, 0, 0, 0);

        // Each action needs its own long press, because picking an action closes the sheet.
        scenes(tab).getChildAt(0).performLongClick();
        pick(tab.getString(R.string.txt_Rename));
        answer("Beach");
        assertEquals(Arrays.asList("Beach", "Dusk", "Steppe", ""), names(scenes(tab)));
        assertEquals("Beach", new SceneItemDao(tab).findAll().get(0).getName());

        scenes(tab).getChildAt(0).performLongClick();
        pick(tab.getString(R.string.txt_Edit));
        // Edit opens the editor for a result, passing the scene's id and current name, the MACs of
        // the devices on this screen, and their type.
        Intent edit = shadowOf(tab).getNextStartedActivityForResult().intent;
        assertEquals(SceneActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(coral, edit.getStringExtra("SceneUniId"));
        assertEquals("Beach", edit.getStringExtra("SceneName"));
        assertEquals(Arrays.asList(a.getMac()), edit.getStringArrayListExtra("DeviceUniIDs"));
        assertEquals(20, edit.getIntExtra("DeviceType", 0));

        scenes(tab).getChildAt(0).performLongClick();
        // Deleting removes the scene row, the picture file named by its id, and its per-device
        // rows, as the last three asserts check.
        pick(tab.getString(R.string.txt_delete));
        assertEquals(Arrays.asList("Dusk", "Steppe", ""), names(scenes(tab)));
        assertEquals(2, new SceneItemDao(tab).findAll().size());
        assertFalse(new File(pictures(), coral).exists());
        assertNull(new SceneDeviceDetailsDao(tab).findBySceneAndDevice(coral, a.getMac()));
    }

    @Test
    public void addingASceneFromTheGalleryCropsItNamesItAndSavesItWithTheLamps() throws IOException {
        LedDevice a = device(1, 20);
        TabRGBWActivity tab = open(20, a);
        tab(tab, "TAB_RGB_SCENE");
        // Cell 3 is the add-scene cell that follows the three seeded scenes.
        scenes(tab).getChildAt(3).performClick();
        pick(tab.getString(R.string.scene_profiles_selectedepot));
        // Choosing the gallery on the tab first asks for write storage with request code 113. Only
        // after the grant is the gallery picker started, so grant must come before the intent is
        // read below.
        grant(tab, 113, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent gallery = shadowOf(tab).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The gallery hands back a media URI that nothing backs. cropAs therefore skips reading it
        // and only checks that the crop request names it.
        shadowOf(tab).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The crop app writes a DARK square to the output file the app chose. The name prompt then
        // appears, and answering it starts the editor.
        cropAs(tab, "content://media/external/images/media/7", DARK);
        answer("Garden");

        Intent editor = shadowOf(tab).getNextStartedActivityForResult().intent;
        assertEquals("Garden", editor.getStringExtra("SceneName"));
        // The editor is built by hand from the intent the tab started, because Robolectric does
        // not launch started activities. Its saved result is then fed back to the tab with
        // receiveResult, as the system would.
        SceneActivity scene = Robolectric.buildActivity(SceneActivity.class, editor).setup().get();
        TestSupport.idle(500);
        scene.findViewById(R.id.activity_scene_layout_btnSave).performClick();
        shadowOf(tab).receiveResult(editor, shadowOf(scene).getResultCode(), shadowOf(scene).getResultIntent());
        TestSupport.idle(500);

        String id = editor.getStringExtra("SceneUniId");
        // The new scene is stored after the three seeded ones, at index 3, with the name given in
        // the prompt.
        assertEquals("Garden", new SceneItemDao(tab).findAll().get(3).getName());
        // The cropped picture is kept under the new scene id. Its corner pixel is DARK because the
        // crop output was a flat DARK square.
        assertEquals(DARK, BitmapFactory.decodeFile(new File(pictures(), id).getPath()).getPixel(5, 5));
        // With one lamp placed on an all-DARK picture, the colour stored for the lamp is DARK.
        assertEquals(DARK, new SceneDeviceDetailsDao(tab).findBySceneAndDevice(id, a.getMac()).getColor());
        assertEquals(Arrays.asList("Coral", "Dusk", "Steppe", "Garden", ""), names(scenes(tab)));
    }

    @Test
    public void aPhotoReachesTheCropperThroughTheFileProviderAndLeavingTheEditorStoresNoScene() throws IOException {
        LedDevice a = device(1, 20);
        TabRGBWActivity tab = open(20, a);
        tab(tab, "TAB_RGB_SCENE");
        // Registers a fake camera activity so that the image capture intent resolves. Without it,
        // the camera choice would not lead to a capture intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "phone.camera";
        camera.activityInfo.name = "phone.camera.Capture";
        shadowOf(tab.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        scenes(tab).getChildAt(3).performClick();
        pick(tab.getString(R.string.scene_profiles_selectecamera));
        Uri photo = takePhoto(tab);
        // The crop source must be the FileProvider URI that the capture was given, not a media
        // URI.
        cropAs(tab, photo.toString(), LIGHT);
        answer("Shot");

        Intent editor = shadowOf(tab).getNextStartedActivityForResult().intent;
        String id = editor.getStringExtra("SceneUniId");
        // The cropped picture is written as soon as the name is answered, before the editor
        // returns.
        assertEquals(LIGHT, BitmapFactory.decodeFile(new File(pictures(), id).getPath()).getPixel(5, 5));
        // Cancelling the editor leaves only the three seeded scene rows, so a new scene needs an
        // explicit save in the editor to be stored.
        shadowOf(tab).receiveResult(editor, Activity.RESULT_CANCELED, null);
        assertEquals(3, new SceneItemDao(tab).findAll().size());

        scenes(tab).getChildAt(3).performClick();
        pick(tab.getString(R.string.scene_profiles_selectecamera));
        // Cancels the capture itself. The intent that follows, if any, must not be a crop request.
        shadowOf(tab).receiveResult(shadowOf(tab).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNotEquals("com.android.camera.action.CROP", // no photo taken: nothing to crop
                shadowOf(tab).getNextStartedActivityForResult().intent.getAction());
    }

    /**
     * The user allows storage (the photo and its crop are files), then the camera, and takes a light
     * photo, which the camera app writes through the FileProvider.
     */
    private static Uri takePhoto(Activity a) throws IOException {
        // Storage is granted first and the camera second. grant() asserts that the last request
        // matches, so swapping these two calls would fail the test.
        grant(a, 113, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        grant(a, 111, Manifest.permission.CAMERA);
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        // The app passes a content URI of its own FileProvider as the capture output, and the
        // simulated camera writes a LIGHT PNG to it through the content resolver.
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.Welrerio.LEDBluetoothV2.provider.places", photo.getAuthority());
        try (OutputStream out = a.getContentResolver().openOutputStream(photo)) {
            picture(LIGHT).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries no data intent. The photo is found only through the URI the app
        // chose, as with real camera apps that were given EXTRA_OUTPUT.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        return photo;
    }

    /** The phone's crop app: reads the source it was given and writes a square of colour to the output. */
    private static void cropAs(Activity tab, String source, int colour) throws IOException {
        Intent crop = shadowOf(tab).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(source, crop.getData().toString());
        // Only sources from the app's FileProvider are backed by a real file here. Reading one
        // checks that the provider serves the photo written by takePhoto. Gallery media URIs are
        // not opened.
        if (crop.getData().getAuthority().endsWith(".places")) {
            try (InputStream in = tab.getContentResolver().openInputStream(crop.getData())) {
                assertNotNull(BitmapFactory.decodeStream(in));
            }
        }
        // The crop output URI is a file URI, so its path is written directly. Its parent folders
        // are created because the crop app, not the test, would normally make them.
        File out = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        out.getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(out)) {
            picture(colour).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // The app reads the output file when the crop result arrives, so the file must be complete
        // before receiveResult.
        shadowOf(tab).receiveResult(crop, Activity.RESULT_OK, null);
        TestSupport.idle(500);
    }

    /**
     * A flat 64 by 64 square. Any pixel of it, such as (5, 5), holds the colour once it is saved.
     */
    private static Bitmap picture(int colour) {
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        return b;
    }

    /** The user allows the permission the screen asked for; the answer comes back as the system's does. */
    private static void grant(Activity a, int request, String permission) {
        // Checks that the screen asked for exactly this permission and with this request code
        // before answering, so a test fails if the screen asks in another order.
        assertEquals(permission, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(request, shadowOf(a).getLastRequestedPermission().requestCode);
        // Grants in the package manager shadow as well, so that a later permission check by the
        // app also sees the permission as held.
        shadowOf(TestSupport.app()).grantPermissions(permission);
        // Delivers the answer through the same activity-result path the platform uses for
        // permission requests, with the names and results extras it fills in, so
        // onRequestPermissionsResult runs as on a device.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
        TestSupport.idle(200);
    }

    @Test
    public void draggingALampSendsTheColourUnderItLiveWithTheMagnifierAndWhiteAboveThePicture() {
        LedDevice a = device(1, 20), b = device(2, 20);
        TabRGBWActivity tab = open(20, a, b);
        tab(tab, "TAB_RGB_SCENE");
        // Index 0 opens the Coral scene, whose picture is a flat coral colour.
        SceneActivity s = editor(tab, 0);
        View lamp = lamps(s).get(0), magnifier = s.findViewById(R.id.activity_scene_layout_ShaderView1);
        a.clearRecords();

        // y = 500 lies on the picture, so the lamp takes the coral colour. The magnifier shows
        // while the finger is down and hides again on lift.
        drag(s, lamp, 180, 500);
        assertEquals(View.VISIBLE, magnifier.getVisibility());
        assertEquals(CORAL, pixel(magnifier, 50, 80)); // the picture just below the finger
        lift(s, lamp);
        assertEquals(View.GONE, magnifier.getVisibility());
        // The colour is sent once, on lift, and only to the dragged lamp.
        assertEquals(Arrays.asList("56FF7F5000F0AA"), frames(a, 1));
        assertEquals(CORAL, pixel(lamp, lamp.getWidth() / 2, lamp.getHeight() / 2));

        // Dropping at y = 100 sends a white frame with the colour bytes at zero. The lamp is then
        // drawn yellow, as the assert below shows.
        drag(s, lamp, 180, 100); // above the picture: white
        lift(s, lamp);
        assertEquals(Arrays.asList("56FF7F5000F0AA", "56000000FF0FAA"), frames(a, 2));
        assertEquals(Color.YELLOW, pixel(lamp, lamp.getWidth() / 2, lamp.getHeight() / 2));
        // b was never cleared, yet it has no frames, because the check at the end of open() waits
        // only on the first device.
        assertEquals(0, b.getFramesHex().size());
    }

    @Test
    public void aLampDraggedToTheRightEdgeStillShowsThePictureInTheMagnifier() {
        TabRGBWActivity tab = open(20, device(1, 20));
        tab(tab, "TAB_RGB_SCENE");
        SceneActivity s = editor(tab, 0);
        // 355 is near the right edge of the 360dp-wide screen.
        drag(s, lamps(s).get(0), 355, 500);
        assertEquals(CORAL, pixel(s.findViewById(R.id.activity_scene_layout_ShaderView1), 50, 80));
    }

    @Test
    public void droppingALampOnAnotherGroupsThemAndSplitSeparatesThem() {
        LedDevice a = device(1, 20), b = device(2, 20);
        TabRGBWActivity tab = open(20, a, b);
        tab(tab, "TAB_RGB_SCENE");
        SceneActivity s = editor(tab, 0);
        View first = lamps(s).get(0), second = lamps(s).get(1);
        float x = first.getX(), y = first.getY();
        // The drop point is the bottom centre of the first lamp, taken as 62 wide and 62 high,
        // plus 3 pixels. The dragged lamp therefore ends up over the first one and joins it.
        drag(s, second, x + 31, y + 62 + 3);
        lift(s, second);
        // The group shows as a single lamp, the first view, labelled "G".
        assertEquals(Arrays.asList(first), lamps(s));
        assertEquals("G", ((TextView) first).getText().toString());

        a.clearRecords();
        b.clearRecords();
        // Tapping a group lamp opens the popup with the split action.
        first.performClick();
        View split = shadowOf(TestSupport.app()).getLatestPopupWindow().getContentView();
        split.findViewById(R.id.uc_pop_scene_splitgroup_textView1).performClick();
        TestSupport.idle(300);
        List<View> lamps = lamps(s);
        assertEquals(2, lamps.size());
        assertEquals("", ((TextView) first).getText().toString());
        // Split puts the freed lamp 50 pixels to the right of the group's lamp, at the same
        // height, and the group's label is cleared.
        assertEquals(first.getX() + 50, lamps.get(1).getX(), 0.5);
        assertEquals(first.getY(), lamps.get(1).getY(), 0.5);
        // Grouping and splitting change only the editor's layout and send nothing to either
        // device.
        assertEquals(0, a.getFrames().size() + b.getFrames().size());
    }

    @Test
    public void theEditorShowsALampPerDeviceOrStoredGroupOverThePicture() {
        LedDevice a = device(1, 20), b = device(2, 20), c = device(3, 20);
        TabRGBWActivity tab = open(20, a, b, c);
        tab(tab, "TAB_RGB_SCENE");
        String coral = new SceneItemDao(tab).findAll().get(0).getUniId();
        // a and b are stored at the same point with the same colour, so the editor shows them as
        // one group lamp. c has no row and shows as its own lamp.
        store(coral, a.getMac(), 1, DARK, 0, 40, 400);
        store(coral, b.getMac(), 1, DARK, 0, 40, 400);
        SceneActivity s = editor(tab, 0);

        assertEquals("Coral", ((TextView) s.findViewById(R.id.activity_scene_layout_tvTitle)).getText().toString());
        List<View> lamps = lamps(s);
        assertEquals(2, lamps.size());
        assertEquals("G", ((TextView) lamps.get(0)).getText().toString());
        // The group lamp is drawn in its stored colour, DARK. The ungrouped lamp c shows the
        // picture colour, coral.
        assertEquals(DARK, pixel(lamps.get(0), 31, 10));
        assertEquals(62, lamps.get(0).getWidth()); // the selected lamp is the larger one
        assertEquals(CORAL, pixel(lamps.get(1), 25, 25));
        View picture = s.findViewById(R.id.activity_scene_layout_SceneView1);
        // Near the bottom of the picture view the scene picture is drawn. Near its top, pixel (10,
        // 10) is fully transparent, which is what the 0 compares against.
        assertEquals(CORAL, pixel(picture, 10, picture.getHeight() - 10));
        assertEquals(0, pixel(picture, 10, 10)); // the white area above it
    }

    @Test
    public void theBrightnessBarDimsTheSelectedLampOrSetsItsWhiteLevel() {
        LedDevice a = device(1, 20);
        TabRGBWActivity tab = open(20, a);
        tab(tab, "TAB_RGB_SCENE");
        SceneActivity s = editor(tab, 0);
        SeekBar bar = s.findViewById(R.id.activity_scene_layout_seekBar1);
        View lamp = lamps(s).get(0);
        // The bar starts at 100 for a lamp on the picture.
        assertEquals(100, bar.getProgress());
        a.clearRecords();

        userSets(bar, 50);
        // At 50 the coral colour FF 7F 50 is sent as 80 3F 28, about half of each channel. The
        // lamp is redrawn in the same dimmed colour.
        assertEquals(Arrays.asList("56803F2800F0AA"), frames(a, 1));
        assertEquals(0xFF803F28, pixel(lamp, 25, 25));

        // Moving the lamp into the white area makes the bar set the white level instead. Lift has
        // already sent the second frame, so the next bar change is the third.
        drag(s, lamp, 180, 100); // white
        lift(s, lamp);
        userSets(bar, 50);
        // The white level at 50 is sent as 7F with the colour bytes at zero.
        assertEquals("560000007F0FAA", frames(a, 3).get(2));
    }

    private static void userSets(SeekBar bar, int progress) {
        // setProgress reports fromUser false, so the listener is also called directly with true,
        // as a finger drag would, for screens that ignore changes made from code.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        TestSupport.idle(300);
    }

    @Test
    public void aNewBackgroundRecoloursTheLampsOnItWithoutSendingAndIsSaved() throws IOException {
        LedDevice a = device(1, 20);
        TabRGBWActivity tab = open(20, a);
        tab(tab, "TAB_RGB_SCENE");
        String coral = new SceneItemDao(tab).findAll().get(0).getUniId();
        SceneActivity s = editor(tab, 0);
        a.clearRecords();

        // The editor has its own picture button, which asks for read storage with request code
        // 112, not the write request the tab uses.
        s.findViewById(R.id.activity_scene_layout_btnSelPic).performClick();
        pick(s.getString(R.string.scene_profiles_selectedepot));
        grant(s, 112, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent gallery = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(s).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        cropAs(s, "content://media/external/images/media/8", DARK);

        View picture = s.findViewById(R.id.activity_scene_layout_SceneView1);
        assertEquals(DARK, pixel(picture, 10, picture.getHeight() - 10));
        // The lamp takes the colour of the new picture under it.
        assertEquals(DARK, pixel(lamps(s).get(0), 25, 25));
        // Nothing is sent, because a new background only recolours the lamps on screen.
        assertEquals(0, a.getFrames().size());
        s.findViewById(R.id.activity_scene_layout_btnSave).performClick();
        // Saving overwrites the scene's picture file under the same id in place.
        assertEquals(DARK, BitmapFactory.decodeFile(new File(pictures(), coral).getPath()).getPixel(5, 5));
        // Feeds the editor's result back to the tab, which then reloads the grid thumbnail from
        // the new file.
        shadowOf(tab).receiveResult(s.getIntent(), shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals(DARK, pixel(scenes(tab).getChildAt(0).findViewById(R.id.uc_cell_scene_item_imageView1), 10, 10));
    }

    @Test
    public void aPhotoCanReplaceTheBackground() throws IOException {
        LedDevice a = device(1, 20);
        TabRGBWActivity tab = open(20, a);
        tab(tab, "TAB_RGB_SCENE");
        SceneActivity s = editor(tab, 0);
        s.findViewById(R.id.activity_scene_layout_btnSelPic).performClick();
        pick(s.getString(R.string.scene_profiles_selectecamera));
        // The editor's photo path runs through the same permission, capture and FileProvider steps
        // as the tab's.
        Uri photo = takePhoto(s);
        cropAs(s, photo.toString(), DARK);
        assertEquals(DARK, pixel(lamps(s).get(0), 25, 25));
    }

    @Test
    public void saveStoresEveryLampAndBackAsksBeforeLeavingWithoutSaving() {
        LedDevice a = device(1, 20), b = device(2, 20);
        TabRGBWActivity tab = open(20, a, b);
        tab(tab, "TAB_RGB_SCENE");
        String coral = new SceneItemDao(tab).findAll().get(0).getUniId();
        SceneActivity s = editor(tab, 0);
        // The first lamp is moved into the white area. The second stays where it was on the
        // picture.
        drag(s, lamps(s).get(0), 180, 100);
        lift(s, lamps(s).get(0));
        s.findViewById(R.id.activity_scene_layout_btnSave).performClick();

        // The editor reports a save with result code 3 and the extra isSave, and finishes itself.
        assertEquals(3, shadowOf(s).getResultCode());
        assertTrue(shadowOf(s).getResultIntent().getBooleanExtra("isSave", false));
        assertTrue(s.isFinishing());
        SceneDeviceDetailsDao dao = new SceneDeviceDetailsDao(tab);
        SceneDeviceDetails da = dao.findBySceneAndDevice(coral, a.getMac()), db = dao.findBySceneAndDevice(coral, b.getMac());
        // Colour type 2 is the white row stored for the lamp in the white area. 155 is 25 to the
        // left of the x of 180 the lamp was dragged to.
        assertEquals(2, da.getColorType());
        assertEquals(155, da.getPointX(), 0.5);
        assertEquals(1, db.getColorType());
        // The lamp left on the picture is stored with colour type 1 and the coral colour under it.
        assertEquals(CORAL, db.getColor());

        SceneActivity again = editor(tab, 0);
        // Reopening reads the stored white row and draws that lamp yellow again.
        assertEquals(Color.YELLOW, pixel(lamps(again).get(0), 25, 25));
        // Back on an editor with unsaved state asks first. The positive button leaves with
        // RESULT_CANCELED and writes nothing.
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(again.getString(R.string.scene_notSave), shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(100);
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void anRgbwWiredType84OpensTheRgbwScreenWithEveryTab() {
        LedDevice d = device(1, 84);
        // The lamp reports wiring (3, 2), and the stored RGBW wiring type for its MAC is 3. The
        // screen then receives a WiringStruct whose first wire is 3.
        d.setWiring(3, 2);
        SettingsStore.peekInstance().setInt("WiringType_RGBW_" + d.getMac(), 3);
        TabRGBWActivity tab = open(84, d);

        assertEquals(3, ((WiringStruct) tab.getIntent().getSerializableExtra("WiringStruct")).firstWire);
        assertEquals(Arrays.asList("Colors", "Warm", "Modes", "Music", "Custom", "Mic", "Camera", "Scene"), tabLabels(tab));
        // The views in this array are matched by index with the tab tags below. Each view must
        // exist once its tab is shown, which proves every tab inflates its fragment.
        int[] shown = {R.id.fragment_rgb_wheel_hSVColorWheel1, R.id.activity_ctr_brightness_mySeekBarBrightness,
                R.id.fragment_functions_pickWheelView1, R.id.fragment_music_btnPlay, R.id.fragment_custom_modelist_lstView,
                R.id.fragment_record_seekBarCorrection, R.id.fragment_camera_tvColor, R.id.fragment_scene_gridView1};
        String[] tags = {"TAB_RGB_COLORS", "TAB_RGB_WARM", "TAB_RGB_FUNCTIONS", "TAB_RGB_MUSIC", "TAB_RGB_CUSTOMS",
                "TAB_RGB_RECORD", "TAB_RGB_CAMERA", "TAB_RGB_SCENE"};
        for (int i = 0; i < tags.length; i++) {
            tab(tab, tags[i]);
            assertNotNull(tags[i], tab.findViewById(shown[i]));
        }
    }

    @Test
    public void aLegacyLedbleDeviceGetsNoCustomTab() {
        // An LEDBLE-named type 21 device at version 8 gets every tab except Custom.
        TabRGBWActivity tab = open(21, LedDevice.powerOnNearby("LEDBLE-1", "11:22:33:44:55:61", 21, 8));
        assertEquals(Arrays.asList("Colors", "Warm", "Modes", "Music", "Mic", "Camera", "Scene"), tabLabels(tab));
    }

    @Test
    public void theWhiteTabSendsTheWhiteLevel() {
        LedDevice d = device(1, 20);
        TabRGBWActivity tab = open(20, d);
        tab(tab, "TAB_RGB_WARM");
        TextView level = tab.findViewById(R.id.activity_ctr_brightness_tvBrightness);
        // The level shown before any change is the one read from the device when the screen
        // opened.
        assertEquals(tab.getString(R.string.str_Brightness) + ":0%", level.getText().toString()); // the state read
        d.clearRecords();
        userSets(tab.findViewById(R.id.activity_ctr_brightness_mySeekBarBrightness), 50);
        // At 50% the white level is sent as 7F, as in the scene editor.
        assertEquals(Arrays.asList("560000007F0FAA"), frames(d, 1));
        assertEquals(tab.getString(R.string.str_Brightness) + ":50%", level.getText().toString());
    }

    @Test
    public void type36GetsTheWarmWhiteWheelWithFiveStoredLevels() {
        LedDevice d = device(1, 36);
        TabRGBWActivity tab = open(36, d);
        tab(tab, "TAB_RGB_WARM");
        TextView level = tab.findViewById(R.id.fragment_warmwhite_tvLightValue);
        d.clearRecords();

        // The warm button sends the first frame. A long press on preset cs2 then stores the level
        // in effect, and its label shows 100%.
        tab.findViewById(R.id.fragment_warmwhite_imgbtnWarm).performClick();
        tab.findViewById(R.id.fragment_warmwhite_layoutfish_cs2).performLongClick();
        assertEquals("100%", ((TextView) tab.findViewById(R.id.fragment_warmwhite_tvfish_cs2)).getText().toString());
        // The black button sets the shown level to 0% and sends the second frame. A tap on cs2
        // then applies its stored 100% and sends the third.
        tab.findViewById(R.id.fragment_warmwhite_imgbtnBlack).performClick();
        assertEquals("0%", level.getText().toString());
        tab.findViewById(R.id.fragment_warmwhite_layoutfish_cs2).performClick();
        assertEquals("100%", level.getText().toString());
        tab.findViewById(R.id.fragment_warmwhite_layoutfish_cs3).performLongClick(); // stores the level now applied
        assertEquals(1.0f, SettingsStore.peekInstance().getWarmWhiteDiyValue(3, -1), 0);
        // Tapping cs1, which has no stored level, sends nothing and only shows the DIY note toast.
        // That is why exactly three frames are expected.
        tab.findViewById(R.id.fragment_warmwhite_layoutfish_cs1).performClick();

        assertEquals(tab.getString(R.string.RGBVCtrller_DIY_note), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("56000000FF0FAA", "56000000020FAA", "56000000FF0FAA"), frames(d, 3));
        // The stored presets are fractions of full level, so 100% is kept as 1.0.
        assertEquals(1.0f, SettingsStore.peekInstance().getWarmWhiteDiyValue(2, -1), 0);
    }

    @Test
    public void theTimerButtonOpensTheTimerListForTheDevice() {
        LedDevice d = device(1, 20);
        TabRGBWActivity tab = open(20, d);
        // The timer list receives the device MACs, the type and the lowest device version, here
        // the 5 that device() sets.
        tab.findViewById(R.id.view_led_head_btnClock).performClick();
        Intent timers = shadowOf(tab).getNextStartedActivity();
        assertEquals(TimerListActivity.class.getName(), timers.getComponent().getClassName());
        assertEquals(Arrays.asList(d.getMac()), timers.getStringArrayListExtra("DeviceUniIDs"));
        assertEquals(20, timers.getIntExtra("DeviceType", 0));
        assertEquals(5, timers.getIntExtra("MinDeviceVersion", 0));

        // After the connection manager is closed, the button must still open the timer list, and a
        // screen rebuilt from the same intent must still decide its tabs, here keeping Custom.
        ConnectionManager.getInstance().close(); // as the device list does when destroyed: no client, no device info
        tab.findViewById(R.id.view_led_head_btnClock).performClick();
        assertEquals(TimerListActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
        TabRGBWActivity rebuilt = Robolectric.buildActivity(TabRGBWActivity.class, tab.getIntent()).setup().get(); // as on rotation
        assertTrue(tabLabels(rebuilt).contains("Custom"));
    }

    @Test
    public void aKeyOnTheMicTabOffersToLeaveTheScreen() {
        LedDevice d = device(1, 20);
        TabRGBWActivity tab = open(20, d);
        tab(tab, "TAB_RGB_RECORD");
        // The menu key on the Mic tab opens an action sheet. One choice starts the home screen,
        // and the other finishes this screen to return to the list.
        tab.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        pick(tab.getString(R.string.MicRecord_goBackground));
        assertTrue(shadowOf(tab).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        tab.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        pick(tab.getString(R.string.MicRecord_goList));
        assertTrue(tab.isFinishing());
    }

    private static List<String> tabLabels(Activity tab) {
        List<String> l = new ArrayList<>();
        collect(tab.getWindow().getDecorView(), l);
        return l;
    }

    /**
     * A tab label is any view with the tab indicator label id. The depth-first walk returns the
     * labels in tab order.
     */
    private static void collect(View v, List<String> labels) {
        if (v.getId() == R.id.view_tab_indicator_label) labels.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), labels);
    }

    /** The user presses the lamp and drags its bottom centre to (x, y) in the picture area. */
    private static void drag(SceneActivity s, View lamp, float x, float y) {
        int[] loc = new int[2];
        s.findViewById(R.id.activity_scene_layout_Content).getLocationOnScreen(loc);
        // The press starts at the lamp's bottom centre. The content view's top on screen is added
        // to y, because the events carry screen coordinates while the lamp positions are relative
        // to that view.
        float x0 = lamp.getX() + lamp.getWidth() / 2f, y0 = lamp.getY() + lamp.getHeight() + loc[1];
        lamp.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        TestSupport.idle(100);
        // A single move jumps straight to the target. The x is passed unchanged, so the content
        // view is taken to start at the screen's left edge.
        lamp.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y + loc[1], 0));
        TestSupport.idle(300);
    }

    private static void lift(SceneActivity s, View lamp) {
        // The up event carries (0, 0), so the drop position is the one set by the last move.
        lamp.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        TestSupport.idle(300);
    }

    /** The frames the device has received, once it has n of them (or after a while). */
    private static List<String> frames(LedDevice d, int n) {
        // Waits up to 400 idles of 50 ms for the device to hold n frames, then returns all of
        // them, even if fewer arrived. The list equality asserts then report what was actually
        // sent.
        for (int i = 0; i < 400 && d.getFrames().size() < n; i++) TestSupport.idle(50);
        return d.getFramesHex();
    }

    /** What the view shows at (x, y). */
    private static int pixel(View v, int x, int y) {
        // The view must have been laid out. A zero width or height makes createBitmap throw before
        // any pixel is read.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    private static SceneActivity editor(Activity tab, int scene) {
        // Goes through the grid's Edit action, as a user would. The started intent is used to
        // build the editor, which is then given time to load its picture and lamps.
        scenes(tab).getChildAt(scene).performLongClick();
        pick(tab.getString(R.string.txt_Edit));
        SceneActivity s = Robolectric.buildActivity(SceneActivity.class,
                shadowOf(tab).getNextStartedActivityForResult().intent).setup().get();
        TestSupport.idle(500);
        return s;
    }

    private static List<View> lamps(SceneActivity s) {
        List<View> l = new ArrayList<>();
        // Only SceneLampView children of the content view count, in child order. The picture and
        // magnifier views in the same container are skipped.
        ViewGroup c = s.findViewById(R.id.activity_scene_layout_Content);
        for (int i = 0; i < c.getChildCount(); i++)
            if (c.getChildAt(i) instanceof SceneLampView) l.add(c.getChildAt(i));
        return l;
    }

    private static void store(String scene, String mac, int colorType, int color, int warm, float x, float y) {
        SceneDeviceDetails d = new SceneDeviceDetails();
        // The detail row's id is the MAC followed by the scene id, so each device has one row per
        // scene. Saving again with the same pair overwrites that row.
        d.setUniID(mac + scene);
        d.setSceneUniId(scene);
        d.setDeviceUniId(mac);
        d.setColorType(colorType);
        d.setColor(color);
        d.setWarmBrightness(warm);
        d.setEnable(true);
        d.setPointX(x);
        d.setPointY(y);
        new SceneDeviceDetailsDao(TestSupport.app()).save(d);
    }
}
