/*
 * Stand-in for the file-share framework's device found on the network: its name and its address
 * (on this host the host:port a receiver listens at).
 */
package com.sec.android.allshare;

public class Device {
    public enum DeviceType {
        DEVICE_FILERECEIVER
    }

    public enum DeviceDomain {
        MY_DEVICE,
        LOCAL_NETWORK
    }

    private final String name;
    private final String address;

    protected Device(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getIPAdress() {
        return address;
    }

    /** Every device found lies on the local network: this device does not find itself. */
    public DeviceDomain getDeviceDomain() {
        return DeviceDomain.LOCAL_NETWORK;
    }
}
