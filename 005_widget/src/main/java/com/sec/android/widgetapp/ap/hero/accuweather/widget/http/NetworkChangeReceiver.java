/*
 * Receives connectivity-change broadcasts and calls a single registered listener when the reported
 * network is Wi-Fi and has reached the CONNECTED state. Other actions, network types and states
 * are ignored, and nothing is forwarded until setNwChangeListener is called.
 */
package com.sec.android.widgetapp.ap.hero.accuweather.widget.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private INetworkChangeLinster nwChangeListener;

    public interface INetworkChangeLinster {
        public void onWifiConnected();
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            NetworkInfo.State state = info.getState();
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                if (state.equals(NetworkInfo.State.CONNECTED) && nwChangeListener != null) {
                    nwChangeListener.onWifiConnected();
                }
            }
        }
    }

    /**
     * Replaces any earlier listener; passing null stops further callbacks.
     */
    public void setNwChangeListener(INetworkChangeLinster nwChangeListener) {
        this.nwChangeListener = nwChangeListener;
    }

}
