/*
 * Carries an int code, a message and an optional payload back from an operation. setData forces
 * the code to 200 and setMessage forces it to 0, so the last setter called decides the code.
 */
package com.Welrerio.LEDBluetoothV2.command;

/**
 * 操作结果类
 */
public class OperationResult<T> {
    /**
     * 操作结果错误码
     */
    private int code = 1;
    /**
     * 操作结果消息
     */
    private String message = "";
    /**
     * 操作结果数据
     */
    private T data = null;

    /**
     * Starts at code 0, overriding the field default of 1.
     */
    public OperationResult() {
        this.code = 0;
        this.message = "No error message";
    }

    public OperationResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * 获取操作结果错误码
     */
    public int getCode() {
        return code;
    }

    /**
     * 获取操作结果消息
     */
    public String getMessage() {
        return message;
    }

    /**
     * 获取操作结果数据
     */
    public T getData() {
        return data;
    }

    /**
     * 设置操作结果消息
     */
    public void setMessage(String message) {
        this.message = message;
        // 更新错误码
        this.code = 0;
    }

    /**
     * 设置操作结果数据
     */
    public void setData(T data) {
        this.data = data;
        // 更新错误码
        this.code = 200;
    }
}
