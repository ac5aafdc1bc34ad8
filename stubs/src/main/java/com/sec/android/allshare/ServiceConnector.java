/*
 * Stand-in for the file-share framework's connector: a new provider is handed to the listener
 * later on the main thread, not inside the call.
 */
package com.sec.android.allshare;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ServiceConnector {
    public enum ServiceState {
        ENABLED
    }

    public interface IServiceConnectEventListener {
        void onCreated(ServiceProvider provider, ServiceState state);

        void onDeleted(ServiceProvider provider);
    }

    public static void createServiceProvider(Context context, IServiceConnectEventListener listener) {
        ServiceProvider provider = new ServiceProvider();
        new Handler(Looper.getMainLooper()).post(() -> listener.onCreated(provider, ServiceState.ENABLED));
    }

    /** Stops the provider's finder; null is allowed and does nothing. */
    public static void deleteServiceProvider(ServiceProvider provider) {
        if (provider != null) {
            provider.getDeviceFinder().setDeviceFinderEventListener(Device.DeviceType.DEVICE_FILERECEIVER, null);
        }
    }
}
