package com.Welrerio.LEDBluetoothV2.Data;

import java.util.Date;

/**
 * One saved scene: its key, name, default colour and creation date. The getters and setters use
 * shorter names than the fields: getColor and setColor work on defaultColor, and getName and
 * setName work on sceneName.
 */
public class SceneItem {
	private String sceneUniId;
	private String sceneName;
	private int defaultColor;
	/**
	 * Must be set before saving, because SceneItemDao calls getTime on it.
	 */
	private Date createDate;


	public Date getCreateDate() {
		return createDate;
	}

	public int getColor() {
		return defaultColor;
	}

	public String getName() {
		return sceneName;
	}

	public String getUniId() {
		return sceneUniId;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public void setColor(int defaultColor) {
		this.defaultColor = defaultColor;
	}

	public void setName(String sceneName) {
		this.sceneName = sceneName;
	}

	public void setUniId(String sceneUniId) {
		this.sceneUniId = sceneUniId;
	}

	@Override
	public String toString() {
		return "SceneItemBean [sceneUniId=" + sceneUniId + ", sceneName=" + sceneName + "]";
	}
	
	
}
