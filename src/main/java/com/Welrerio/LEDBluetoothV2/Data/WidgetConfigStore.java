/*
 * Static helpers for widget configuration rows, built on WidgetConfigDao. deleteByWidgetId runs
 * its own DELETE through a fresh LedDatabaseHelper. saveWidgetMac first looks up an existing key
 * for the widget and MAC pair, then hands the row to the DAO's save. saveWidgetMacs repeats that
 * for every MAC in a list.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.database.LedDatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WidgetConfigStore
{
	public static void deleteByWidgetId(int appWidgetId,Context context)
	{
		// The int widget id is joined into the SQL text; every MAC row of that widget is removed.
		String sql = "DELETE FROM WidgetConfiguration WHERE widgetID=" + appWidgetId+";";
		
		LedDatabaseHelper dbHelper = new LedDatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		db.execSQL(sql);
		db.close();
	}
	
	 //This method get a list of Macaddress by a given widget id.
	public static ArrayList<String> getMacAddresses(int appWidgetId, Context context)
	{
		WidgetConfigDao dao = new WidgetConfigDao(context);
		return dao.findMacAddressesByWidgetId(appWidgetId);
	}
	
	public static void saveWidgetMac(int appWidgetId, String macAddress,Context context)
	{
		WidgetConfigDao dao = new WidgetConfigDao(context);
		
		ArrayList<String> uniIds = dao.findUniIdsByWidgetIdAndMac(appWidgetId,macAddress);
		
		WidgetConfig widgetConfiguration = new WidgetConfig();
		widgetConfiguration.setWidgetId(appWidgetId);
		widgetConfiguration.setMac(macAddress);
		
		// Reuses the first existing key for this widget and MAC, so saving the same pair again
		// passes save the same uniID instead of a new one.
		if(uniIds.size()>0){
			widgetConfiguration.setUniId(uniIds.get(0));
		} else {
			// No earlier row for the pair, so a new random UUID string becomes the key.
			widgetConfiguration.setUniId(UUID.randomUUID().toString());
		}
		
		dao.save(widgetConfiguration);	
	}
	
	public static void saveWidgetMacs(int appWidgetId, List<String> macAddresses,Context context){
		// A null list saves nothing; an empty list also saves nothing, and each MAC runs its own
		// lookup and save.
		if(macAddresses!=null){
			for (String macAddress : macAddresses) {
				saveWidgetMac(appWidgetId,macAddress,context);
			}
		}
	}
}
