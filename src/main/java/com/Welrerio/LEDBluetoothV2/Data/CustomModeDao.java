/*
 * Stores CustomMode rows in the CustomMode table, keyed by uniID. BaseDao does the generic writes
 * from the hooks here, and two query methods read rows back. Neither query fills modeItems, so
 * loaded modes have a null item list until the caller sets one. recDate is written as epoch
 * milliseconds and read back through getDate.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.database.BaseDao;

import java.util.ArrayList;

public class CustomModeDao extends BaseDao<CustomMode> {

    public CustomModeDao(Context context) {
        super(context);
    }


    @Override
    protected String getIdColumn() {
        return "uniID";
    }

    @Override
    protected String getTableName() {
        return "CustomMode";
    }

    /**
     * Uses only the first matching row and returns null when there is none. The cursor and
     * database are closed on both paths.
     */
    public CustomMode queryByUniId(String id){
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String sql = "SELECT * FROM " + getTableName() + " WHERE uniID=?";
        Cursor cursor = db.rawQuery(sql,new String[]{String.valueOf(id)});
        CustomMode ret = null;
        if (cursor.moveToNext()) {
            ret = new CustomMode();
            ret.setUniId(this.getString("uniID", cursor));
            ret.setItemName(this.getString("itemName", cursor));
            ret.setRecDate(this.getDate("recDate",cursor));
            ret.setRunModeType(this.getInt("runModeType",cursor));
            ret.setSpeed(this.getInt("speed",cursor));
        }

        cursor.close();
        db.close();
        return ret;
    }

    /**
     * Reads every row with no ordering clause, so the list comes back in whatever order SQLite
     * returns. An empty table gives an empty list.
     */
    public ArrayList<CustomMode> queryAll() {
        ArrayList<CustomMode> result = new ArrayList<>();
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String sql = "SELECT * FROM " + getTableName() + " ";
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {

            CustomMode ret = new CustomMode();
            ret.setUniId(this.getString("uniID", cursor));
            ret.setItemName(this.getString("itemName", cursor));
            ret.setRecDate(this.getDate("recDate",cursor));
            ret.setRunModeType(this.getInt("runModeType",cursor));
            ret.setSpeed(this.getInt("speed",cursor));
            result.add(ret);
        }
        cursor.close();
        db.close();
        return result;

    }

    @Override
    protected String getIdValue(CustomMode obj) {
        return obj.getUniId();
    }

    /**
     * recDate must be non-null, since getTime is called on it directly.
     */
    @Override
    protected ContentValues toContentValues(CustomMode obj) {
        ContentValues cv = new ContentValues();
        cv.put("uniID",obj.getUniId());
        cv.put("itemName",obj.getItemName());
        cv.put("runModeType",obj.getRunModeType());
        cv.put("speed",obj.getSpeed());
        cv.put("recDate",obj.getRecDate().getTime());
        return cv;
    }
}
