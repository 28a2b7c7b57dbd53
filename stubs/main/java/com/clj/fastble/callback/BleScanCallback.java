// Small stand-in for the FastBle library's BleScanCallback, doing the work over android.bluetooth.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/** Scan events from {@code BleManager.scan}, delivered on the main thread. */
public abstract class BleScanCallback {
    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
