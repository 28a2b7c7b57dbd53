// Small stand-in for the FastBle library's BleNotifyCallback, doing the work over android.bluetooth.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Notification events from {@code BleManager.notify}, delivered on the main thread. */
public abstract class BleNotifyCallback {
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
