/*
 * Runs one timer read on a background thread for the device MAC given to execute. It picks the
 * simple or full list command from the owning activity's deviceType and minVersion. Back on the
 * main thread it hands the list to the activity, shows the device clock taken from the same
 * response, and on failure offers a retry through RetryCallback. The activity's fields must be set
 * before execute, because both phases read them.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.AsyncTask;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerSchedule;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceCommands;
import com.Welrerio.LEDBluetoothV2.command.OperationResult;
import com.oblevik.core.BLEPeripheralClient;

import app.bytes.TimeFormatter;

import java.util.ArrayList;

/**
 * Reads the timer list and device clock for one device. loadLocal carries the isLoadLocal flag from
 * loadTimers.
 */
class LoadTimersTask extends AsyncTask<String, Void, OperationResult<TimerSchedule>> {
    final String deviceId;
    final TimerListActivity owner;
    final boolean loadLocal;

    LoadTimersTask(TimerListActivity timerListActivity, String deviceId, boolean loadLocal) {
        this.owner = timerListActivity;
        this.deviceId = deviceId;
        this.loadLocal = loadLocal;
    }

    @Override
    protected OperationResult<TimerSchedule> doInBackground(String... params) {
        // params[0] is the MAC passed to execute, the same value loadTimers stores in deviceId.
        BLEPeripheralClient client = ConnectionManager.getInstance().getClient(params[0]);
        TimerListActivity timerListActivity = this.owner;
        // Only type 21 at version 5 or lower takes the simple command. The default minVersion of
        // 255 always selects the full one.
        if (timerListActivity.deviceType != 21 || timerListActivity.minVersion > 5) {
            return DeviceCommands.getTimerList(client, timerListActivity.deviceType, timerListActivity.minVersion);
        }
        return DeviceCommands.getTimerListSimple(client);
    }

    @Override
    protected void onPostExecute(OperationResult<TimerSchedule> operationResult) {
        // Loading is hidden before the result code is checked, so the loading view also closes
        // when the read fails.
        this.owner.self.hideLoading();
        TimerListActivity timerListActivity;
        ArrayList<TimerDetailItem> timerList;
        if (operationResult.getCode() == 200) {
            TimerSchedule timerSchedule = operationResult.getData();
            LedDeviceInfo deviceInfo = ConnectionManager.getInstance().findDeviceInfoByMac(this.deviceId);
            // Type 21 devices below version 7 fall back to the locally saved timers when they report none
            if (!this.loadLocal || deviceInfo == null || deviceInfo.getBroadcastName().startsWith("LEDBLE") || deviceInfo.getBroadcastName().startsWith("LEDShoe") || deviceInfo.getBroadcastName().startsWith("FluxBlue") || deviceInfo.getDeviceType() != 21 || deviceInfo.getProtocolVersion() >= 7) {
                timerListActivity = this.owner;
                timerList = timerSchedule.items;
            } else if (timerSchedule.items.size() <= 0) {
                timerListActivity = this.owner;
                timerList = timerListActivity.loadLocalTimers();
            } else {
                // A non-empty device list replaces the stored copy for every selected device
                // before it is shown.
                this.owner.saveTimers(timerSchedule.items);
                timerListActivity = this.owner;
                timerList = timerSchedule.items;
            }
            timerListActivity.setTimers(timerList);
            this.owner.timeView.setText(TimeFormatter.formatDateTime(this.owner.self, timerSchedule.time.getTime()));
        } else {
            TimerListActivity activity = this.owner;
            activity.self.showConfirm(activity.getString(R.string.TIMER_Load_timer_failed), this.owner.getString(R.string.TIMER_Load_timer_failed_try_again), new RetryCallback(this));
        }
        super.onPostExecute(operationResult);
    }
}
