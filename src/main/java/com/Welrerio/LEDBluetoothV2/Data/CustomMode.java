/*
 * Holds a user-defined lighting mode: a name, a run mode type, a speed, a creation date and an
 * ordered list of color items. recDate defaults to construction time. modeItems starts null and is
 * filled by setModeItems.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import java.util.ArrayList;
import java.util.Date;

public class CustomMode {

    String uniId;
    String itemName;
    Date recDate;

    int runModeType;
    int speed;

    public ArrayList<ModeColorItem> modeItems;

    public CustomMode(){
        recDate = new Date();
    }

    /**
     * Returns the first item whose itemNo matches, or null when none does. modeItems must be set
     * first, since iterating a null list throws NullPointerException.
     */
    public ModeColorItem findItem(int itemNo) {
        ModeColorItem ret = null;
        ArrayList<ModeColorItem> items = this.getModeItems();
        for (ModeColorItem item : items) {
            if (item.getItemNo() == itemNo) {
                ret = item;
                break;
            }
        }
        return ret;
    }

    public ArrayList<ModeColorItem> getModeItems() {
        return modeItems;
    }

    public String getItemName() {
        return itemName;
    }

    public Date getRecDate() {
        return recDate;
    }

    public int getRunModeType() {
        return runModeType;
    }

    public int getSpeed() {
        return speed;
    }

    public String getUniId() {
        return uniId;
    }

    public void setModeItems(ArrayList<ModeColorItem> modeItems) {
        this.modeItems = modeItems;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setRecDate(Date recDate) {
        this.recDate = recDate;
    }

    public void setRunModeType(int runModeType) {
        this.runModeType = runModeType;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setUniId(String uniId) {
        this.uniId = uniId;
    }
}
