/*
 * Keeps two in-memory maps of devices, one accepted and one rejected, each keyed by MAC string
 * plus device name and mirrored into its own SharedPreferences file. Adding a device updates its
 * map, rewrites the whole file and broadcasts a refresh intent. Removing takes a "*--*"-terminated
 * list of keys and rewrites the file without a broadcast. loadPreference refills both maps from
 * files read through another package's context, so the check methods only see stored devices once
 * it has run. Each stored entry packs mac, ip, name and port into one string separated by "*--*".
 */
package com.sec.android.nearby.mediaserver.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.secutil.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AccessDeviceList {

    /**
     * Holds four strings that default to empty. The constructor order is mac, ip, name, port,
     * which differs from the field order, so swapping arguments would silently swap the stored
     * values.
     */
    public static class DeviceInfo {
        private String mMac = "";
        private String mName = "";
        private String mIp = "";
        private String mPort = "";

        public DeviceInfo(String macAddr, String ipAddr, String nameValue,
                String portValue) {
            setMac(macAddr);
            setName(nameValue);
            setIp(ipAddr);
            setPort(portValue);
        }

        public String getMac() {
            return mMac;
        }

        public void setMac(String mMac) {
            this.mMac = mMac;
        }

        public String getName() {
            return mName;
        }

        public void setName(String mName) {
            this.mName = mName;
        }

        public String getIp() {
            return mIp;
        }

        public void setIp(String mIp) {
            this.mIp = mIp;
        }

        public String getPort() {
            return mPort;
        }

        public void setPort(String mPort) {
            this.mPort = mPort;
        }
    }

    private Context mContext = null;
    /**
     * Keys are getMac() + getName() with no separator; for example, mac "AA:BB" and name "TV" give
     * "AA:BBTV". Callers of the check methods must build keys the same way.
     */
    private HashMap<String, DeviceInfo> mAcceptList = new HashMap<String, DeviceInfo>();
    private HashMap<String, DeviceInfo> mRejectList = new HashMap<String, DeviceInfo>();

    public AccessDeviceList(Context context) {
        mContext = context;
    }

    public void addAcceptedDevice(DeviceInfo device) {
        // A device with the same key replaces its earlier entry rather than adding a second one.
        String key = device.getMac() + device.getName();
        mAcceptList.put(key, device);
        // The file is saved before the broadcast, so a listener that reloads on the intent sees
        // the new entry.
        saveDeviceList(mAcceptList, "AllshareAcceptList");
        broadcastRefreshToActivity(true);
    }

    public void addRejectedDevice(DeviceInfo device) {
        String key = device.getMac() + device.getName();
        mRejectList.put(key, device);
        saveDeviceList(mRejectList, "AllshareRejectList");
        broadcastRefreshToActivity(false);
    }

    /**
     * Each key must be followed by "*--*". For example, "k1*--*k2*--*" removes k1 and k2, but
     * "k1*--*k2" removes only k1, because text after the last separator is ignored.
     */
    public void removeAcceptList(String list) {
        ArrayList<String> deleteItemKey = new ArrayList<String>();
        while (list.contains("*--*")) {
            String temp = list.substring(0, list.indexOf("*--*"));
            deleteItemKey.add(temp);
            // When the separator ends the string, the list becomes empty and the loop stops.
            if (list.length() != (list.indexOf("*--*") + "*--*".length())) {
                list = list.substring(list.indexOf("*--*") + "*--*".length());
            } else {
                list = "";
            }
            Log.i("AllShareDMS", "AccessDeviceList: Accept List delete:" + temp);
        }

        // A key that is absent is logged and skipped, and the remaining keys are still processed.
        for (String str : deleteItemKey) {
            if (mAcceptList.containsKey(str)) {
                mAcceptList.remove(str);
            } else {
                Log.e("AllShareDMS",
                        "AccessDeviceList: removeAcceptList: No Matching Key"
                                + str);
            }
        }
        // The file is rewritten even when nothing matched, and unlike the add methods no refresh
        // broadcast is sent.
        saveDeviceList(mAcceptList, "AllshareAcceptList");
    }

    public void removeRejectList(String list) {
        ArrayList<String> deleteItemKey = new ArrayList<String>();
        while (list.contains("*--*")) {
            String temp = list.substring(0, list.indexOf("*--*"));
            deleteItemKey.add(temp);
            if (list.length() != (list.indexOf("*--*") + "*--*".length())) {
                list = list.substring(list.indexOf("*--*") + "*--*".length());
            } else {
                list = "";
            }
            Log.i("AllShareDMS", "AccessDeviceList: Reject List delete:" + temp);
        }

        for (String str : deleteItemKey) {
            if (mRejectList.containsKey(str)) {
                mRejectList.remove(str);
            } else {
                Log.e("AllShareDMS",
                        "AccessDeviceList: removeRejectList: No Matching Key"
                                + str);
            }
        }
        saveDeviceList(mRejectList, "AllshareRejectList");
    }

    private void broadcastRefreshToActivity(boolean isAcceptedList) {
        Intent refreshIntent = new Intent(
                "com.sec.android.nearby.mediaserver.REFRESH_DEVICE_LIST");
        // The LIST extra is true for the accepted list and false for the rejected list.
        refreshIntent.putExtra("LIST", isAcceptedList);
        mContext.sendBroadcast(refreshIntent);
    }

    public boolean checkAcceptedList(String key) {
        if (mAcceptList != null && mAcceptList.containsKey(key)) {
            return true;
        }
        return false;
    }

    public boolean checkRejectedList(String key) {
        if (mRejectList != null && mRejectList.containsKey(key)) {
            return true;
        }
        return false;
    }

    /**
     * Each load clears its map first, so afterwards the maps hold exactly what is stored in the
     * files.
     */
    public void loadPreference() {
        loadDeviceList(mAcceptList, "AllshareAcceptList");
        loadDeviceList(mRejectList, "AllshareRejectList");
    }

    private void saveDeviceList(HashMap<String, DeviceInfo> deviceList, String prefName) {
        Log.i("AllShareDMS", "AccessDeviceList: saveDeviceList " + prefName);
        SharedPreferences preference = mContext.getSharedPreferences(prefName,
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = preference.edit();
        // Clearing first drops stale device_N keys left by a longer earlier list. Entries are then
        // renumbered from 0 to size-1 in HashMap iteration order, and list_num records the count.
        edit.clear();

        edit.putInt("list_num", deviceList.size());
        Set<Map.Entry<String, DeviceInfo>> set = deviceList.entrySet();
        Iterator<Map.Entry<String, DeviceInfo>> keys = set.iterator();

        int count = 0;
        DeviceInfo device;
        while (keys.hasNext()) {
            device = (keys.next()).getValue();
            String deviceTemp = device.getMac() + "*--*" + device.getIp() + "*--*"
                    + device.getName() + "*--*" + device.getPort();
            edit.putString("device_" + count, deviceTemp);
            count++;
        }
        // commit writes synchronously, so the file is updated before the caller's broadcast goes
        // out.
        edit.commit();
    }

    private void loadDeviceList(HashMap<String, DeviceInfo> deviceList, String prefName) {
        Log.i("AllShareDMS", "AccessDeviceList: LoadDeviceList " + prefName);
        String mac, ip, name, port;
        int count;
        Context packageContext = null;
        try {
            // The map is cleared before the package lookup, so if the lookup fails the map stays
            // empty.
            deviceList.clear();
            // Loading reads the preference files of the named package through its context, while
            // saving writes through mContext.
            packageContext = mContext.createPackageContext(
                    "com.sec.android.nearby.mediaserver", 0);
            SharedPreferences pref_device = packageContext
                    .getSharedPreferences(prefName,
                            Context.MODE_MULTI_PROCESS);

            count = pref_device.getInt("list_num", 0);
            // With no stored count the method returns, leaving the map empty.
            if (count == 0) {
                return;
            }
            for (int n = 0; n < count; n++) {
                String deviceTemp = pref_device.getString("device_" + n, "");

                // A missing device_N entry reads as empty and is skipped.
                if (deviceTemp.equals("")) {
                    continue;
                }

                // mac*--*ip*--*name*--*port
                mac = "";
                ip = "";
                name = "";

                int index;
                // Each of the first three fields is cut at the next separator. If a field is
                // empty, meaning the separator is at index 0, only the separator is dropped and
                // the field stays "". With too few separators the leftover text becomes the port;
                // for example, "AA*--*TV" gives mac AA, ip "", name "" and port "TV".
                if (deviceTemp.contains("*--*")) {
                    index = deviceTemp.indexOf("*--*");
                    if (index > 0) {
                        mac = deviceTemp.substring(0, index);
                        deviceTemp = deviceTemp.substring(deviceTemp
                                .indexOf("*--*") + "*--*".length());
                    } else {
                        Log.e("AllShareDMS",
                                "AccessDeviceList: no mac info:" + index);
                        deviceTemp = deviceTemp.substring("*--*".length());
                    }
                }

                if (deviceTemp != null && deviceTemp.contains("*--*")) {
                    index = deviceTemp.indexOf("*--*");
                    if (index > 0) {
                        ip = deviceTemp.substring(0, index);
                        deviceTemp = deviceTemp.substring(deviceTemp
                                .indexOf("*--*") + "*--*".length());
                    } else {
                        Log.e("AllShareDMS",
                                "AccessDeviceList: no name info:" + index);
                        deviceTemp = deviceTemp.substring("*--*".length());
                    }
                }

                if (deviceTemp != null && deviceTemp.contains("*--*")) {
                    index = deviceTemp.indexOf("*--*");
                    if (index > 0) {
                        name = deviceTemp.substring(0, index);
                        deviceTemp = deviceTemp.substring(deviceTemp
                                .indexOf("*--*") + "*--*".length());
                    } else {
                        Log.e("AllShareDMS",
                                "AccessDeviceList: no userAgent info:" + index);
                        deviceTemp = deviceTemp.substring("*--*".length());
                    }
                }

                // The port is whatever remains, including any further "*--*" if the entry had more
                // than four fields.
                port = deviceTemp;

                Log.i("AllShareDMS", "AccessDeviceList: LoadDevice: " + mac
                        + name);
                DeviceInfo deviceInfo = new DeviceInfo(mac, ip, name, port);
                // The key is rebuilt exactly as in the add methods, so lookups match entries that
                // were saved and then reloaded.
                deviceList.put((deviceInfo.getMac() + deviceInfo.getName()),
                        deviceInfo);
            }

        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, the error is logged and the map stays cleared.
            Log.e("AllShareDMS", "AccessDeviceList: loadDeviceList :" + e);
            e.printStackTrace();
        }
    }
}
