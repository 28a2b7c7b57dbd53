/*
 * A mutable item that carries an integer code with its text and an optional object for its row.
 */
package com.Welrerio.LEDBluetoothV2.Model;

/**
 * A code with its text, used as a menu or list item; payload carries the object the item stands for.
 */
public class CommandResult {

    public int code;
    public int value;
    public String message;
    public Object payload;
    /**
     * Starts false; only setSelected changes it.
     */
    private boolean selected = false;

    public CommandResult(int code, String message) {
        this(code, message, null);
    }

    public CommandResult(int code, String message, Object payload) {
        this.code = code;
        // value starts as a copy of code; both fields are public, so later changes to one leave
        // the other as it is.
        this.value = code;
        this.message = message;
        this.payload = payload;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
