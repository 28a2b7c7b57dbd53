/*
 * Maps TimerDetailItem fields to the TimerDetailItem table. The stored key uuID is the item's uuid
 * with its label appended, and the label also goes in deviceUniID. findByDeviceUniId reverses this
 * by cutting the label off the end of uuID. Booleans are stored as 1 or 0, and the week mask,
 * command and four channel values are stored as ints. These are cast back to byte when read.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.database.BaseDao;

import java.util.ArrayList;

public class TimerDetailItemDao extends BaseDao<TimerDetailItem>
{

	public TimerDetailItemDao(Context context)
	{
		super(context);
	}

	@Override
	protected String getTableName()
	{
		return "TimerDetailItem";
	}

	@Override
	protected String getIdColumn()
	{
		return "uuID";
	}

	@Override
	protected ContentValues toContentValues(TimerDetailItem entity)
	{
		ContentValues values = new ContentValues();
		// The key joins uuid and label with no separator, e.g. uuid "7" and label "AA:BB" give
		// "7AA:BB"; getIdValue builds the same string so BaseDao sees a matching key.
		values.put("uuID",entity.uuid+entity.label);
		if(entity.active){
			values.put("enableTimer",1);
		}else{
			values.put("enableTimer",0);
		}
		values.put("year",entity.year);
		values.put("month",entity.month);
		values.put("day",entity.day);
		values.put("hour",entity.hour);
		// The column is named mintue, and findByDeviceUniId reads the minute from that same name.
		values.put("mintue",entity.minute);
		values.put("sec",entity.second);
		values.put("week",entity.weekMask);	
		
		values.put("modeValue",entity.command);
		
		values.put("value1",entity.channelA);
		values.put("value2",entity.channelB);
		values.put("value3",entity.channelC);
		values.put("value4",entity.channelD);
		
		if(entity.enabled){
			values.put("powerOn",1);
		}else{
			values.put("powerOn",0);
		}
		// The label is written twice: as the tail of uuID and alone in deviceUniID, which the
		// finder and the delete both filter on.
		values.put("deviceUniID",entity.label);
		return values;
	}

	@Override
	protected String getIdValue(TimerDetailItem entity)
	{
		return entity.uuid + entity.label;
	}
	
	/**
	 * Removes every timer row whose deviceUniID equals the given value; an unknown value deletes
	 * nothing.
	 */
	public void deleteByDeviceUniId(String deviceUniId)
	{
		String sql = "DELETE FROM TimerDetailItem WHERE deviceUniID=?";

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(sql, new Object[] { String.valueOf(deviceUniId) });
		db.close();
	}

	public ArrayList<TimerDetailItem> findByDeviceUniId(String deviceUniId)
	{
		ArrayList<TimerDetailItem> timerDetailItems = new ArrayList<TimerDetailItem>();
	
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String sql = "SELECT * FROM TimerDetailItem WHERE deviceUniID=?";

		Cursor result = db.rawQuery(sql, new String[] { String.valueOf(deviceUniId) });
		while (result.moveToNext())
		{
			TimerDetailItem item = new TimerDetailItem();

			// The uuID column holds uuid plus label; the label is cut off below.
			item.uuid = this.getString("uuID", result);
			int isEnable = this.getInt("enableTimer", result);
			// Only the value 1 means active; any other stored value, such as 0 or 2, gives false.
			if(isEnable==1){
				item.active = true;
			}else{
				item.active = false;
			}
			item.year = this.getInt("year", result);
			item.month = this.getInt("month", result);
			item.day = this.getInt("day", result);
			item.hour = this.getInt("hour", result);
			item.minute = this.getInt("mintue", result);
			item.second = this.getInt("sec", result);
			// Each byte field is narrowed from the stored int, so a stored 200 comes back as -56.
			item.weekMask = (byte)this.getInt("week", result);
			item.command = (byte)this.getInt("modeValue", result);
			item.channelA = (byte)this.getInt("value1", result);
			item.channelB = (byte)this.getInt("value2", result);
			item.channelC = (byte)this.getInt("value3", result);
			item.channelD = (byte)this.getInt("value4", result);
			// As with enableTimer, only 1 gives true.
			boolean powerON = this.getInt("powerOn", result)==1?true:false;
			if(powerON){
				item.enabled = true;
			}else{
				item.enabled = false;
			}
			item.label=this.getString("deviceUniID", result);
			// Drops the label's length from the end of the stored key, e.g. "7AA:BB" minus the 5
			// characters of "AA:BB" gives "7". This needs deviceUniID to be the same label that
			// was appended when saving.
			item.uuid = item.uuid.substring(0, item.uuid.length() - item.label.length());
			timerDetailItems.add(item);
		}
	
		result.close();
		db.close();
		
		return timerDetailItems;
	}
}
