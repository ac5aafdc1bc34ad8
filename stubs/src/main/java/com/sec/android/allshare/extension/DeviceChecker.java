/*
 * Stand-in for the file-share framework's ARP lookup: this host has no ARP table, so the MAC of an
 * address is the one its receiver announced to the device finder.
 */
package com.sec.android.allshare.extension;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceChecker {
    private static final Map<String, String> macs = new ConcurrentHashMap<>();

    public static void announce(String address, String mac) {
        macs.put(address, mac);
    }

    public static String getMacAddrFromArpTable(String address) {
        return macs.get(address);
    }
}
