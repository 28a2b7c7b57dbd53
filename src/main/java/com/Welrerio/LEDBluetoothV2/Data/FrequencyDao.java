/*
 * Provides SQLite access to the FMFrequency table, where each row holds a frequency as its key, an
 * enabled flag and an optional station name. Rows map to and from CommandResult, with code as the
 * frequency, message as the name and the selected flag as isEnable. The read and clear methods
 * open and close their own database handle, while the add methods write through BaseDao's save.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.database.BaseDao;

import java.util.ArrayList;
import java.util.List;

public class FrequencyDao extends BaseDao<CommandResult> {

    public FrequencyDao(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "FMFrequency";
    }

    @Override
    protected String getIdColumn() {
        return "Frequency";
    }

    @Override
    protected String getIdValue(CommandResult commandResult) {
        return String.valueOf(commandResult.code);
    }

    @Override
    protected ContentValues toContentValues(CommandResult object) {
        ContentValues cv = new ContentValues();
        cv.put("Frequency",object.code);
        cv.put("isEnable",object.isSelected());
        String name = object.message;
        // The name is written only when non-empty, so saving with a null or empty name leaves
        // RadioStationName out of the values.
        if(name!=null&&!name.equals("")){
            cv.put("RadioStationName",object.message);
        }
        return cv;
    }

    /**获取启用的频率和频率名
     */
    public List<CommandResult> getAllFrequencies(){
        // Reads every row and keeps only the enabled ones, in the order the query yields them;
        // disabled rows are skipped in Java rather than filtered in SQL.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<CommandResult> frequencies = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM FMFrequency ", null);
        while (cursor.moveToNext()){
            String message = getString("RadioStationName",cursor);
            int code = getInt("Frequency",cursor);
            boolean enabled = getBoolean("isEnable",cursor);
            if(!enabled) continue;
            frequencies.add(new CommandResult(code, message));
        }
        cursor.close();
        db.close();
        return frequencies;
    }

    public List<CommandResult> getFrequenciesByIds(int[] ids){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<CommandResult> frequencies = new ArrayList<>();
        // One query per id, in the order given: an id with no row adds nothing, and a repeated id
        // adds its row again. The returned code is the requested id itself.
        for(int id:ids) {
            Cursor cursor = db.rawQuery("SELECT * FROM FMFrequency WHERE Frequency=" + id, null);
            while (cursor.moveToNext()) {
                String message = getString("RadioStationName", cursor);
                frequencies.add(new CommandResult(id, message));
            }
            cursor.close();
        }
        db.close();
        return frequencies;
    }

    public void clearEnabled(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Disables every row without deleting any, so stored station names are kept.
        String sql = "UPDATE FMFrequency SET isEnable=0";
        db.execSQL(sql);
        db.close();
    }

    public void addFrequency(int frequency,String name){
        CommandResult result = new CommandResult(frequency,name);
        // Marked enabled so that getAllFrequencies includes it.
        result.setSelected(true);
        save(result);
    }

    public void addFrequencies(int[] frequencies){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        for(int frequency:frequencies){
            // A null name keeps RadioStationName out of the saved values; each entry is marked
            // enabled.
            CommandResult result = new CommandResult(frequency,null);
            result.setSelected(true);
            save(result);
        }
        db.close();
    }
}
