// Small stand-in for the FastBle library's BleManager, doing the work over android.bluetooth.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scans, connects (one BluetoothGatt per MAC), enables notifications and writes in 20-byte
 * packets. Every callback runs on the main thread; scan and GATT state is only changed there.
 * GATT operations of one device are queued so only one is outstanding at a time.
 */
public class BleManager {
    private static final BleManager INSTANCE = new BleManager();
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PACKET_SIZE = 20;

    private volatile Application context;
    private volatile BluetoothAdapter adapter;
    private volatile Handler handler;
    private volatile boolean logEnabled;
    private volatile int reConnectCount = 0;
    /**
     * The default operation timeout is 3000 ms here; FastBle's own default is 5000 ms.
     */
    private volatile int operateTimeout = 3000;
    private volatile long connectOverTime = 10000;
    private volatile BleScanRuleConfig rule = new BleScanRuleConfig.Builder().build();

    private volatile BleScanState scanState = BleScanState.STATE_IDLE;
    private BleScanCallback scanCallback;
    private final List<BleDevice> scanResults = new ArrayList<>();
    private final Set<String> seenMacs = new HashSet<>();
    private final Runnable scanTimeout = () -> {
        if (scanState == BleScanState.STATE_SCANNING) finishScan();
    };
    private final Map<String, Conn> conns = new ConcurrentHashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
        BluetoothManager bm = app == null ? null : (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bm == null ? null : bm.getAdapter();
    }

    public BleManager enableLog(boolean enable) {
        logEnabled = enable;
        return this;
    }

    public BleManager setReConnectCount(int count) {
        // Counts below 0 become 0 and there is no upper bound here, whereas FastBle caps the
        // reconnect count at 10.
        reConnectCount = Math.max(0, count);
        return this;
    }

    public BleManager setOperateTimeout(int ms) {
        operateTimeout = ms;
        return this;
    }

    public BleManager setConnectOverTime(long ms) {
        connectOverTime = ms;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        if (config != null) rule = config;
    }

    // ---- scanning (state touched on the main thread only) ----

    public void scan(BleScanCallback callback) {
        if (callback != null) main(() -> startScan(callback));
    }

    public BleScanState getScanState() {
        return scanState;
    }

    public void cancelScan() {
        main(() -> {
            if (scanState == BleScanState.STATE_SCANNING) finishScan();
        });
    }

    private void startScan(BleScanCallback callback) {
        BluetoothAdapter a = adapter;
        BluetoothLeScanner scanner = a != null && a.isEnabled() ? a.getBluetoothLeScanner() : null;
        boolean ok = false;
        if (scanner != null && scanState == BleScanState.STATE_IDLE) {
            scanResults.clear();
            seenMacs.clear();
            scanCallback = callback;
            scanState = BleScanState.STATE_SCANNING;
            try {
                scanner.startScan(leScan);
                ok = true;
            } catch (RuntimeException e) {
                log("startScan failed: " + e);
                scanState = BleScanState.STATE_IDLE;
                scanCallback = null;
            }
        }
        callback.onScanStarted(ok);
        if (ok && rule.getScanTimeOut() > 0) handler().postDelayed(scanTimeout, rule.getScanTimeOut());
    }

    private void finishScan() {
        handler().removeCallbacks(scanTimeout);
        BluetoothAdapter a = adapter;
        try {
            BluetoothLeScanner scanner = a == null ? null : a.getBluetoothLeScanner();
            if (scanner != null) scanner.stopScan(leScan);
        } catch (RuntimeException e) {
            log("stopScan failed: " + e);
        }
        scanState = BleScanState.STATE_IDLE;
        BleScanCallback cb = scanCallback;
        scanCallback = null;
        if (cb != null) cb.onScanFinished(new ArrayList<>(scanResults));
    }

    private void onScanResult(ScanResult r) {
        if (scanState != BleScanState.STATE_SCANNING || r == null || r.getDevice() == null) return;
        ScanRecord record = r.getScanRecord();
        BleDevice d = new BleDevice(r.getDevice(), r.getRssi(), record == null ? null : record.getBytes(), r.getTimestampNanos());
        String name = d.getName();
        // Devices without a name are always dropped here, even when no name rule is set; FastBle
        // reports them when no names or MAC are configured.
        if (name == null || !nameMatches(name) || !seenMacs.add(d.getMac())) return;
        scanResults.add(d);
        if (scanCallback != null) scanCallback.onScanning(d);
    }

    private boolean nameMatches(String name) {
        String[] names = rule.getDeviceNames();
        if (names.length == 0) return true;
        for (String n : names) {
            if (n != null && (rule.isFuzzy() ? name.contains(n) : name.equals(n))) return true;
        }
        return false;
    }

    private final ScanCallback leScan = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Posted, as results come from the radio after scan() has returned.
            handler().post(() -> BleManager.this.onScanResult(result));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            handler().post(() -> results.forEach(BleManager.this::onScanResult));
        }

        @Override
        public void onScanFailed(int errorCode) {
            log("scan failed: " + errorCode);
            main(() -> {
                if (scanState == BleScanState.STATE_SCANNING) finishScan();
            });
        }
    };

    // ---- connections ----

    /** Replaces (silently closes) any earlier connection to the same MAC. */
    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        if (callback == null) throw new IllegalArgumentException("BleGattCallback is null");
        BluetoothAdapter a = adapter;
        if (bleDevice == null || bleDevice.getDevice() == null || context == null || a == null || !a.isEnabled()) {
            main(() -> callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_OTHER,
                    "Bluetooth not enabled, BleManager not initialised or device null")));
            return null;
        }
        Conn old = conns.remove(bleDevice.getMac());
        if (old != null) {
            old.closed = true;
            main(old::shutdown);
        }
        Conn c = new Conn(bleDevice, callback);
        // Any number of devices may stay connected here; FastBle keeps at most 7 connections by
        // default.
        conns.put(bleDevice.getMac(), c);
        main(callback::onStartConnect);
        c.open();
        return c.gatt;
    }

    public boolean isConnected(BleDevice bleDevice) {
        Conn c = conn(bleDevice);
        return c != null && c.connected && !c.closed;
    }

    /** Active disconnect: closes the GATT and reports onDisConnected(true, ...) if it was known. */
    public void disconnect(BleDevice bleDevice) {
        Conn c = bleDevice == null || bleDevice.getMac() == null ? null : conns.remove(bleDevice.getMac());
        if (c == null) return;
        c.closed = true;
        main(() -> {
            BluetoothGatt g = c.gatt;
            c.shutdown();
            c.callback.onDisConnected(true, c.device, g, BluetoothGatt.GATT_SUCCESS);
        });
    }

    public void disconnectAllDevice() {
        for (Conn c : new ArrayList<>(conns.values())) disconnect(c.device);
    }

    public void destroy() {
        cancelScan();
        disconnectAllDevice();
        conns.clear();
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> list = new ArrayList<>();
        for (Conn c : conns.values()) if (c.connected && !c.closed) list.add(c.device);
        return list;
    }

    // ---- notify / write ----

    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        Conn c = conn(bleDevice);
        main(() -> {
            if (c == null || !c.connected || c.closed) {
                if (callback != null) callback.onNotifyFailure(notConnected());
            } else {
                c.enqueue(c.new NotifyOp(serviceUuid, characteristicUuid, callback, true));
            }
        });
    }

    /** Turns notifications off locally now and queues the CCCD disable write; false if not possible. */
    public boolean stopNotify(BleDevice bleDevice, String serviceUuid, String characteristicUuid) {
        Conn c = conn(bleDevice);
        BluetoothGatt g = c == null || !c.connected || c.closed ? null : c.gatt;
        BluetoothGattCharacteristic ch = find(g, serviceUuid, characteristicUuid);
        if (ch == null) return false;
        c.notifyCallbacks.remove(ch.getUuid());
        boolean ok;
        try {
            ok = g.setCharacteristicNotification(ch, false);
        } catch (RuntimeException e) {
            return false;
        }
        if (ok) main(() -> c.enqueue(c.new NotifyOp(serviceUuid, characteristicUuid, null, false)));
        return ok;
    }

    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data, BleWriteCallback callback) {
        Conn c = conn(bleDevice);
        byte[][] packets = data == null ? new byte[0][] : split(data);
        main(() -> {
            if (packets.length == 0) {
                if (callback != null) callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "data is empty"));
            } else if (c == null || !c.connected || c.closed) {
                if (callback != null) callback.onWriteFailure(notConnected());
            } else {
                c.enqueue(c.new WriteOp(serviceUuid, characteristicUuid, packets, callback));
            }
        });
    }

    // ---- helpers ----

    private Conn conn(BleDevice d) {
        return d == null || d.getMac() == null ? null : conns.get(d.getMac());
    }

    private static BleException notConnected() {
        return new BleException(BleException.ERROR_CODE_OTHER, "device not connected");
    }

    private static byte[][] split(byte[] data) {
        byte[][] packets = new byte[(data.length + PACKET_SIZE - 1) / PACKET_SIZE][];
        for (int i = 0; i < packets.length; i++) {
            packets[i] = Arrays.copyOfRange(data, i * PACKET_SIZE, Math.min(data.length, (i + 1) * PACKET_SIZE));
        }
        return packets;
    }

    private static BluetoothGattCharacteristic find(BluetoothGatt g, String serviceUuid, String characteristicUuid) {
        if (g == null || serviceUuid == null || characteristicUuid == null) return null;
        try {
            BluetoothGattService s = g.getService(UUID.fromString(serviceUuid));
            return s == null ? null : s.getCharacteristic(UUID.fromString(characteristicUuid));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private Handler handler() {
        Looper main = Looper.getMainLooper();
        Handler h = handler;
        if (h == null || h.getLooper() != main) handler = h = new Handler(main);
        return h;
    }

    /** Runs now when already on the main thread, otherwise posts to it. */
    private void main(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else handler().post(r);
    }

    private void log(String msg) {
        if (logEnabled) Log.d("FastBle", msg);
    }

    /** One GATT operation of the per-device queue; finished by the matching GATT callback. */
    private abstract static class Op {
        UUID characteristic;
        boolean descriptorWrite;

        /** Starts the operation; returns null when started, else the failure. */
        abstract BleException start();

        abstract void complete(int status);

        abstract void fail(BleException e);
    }

    /** One device's GATT, its callbacks and its operation queue. */
    private final class Conn {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new ConcurrentHashMap<>();
        final ArrayDeque<Op> queue = new ArrayDeque<>();
        volatile BluetoothGatt gatt;
        volatile boolean connected;
        volatile boolean closed;
        volatile int attempt;
        int retriesLeft = reConnectCount;
        Op current;

        final Runnable connectTimeout = () -> {
            if (!connected && !closed) connectFailed(new BleException(BleException.ERROR_CODE_TIMEOUT, "connect timeout"));
        };
        final Runnable opTimeout = () -> {
            Op op = current;
            if (op == null) return;
            current = null;
            op.fail(new BleException(BleException.ERROR_CODE_TIMEOUT, "operation timeout"));
            next();
        };

        Conn(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void open() {
            int id = ++attempt;
            BluetoothGatt g = null;
            try {
                g = device.getDevice().connectGatt(context, rule.isAutoConnect(), new GattEvents(id), BluetoothDevice.TRANSPORT_LE);
            } catch (RuntimeException e) {
                log("connectGatt failed: " + e);
            }
            gatt = g;
            if (g == null) {
                main(() -> {
                    if (!closed && id == attempt) connectFailed(new BleException(BleException.ERROR_CODE_OTHER, "connectGatt failed"));
                });
            } else if (connectOverTime > 0) {
                handler().removeCallbacks(connectTimeout);
                handler().postDelayed(connectTimeout, connectOverTime);
            }
        }

        void onConnectionState(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!connected && !g.discoverServices()) {
                    connectFailed(new BleException(BleException.ERROR_CODE_GATT, "discoverServices failed"));
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                if (connected) {
                    shutdown();
                    callback.onDisConnected(false, device, g, status);
                } else {
                    connectFailed(new BleException(BleException.ERROR_CODE_GATT, "connect failed, gatt status " + status));
                }
            }
        }

        void onServicesDiscovered(BluetoothGatt g, int status) {
            if (connected) return;
            handler().removeCallbacks(connectTimeout);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connected = true;
                callback.onConnectSuccess(device, g, status);
            } else {
                connectFailed(new BleException(BleException.ERROR_CODE_GATT, "service discovery failed, gatt status " + status));
            }
        }

        /** Closes this attempt's GATT; retries while reconnects are left, else reports onConnectFail. */
        void connectFailed(BleException e) {
            handler().removeCallbacks(connectTimeout);
            closeGatt();
            if (retriesLeft > 0) {
                retriesLeft--;
                attempt++; // late events from the failed attempt are ignored
                // Retries start after a fixed 100 ms here; FastBle waits its reconnect interval,
                // 5000 ms unless set.
                handler().postDelayed(() -> {
                    if (!closed) open();
                }, 100);
                return;
            }
            shutdown();
            callback.onConnectFail(device, e);
        }

        /** Main thread only: closes the GATT, forgets the device, fails queued operations. No callback. */
        void shutdown() {
            closed = true;
            connected = false;
            conns.remove(device.getMac(), this);
            handler().removeCallbacks(connectTimeout);
            handler().removeCallbacks(opTimeout);
            closeGatt();
            notifyCallbacks.clear();
            List<Op> pending = new ArrayList<>();
            if (current != null) pending.add(current);
            pending.addAll(queue);
            current = null;
            queue.clear();
            for (Op op : pending) op.fail(notConnected());
        }

        void closeGatt() {
            BluetoothGatt g = gatt;
            gatt = null;
            if (g == null) return;
            try {
                g.disconnect();
                g.close();
            } catch (RuntimeException e) {
                log("close failed: " + e);
            }
        }

        void enqueue(Op op) {
            if (closed) {
                op.fail(notConnected());
                return;
            }
            queue.add(op);
            next();
        }

        /** Starts queued operations until one is in flight. Safe against re-entry from callbacks. */
        void next() {
            while (current == null && !queue.isEmpty() && !closed) {
                Op op = queue.poll();
                BleException e = op.start();
                if (e == null) {
                    current = op;
                    if (operateTimeout > 0) handler().postDelayed(opTimeout, operateTimeout);
                } else {
                    op.fail(e);
                }
            }
        }

        void onOperationDone(UUID characteristic, boolean descriptorWrite, int status) {
            Op op = current;
            if (op == null || op.descriptorWrite != descriptorWrite
                    || (characteristic != null && !characteristic.equals(op.characteristic))) {
                return; // not ours, e.g. a write the app made on the gatt directly
            }
            current = null;
            handler().removeCallbacks(opTimeout);
            op.complete(status);
            next();
        }

        final class WriteOp extends Op {
            final String serviceUuid, characteristicUuid;
            final byte[][] packets;
            final BleWriteCallback cb;
            int index;

            WriteOp(String serviceUuid, String characteristicUuid, byte[][] packets, BleWriteCallback cb) {
                this.serviceUuid = serviceUuid;
                this.characteristicUuid = characteristicUuid;
                this.packets = packets;
                this.cb = cb;
            }

            @Override
            @SuppressWarnings("deprecation")
            BleException start() {
                BluetoothGatt g = gatt;
                BluetoothGattCharacteristic ch = find(g, serviceUuid, characteristicUuid);
                if (ch == null) return new BleException(BleException.ERROR_CODE_OTHER, "characteristic not found: " + characteristicUuid);
                characteristic = ch.getUuid();
                ch.setValue(packets[index]);
                return g.writeCharacteristic(ch) ? null
                        : new BleException(BleException.ERROR_CODE_OTHER, "writeCharacteristic returned false");
            }

            @Override
            void complete(int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(new BleException(BleException.ERROR_CODE_GATT, "write failed, gatt status " + status));
                    return;
                }
                int done = index++;
                if (index < packets.length) queue.addFirst(this); // next packet goes before later writes
                if (cb != null) cb.onWriteSuccess(done + 1, packets.length, packets[done]);
            }

            @Override
            void fail(BleException e) {
                if (cb != null) cb.onWriteFailure(e);
            }
        }

        final class NotifyOp extends Op {
            final String serviceUuid, characteristicUuid;
            final BleNotifyCallback cb;
            final boolean enable;

            NotifyOp(String serviceUuid, String characteristicUuid, BleNotifyCallback cb, boolean enable) {
                this.serviceUuid = serviceUuid;
                this.characteristicUuid = characteristicUuid;
                this.cb = cb;
                this.enable = enable;
                this.descriptorWrite = true;
            }

            @Override
            @SuppressWarnings("deprecation")
            BleException start() {
                BluetoothGatt g = gatt;
                BluetoothGattCharacteristic ch = find(g, serviceUuid, characteristicUuid);
                if (ch == null) return new BleException(BleException.ERROR_CODE_OTHER, "characteristic not found: " + characteristicUuid);
                characteristic = ch.getUuid();
                if (!g.setCharacteristicNotification(ch, enable)) {
                    return new BleException(BleException.ERROR_CODE_OTHER, "setCharacteristicNotification failed");
                }
                BluetoothGattDescriptor d = ch.getDescriptor(CCCD);
                if (d == null) return new BleException(BleException.ERROR_CODE_OTHER, "descriptor 0x2902 not found");
                d.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                if (enable && cb != null) notifyCallbacks.put(characteristic, cb);
                return g.writeDescriptor(d) ? null
                        : new BleException(BleException.ERROR_CODE_OTHER, "writeDescriptor returned false");
            }

            @Override
            void complete(int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(new BleException(BleException.ERROR_CODE_GATT, "descriptor write failed, gatt status " + status));
                } else if (enable && cb != null) {
                    cb.onNotifySuccess();
                }
            }

            @Override
            void fail(BleException e) {
                if (!enable || cb == null) return;
                if (characteristic != null) notifyCallbacks.remove(characteristic, cb);
                cb.onNotifyFailure(e);
            }
        }

        /** Receives one connection attempt's GATT events (binder thread) and moves them to the main thread. */
        final class GattEvents extends BluetoothGattCallback {
            final int id;

            GattEvents(int id) {
                this.id = id;
            }

            private void post(Runnable r) {
                main(() -> {
                    if (!closed && id == attempt) r.run();
                });
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                post(() -> onConnectionState(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                post(() -> Conn.this.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                UUID uuid = ch == null ? null : ch.getUuid();
                post(() -> onOperationDone(uuid, false, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                UUID uuid = d == null || d.getCharacteristic() == null ? null : d.getCharacteristic().getUuid();
                post(() -> onOperationDone(uuid, true, status));
            }

            // API 33+ calls only this form (its default would call the 2-argument one; not
            // calling super keeps each change delivered once). Older APIs call only the 2-argument one.
            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
                changed(ch, value);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
                changed(ch, ch == null ? null : ch.getValue());
            }

            private void changed(BluetoothGattCharacteristic ch, byte[] value) {
                if (ch == null) return;
                UUID uuid = ch.getUuid();
                byte[] copy = value == null ? new byte[0] : value.clone();
                post(() -> {
                    BleNotifyCallback cb = notifyCallbacks.get(uuid);
                    if (cb != null) cb.onCharacteristicChanged(copy);
                });
            }
        }
    }
}
