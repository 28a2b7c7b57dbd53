package com.Welrerio.LEDBluetoothV2.Data;

/**
 * One colour entry in an ordered list under a parent record: masterUniID points to the parent,
 * itemNo gives the position and colorInt holds the colour as an int.
 */
public class ModeColorItem
{
	String uniID;
	String masterUniID;
	int colorInt;
	int itemNo;
	public int getColorInt() {
		return colorInt;
	}
	public int getItemNo() {
		return itemNo;
	}
	public String getMasterUniID() {
		return masterUniID;
	}
	public String getUniID() {
		return uniID;
	}
	public void setColorInt(int colorInt) {
		this.colorInt = colorInt;
	}
	public void setItemNo(int itemNo) {
		this.itemNo = itemNo;
	}
	public void setMasterUniID(String masterUniID) {
		this.masterUniID = masterUniID;
	}
	public void setUniID(String uniID) {
		this.uniID = uniID;
	}

	
}
