/*
 * Keeps a single running power on/off task. Each start call releases any previous task, then runs
 * a new BleOperateTask over the given devices. Because the method is synchronized, overlapping
 * calls cannot both replace the current task.
 */
package com.Welrerio.LEDBluetoothV2.task;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.command.DeviceProtocol;

import java.util.ArrayList;

public class BleDeviceController {
    private static BleConnectTask currentTask;

    public static synchronized void startOperation(final boolean power, final ArrayList<LedDeviceInfo> devices) {
        if (currentTask != null) {
            currentTask.release();
            currentTask = null;
        }
        // The anonymous subclass captures power, which feeds both the timer-client path and the
        // payload path.
        currentTask = new BleOperateTask(App.getInstance()) {
            @Override
            public boolean isPowerOn() {
                return power;
            }

            @Override
            public byte[] buildPayload(LedDeviceInfo device) {
                return CommandFactory.buildCommand(power, device.getAlias());
            }
        };
        currentTask.execute(devices);
    }

    public static class CommandFactory {
        public static byte[] buildCommand(boolean power, String alias) {
            return DeviceProtocol.buildPowerCommand(power);
        }
    }
}
