// Small stand-in for the FastBle library's BleException, doing the work over android.bluetooth.
package com.clj.fastble.exception;

/** A failure report passed to callbacks; a plain value object, not a Throwable. */
public class BleException {
    public static final int ERROR_CODE_TIMEOUT = 100;
    public static final int ERROR_CODE_GATT = 101;
    public static final int ERROR_CODE_OTHER = 102;

    private final int code;
    private final String description;

    /**
     * Built directly in this stub; FastBle's BleException is abstract and made through subclasses.
     */
    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException{code=" + code + ", description='" + description + "'}";
    }
}
