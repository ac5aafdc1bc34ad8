/*
 * Stand-in for the file-share framework's service provider: it holds the device finder.
 */
package com.sec.android.allshare;

public class ServiceProvider {
    private final DeviceFinder deviceFinder = new DeviceFinder();

    public DeviceFinder getDeviceFinder() {
        return deviceFinder;
    }
}
