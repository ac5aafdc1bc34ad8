/*
 * Stand-in for the file-share framework's device finder: the receivers are those listening at the
 * host:port addresses that the system property fileshare.receivers lists (comma-separated).
 * refresh() asks each of them in the background (see FileShareDevice for the wire); the receivers
 * that answer become the devices, and those added or gone are told to the listener on the main
 * thread.
 */
package com.sec.android.allshare;

import android.os.Handler;
import android.os.Looper;

import com.sec.android.allshare.extension.DeviceChecker;
import com.sec.android.allshare.media.FileReceiver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceFinder {
    public interface IDeviceFinderEventListener {
        void onDeviceAdded(Device.DeviceType type, Device device, ERROR error);

        void onDeviceRemoved(Device.DeviceType type, Device device, ERROR error);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, FileReceiver> devices = new LinkedHashMap<>();
    private IDeviceFinderEventListener listener;

    public void setDeviceFinderEventListener(Device.DeviceType type, IDeviceFinderEventListener eventListener) {
        listener = eventListener;
    }

    public void refresh() {
        new Thread(() -> {
            Map<String, FileReceiver> found = new LinkedHashMap<>();
            for (String address : System.getProperty("fileshare.receivers", "").split(",")) {
                FileReceiver receiver = FileReceiver.ask(address.trim());
                if (receiver != null) {
                    found.put(receiver.getID(), receiver);
                }
            }
            main.post(() -> update(found));
        }, "DeviceFinder").start();
    }

    private void update(Map<String, FileReceiver> found) {
        for (FileReceiver gone : new ArrayList<>(devices.values())) {
            if (!found.containsKey(gone.getID())) {
                devices.remove(gone.getID());
                if (listener != null) {
                    listener.onDeviceRemoved(Device.DeviceType.DEVICE_FILERECEIVER, gone, ERROR.SUCCESS);
                }
            }
        }
        for (FileReceiver added : found.values()) {
            if (!devices.containsKey(added.getID())) {
                devices.put(added.getID(), added);
                DeviceChecker.announce(added.getIPAdress(), added.getMacAddress());
                if (listener != null) {
                    listener.onDeviceAdded(Device.DeviceType.DEVICE_FILERECEIVER, added, ERROR.SUCCESS);
                }
            }
        }
    }

    public ArrayList<Device> getDevices(Device.DeviceType type) {
        return new ArrayList<>(devices.values());
    }
}
