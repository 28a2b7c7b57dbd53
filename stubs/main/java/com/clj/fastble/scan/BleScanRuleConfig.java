// Small stand-in for the FastBle library's BleScanRuleConfig, doing the work over android.bluetooth.
package com.clj.fastble.scan;

/** Scan filter and options, built with {@link Builder}. */
public class BleScanRuleConfig {
    private final String[] deviceNames;
    private final boolean fuzzy;
    private final long scanTimeOut;
    private final boolean autoConnect;

    private BleScanRuleConfig(Builder b) {
        this.deviceNames = b.deviceNames;
        this.fuzzy = b.fuzzy;
        this.scanTimeOut = b.scanTimeOut;
        this.autoConnect = b.autoConnect;
    }

    /** Names to keep; empty means every named device. */
    public String[] getDeviceNames() {
        return deviceNames.clone();
    }

    public boolean isFuzzy() {
        return fuzzy;
    }

    /** Scan length in ms; 0 or less scans until cancelScan. */
    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public static class Builder {
        private String[] deviceNames = new String[0];
        private boolean fuzzy;
        private long scanTimeOut = 10000;
        private boolean autoConnect;

        /** fuzzy: keep names containing any entry; otherwise names equal to one. */
        public Builder setDeviceName(boolean fuzzy, String... names) {
            this.fuzzy = fuzzy;
            this.deviceNames = names == null ? new String[0] : names.clone();
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            this.scanTimeOut = timeOut;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        public BleScanRuleConfig build() {
            return new BleScanRuleConfig(this);
        }
    }
}
