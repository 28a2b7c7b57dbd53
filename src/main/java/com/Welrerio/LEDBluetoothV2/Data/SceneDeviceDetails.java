package com.Welrerio.LEDBluetoothV2.Data;

/**
 * Holds one device's saved state inside one scene: a colour, warm and cool brightness, a colour
 * type, a point (pointX, pointY) and an enable flag. The record is tied to its scene by sceneUniId
 * and to its device by deviceUniId. SceneDeviceDetailsDao stores each field in its own column,
 * with enable stored as 1 or 0.
 */
public class SceneDeviceDetails {
	private String uniID;
	private String sceneUniId;
	private String deviceUniId;
	private int color;
	private int warmBrightness;
	private int coolBrightness;
	private int colorType;
	/**
	 * Float in memory; the DAO reads it back with getDouble and casts it to float.
	 */
	private float pointX;
	private float pointY;
	/**
	 * Saved as the integer column isEnable, 1 for true and 0 for false.
	 */
	private boolean enable;
	
	public int getColor() {
		return color;
	}

	public int getColorType() {
		return colorType;
	}

	public int getCoolBrightness() {
		return coolBrightness;
	}
	public String getDeviceUniId() {
		return deviceUniId;
	}

	public boolean isEnable() {
		return enable;
	}

	public float getPointX() {
		return pointX;
	}

	public float getPointY() {
		return pointY;
	}

	public String getSceneUniId() {
		return sceneUniId;
	}

	public String getUniID() {
		return uniID;
	}

	public int getWarmBrightness() {
		return warmBrightness;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setColorType(int colorType) {
		this.colorType = colorType;
	}

	public void setCoolBrightness(int coolBrightness) {
		this.coolBrightness = coolBrightness;
	}

	public void setDeviceUniId(String deviceUniId) {
		this.deviceUniId = deviceUniId;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public void setPointX(float pointX) {
		this.pointX = pointX;
	}

	public void setPointY(float pointY) {
		this.pointY = pointY;
	}

	public void setSceneUniId(String sceneUniId) {
		this.sceneUniId = sceneUniId;
	}

	public void setUniID(String uniID) {
		this.uniID = uniID;
	}

	public void setWarmBrightness(int warmBrightness) {
		this.warmBrightness = warmBrightness;
	}

	@Override
	public String toString() {
		return "deviceUniId="+deviceUniId+", color="+color+", warm="+warmBrightness+", colorType="+colorType+", pX="+pointX+", pY="+pointY;
	}
}
