/*
 * Maps GroupDevice objects to and from the GroupDevice table. The overrides give BaseDao the table
 * name, the key column uniID, that key's value and the column map. The two finders run
 * parameterised SELECTs and copy each cursor row back into a GroupDevice, one column per setter.
 * Each finder opens a database from dbHelper and closes it and its cursor before returning.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.database.BaseDao;

import java.util.ArrayList;

public class GroupDeviceDao extends BaseDao<GroupDevice>
{
	
	public GroupDeviceDao(Context context)
	{
		super(context);
	}

	@Override
	protected String getTableName()
	{
		return "GroupDevice";
	}
	
	@Override
	protected String getIdColumn()
	{
		return "uniID";
	}

	@Override
	protected ContentValues toContentValues(GroupDevice entity)
	{
		// Column names here must match the names the finders read back, or a saved field comes
		// back with the helper's default.
		ContentValues values = new ContentValues();
		values.put("uniID", entity.getUniID());
		values.put("deviceName", entity.getDeviceName());
		values.put("groupUniID", entity.getGroupUniID());
		values.put("deviceType", entity.getDeviceType());
		values.put("ledVersionNum", entity.getLedVersionNum());
		values.put("localName", entity.getLocalName());
		
		return values;
	}

	@Override
	protected String getIdValue(GroupDevice entity)
	{
		return entity.getUniID();
	}

	/**
	 * Returns null when no row has this uniID.
	 */
	public GroupDevice findByUniID(String uniID)
	{
		GroupDevice groupDevice = null;
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String sql = "SELECT * FROM GroupDevice WHERE uniID=?";

		// String.valueOf turns a null id into the text "null", so a null argument matches only
		// rows whose uniID is that text, never SQL NULL.
		Cursor result = db.rawQuery(sql, new String[] { String.valueOf(uniID) });
		// The check is an if, not a loop, so when several rows match only the first cursor row is
		// used.
		if(result.moveToNext())
		{
			groupDevice = new GroupDevice();
			groupDevice.setUniID(this.getString("uniID", result));
			groupDevice.setDeviceName(this.getString("deviceName", result));
			groupDevice.setGroupUniID(this.getString("groupUniID", result));
			groupDevice.setDeviceType(this.getInt("deviceType", result));
			groupDevice.setLedVersionNum(this.getInt("ledVersionNum", result));
			groupDevice.setLocalName(this.getString("localName", result));
		}

		// The cursor is closed before the database it came from.
		result.close();
		db.close();
		
		return groupDevice;
	}

	/**
	 * Returns an empty list, never null, when the group has no devices.
	 */
	public ArrayList<GroupDevice> findByGroupUniID(String groupUniID)
	{
		ArrayList<GroupDevice> devices = new ArrayList<GroupDevice>();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String sql = "SELECT * FROM GroupDevice WHERE groupUniID=?";

		Cursor result = db.rawQuery(sql, new String[] { String.valueOf(groupUniID) });
		while (result.moveToNext())
		{
			GroupDevice groupDevice = new GroupDevice();
			groupDevice.setUniID(this.getString("uniID", result));
			groupDevice.setDeviceName(this.getString("deviceName", result));
			groupDevice.setGroupUniID(this.getString("groupUniID", result));
			groupDevice.setDeviceType(this.getInt("deviceType", result));
			groupDevice.setLedVersionNum(this.getInt("ledVersionNum", result));
			groupDevice.setLocalName(this.getString("localName", result));
			devices.add(groupDevice);
		}
		result.close();
		db.close();
		return devices;
	}
}
