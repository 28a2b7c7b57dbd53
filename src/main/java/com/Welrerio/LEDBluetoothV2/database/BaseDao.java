/*
 * Generic SQLite access on LedDatabaseHelper, where subclasses supply the table name, id column,
 * id value and row mapping. save and saveAll open a writable database and run saveOrUpdate per
 * item, which does a COUNT query by id and then an update or insert. They close the database
 * afterwards. The protected helpers expect the caller to own that open database. The get helpers
 * read typed values from a cursor by column name.
 */
package com.Welrerio.LEDBluetoothV2.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.Common.Logger;

import java.util.ArrayList;
import java.util.Date;

public abstract class BaseDao <T>{
    protected LedDatabaseHelper dbHelper;
    public BaseDao(Context context) {
        dbHelper = new LedDatabaseHelper(context);
    }
    public void deleteById(String id){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(getTableName(), getIdColumn() + "=?",new String[] { id });
        db.close();
    }
    public void deleteByColumn(String column,String value) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(getTableName(), column + "=?",new String[] { value });
        db.close();
    }
    protected boolean exists(T item,SQLiteDatabase db){
        String sql = "SELECT COUNT(*) FROM " + getTableName() + " WHERE " + getIdColumn() + "=?";
        Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(getIdValue(item)) });
        // COUNT(*) always yields exactly one row, so moveToFirst needs no check.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count>0;
    }
    protected void insert(T item,SQLiteDatabase db){
        ContentValues values = toContentValues(item);
        // The id is written explicitly after mapping, so it replaces any id value toContentValues
        // may have put.
        values.put(getIdColumn(), getIdValue(item));
        long id = db.insert(getTableName(), null, values);
        if (id==-1L){
            Logger.error("InsertPromoItem Error");
        }
    }

    public void save(T item){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        saveOrUpdate(item, db);
        db.close();
    }
    protected void saveOrUpdate(T item,SQLiteDatabase db){
        // Chooses update when a row with this item's id already exists, otherwise insert, so
        // saving the same item twice leaves one row.
        if(exists(item, db)){
            update(item,db);
        }else{
            insert(item,db);
        }
    }

    public void saveAll(ArrayList< T> items){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // All items share one connection, opened once and closed after the loop; an empty list
        // just opens and closes it.
        for (T it : items){
            saveOrUpdate(it,db);
        }
        db.close();
    }
    protected void update(T item,SQLiteDatabase db){
        ContentValues values = toContentValues(item);
        String id = getIdValue(item);
        // update returns the number of rows it changed, which is zero when no row has this id.
        long aff = db.update(getTableName(), values, getIdColumn() + "=?",new String[] { id });
        if (aff==-1L){
            Logger.error("InsertPromoItem Error");
        }
    }
    protected abstract String getIdColumn();
    protected abstract ContentValues toContentValues(T item);
    protected abstract String getIdValue(T item);
    protected abstract String getTableName();

    public String getString(String column,Cursor cursor){
        // getColumnIndex returns -1 for a column the cursor lacks, so the column must be in the
        // query's projection.
        int columnIndex = cursor.getColumnIndex(column);
        return cursor.getString(columnIndex);
    }
    public int getInt(String column,Cursor cursor){
        int columnIndex = cursor.getColumnIndex(column);
        return cursor.getInt(columnIndex);
    }
    public double getDouble(String column,Cursor cursor){
        int columnIndex = cursor.getColumnIndex(column);
        return cursor.getDouble(columnIndex);
    }
    public boolean getBoolean(String column,Cursor cursor){
        int columnIndex = cursor.getColumnIndex(column);
        // Only a stored integer 1 counts as true; 0 or 2 read as false.
        return cursor.getInt(columnIndex)==1;
    }
    public Date getDate(String column,Cursor cursor){
        int columnIndex = cursor.getColumnIndex(column);
        // The stored value is read as milliseconds since the epoch, as Date(long) expects.
        long l = cursor.getLong(columnIndex);
        return new Date(l);
    }
}
