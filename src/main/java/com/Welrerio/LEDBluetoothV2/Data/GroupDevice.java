/*
 * Holds one device's membership record for a group: its own key, its name, type and LED version
 * number, a local name, and the key of the group that owns it. GroupDeviceDao writes these fields
 * to the GroupDevice table and reads them back.
 */
package com.Welrerio.LEDBluetoothV2.Data;

public class GroupDevice
{	
	/**
	 * Written to the uniID column, which GroupDeviceDao names as the table's key column.
	 */
	String		uniID;
	String 		deviceName;
	String		groupUniID;		// owned by which group
	int			deviceType;
	int			ledVersionNum;
	String      localName;
	
	public String getDeviceName() {
		return deviceName;
	}
	public int getDeviceType() {
		return deviceType;
	}
	public String getGroupUniID() {
		return groupUniID;
	}
	public int getLedVersionNum() {
		return ledVersionNum;
	}
	public String getLocalName() {
		return localName;
	}
	public String getUniID() {
		return uniID;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}
	public void setGroupUniID(String groupUniID) {
		this.groupUniID = groupUniID;
	}
	public void setLedVersionNum(int ledVersionNum) {
		this.ledVersionNum = ledVersionNum;
	}
	public void setLocalName(String localName) {
		this.localName = localName;
	}
	public void setUniID(String uniID) {
		this.uniID = uniID;
	}
	
	
}
