package com.Welrerio.LEDBluetoothV2.Data;

import java.util.Date;

/**
 * A saved scene. sceneUniId is stored in the uniID column and createDate as milliseconds.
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

	public int getDefaultColor() {
		return defaultColor;
	}

	public String getSceneName() {
		return sceneName;
	}

	public String getSceneUniId() {
		return sceneUniId;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public void setDefaultColor(int defaultColor) {
		this.defaultColor = defaultColor;
	}

	public void setSceneName(String sceneName) {
		this.sceneName = sceneName;
	}

	public void setSceneUniId(String sceneUniId) {
		this.sceneUniId = sceneUniId;
	}

	@Override
	public String toString() {
		return "SceneItemBean [sceneUniId=" + sceneUniId + ", sceneName=" + sceneName + "]";
	}
	
	
}
