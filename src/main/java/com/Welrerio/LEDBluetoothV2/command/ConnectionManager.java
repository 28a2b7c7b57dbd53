/*
 * Keeps one shared registry of nearby Bluetooth LE devices and the client objects used to talk to
 * them, and tells observers when it changes. init replaces the singleton, closing the old one
 * first; startScan then fills deviceInfos and clients from advertisements, enriched from stored
 * device records, without connecting. Callers connect by MAC through connectDevice or
 * connectAllDevices, then write through the send methods, which reach only clients that report a
 * connected data service. Scanning, sending, closing and the lookups that loop over the maps hold
 * the static clientLock. Observers are notified on the UI thread, with no argument for a newly
 * scanned device and "adapter" for a state change.
 */
package com.Welrerio.LEDBluetoothV2.command;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.bytes.ByteUtils;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.Common.DeviceUtils;
import com.Welrerio.LEDBluetoothV2.Common.Logger;
import com.Welrerio.LEDBluetoothV2.Common.SettingsStore;
import com.Welrerio.LEDBluetoothV2.Data.DeviceDataUtils;
import com.Welrerio.LEDBluetoothV2.Data.GroupDevice;
import com.Welrerio.LEDBluetoothV2.task.BleDeviceClient;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;

public class ConnectionManager extends Observable {

    private static ConnectionManager instance;
    /**
     * Guards only the replacement inside init; getInstance reads without it and returns null until
     * init has run.
     */
    private static Object instanceLock = new Object();

    /**
     * 锁定clients等涉及数据并发的操作
     */
    private static Object clientLock = new Object();

    ConnectionManager self = this;
    private Context context;

    /**
     * Keyed by the MAC exactly as the scan reports it. LinkedHashMap keeps discovery order, which
     * getConnectedExcept passes on. Entries are added only in onScanning and dropped only when
     * close replaces the map.
     */
    private LinkedHashMap<String, BLEPeripheralClient> clients = new LinkedHashMap<>();
    /**
     * Holds the info built from the first advertisement seen for each MAC, under the same key as
     * clients.
     */
    private HashMap<String, LedDeviceInfo> deviceInfos = new HashMap<>();

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Set only in attach from a comma-separated setting; stays null when the flag is off or the
     * stored value is empty.
     */
    private ArrayList<String> savedMacs;

    /**
     * Records a failure across one connectAllDevices run and is reset to true before that method
     * returns.
     */
    private boolean connectSucceeded = true;

    /**
     * 重新初始化单例
     */
    public static ConnectionManager init(BluetoothAdapter bluetoothAdapter, Context context) {
        // Closing the old instance stops its scan, destroys the shared BleManager and drops its
        // maps before the new instance takes over.
        synchronized (instanceLock) {
            if (instance != null) {
                //回收原来的内部对象
                instance.close();
            }
            //生成新的单例
            instance = new ConnectionManager();
            instance.attach(bluetoothAdapter, context);
        }

        return instance;
    }

    public static ConnectionManager getInstance() {
        return instance;
    }

    /**
     * notifyEnabled acts as a one-shot flag: the first attach after it is set clears it and loads
     * the saved list, so a stored value "m1,m2" becomes savedMacs [m1, m2].
     */
    private void attach(BluetoothAdapter bluetoothAdapter, Context context) {
        this.context = context;
        this.bluetoothAdapter = bluetoothAdapter;
        if (SettingsStore.notifyEnabled) {
            SettingsStore.notifyEnabled = false;
            String mac = SettingsStore.peekInstance().getString("LAST_MAC_LIST", "");
            Log.e("macList", "mac = " + mac);
            if (!TextUtils.isEmpty(mac)) {
                List<String> macList = Arrays.asList(mac.split(","));
                savedMacs = new ArrayList<>(macList);
            }
        }
    }

    /**
     * The "adapter" argument lets observers tell a state change apart from the argument-less
     * notify sent for a newly scanned device.
     */
    private void notifyAdapterChanged() {
        setChanged();
        notifyObservers("adapter");
    }

    /**
     * Counts connected clients outside exceptionList plus the full size of exceptionList, whether
     * those are connected or not. Example: 3 other connected + 2 exceptions = 5 > 4, so the 3 are
     * closed; 2 + 2 = 4 closes nothing.
     */
    public void limitConnections(List<String> exceptionList) {
        ArrayList<String> connectedList = getConnectedExcept(exceptionList);
        if (connectedList.size() + exceptionList.size() > 4) {
            closeAll(exceptionList);
        }
    }

    /**
     * Synchronized on the instance and on clientLock so it cannot overlap a send or a scan
     * callback's map update. The maps are replaced by empty ones after BleManager.destroy(), so
     * only a new scan fills them again.
     */
    public synchronized void close() {
        Logger.debug("ConnectionManager close");
        synchronized (clientLock) {
            stopScan();

            if (clients != null) {
                BleManager.getInstance().destroy();

                clients = new LinkedHashMap<>();
                deviceInfos = new HashMap<>();
            }
        }
    }

    /**
     * 同步连接设备
     */
    public boolean connectDevice(String mac) {
        // Reads clients without clientLock. A MAC never seen by a scan has no client, so the
        // method returns false.
        BLEPeripheralClient client = clients.get(mac);
        if (client != null) {
            if (!client.isConnectedDataService()) {
                try {
                    // The boolean result of ConnectSynch is returned as is; any exception is
                    // logged and reported as false.
                    return client.ConnectSynch(App.getInstance(), 8000);
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                    return false;
                }
            } else {
                // Already connected: only refreshes the stored state and notifies observers.
                updateDeviceState(mac, LedDeviceInfo.DeviceState.STATE_CONNECTED);
                return true;
            }
        }
        return false;
    }

    //同步连接所有设备
    public boolean connectAllDevices(ArrayList<String> arrMacs) {
        // Every MAC is tried even after a failure, with a 200 ms sleep after each attempt. The
        // result is false if any attempt failed, e.g. [ok, fail, ok] gives false.
        for (String mac : arrMacs) {
            if(connectDevice(mac)){
                try { Thread.sleep(200); }catch (InterruptedException e){}
            }else{
                try { Thread.sleep(200); }catch (InterruptedException e){ e.printStackTrace(); }
                connectSucceeded = false;
            }
        }
        // Reading and then resetting the field keeps a failure in this call from affecting the
        // next call.
        boolean conStatus = connectSucceeded;
        connectSucceeded = true;
        return conStatus;
    }

    public boolean sendData(String mac, byte[] data) {
        synchronized (clientLock) {
            BLEPeripheralClient client = clients.get(mac);
            // Returns false without sending when the MAC has no client or its data service is not
            // connected.
            if ((client != null) && client.isConnectedDataService()) {
                client.sendData(data);
                return true;
            }
            return false;
        }
    }

    public boolean sendDataToAll(String arrMacs[], byte[] data) {
        boolean bRes = true;
        synchronized (clientLock) {
            // A missing or disconnected MAC makes the result false but does not stop the loop.
            // With 3 MACs and the second offline, the first and third still get data and the
            // result is false.
            for (String mac : arrMacs) {
                BLEPeripheralClient client = clients.get(mac);
                if ((client != null) && client.isConnectedDataService()) {
                    Logger.verboseWarn("SMB", "sendData:" + ByteUtils.bytesToHex(data));
                    client.sendData(data);
                } else {
                    bRes = false;
                }
            }
        }
        return bRes;
    }

    public boolean sendSplitDataToAll(String arrMacs[], byte[] data) {
        boolean bRes = true;
        synchronized (clientLock) {
            for (String mac : arrMacs) {
                BLEPeripheralClient client = clients.get(mac);
                if ((client != null) && client.isConnectedDataService()) {
                    // Devices with no stored info entry get a plain sendData write.
                    LedDeviceInfo deviceInfo = deviceInfos.get(mac);
                    if (deviceInfo != null) {
                        // || binds tighter than ?:, so LEDBLE and LEDShoe names split unless
                        // getDeviceType() is 21 with protocol below 7, and all other names split
                        // only when they start with LEDSpeaker. getDeviceType() holds the stored
                        // device type set in onScanning.
                        if (deviceInfo.getBroadcastName().startsWith("LEDBLE") ||
                                deviceInfo.getBroadcastName().startsWith("LEDShoe")
                                ? !(deviceInfo.getDeviceType() == 21 && deviceInfo.getProtocolVersion() < 7)
                                : deviceInfo.getBroadcastName().startsWith("LEDSpeaker")) {
                            // Example: a name starting "LEDShoe" with device type 21 and protocol
                            // 6 takes plain sendData, and the same with protocol 7 takes this
                            // split write. A name starting "LEDSpeaker" also splits, and any other
                            // name is sent plainly.
                            client.sendDataWithSpliteData(data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        } else {
                            client.sendData(data);
                        }
                        Logger.verboseWarn("SMB", "sendDataWithSpliteData:" + ByteUtils.bytesToHex(data));
                    } else {
                        Logger.verboseWarn("SMB", "sendDataWithSpliteData:" + ByteUtils.bytesToHex(data));
                        client.sendData(data);
                    }
                } else {
                    bRes = false;
                }
            }
        }
        return bRes;
    }

    /**
     * 依次连接列表中的设备
     */
    public void connectList(ArrayList<String> macList) {
        // Results are ignored and there is no pause between attempts, unlike connectAllDevices.
        for (String mac : macList) {
            this.connectDevice(mac);
        }
    }

    public void closeAll(List<String> skip) {
        synchronized (clientLock) {
            // Closed clients stay in clients under their MAC. skip is matched against exact MAC
            // strings.
            for (String mac : clients.keySet()) {
                BLEPeripheralClient client = clients.get(mac);

                if (client != null && !skip.contains(mac)) {
                    client.close();
                }
            }
        }
    }

    public Collection<LedDeviceInfo> getAllDeviceInfos() {
        // Returns a view backed by the current map, read without clientLock. After close replaces
        // the map, a view returned earlier still shows the old entries.
        return deviceInfos.values();
    }

    public BLEPeripheralClient getClient(String mac) {
        return clients.get(mac);
    }

    /**
     * Linear search that ignores case, unlike the exact-key lookups elsewhere, so a lower-case MAC
     * still finds an entry stored in upper case.
     */
    public LedDeviceInfo findDeviceInfoByMac(String mac) {
        synchronized (clientLock) {
            for (LedDeviceInfo info : deviceInfos.values()) {
                if (info.getAddress().equalsIgnoreCase(mac)) {
                    return info;
                }
            }
        }
        return null;
    }


    /**
     * The result follows the insertion order of clients, which is the order devices were first
     * scanned.
     */
    public ArrayList<String> getConnectedExcept(List<String> skip) {
        ArrayList<String> connected = new ArrayList<>();
        synchronized (clientLock) {
            for (String mac : clients.keySet()) {
                if (!skip.contains(mac)) {
                    BLEPeripheralClient client = clients.get(mac);
                    if (client != null && client.isConnectedDataService()) {
                        connected.add(mac);
                    }
                }
            }
        }
        return connected;
    }

    /**
     * Observers are notified on the UI thread even when mac has no info entry.
     */
    public void updateDeviceState(String mac, LedDeviceInfo.DeviceState deviceState) {
        LedDeviceInfo deviceInfo = deviceInfos.get(mac);
        if (deviceInfo != null) {
            deviceInfo.setState(deviceState);
        }
        App.runOnUiThread(() -> notifyAdapterChanged());
    }

    /**
     * 开始扫描
     */
    public void startScan() {

        //停止原来的扫描
        stopScan();

        // Each advertisement is handled in onScanning. Devices are only recorded here, not
        // connected.
        BleManager.getInstance().scan(new BleScanCallback() {
            // Sends no argument, which marks the addition of a new device rather than a state
            // change.
            private void notifyDevicesChanged() {
                ConnectionManager.this.setChanged();
                ConnectionManager.this.notifyObservers();
            }

            @Override
            public void onScanStarted(boolean success) {
                Log.e("scan","onScanStarted" );
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {

                // logEnabled is a one-shot flag that the first finished scan clears.
                if (SettingsStore.logEnabled) {
                    SettingsStore.logEnabled = false;
                    Log.e("onScanFinished", "isFirstConnect = false");
                }
            }

            @Override
            public void onScanning(BleDevice result) {
                String broadcastName = result.getName();
                // Advertisements without a name are skipped entirely, so such devices never get a
                // client.
                if (broadcastName == null) {
                    return;
                }

                String macBT = result.getMac();
                LedDeviceInfo deviceInfo = new LedDeviceInfo();
                deviceInfo.setAddress(macBT);
                deviceInfo.setBroadcastName(broadcastName);
                // A stored record fills in name, type, group id and protocol version. Without one,
                // these fields keep their defaults.
                GroupDevice groupDevice = DeviceDataUtils.findDevice(macBT, App.getInstance());
                if (groupDevice != null) {
                    deviceInfo.setName(groupDevice.getDeviceName());
                    deviceInfo.setDeviceType(groupDevice.getDeviceType());
                    deviceInfo.setModel(groupDevice.getGroupUniID());
                    deviceInfo.setProtocolVersion(groupDevice.getLedVersionNum());
                }
                synchronized (clientLock) {
                    // Only the first advertisement per MAC is stored. Later ones, even with a
                    // changed name, are ignored until close clears the maps.
                    if (!deviceInfos.containsKey(macBT)) {
                        deviceInfos.put(macBT, deviceInfo);
                        App.runOnUiThread(() -> notifyDevicesChanged());
                        //本地记录没有广播名时补上
                        if (groupDevice != null && (groupDevice.getLocalName() == null || groupDevice.getLocalName().isEmpty())) {
                            // Fills an empty local name in the stored record with this broadcast
                            // name.
                            DeviceDataUtils.updateDeviceRecord(groupDevice, deviceInfo.getBroadcastName(), App.getInstance());
                        }

                        //加入缓存列表，但不连接
                        if (!clients.containsKey(macBT)) {
                            // Unknown broadcast names get a BLEPeripheralClientTimer built from
                            // the raw device. Others get a BleDeviceClient, which is told whether
                            // the name is an LED one.
                            if (DeviceUtils.isUnknownDevice(broadcastName)) {
                                BLEPeripheralClientTimer client = new BLEPeripheralClientTimer(result.getDevice());
                                clients.put(macBT, client);
                            } else {
                                BleDeviceClient client = new BleDeviceClient(result, LedDeviceInfo.isLedBroadcastName(broadcastName));
                                clients.put(macBT, client);
                            }
                        }
                    }
                }
            }
        });
    }


    public void stopScan() {
        Log.e("ConnectionManager","stopScan" );
        BleManager mBleManager = BleManager.getInstance();
        // cancelScan is called only while a scan is running, so calling stopScan when idle just
        // logs.
        if (mBleManager.getScanState() == BleScanState.STATE_SCANNING) {
            mBleManager.cancelScan();
        }
    }

}
