/*
 * Holds one service reply: the result when ok, otherwise the error code, message and status.
 */
package com.Welrerio.LEDBluetoothV2.service;

public class ApiResponse {
    public boolean ok = false;
    public String result = "";
    public int errorCode = 0;
    public String errorMessage = "";
    public int httpStatus;
}
