package com.Welrerio.LEDBluetoothV2.Data;

/**
 * Links one home screen widget id to one device MAC address under its own key. Several rows can
 * share a widget id, one per MAC.
 */
public class WidgetConfig
{
	String uniId;
	int widgetId;
	String mac;

	public String getMac() {
		return mac;
	}
	public String getUniId() {
		return uniId;
	}
	public int getWidgetId() {
		return widgetId;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public void setUniId(String uniId) {
		this.uniId = uniId;
	}
	public void setWidgetId(int widgetId) {
		this.widgetId = widgetId;
	}
	
	public String toString(){
		// Prints the key under the label uuId, then the widget id and the MAC.
		return "[uuId="+uniId+", widgetId="+widgetId+", mac="+mac+"]";
	}

}
