// Small stand-in for the FastBle library's BleWriteCallback, doing the work over android.bluetooth.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Write events from {@code BleManager.write}, delivered on the main thread. */
public abstract class BleWriteCallback {
    /** Called once per packet; {@code current} counts from 1 to {@code total}. */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
