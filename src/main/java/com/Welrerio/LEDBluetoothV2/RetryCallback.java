/*
 * Answers the failed-load dialog: confirming reruns loadTimers with the task's MAC and loadLocal
 * flag, and declining closes the timer screen.
 */
package com.Welrerio.LEDBluetoothV2;

import smb.android.controls.SMBActivityBase;

class RetryCallback implements SMBActivityBase.ConfirmListener {
    final LoadTimersTask task;

    RetryCallback(LoadTimersTask task) {
        this.task = task;
    }

    @Override
    public void onResult(boolean confirmed) {
        if (confirmed) {
            this.task.owner.loadTimers(this.task.deviceId, this.task.loadLocal);
            return;
        }
        this.task.owner.self.finish();
    }
}
