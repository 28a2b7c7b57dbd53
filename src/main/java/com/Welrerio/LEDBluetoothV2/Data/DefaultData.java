/*
 * Static helpers that build, load, save and delete stored scenes, their colour steps and
 * per-device timers, and that supply fixed mode, effect and ringtone lists. Scene data lives in
 * two DAOs: a scene row keyed by its uniId, and step rows that point back to it through
 * masterUniID. So loadScene and loadScenesWithColors reattach the steps after each scene query,
 * and deleteScene removes both kinds of row. Every list pairs a code with a label. The localized,
 * English, flash and Xmas lists all reuse codes from 37 upward, so the list a lookup searches
 * decides which label a code yields.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.Context;
import android.graphics.Color;

import com.Welrerio.LEDBluetoothV2.CallsRemindedActivity;
import com.Welrerio.LEDBluetoothV2.R;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;

import java.util.ArrayList;
import java.util.UUID;

public class DefaultData {

    /**
     * Mode type codes 1, 2 and 3 kept as public statics; none of the methods in this class reads
     * them.
     */
    public static int strobeModeType = 1;
    public static int typeTwo = 2;
    public static int jumpModeType = 3;
    /**
     * Run mode type given to every scene that createScene builds; it is read at call time and,
     * having no initializer here, starts at 0.
     */
    public static int defaultModeId;

    /** 创建新的颜色步骤
     */
    public static ModeColorItem createStep(int color,int stepNo,String modeId){
        // Builds an unsaved step with a fresh random UUID; stepNo is the step's position, and
        // modeId links it to its owning scene's uniId, which is the value deleteScene and the
        // loaders match against masterUniID.
        ModeColorItem step = new ModeColorItem();
        step.setUniID(UUID.randomUUID().toString());
        step.setColorInt(color);
        step.setItemNo(stepNo);
        step.setMasterUniID(modeId);

        return step;
    }
    /** 创建新的场景
     */
    public static CustomMode createScene(String itemName){
        // Builds a new scene in memory only: nothing is written to a DAO here, so the caller must
        // persist the scene and its steps. Speed starts at 50, and the run mode type is the
        // current defaultModeId.
        CustomMode mode = new CustomMode();
        // The uniId must be set before the steps below are created, because each step copies
        // mode.uniId as its master id; without it the steps would not be linked to this scene.
        mode.setUniId(UUID.randomUUID().toString());
        mode.setSpeed(50);
        mode.setRunModeType(defaultModeId);
        mode.setItemName(itemName);

        //添加默认的颜色步骤
        ArrayList<ModeColorItem> steps = new ArrayList<>();
        steps.add(createStep(Color.RED,1,mode.uniId));
        steps.add(createStep(Color.GREEN,2,mode.uniId));
        steps.add(createStep(Color.BLUE,3,mode.uniId));
        steps.add(createStep(Color.WHITE,4,mode.uniId));

        mode.setModeItems(steps);

        return mode;
    }

    /** 删除场景及其颜色步骤
     */
    public static void deleteScene(Context context, String uniID){
        // Deletes the scene row, then every step whose masterUniID equals the same id; the step
        // delete runs regardless of the first call, so an id with no scene row still has its steps
        // removed.
        CustomModeDao sceneDao = new CustomModeDao(context);
        ModeColorItemDao stepDao = new ModeColorItemDao(context);

        sceneDao.deleteById(uniID);
        stepDao.deleteByMasterUniID(uniID);
    }

    /** 加载场景
     */
    public static CustomMode loadScene(Context context, String modeId){
        // Returns null when no scene has this id, otherwise the scene with the steps that
        // findByMasterUniID returns, in that query's order.
        CustomModeDao sceneDao = new CustomModeDao(context);
        ModeColorItemDao stepDao = new ModeColorItemDao(context);

        CustomMode mode = sceneDao.queryByUniId(modeId);
        if(mode==null) return null;

        //加载对应的颜色步骤到模式
        ArrayList<ModeColorItem> steps = stepDao.findByMasterUniID(mode.getUniId());
        mode.setModeItems(steps);
        return mode;
    }

    /**
     * Loads all scenes, then runs one step query per scene, so n scenes cost n + 1 queries; with
     * no scenes the loop is skipped and the list from queryAll is returned as is.
     */
    public static ArrayList<CustomMode> loadScenesWithColors(Context context){
        CustomModeDao sceneDao = new CustomModeDao(context);
        ModeColorItemDao stepDao = new ModeColorItemDao(context);

        ArrayList<CustomMode> modes = sceneDao.queryAll();
        for(CustomMode mode:modes){
            ArrayList<ModeColorItem> steps = stepDao.findByMasterUniID(mode.getUniId());
            mode.setModeItems(steps);
        }
        return modes;
    }

    /** 加载设备对应的定时器
     */
    public static ArrayList<CDTimer> loadTimers(String deviceId, Context context) {
        // Returns the timers that queryByDeviceId finds for this device id.
        CDTimerDao timerDao = new CDTimerDao(context);
        ArrayList<CDTimer> timers = timerDao.queryByDeviceId(deviceId);
        return timers;
    }

    /** 保存设备对应的定时器
     */
    public static void saveTimers(ArrayList<CDTimer> timers, String deviceId, Context context) {
        // Replaces the device's whole timer set. Each passed timer is stamped with the device id
        // and a fresh random uniId, every row whose deviceUniID column equals deviceId is deleted,
        // and then the list is saved. The caller's timer objects are changed in place, and an
        // empty list leaves the device with no timers.
        for(CDTimer timer:timers){
            timer.setDeviceUniId(deviceId);
            timer.setUniId(UUID.randomUUID().toString());
        }
        CDTimerDao timerDao = new CDTimerDao(context);
        // Must run before saveAll: run after it, it would also remove the timers just saved, since
        // they carry the same device id.
        timerDao.deleteByColumn("deviceUniID",deviceId);
        timerDao.saveAll(timers);
    }

    /**根据ID获取一个模式
     */
    public static CommandResult findModeById(int modeId, Context context){
        // Linear search of the localized list by code; for example, 37 returns the entry labelled
        // java_Mode_01, and a code outside 37 to 56 returns null. The list and its strings are
        // rebuilt on every call.
        ArrayList<CommandResult> customDatas = getLocalizedModes(context);
        for(CommandResult mode:customDatas){
            if(mode.code==modeId)
                return mode;
        }
        return null;
    }

    /**根据ID获取一个效果
     */
    public static CommandResult findEffectById(int effectId, Context context){
        // Same search over the fixed English list, so the label does not follow the device
        // language; for example, 45 yields "Red-Green Flash Alternately". Codes outside 37 to 56
        // return null.
        ArrayList<CommandResult> customDatas = getEnglishModes(context);
        for(CommandResult mode:customDatas){
            if(mode.code==effectId)
                return mode;
        }
        return null;
    }



    /**本地化的模式数据和效果数据
     */
    public static ArrayList<CommandResult> getLocalizedModes(Context context) {
        // Twenty entries, codes 37 to 56, paired in order with java_Mode_01 to java_Mode_20;
        // getEnglishModes uses the same codes, so the two lists must stay aligned for findModeById
        // and findEffectById to refer to the same entry.
        ArrayList<CommandResult> customDatas = new ArrayList<>();
        customDatas.add(new CommandResult((byte) 37,context.getString(R.string.java_Mode_01)));
        customDatas.add(new CommandResult((byte) 38,context.getString(R.string.java_Mode_02)));
        customDatas.add(new CommandResult((byte) 39,context.getString(R.string.java_Mode_03)));
        customDatas.add(new CommandResult((byte) 40,context.getString(R.string.java_Mode_04)));
        customDatas.add(new CommandResult((byte) 41,context.getString(R.string.java_Mode_05)));
        customDatas.add(new CommandResult((byte) 42,context.getString(R.string.java_Mode_06)));
        customDatas.add(new CommandResult((byte) 43,context.getString(R.string.java_Mode_07)));
        customDatas.add(new CommandResult((byte) 44,context.getString(R.string.java_Mode_08)));
        customDatas.add(new CommandResult((byte) 45,context.getString(R.string.java_Mode_09)));
        customDatas.add(new CommandResult((byte) 46,context.getString(R.string.java_Mode_10)));
        customDatas.add(new CommandResult((byte) 47,context.getString(R.string.java_Mode_11)));
        customDatas.add(new CommandResult((byte) 48,context.getString(R.string.java_Mode_12)));
        customDatas.add(new CommandResult((byte) 49,context.getString(R.string.java_Mode_13)));
        customDatas.add(new CommandResult((byte) 50,context.getString(R.string.java_Mode_14)));
        customDatas.add(new CommandResult((byte) 51,context.getString(R.string.java_Mode_15)));
        customDatas.add(new CommandResult((byte) 52,context.getString(R.string.java_Mode_16)));
        customDatas.add(new CommandResult((byte) 53,context.getString(R.string.java_Mode_17)));
        customDatas.add(new CommandResult((byte) 54,context.getString(R.string.java_Mode_18)));
        customDatas.add(new CommandResult((byte) 55,context.getString(R.string.java_Mode_19)));
        customDatas.add(new CommandResult((byte) 56,context.getString(R.string.java_Mode_20)));
        return customDatas;
    }

    /**
     * Fixed English labels for codes 37 to 56; the Context argument is not used.
     */
    public static ArrayList<CommandResult> getEnglishModes(Context context) {
        ArrayList<CommandResult> customDatas = new ArrayList<>();
        customDatas.add(new CommandResult((byte) 37,"Combination"));
        customDatas.add(new CommandResult((byte) 38,"Red Flash"));
        customDatas.add(new CommandResult((byte) 39,"Green Flash"));
        customDatas.add(new CommandResult((byte) 40,"Blue Flash"));
        customDatas.add(new CommandResult((byte) 41,"Yellow Flash"));
        customDatas.add(new CommandResult((byte) 42,"Cyan Flash"));
        customDatas.add(new CommandResult((byte) 43,"Purple Flash"));
        customDatas.add(new CommandResult((byte) 44,"White Flash"));
        customDatas.add(new CommandResult((byte) 45,"Red-Green Flash Alternately"));
        customDatas.add(new CommandResult((byte) 46,"Red-Blue Flash Alternately"));
        customDatas.add(new CommandResult((byte) 47,"Blue-Green Flash Alternately"));
        customDatas.add(new CommandResult((byte) 48,"Seven Colors Flash Alternately"));
        customDatas.add(new CommandResult((byte) 49,"Red Strobe"));
        customDatas.add(new CommandResult((byte) 50,"Green Strobe"));
        customDatas.add(new CommandResult((byte) 51,"Blue Strobe"));
        customDatas.add(new CommandResult((byte) 52,"Yellow Strobe"));
        customDatas.add(new CommandResult((byte) 53,"Cyan Strobe"));
        customDatas.add(new CommandResult((byte) 54,"Purple Strobe"));
        customDatas.add(new CommandResult((byte) 55,"White Strobe"));
        customDatas.add(new CommandResult((byte) 56,"Seven Colors Strobe Alternately"));
        return customDatas;
    }

    /**
     * Codes 8 to 30 reuse the java_Mode strings in a different order and add java_Mode_21 to 23.
     * Code 8 takes java_Mode_20, code 19 takes java_Mode_01 and code 27 takes java_Mode_12, while
     * codes 9 to 18 and 20 to 26 map straight onward from java_Mode_02 and java_Mode_13. Neither
     * find method searches this list.
     */
    public static ArrayList<CommandResult> getLegacyModes(Context context) {
        ArrayList<CommandResult> customDatas = new ArrayList<>();
        customDatas.add(new CommandResult((byte) 8,context.getString(R.string.java_Mode_20)));
        customDatas.add(new CommandResult((byte) 9,context.getString(R.string.java_Mode_02)));
        customDatas.add(new CommandResult((byte) 10,context.getString(R.string.java_Mode_03)));
        customDatas.add(new CommandResult((byte) 11,context.getString(R.string.java_Mode_04)));
        customDatas.add(new CommandResult((byte) 12,context.getString(R.string.java_Mode_05)));
        customDatas.add(new CommandResult((byte) 13,context.getString(R.string.java_Mode_06)));
        customDatas.add(new CommandResult((byte) 14,context.getString(R.string.java_Mode_07)));
        customDatas.add(new CommandResult((byte) 15,context.getString(R.string.java_Mode_08)));
        customDatas.add(new CommandResult((byte) 16,context.getString(R.string.java_Mode_09)));
        customDatas.add(new CommandResult((byte) 17,context.getString(R.string.java_Mode_10)));
        customDatas.add(new CommandResult((byte) 18,context.getString(R.string.java_Mode_11)));
        customDatas.add(new CommandResult((byte) 19,context.getString(R.string.java_Mode_01)));
        customDatas.add(new CommandResult((byte) 20,context.getString(R.string.java_Mode_13)));
        customDatas.add(new CommandResult((byte) 21,context.getString(R.string.java_Mode_14)));
        customDatas.add(new CommandResult((byte) 22,context.getString(R.string.java_Mode_15)));
        customDatas.add(new CommandResult((byte) 23,context.getString(R.string.java_Mode_16)));
        customDatas.add(new CommandResult((byte) 24,context.getString(R.string.java_Mode_17)));
        customDatas.add(new CommandResult((byte) 25,context.getString(R.string.java_Mode_18)));
        customDatas.add(new CommandResult((byte) 26,context.getString(R.string.java_Mode_19)));
        customDatas.add(new CommandResult((byte) 27,context.getString(R.string.java_Mode_12)));
        customDatas.add(new CommandResult((byte) 28,context.getString(R.string.java_Mode_21)));
        customDatas.add(new CommandResult((byte) 29,context.getString(R.string.java_Mode_22)));
        customDatas.add(new CommandResult((byte) 30,context.getString(R.string.java_Mode_23)));
        return customDatas;
    }

    /**
     * The first fourteen localized entries, codes 37 to 50, with the same labels as
     * getLocalizedModes.
     */
    public static ArrayList<CommandResult> getFlashModes(Context context) {
        ArrayList<CommandResult> customDatas = new ArrayList<>();
        customDatas.add(new CommandResult((byte) 37,context.getString(R.string.java_Mode_01)));
        customDatas.add(new CommandResult((byte) 38,context.getString(R.string.java_Mode_02)));
        customDatas.add(new CommandResult((byte) 39,context.getString(R.string.java_Mode_03)));
        customDatas.add(new CommandResult((byte) 40,context.getString(R.string.java_Mode_04)));
        customDatas.add(new CommandResult((byte) 41,context.getString(R.string.java_Mode_05)));
        customDatas.add(new CommandResult((byte) 42,context.getString(R.string.java_Mode_06)));
        customDatas.add(new CommandResult((byte) 43,context.getString(R.string.java_Mode_07)));
        customDatas.add(new CommandResult((byte) 44,context.getString(R.string.java_Mode_08)));
        customDatas.add(new CommandResult((byte) 45,context.getString(R.string.java_Mode_09)));
        customDatas.add(new CommandResult((byte) 46,context.getString(R.string.java_Mode_10)));
        customDatas.add(new CommandResult((byte) 47,context.getString(R.string.java_Mode_11)));
        customDatas.add(new CommandResult((byte) 48,context.getString(R.string.java_Mode_12)));
        customDatas.add(new CommandResult((byte) 49,context.getString(R.string.java_Mode_13)));
        customDatas.add(new CommandResult((byte) 50,context.getString(R.string.java_Mode_14)));
        return customDatas;
    }


    /**
     * Sixteen entries, codes 37 to 52, labelled from the Xmas_light_mode strings; these codes
     * overlap those of the other lists, so a code alone does not tell which list it came from.
     */
    public static ArrayList<CommandResult> getXmasModes(Context context) {
        ArrayList<CommandResult> modes = new ArrayList<>();
        modes.add(new CommandResult((byte) 37,context.getString(R.string.Xmas_light_mode1)));
        modes.add(new CommandResult((byte) 38,context.getString(R.string.Xmas_light_mode2)));
        modes.add(new CommandResult((byte) 39,context.getString(R.string.Xmas_light_mode3)));
        modes.add(new CommandResult((byte) 40,context.getString(R.string.Xmas_light_mode4)));
        modes.add(new CommandResult((byte) 41,context.getString(R.string.Xmas_light_mode5)));
        modes.add(new CommandResult((byte) 42,context.getString(R.string.Xmas_light_mode6)));
        modes.add(new CommandResult((byte) 43,context.getString(R.string.Xmas_light_mode7)));
        modes.add(new CommandResult((byte) 44,context.getString(R.string.Xmas_light_mode8)));
        modes.add(new CommandResult((byte) 45,context.getString(R.string.Xmas_light_mode9)));
        modes.add(new CommandResult((byte) 46,context.getString(R.string.Xmas_light_mode10)));
        modes.add(new CommandResult((byte) 47,context.getString(R.string.Xmas_light_mode11)));
        modes.add(new CommandResult((byte) 48,context.getString(R.string.Xmas_light_mode12)));
        modes.add(new CommandResult((byte) 49,context.getString(R.string.Xmas_light_mode13)));
        modes.add(new CommandResult((byte) 50,context.getString(R.string.Xmas_light_mode14)));
        modes.add(new CommandResult((byte) 51,context.getString(R.string.Xmas_light_mode15)));
        modes.add(new CommandResult((byte) 52,context.getString(R.string.Xmas_light_mode16)));
        return modes;
    }

    /**
     * Eighteen entries, codes 37 to 54, labelled from the Xmas_plus_light_mode strings.
     */
    public static ArrayList<CommandResult> getXmasPlusModes(Context context) {
        ArrayList<CommandResult> modes = new ArrayList<>();
        modes.add(new CommandResult((byte) 37,context.getString(R.string.Xmas_plus_light_mode1)));
        modes.add(new CommandResult((byte) 38,context.getString(R.string.Xmas_plus_light_mode2)));
        modes.add(new CommandResult((byte) 39,context.getString(R.string.Xmas_plus_light_mode3)));
        modes.add(new CommandResult((byte) 40,context.getString(R.string.Xmas_plus_light_mode4)));
        modes.add(new CommandResult((byte) 41,context.getString(R.string.Xmas_plus_light_mode5)));
        modes.add(new CommandResult((byte) 42,context.getString(R.string.Xmas_plus_light_mode6)));
        modes.add(new CommandResult((byte) 43,context.getString(R.string.Xmas_plus_light_mode7)));
        modes.add(new CommandResult((byte) 44,context.getString(R.string.Xmas_plus_light_mode8)));
        modes.add(new CommandResult((byte) 45,context.getString(R.string.Xmas_plus_light_mode9)));
        modes.add(new CommandResult((byte) 46,context.getString(R.string.Xmas_plus_light_mode10)));
        modes.add(new CommandResult((byte) 47,context.getString(R.string.Xmas_plus_light_mode11)));
        modes.add(new CommandResult((byte) 48,context.getString(R.string.Xmas_plus_light_mode12)));
        modes.add(new CommandResult((byte) 49,context.getString(R.string.Xmas_plus_light_mode13)));
        modes.add(new CommandResult((byte) 50,context.getString(R.string.Xmas_plus_light_mode14)));
        modes.add(new CommandResult((byte) 51,context.getString(R.string.Xmas_plus_light_mode15)));
        modes.add(new CommandResult((byte) 52,context.getString(R.string.Xmas_plus_light_mode16)));
        modes.add(new CommandResult((byte) 53,context.getString(R.string.Xmas_plus_light_mode17)));
        modes.add(new CommandResult((byte) 54,context.getString(R.string.Xmas_plus_light_mode18)));
        return modes;
    }


    /**
     * Position 0 is always the mute entry with code 0; after it comes one entry per RING_NAME
     * constant in declaration order, built from each constant's ringId and label.
     */
    public static ArrayList<CommandResult> getRingtones(Context c){
        ArrayList<CommandResult> rings = new ArrayList<>();
        rings.add(new CommandResult(0,c.getString(R.string.sound_mute)));
        for(CallsRemindedActivity.RING_NAME ring:CallsRemindedActivity.RING_NAME.values()){
            rings.add(new CommandResult(ring.ringId,ring.label));
        }
        return rings;
    }
}
