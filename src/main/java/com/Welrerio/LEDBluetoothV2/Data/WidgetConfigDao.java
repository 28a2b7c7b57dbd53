/*
 * Maps WidgetConfig objects to the WidgetConfiguration table. It stores uniID, widgetID and
 * macAddress, and provides two lookups by widget id. One lookup returns every MAC saved for a
 * widget; the other returns the keys of rows for one widget and MAC pair. Each lookup opens and
 * closes its own database from dbHelper.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.database.BaseDao;

import java.util.ArrayList;

public class WidgetConfigDao extends BaseDao<WidgetConfig>
{
	public WidgetConfigDao(Context context)
	{
		super(context);
	}

	@Override
	protected String getTableName()
	{
		return "WidgetConfiguration";
	}

	@Override
	protected String getIdColumn()
	{
		return "uniID";
	}

	@Override
	protected ContentValues toContentValues(WidgetConfig entity)
	{
		ContentValues values = new ContentValues();
		values.put("uniID", entity.getUniId());
		values.put("widgetID", entity.getWidgetId());
		values.put("macAddress", entity.getMac());
		return values;
	}

	@Override
	protected String getIdValue(WidgetConfig entity)
	{
		return entity.getUniId();
	}
	
	public ArrayList<String> findMacAddressesByWidgetId(int appWidgetId)
	{
		ArrayList< String> macAddresses = new  ArrayList<String>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// The widget id is an int joined into the SQL text, so only digits and a sign can end up
		// in the statement.
		String sql = "SELECT * FROM WidgetConfiguration WHERE widgetID=" + appWidgetId+";";

		Cursor result = db.rawQuery(sql, null);
		// One entry per row, so a MAC saved twice for the same widget appears twice.
		while (result.moveToNext())
		{
			macAddresses.add(this.getString("macAddress", result));
		}
		result.close();
		db.close();
		
		return macAddresses;
	}
	
	/**
	 * The MAC is passed as a bound argument, while the widget id is joined into the text like the
	 * query above.
	 */
	public ArrayList<String> findUniIdsByWidgetIdAndMac(int appWidgetId, String macAddress)
	{
		ArrayList<String> uniIds = new ArrayList<String>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String sql = "SELECT * FROM WidgetConfiguration WHERE widgetID=" + appWidgetId+" AND macAddress=?;";

		Cursor result = db.rawQuery(sql, new String[] { String.valueOf(macAddress) });
		while (result.moveToNext())
		{
			uniIds.add(this.getString("uniID", result));
		}
		result.close();
		db.close();
		
		return uniIds;
	}
	
}
