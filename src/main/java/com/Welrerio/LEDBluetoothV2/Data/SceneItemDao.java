/*
 * Maps SceneItem objects to the SceneItemInfo table. It stores the key in uniID, the name, the
 * default colour, and the creation date as epoch milliseconds in the column craeteDate. findAll
 * loads every row back into SceneItem objects.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.database.BaseDao;

import java.util.ArrayList;

public class SceneItemDao extends BaseDao<SceneItem>
{

	public SceneItemDao(Context context)
	{
		super(context);
	}

	@Override
	protected String getTableName()
	{
		return "SceneItemInfo";
	}

	@Override
	protected String getIdColumn()
	{
		return "uniID";
	}

	@Override
	protected ContentValues toContentValues(SceneItem entity)
	{
		ContentValues values = new ContentValues();
		values.put("uniID",entity.getUniId());
		values.put("sceneName", entity.getName());
		// Date.getTime gives milliseconds since the epoch; a SceneItem with no create date throws
		// NullPointerException here.
		values.put("craeteDate", entity.getCreateDate().getTime());
		values.put("defaultColor",entity.getColor());
		return values;
	}

	@Override
	protected String getIdValue(SceneItem entity)
	{
		return entity.getUniId();
	}
	
	/**
	 * No ORDER BY is used, so scenes come back in whatever order SQLite returns; an empty table
	 * gives an empty list.
	 */
	public ArrayList<SceneItem> findAll()
	{
		ArrayList<SceneItem> sceneItems = new ArrayList<SceneItem>();
		
		String sql = "SELECT * FROM SceneItemInfo";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor cursor = db.rawQuery(sql, null);
		while(cursor.moveToNext())
		{
			SceneItem sceneItem = new SceneItem();
			// Read from the same column name, craeteDate, that toContentValues writes.
			sceneItem.setCreateDate(this.getDate("craeteDate", cursor));
			sceneItem.setColor(this.getInt("defaultColor", cursor));
			sceneItem.setName(this.getString("sceneName", cursor));
			sceneItem.setUniId(this.getString("uniID", cursor));
			sceneItems.add(sceneItem);
		}
		
		cursor.close();
		db.close();

		return sceneItems;
	}
	
}
