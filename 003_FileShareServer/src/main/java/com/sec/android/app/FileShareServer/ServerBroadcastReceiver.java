/*
 * Reacts to two system broadcasts. When a Wi-Fi P2P connection change reports a connected network,
 * it starts the file-share service through its action intent. After boot, it clears the stored
 * database table and resets two preference counters: the inbound id to 1000 and the notification
 * count to 0.
 */
package com.sec.android.app.FileShareServer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.secutil.Log;

public class ServerBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "[FileShare][Server]";
	private static final String TAGClass = "ServerBroadcastReceiver : ";

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		Log.d(TAG, TAGClass + action);

		if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {

			NetworkInfo netInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

			Log.d(TAG, TAGClass + netInfo.getDetailedState());

			// Only the connected state starts the service; every other detailed state is just
			// logged.
			if (netInfo.isConnected()) {
				Intent it = new Intent("com.sec.android.app.FileShareServer.SERVICE_START");
				it.setClass(context, ServerService.class);
				context.startService(it);
			}
		} else if (action.equals("android.intent.action.BOOT_COMPLETED")) {
			DbAdapter db = new DbAdapter(context);
			try {
				db.open();
				db.clearDbTable();
				db.close();
			} catch (Exception e) {
				Log.e(TAG, TAGClass + " exception " + e);
			} finally {
				// Runs in finally, so both counters are reset even when opening or clearing the
				// database throws.
				SharedPreferences sp_id = context.getSharedPreferences("inboundIdPref", Context.MODE_PRIVATE);
				SharedPreferences.Editor editId = sp_id.edit();

				editId.putInt("InboundId", 1000);
				editId.commit();

				SharedPreferences sp_noti = context.getSharedPreferences("notiCntPref", Context.MODE_PRIVATE);
				SharedPreferences.Editor editNotiCnt = sp_noti.edit();

				editNotiCnt.putInt("notiCnt", 0);
				editNotiCnt.commit();
			}
		}
	}
}
