/*
 * Sends queued byte commands one at a time, on a fixed Timer period, through the abstract send.
 * start creates the timer and the list. enqueue pushes to the front of the list, and each tick
 * removes and sends the element at the end. stop cancels the timer and drops the list. A shared
 * lock serializes these steps, and once stop has run, enqueue and ticks do nothing because the
 * list is null.
 */
package com.Welrerio.LEDBluetoothV2.command;

import com.Welrerio.LEDBluetoothV2.Common.Logger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

// 定周期发数据的队列

public abstract class PeriodicSendQueue {
    public ArrayList<byte[]> queue;

    Timer timer;
    private Object lock = new Object();

    int maxQueueSize = 4;

    private void sendLatest() {
        synchronized (lock) {
            if (queue == null) return;
            int index = queue.size() - 1;
            if (index < 0) return;
            byte[] command = queue.get(index);
            // Exceptions from send are swallowed, so the item is still removed and the timer
            // thread keeps running.
            try {
                send(command);
            } catch (Exception ex) {
            }
            queue.remove(index);
        }

    }

    private void release() {
        Logger.debug("warit in stopSendQuery");
        synchronized (lock){
            Logger.debug("in stopSendQuery");
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
            if (queue != null) {
                queue.clear();
                queue = null;
            }
            Logger.debug("out stopSendQuery");
        }

    }

    public void start(int intervalTime, int capacity) {
        maxQueueSize = capacity;
        timer = new Timer();
        queue = new ArrayList<byte[]>();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendLatest();
            }
        }, 0, intervalTime);
    }

    public abstract void send(byte[] command);

    public void enqueue(byte[] command) {
        synchronized (lock) {
            if (queue == null) return;
            // At capacity every pending command is dropped before the add, so with capacity 4 a
            // fifth enqueue leaves only the new command.
            if (queue.size() >= maxQueueSize) queue.clear();
            queue.add(0, command);
        }
    }

    public void stop() {
        release();
        Logger.debug("stopSendQuery");
    }
}
