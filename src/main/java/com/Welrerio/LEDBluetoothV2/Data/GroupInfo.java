package com.Welrerio.LEDBluetoothV2.Data;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;

import java.util.ArrayList;

/**
 * Describes one device group for display: the key, name, image name and device type are stored by
 * GroupInfoDao. The enabled flag and the in-memory list of LedDeviceInfo objects are not stored.
 * getDeviceUniIds derives a list of addresses from that in-memory list.
 */
public class GroupInfo {

	String uniID;
	String groupName;
	String imageName;
	boolean enabled = true; //not in db
	
	int deviceType;
	
	/**
	 * Filled by callers at run time; GroupInfoDao neither writes nor reads it, so a group loaded
	 * by findAll starts with an empty list.
	 */
	ArrayList<LedDeviceInfo> devices = new ArrayList<LedDeviceInfo>();
	/**
	 * Saved as the isExpanded column and restored by findAll.
	 */
	boolean expanded = true;
	
	public ArrayList<LedDeviceInfo> getDevices() {
		return devices;
	}
	public int getDeviceType() {
		return deviceType;
	}
	public String getGroupName() {
		return groupName;
	}
	public String getImageName() {
		return imageName;
	}
	public ArrayList<String> getDeviceUniIds(){
		ArrayList<String> deviceUniIds = new ArrayList<String>();
		// stops at the first device that fails and returns what was collected so far
		try{
			for (int i = 0; i < devices.size(); i++) {
				// Each id is the device's getAddress value, kept in list order; a group with three
				// devices gives three entries.
				deviceUniIds.add(devices.get(i).getAddress());
			}
		}
		catch (Exception e){
			
		}
		return deviceUniIds;
	}
	public String getUniID() {
		return uniID;
	}
	public boolean isExpanded() {
		return expanded;
	}
	
    public boolean isEnabled() {
		return enabled;
	}
	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}
	public void setUniID(String uniID) {
		this.uniID = uniID;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
