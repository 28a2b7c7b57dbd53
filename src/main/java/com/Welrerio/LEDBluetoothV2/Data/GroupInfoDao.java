/*
 * Maps GroupInfo objects to the GroupInfo table. The overrides give BaseDao the table, the key
 * column uniID, the key value and the column map. findAll loads every row into a new GroupInfo.
 * Only uniID, groupName, imageName, deviceType and isExpanded go to the database; enabled and
 * devices stay in memory.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.database.BaseDao;

import java.util.ArrayList;

public class GroupInfoDao extends BaseDao<GroupInfo>
{
	public GroupInfoDao(Context context)
	{
		super(context);
	}

	@Override
	protected String getTableName()
	{
		return "GroupInfo";
	}
	
	@Override
	protected String getIdColumn()
	{
		return "uniID";
	}

	@Override
	protected ContentValues toContentValues(GroupInfo entity)
	{
		ContentValues values = new ContentValues();
		values.put("uniID", entity.getUniID());
		values.put("groupName", entity.getGroupName());
		values.put("imageName", entity.getImageName());
		values.put("deviceType", entity.getDeviceType());
		// The column is named isExpanded; findAll reads it back with getBoolean under the same
		// name.
		values.put("isExpanded", entity.isExpanded());
		return values;
	}

	@Override
	protected String getIdValue(GroupInfo entity)
	{
		return entity.getUniID();
	}

	/**
	 * Returns an empty list when the table is empty; the query has no ORDER BY, so row order is
	 * not specified.
	 */
	public ArrayList<GroupInfo> findAll()
	{
		ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String sql = "SELECT * FROM GroupInfo ";

		Cursor result = db.rawQuery(sql, null);
		// Each row gets a fresh GroupInfo, so enabled starts true and devices starts empty for
		// every loaded group.
		while (result.moveToNext())
		{
			GroupInfo groupInfo = new GroupInfo();
			groupInfo.setUniID(this.getString("uniID", result));
			groupInfo.setGroupName(this.getString("groupName", result));
			groupInfo.setImageName(this.getString("imageName", result));
			groupInfo.setDeviceType(this.getInt("deviceType", result));
			groupInfo.setExpanded(this.getBoolean("isExpanded", result));
			groups.add(groupInfo);
		}

		result.close();
		db.close();

		return groups;
	}
}
