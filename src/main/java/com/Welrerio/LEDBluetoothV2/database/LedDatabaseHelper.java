/*
 * Creates and migrates the app's SQLite schema, at version 6 under one database name. onCreate
 * builds every table through the create helpers. onUpgrade picks its steps by the old version: it
 * either adds only the tables that older schema lacks, or drops and rebuilds. The widget helper
 * also alters GroupDevice, so it has to run after the core tables exist.
 */
package com.Welrerio.LEDBluetoothV2.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LedDatabaseHelper extends SQLiteOpenHelper {
    // 数据库版本号
    private static int DB_VERSION = 6;
    private static String DB_NAME="LEDBLEDB";
    public LedDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }
    /**
     * Tables of the first schema, each row keyed by a TEXT uniID; masterUniID and groupUniID are
     * plain TEXT columns with no foreign key constraint.
     */
    private void createCoreTables(SQLiteDatabase db){
        db.execSQL( "CREATE TABLE CustomMode("
                + "uniID TEXT primary key,"
                + "itemName TEXT,"
                + "recDate INTEGER,"
                + "speed INTEGER, "
                + "runModeType INTEGER"
                + ");");
        db.execSQL("CREATE TABLE ModeColorItem("
                + "uniID TEXT primary key,"
                + "colorInt INTEGER,"
                + "masterUniID TEXT,"
                + "itemNo INTEGER"
                + ");");
        db.execSQL("CREATE TABLE GroupInfo("
                + "uniID TEXT primary key,"
                + "deviceType INTEGER,"
                + "groupName TEXT,"
                + "imageName TEXT,"
                + "isExpanded INTEGER"
                + ");");
        db.execSQL("CREATE TABLE GroupDevice("
                + "uniID TEXT primary key,"
                + "deviceType INTEGER,"
                + "deviceName TEXT,"
                + "groupUniID TEXT,"
                + "ledVersionNum INTEGER"
                + ");");
        db.execSQL("CREATE TABLE CDTimer("
                +"uniID TEXT primary key,"
                +"deviceUniID TEXT,"
                +"hour INTEGER,"
                +"minute INTEGER,"
                +"year INTEGER,"
                +"month INTEGER,"
                +"day INTEGER,"
                +"isTurnNo INTEGER,"
                +"isEveryDay INTEGER"
                +");");
    }
    /**
     * Timer entries are keyed by uuID rather than uniID, and the minute column is spelled mintue,
     * so queries must use these exact names.
     */
    private void createTimerTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE TimerDetailItem("
                +"uuID TEXT primary key,"
                +"enableTimer INTEGER,"
                +"year INTEGER,"
                +"month INTEGER,"
                +"day INTEGER,"
                +"hour INTEGER,"
                +"mintue INTEGER,"
                +"sec INTEGER,"
                +"week INTEGER,"
                +"modeValue INTEGER,"
                +"value1 INTEGER,"
                +"value2 INTEGER,"
                +"value3 INTEGER,"
                +"value4 INTEGER,"
                +"powerOn INTEGER,"
                +"deviceUniID TEXT"
                +");");
    }
    /**
     * Besides creating WidgetConfiguration, this adds localName to GroupDevice, so running it
     * twice on one database fails because the table and column already exist.
     */
    private void createWidgetTables(SQLiteDatabase db){
        db.execSQL( "CREATE TABLE WidgetConfiguration("
                + "uniID TEXT primary key,"
                + "widgetID INTEGER,"
                + "macAddress TEXT"
                + ");");
        db.execSQL("ALTER TABLE GroupDevice ADD localName TEXT");
    }
    /**
     * Scene tables: the scene's date column is spelled craeteDate, and the point coordinates are
     * stored as REAL.
     */
    private void createSceneTables(SQLiteDatabase db){
        db.execSQL( "CREATE TABLE SceneItemInfo("
        + "uniID TEXT primary key,"
        + "sceneName TEXT,"
        + "craeteDate INTEGER,"
        + "defaultColor INTEGER"
                + ");");
        db.execSQL("CREATE TABLE SceneDeviceDetailsInfo("
        + "uniID TEXT primary key,"
        + "sceneUniId TEXT,"
        + "deviceUniId TEXT,"
        + "color INTEGER,"
        + "warmBrightness INTEGER,"
        + "coolBrightness INTEGER,"
        + "colorType INTEGER,"
        + "pointX REAL,"
        + "pointY REAL,"
        + "isEnable INTEGER"
                + ");");
    }
    /**
     * Keyed by the integer Frequency itself, so saving the same frequency twice reaches the same
     * row.
     */
    private void createFmTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE FMFrequency("
                +"Frequency INTEGER primary key,"
                +"RadioStationName TEXT,"
                +"isEnable INTEGER"
                +");");
    }
    /**
     * 删除表
     */
    private void dropTables(SQLiteDatabase db) {
        // 删除CustomMode表
        db.execSQL("DROP TABLE IF EXISTS CustomMode");
        // 删除ModeColorItem表
        db.execSQL("DROP TABLE IF EXISTS ModeColorItem");
        // 删除GroupInfo表
        db.execSQL("DROP TABLE IF EXISTS GroupInfo");
        // 删除GroupDevice表
        db.execSQL("DROP TABLE IF EXISTS GroupDevice");
        // 删除CDTimer表
        db.execSQL("DROP TABLE IF EXISTS CDTimer");
        // 删除TimerDetailItem表
        db.execSQL("DROP TABLE IF EXISTS TimerDetailItem");
        // 删除WidgetConfiguration表
        db.execSQL("DROP TABLE IF EXISTS WidgetConfiguration");
        // 删除SceneItemInfo表
        db.execSQL("DROP TABLE IF EXISTS SceneItemInfo");
        // 删除SceneDeviceDetailsInfo表
        db.execSQL("DROP TABLE IF EXISTS SceneDeviceDetailsInfo");
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install gets the full version 6 schema in one pass.
        createCoreTables(db);
        createTimerTable(db);
        createWidgetTables(db);
        createSceneTables(db);
        createFmTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case assumes the schema of exactly that old version and brings it to the current
        // one in a single step; only case 3 falls through, into case 4.
        switch(oldVersion){
            case 1:
                // Version 1 had only the core tables, so every later table is added.
                createTimerTable(db);
                createWidgetTables(db);
                createSceneTables(db);
                createFmTable(db);
                break;
            case 2:
                // Version 2 already has TimerDetailItem, so only the widget, scene and FM tables
                // are added.
                createWidgetTables(db);
                createSceneTables(db);
                createFmTable(db);
                break;
            case 3:
            case 4:
                // Versions 3 and 4 lose all stored rows: the tables are dropped and then rebuilt
                // through onCreate.
                dropTables(db);
                onCreate(db);
                break;
            case 5:
                // Version 5 lacks only FMFrequency.
                createFmTable(db);
                break;
            default:
                // Any other old version is rebuilt by dropping and recreating, the same as cases 3
                // and 4, with the create steps spelled out.
                dropTables(db);
                createCoreTables(db);
                createTimerTable(db);
                createWidgetTables(db);
                createSceneTables(db);
                createFmTable(db);
                break;
        }
    }
}
