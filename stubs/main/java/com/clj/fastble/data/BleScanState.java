// Small stand-in for the FastBle library's BleScanState, doing the work over android.bluetooth.
package com.clj.fastble.data;

public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}
