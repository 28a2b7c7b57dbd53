/*
 * A plain holder that pairs a message kind with its raw bytes. Both fields are public and can be
 * changed.
 */
package com.oblevik.core;

/**
 * What a client hands its observers: what = 0 for bytes notified on FFE4, 1 for the FFF3 power read,
 * 2 for the FE01 clock read.
 */
public class ObserversMessage {
    public int what;
    public byte[] data;

    public ObserversMessage(int what, byte[] data) {
        this.what = what;
        this.data = data;
    }
}
