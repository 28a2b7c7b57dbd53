/*
 * Stores ModeColorItem rows in the ModeColorItem table. The overrides give BaseDao the table, the
 * key column uniID and the column map. The two extra methods work on every row that shares one
 * masterUniID: deleteByMasterUniID removes them all and findByMasterUniID loads them all. Each
 * method opens a database from dbHelper and closes it before returning.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.database.BaseDao;

import java.util.ArrayList;

public class ModeColorItemDao extends BaseDao<ModeColorItem>
{
	public ModeColorItemDao(Context context)
	{
		super(context);
	}

	@Override
	protected String getTableName()
	{
		return "ModeColorItem";
	}
	
	@Override
	protected String getIdColumn()
	{
		return "uniID";
	}

	@Override
	protected ContentValues toContentValues(ModeColorItem entity)
	{
		ContentValues values = new ContentValues();
		values.put("uniID", entity.getUniID());
		values.put("masterUniID", entity.getMasterUniID());
		values.put("colorInt", entity.getColorInt());
		values.put("itemNo", entity.getItemNo());
		return values;
	}

	@Override
	protected String getIdValue(ModeColorItem entity)
	{
		return entity.getUniID();
	}
	
	public void deleteByMasterUniID(String masterUniID)
	{
		// Deletes every item of the parent in one statement; deleting an unknown masterUniID
		// changes nothing.
		String sql = "DELETE FROM ModeColorItem WHERE masterUniID=?";

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(sql, new Object[] { String.valueOf(masterUniID) });
		db.close();
	}

	/**
	 * Rows come back in cursor order, not sorted by itemNo; the query has no ORDER BY, so callers
	 * that need the colour order must sort on getItemNo.
	 */
	public ArrayList<ModeColorItem> findByMasterUniID(String masterUniID)
	{
		ArrayList<ModeColorItem> colorItems = new ArrayList<ModeColorItem>();
	
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String sql = "SELECT * FROM ModeColorItem WHERE masterUniID=?";

		// String.valueOf turns a null key into the text "null", so a null argument never matches
		// SQL NULL.
		Cursor result = db.rawQuery(sql, new String[] { String.valueOf(masterUniID) });
		while (result.moveToNext())
		{
			ModeColorItem item = new ModeColorItem();
			item.setUniID(this.getString("uniID", result));
			item.setMasterUniID(this.getString("masterUniID", result));
			item.setColorInt(this.getInt("colorInt", result));
			item.setItemNo(this.getInt("itemNo", result));
			colorItems.add(item);
		}
	
		result.close();
		db.close();
		return colorItems;
	}
}
