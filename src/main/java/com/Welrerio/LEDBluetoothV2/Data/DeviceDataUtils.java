/*
 * Static helpers that tie scanned LedDeviceInfo objects to stored GroupDevice and GroupInfo
 * records, and each call builds its own DAO from the given Context. Device records are keyed by
 * the device address, which becomes the GroupDevice uniID. A device belongs to a group through its
 * groupUniID. The save helpers look up the record, build one from the scan when it is absent,
 * update fields and save. groupDevices turns a scan list into display groups and places unmatched
 * devices in a trailing catch-all group.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.Context;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.database.BaseDao;

import java.util.ArrayList;
import java.util.UUID;

public class DeviceDataUtils {

    /**
     * Does nothing when no record exists. Otherwise the record is kept, but its group link is
     * cleared to null.
     */
    public static void unbindDevice(String uniID, Context context) {
        GroupDeviceDao dao = new GroupDeviceDao(context);
        GroupDevice gDev = dao.findByUniID(uniID);
        if (gDev != null) {
            gDev.setGroupUniID(null);
            dao.save(gDev);
        }
    }

    /**
     * Deletes the group row first, then clears the link on every device that pointed to it and
     * saves them in one saveAll call. The devices themselves stay stored.
     */
    public static void clearGroupDevices(String groupUniID, Context context) {
        BaseDao<GroupInfo> dao = new GroupInfoDao(context);
        GroupDeviceDao gDao = new GroupDeviceDao(context);
        dao.deleteById(groupUniID);
        ArrayList<GroupDevice> gDevs = gDao.findByGroupUniID(groupUniID);
        for (GroupDevice gd : gDevs) {
            gd.setGroupUniID(null);
        }
        gDao.saveAll(gDevs);
    }

    /**
     * The group link is set from the scan's model value, and the broadcast name goes into
     * localName. Both overwrite whatever the stored record held.
     */
    public static void saveDeviceInfo(LedDeviceInfo scanResult, Context context) {
        GroupDeviceDao dao = new GroupDeviceDao(context);
        GroupDevice gDev = dao.findByUniID(scanResult.getAddress());
        if (gDev == null) {
            gDev = buildDeviceRecord(scanResult.getAddress(), scanResult);
        }
        gDev.setDeviceName(scanResult.getName());
        gDev.setDeviceType(scanResult.getDeviceType());
        gDev.setGroupUniID(scanResult.getModel());
        gDev.setLedVersionNum(scanResult.getProtocolVersion());
        gDev.setLocalName(scanResult.getBroadcastName());
        dao.save(gDev);
    }

    public static void saveDeviceName(LedDeviceInfo scanResult, String deviceName, Context context) {
        GroupDeviceDao dao = new GroupDeviceDao(context);
        GroupDevice device = dao.findByUniID(scanResult.getAddress());
        if (device == null) {
            device = buildDeviceRecord(scanResult.getAddress(), scanResult);
        }
        device.setDeviceName(deviceName);
        dao.save(device);
    }

    /**
     * When the group already has four or more members, only the first member missing from
     * checkedDevices is unlinked, with groupUniID set to empty text, before the scanned device
     * joins. Example: with members A, B, C and D and checked B, C, D and E, A is unlinked and E is
     * added, leaving four. With fewer than four members nobody is removed.
     */
    public static void assignDeviceToGroup(LedDeviceInfo scanResult, ArrayList<String> checkedDevices, String groupUniID, Context context) {
        GroupDeviceDao dao = new GroupDeviceDao(context);
        ArrayList<GroupDevice> gDevs = dao.findByGroupUniID(groupUniID);
        if (gDevs.size() >= 4) {
            for (GroupDevice gd : gDevs) {
                if (!checkedDevices.contains(gd.getUniID())) {
                    // 表示该设备被取消选中
                    gd.setGroupUniID("");
                    dao.save(gd);
                    break;
                }
            }
        }
        GroupDevice gDev = dao.findByUniID(scanResult.getAddress());
        if (gDev == null) {
            gDev = buildDeviceRecord(scanResult.getAddress(), scanResult);
        }
        gDev.setGroupUniID(groupUniID);
        dao.save(gDev);
    }

    public static void updateDeviceRecord(GroupDevice device, String localName, Context context) {

        BaseDao<GroupDevice> dao = new GroupDeviceDao(context);
        device.setLocalName(localName);
        dao.save(device);
    }

    public static void saveGroupName(GroupInfo group, String groupName, Context context) {
        BaseDao<GroupInfo> dao = new GroupInfoDao(context);
        group.setGroupName(groupName);
        dao.save(group);
    }


    public static GroupInfo createGroup(String name, Context context) {

        BaseDao<GroupInfo> dao = new GroupInfoDao(context);
        GroupInfo gi = new GroupInfo();
        gi.setUniID(UUID.randomUUID().toString());
        gi.setGroupName(name);
        gi.setImageName("");
        gi.setDeviceType(0);
        dao.save(gi);
        return gi;
    }


    /**
     * localName is not set here. saveDeviceInfo sets it afterwards, while saveDeviceName and
     * assignDeviceToGroup do not.
     */
    private static GroupDevice buildDeviceRecord(String addr, LedDeviceInfo scanResult) {
        GroupDevice device = new GroupDevice();
        device.setDeviceName(scanResult.getName());
        device.setDeviceType(scanResult.getDeviceType());
        device.setGroupUniID(scanResult.getModel());
        device.setUniID(scanResult.getAddress());
        device.setLedVersionNum(scanResult.getProtocolVersion());
        return device;
    }


    /**
     * Loads all stored groups, then puts each scanned device into the group its stored record
     * points to, matching ids while ignoring case. Devices with no record, or with a link that
     * matches no group, go to a new catch-all group appended last. The returned list therefore
     * always has at least one entry, and devices are appended to each group's own list.
     */
    public static ArrayList<GroupInfo> groupDevices(ArrayList<LedDeviceInfo> devices, Context context) {


        GroupInfoDao giDao = new GroupInfoDao(context);
        GroupDeviceDao gdDao = new GroupDeviceDao(context);
        // 加载所有的分组信息
        ArrayList<GroupInfo> groups = giDao.findAll();
        // 将所有的设备备案现有的分组中


        // 没有被分组的设备
        ArrayList<LedDeviceInfo> ungroups = new ArrayList<>();

        for (LedDeviceInfo scanResult : devices) {

            GroupDevice gDev = gdDao.findByUniID(scanResult.getAddress());
            if (gDev != null) {
                String groupUniID = gDev.getGroupUniID();

                GroupInfo group = findGroupById(groupUniID, groups);
                if (group != null) {
                    group.getDevices().add(scanResult);
                    continue;
                }
            }
            ungroups.add(scanResult);
        }

        GroupInfo diffGroup = createDefaultGroup();
        // 将没有被分组的设备放到其他分组中

        for (LedDeviceInfo ud : ungroups) {
            diffGroup.getDevices().add(ud);
        }
        groups.add(diffGroup);
        return groups;

    }

    /**
     * The catch-all group is disabled and expanded, and it is never saved.
     */
    private static GroupInfo createDefaultGroup() {
        GroupInfo diffGroup = new GroupInfo();
        diffGroup.setUniID("");
        diffGroup.setGroupName("");
        diffGroup.setImageName("");
        diffGroup.setDeviceType(0);
        diffGroup.setEnabled(false);
        diffGroup.setExpanded(true);
        return diffGroup;
    }

    /**
     * A null address returns null without opening the DAO. Otherwise the method returns the lookup
     * result, which is null for an unknown address.
     */
    public static GroupDevice findDevice(String address, Context context) {

        GroupDevice device = null;
        if (address == null) {
            return device;
        }
        GroupDeviceDao dao = new GroupDeviceDao(context);
        GroupDevice dev = dao.findByUniID(address);
        return dev;
    }

    /**
     * Scans the list and returns the first group whose uniID equals the id ignoring case. A null
     * id matches nothing, since equalsIgnoreCase returns false for null.
     */
    private static GroupInfo findGroupById(String groupUniID, ArrayList<GroupInfo> groups) {
        GroupInfo findGroup = null;
        for (GroupInfo gi : groups) {
            if (gi.getUniID().equalsIgnoreCase(groupUniID)) {
                findGroup = gi;
                break;
            }
        }
        return findGroup;
    }

    /**
     * Ids with no stored record are skipped, so the result can be shorter than the input. Input
     * order is kept. The stored device type is put back into deviceType, mirroring how it is saved.
     */
    public static ArrayList<LedDeviceInfo> loadDeviceInfos(ArrayList<String> deviceUuids, Context context) {
        ArrayList<LedDeviceInfo> result = new ArrayList<>();
        GroupDeviceDao gDao = new GroupDeviceDao(context);
        for (String uuid : deviceUuids) {
            GroupDevice dev = gDao.findByUniID(uuid);
            if (dev != null) {
                LedDeviceInfo scanResult = new LedDeviceInfo();
                scanResult.setName(dev.getDeviceName());
                scanResult.setDeviceType(dev.getDeviceType());
                scanResult.setProtocolVersion(dev.getLedVersionNum());
                scanResult.setBroadcastName(dev.getLocalName());
                scanResult.setAddress(dev.getUniID());
                result.add(scanResult);
            }
        }
        return result;
    }

}
