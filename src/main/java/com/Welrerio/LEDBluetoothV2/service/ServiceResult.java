/*
 * Carries either a value or an error. The status starts at -99; setValue stores the value and sets
 * the status to 0, and setError stores a code and a message. A status of 0 therefore marks a
 * stored value.
 */
package com.Welrerio.LEDBluetoothV2.service;

public class ServiceResult<T> {
    private T value;
    private int statusCode = -99;
    private String errorMessage = "";

    public int getStatusCode() {
        return statusCode;
    }

    public T getValue() {
        return value;
    }

    public void setError(int code, String message){
        this.errorMessage = message;
        this.statusCode = code;
    }

    public void setValue(T value){
        this.value = value;
        this.statusCode = 0;
    }

    public ServiceResult(){
        this.errorMessage = "No error message";
    }

    // The message argument is not used; the default message is kept
    public ServiceResult(String message){
        this.errorMessage = "No error message";
    }

}
