package com.Welrerio.LEDBluetoothV2;

import smb.android.controls.SMBActivityBase;

/**
 * Retry for a failed delete: confirming deletes the same timer again.
 */
class DeleteConfirmListener implements SMBActivityBase.ConfirmListener {
    final DeleteTimerTask task;

    DeleteConfirmListener(DeleteTimerTask task) {
        this.task = task;
    }

    @Override
    public void onResult(boolean proced) {
        if (proced) {
            task.outer.deleteTimer(task.timer);
        }
    }
}
