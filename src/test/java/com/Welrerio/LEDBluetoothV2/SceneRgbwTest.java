package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Common.SettingsStore;
import com.Welrerio.LEDBluetoothV2.Data.GroupDevice;
import com.Welrerio.LEDBluetoothV2.Data.GroupDeviceDao;
import com.Welrerio.LEDBluetoothV2.Data.DeviceDataUtils;
import com.Welrerio.LEDBluetoothV2.Data.SceneDeviceDetails;
import com.Welrerio.LEDBluetoothV2.Data.SceneDeviceDetailsDao;
import com.Welrerio.LEDBluetoothV2.Data.SceneItem;
import com.Welrerio.LEDBluetoothV2.Data.SceneItemDao;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.device.LedDevice;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneRgbwTest {

    @Before
    public void phoneWithStorage() throws ReflectiveOperationException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test is a fresh install: the settings singleton must not keep an earlier test's prefs.
        Field f = SettingsStore.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        SettingsStore.getInstance(PreferenceManager.getDefaultSharedPreferences(TestSupport.app()));
    }

    private static LedDevice device(int n, int type) {
        return LedDevice.powerOnNearby("LEDBlue-" + n, "11:22:33:44:55:6" + n, type, 5);
    }

    /** Stores the devices as added (several in the group "Room"), starts the app and taps the row. */
    private static TabRGBWActivity open(int type, LedDevice... ds) {
        String groupId = null;
        for (LedDevice d : ds) {
            TestSupport.addedBefore(d, "Lamp " + d.getMac().charAt(16), type, 5);
            if (ds.length > 1) {
                if (groupId == null) groupId = DeviceDataUtils.createGroup("Room", TestSupport.app()).getUniID();
                GroupDeviceDao dao = new GroupDeviceDao(TestSupport.app());
                GroupDevice g = dao.findByUniID(d.getMac());
                g.setGroupUniID(groupId);
                dao.save(g);
            }
        }
        DeviceListActivity list = TestSupport.startDeviceList();
        View row = find(list.getWindow().getDecorView(), ds.length > 1 ? "Room" : "Lamp 1");
        while (!(row.getParent() instanceof ExpandableListView)) row = (View) row.getParent();
        row.performClick();
        TestSupport.idle(3000);
        return TestSupport.next(list, TabRGBWActivity.class);
    }

    /** The first TextView showing text (null: the first EditText) under v. */
    static View find(View v, String text) {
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
        TestSupport.idle(1000);
    }

    private static GridView scenes(Activity tab) {
        GridView grid = tab.findViewById(R.id.fragment_scene_gridView1);
        TestSupport.idle(200);
        return grid;
    }

    private static List<String> names(GridView grid) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            l.add(((TextView) grid.getChildAt(i).findViewById(R.id.uc_cell_scene_item_textView1)).getText().toString());
        return l;
    }

    /** Taps the action sheet row showing text. */
    private static void pick(String text) {
        View content = shadowOf(TestSupport.app()).getLatestPopupWindow().getContentView();
        ListView lv = content.findViewById(R.id.uc_pop_actionsheet_lstView);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((CommandResult) lv.getAdapter().getItem(i)).message.equals(text)) lv.performItemClick(null, i, i);
        TestSupport.idle(500);
    }

    private static void answer(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(d.getWindow().getDecorView(), null)).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(500);
    }

    private static File pictures() {
        return TestSupport.app().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    @Test
    public void sceneTabSeedsTheThreeBuiltInScenesOnFirstRun() {
        TabRGBWActivity tab = open(20, device(1, 20));
        tab(tab, "TAB_RGB_SCENE");

        List<SceneItem> rows = new SceneItemDao(tab).findAll();
        assertEquals(3, rows.size());
        for (SceneItem s : rows) assertTrue(new File(pictures(), s.getUniId()).length() > 0);
        assertEquals(Arrays.asList("Coral", "Dusk", "Steppe", ""), names(scenes(tab)));
    }

    @Test
    public void tappingASceneSendsEachDeviceItsStoredColourOrBrightnessElseTheBaseColour() {
        LedDevice a = device(1, 20), b = device(2, 20), c = device(3, 20);
        TabRGBWActivity tab = open(20, a, b, c);
        tab(tab, "TAB_RGB_SCENE");
        String coral = new SceneItemDao(tab).findAll().get(0).getUniId();
        store(coral, a.getMac(), 1, 0xFF102030, 0);
        store(coral, b.getMac(), 2, 0, 0x80);
        a.clearRecords();
        b.clearRecords();
        c.clearRecords();

        scenes(tab).getChildAt(0).performClick();
        TestSupport.idle(1000);

        assertEquals(Arrays.asList("56102030" + "00F0AA"), a.getFramesHex());
        assertEquals(Arrays.asList("5600000080" + "0FAA"), b.getFramesHex());
        assertEquals(Arrays.asList("56FFFFFF" + "00F0AA"), c.getFramesHex());
    }

    private static void store(String scene, String mac, int colorType, int color, int warm) {
        SceneDeviceDetails d = new SceneDeviceDetails();
        d.setUniID(mac + scene);
        d.setSceneUniId(scene);
        d.setDeviceUniId(mac);
        d.setColorType(colorType);
        d.setColor(color);
        d.setWarmBrightness(warm);
        d.setEnable(true);
        new SceneDeviceDetailsDao(TestSupport.app()).save(d);
    }
}
