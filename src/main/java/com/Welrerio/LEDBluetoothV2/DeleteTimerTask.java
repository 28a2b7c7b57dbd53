/*
 * Runs a timer deletion off the UI thread by writing the list without the deleted timer to every
 * device of the activity. It reports failure at the first device whose result is null or whose
 * data is not TRUE. Back on the UI thread it hides the loading indicator. On success it stores the
 * list under every device id and reloads the screen from the first device; on failure it offers a
 * retry through DeleteConfirmListener.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.AsyncTask;

import com.Welrerio.LEDBluetoothV2.Data.CDTimer;
import com.Welrerio.LEDBluetoothV2.Data.DefaultData;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceCommands;
import com.Welrerio.LEDBluetoothV2.command.OperationResult;
import com.oblevik.core.BLEPeripheralClientTimer;

import java.util.ArrayList;

class DeleteTimerTask extends AsyncTask<String, Void, Boolean> {
    final TimerListActivityRFStar outer;
    /**
     * Already lacks the deleted timer; deleteTimer builds it as a copy, so the activity's own list
     * stays untouched until the reload.
     */
    final ArrayList timers;
    final CDTimer timer;

    DeleteTimerTask(TimerListActivityRFStar activity, ArrayList timers, CDTimer timer) {
        outer = activity;
        this.timers = timers;
        this.timer = timer;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        ConnectionManager manager = ConnectionManager.getInstance();
        for (String id : outer.deviceIds) {
            BLEPeripheralClientTimer client = (BLEPeripheralClientTimer)manager.getClient(id);
            OperationResult<Boolean> result = DeviceCommands.setTimers(client, timers);
            if ((result != null)
                    && Boolean.TRUE.equals(result.getData())) {
                continue;
            } else
                return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        outer.activity.hideLoading();
        if (success) {
            for (String id : outer.deviceIds) {
                DefaultData.saveTimers(timers, id, outer.activity);
            }
            outer.loadTimers(outer.deviceIds[0]);
        } else {
            outer.activity.showConfirm(outer.getString(R.string.TIME_Save_failed_Try),
                    outer.getString(R.string.TIME_Save_failed_Try),
                    new DeleteConfirmListener(this));
        }

        super.onPostExecute(success);
    }
}
