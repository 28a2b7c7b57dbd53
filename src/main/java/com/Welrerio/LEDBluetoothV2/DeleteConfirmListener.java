/*
 * Retries a failed timer deletion when the user confirms, deleting the same timer again from the
 * activity's current list.
 */
package com.Welrerio.LEDBluetoothV2;

import smb.android.controls.SMBActivityBase;

class DeleteConfirmListener implements SMBActivityBase.ConfirmListener {
    final DeleteTimerTask task;

    DeleteConfirmListener(DeleteTimerTask task) {
        this.task = task;
    }

    @Override
    public void onResult(boolean confirmed) {
        if (confirmed) {
            task.outer.deleteTimer(task.timer);
        }
    }
}
