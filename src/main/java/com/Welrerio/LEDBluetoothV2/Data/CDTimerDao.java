/*
 * Persists CDTimer objects in the CDTimer table, keyed by the uniID column. BaseDao handles
 * generic writes through the table name, id column, id value and content values given here, and
 * queryByDeviceId reads rows back for one device. Column names must match between toContentValues
 * and queryByDeviceId, including isTurnNo for the turn-on flag.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.database.BaseDao;

import java.util.ArrayList;

public class CDTimerDao extends BaseDao<CDTimer> {

    public CDTimerDao(Context context) {
        super(context);
    }

    @Override
    protected String getIdColumn() {

        return "uniID";
    }

    @Override
    protected String getTableName() {
        return "CDTimer";
    }

    /**
     * Builds one CDTimer per matching row with plain setters, so stored dates are kept as saved
     * rather than recomputed by setTime. A null deviceId is bound as the text "null". Returns an
     * empty list when nothing matches, and closes the cursor and database before returning.
     */
    public ArrayList<CDTimer> queryByDeviceId(String deviceId) {
        ArrayList<CDTimer> result = new ArrayList<>();
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String sql = "SELECT * FROM " + getTableName() + " WHERE deviceUniID=?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(deviceId)});
        while (cursor.moveToNext()) {
            CDTimer t = new CDTimer();
            t.setUniId(getString("uniID", cursor));
            t.setDeviceUniId(getString("deviceUniID", cursor));
            t.setYear(getInt("year", cursor));
            t.setMonth(getInt("month", cursor));
            t.setDay(getInt("day", cursor));
            t.setHour(getInt("hour", cursor));
            t.setMinute(getInt("minute", cursor));
            t.setTurnOn(getBoolean("isTurnNo", cursor));
            t.setEveryDay(getBoolean("isEveryDay", cursor));
            result.add(t);
        }
        cursor.close();
        db.close();
        return result;
    }

    @Override
    protected String getIdValue(CDTimer obj) {
        return obj.getUniId();
    }

    @Override
    protected ContentValues toContentValues(CDTimer obj) {
        ContentValues cv = new ContentValues();
        cv.put("uniID", obj.getUniId());
        cv.put("deviceUniID", obj.getDeviceUniId());
        cv.put("year", obj.getYear());
        cv.put("month", obj.getMonth());
        cv.put("day", obj.getDay());
        cv.put("hour", obj.getHour());
        cv.put("minute", obj.getMinute());
        cv.put("isTurnNo", obj.isTurnOn());
        cv.put("isEveryDay", obj.isEveryDay());
        return cv;
    }


}
