/*
 * Maps SceneDeviceDetails to the SceneDeviceDetailsInfo table. The overrides give BaseDao the
 * table, the key column uniID and the column map. deleteBySceneUniId removes all rows of one
 * scene. findBySceneAndDevice returns the row for one scene and device pair, or null.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.database.BaseDao;

public class SceneDeviceDetailsDao extends BaseDao<SceneDeviceDetails>
{

	public SceneDeviceDetailsDao(Context context)
	{
		super(context);
	}

	@Override
	protected String getTableName()
	{
		return "SceneDeviceDetailsInfo";
	}

	@Override
	protected String getIdColumn()
	{
		return "uniID";
	}

	@Override
	protected ContentValues toContentValues(SceneDeviceDetails entity)
	{
		ContentValues values = new ContentValues();
		values.put("uniID", entity.getUniID());
		values.put("sceneUniId",entity.getSceneUniId());
		values.put("deviceUniId", entity.getDeviceUniId());
		values.put("color", entity.getColor());
		values.put("warmBrightness", entity.getWarmBrightness());
		values.put("coolBrightness", entity.getCoolBrightness());
		values.put("colorType", entity.getColorType());
		values.put("pointX", entity.getPointX());
		values.put("pointY", entity.getPointY());
		
		// Booleans are stored as 1 or 0 here, and read back through getBoolean on the same
		// isEnable column.
		values.put("isEnable", entity.isEnable()?1:0);
		
		return values;
	}

	@Override
	protected String getIdValue(SceneDeviceDetails entity)
	{
		return entity.getUniID();
	}

	public void deleteBySceneUniId(String sceneUniId)
	{
		// Removes the rows of every device in the scene at once.
		String sql = "DELETE FROM SceneDeviceDetailsInfo WHERE sceneUniId=?;";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		db.execSQL(sql, new Object[] { String.valueOf(sceneUniId) });
	}

	/**
	 * Both keys must match; when several rows match, only the first cursor row is used.
	 */
	public SceneDeviceDetails findBySceneAndDevice(String sceneUniId, String deviceUniId)
	{
		SceneDeviceDetails result = null;
		
		String sql = "SELECT * FROM SceneDeviceDetailsInfo  WHERE sceneUniId=? AND deviceUniId=?";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// String.valueOf turns a null argument into the text "null", so a null key matches no SQL
		// NULL.
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(sceneUniId), String.valueOf(deviceUniId) });
		if(cursor.moveToNext())
		{
			result = new SceneDeviceDetails();
			result.setColor(this.getInt("color", cursor));
			result.setColorType(this.getInt("colorType", cursor));
			result.setCoolBrightness(this.getInt("coolBrightness", cursor));
			result.setDeviceUniId(this.getString("deviceUniId", cursor));
			result.setEnable(this.getBoolean("isEnable", cursor));
			// The pointX column is read as a double and narrowed back to the float the entity
			// holds.
			result.setPointX((float)this.getDouble("pointX", cursor));
			result.setPointY((float)this.getDouble("pointY", cursor));
			result.setSceneUniId(this.getString("sceneUniId", cursor));
			result.setUniID(this.getString("uniID", cursor));
			result.setWarmBrightness(this.getInt("warmBrightness", cursor));
			
		}
		cursor.close();
		return result;
	}
}
