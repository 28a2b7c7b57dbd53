/*
 * Runnable that, on whichever thread runs it, passes its byte array, fixed at construction, to the
 * sendData method of the peripheral held by the given BLECommandRequest.
 */
package com.oblevik.core;

/**
 * 用于线程发送数据到指定Peripheral的任务。
 */
final class SendDataTask implements Runnable {

    private BLECommandRequest request;
    private final byte[] data;

    SendDataTask(BLECommandRequest request, byte[] data) {
        this.request = request;
        this.data = data;

    }

    @Override
    public final void run() {

            request.peripheral.sendData(data);
    }
}
