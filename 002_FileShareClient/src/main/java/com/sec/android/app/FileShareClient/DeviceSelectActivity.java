/*
 * Lets the user pick Wi-Fi Direct peers for a share intent and hands the transfer to
 * ClientService. onCreate opens the system device picker, then starts and binds the service. The
 * picker result fills mP2pDeviceInfoList. startSending creates the outbound and finishes only when
 * both the list and the bound service are present. It is attempted after the bind request, after
 * the picker returns and when the service connects.
 */
package com.sec.android.app.FileShareClient;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.os.Bundle;
import android.os.IBinder;
import android.util.secutil.Log;

import java.util.ArrayList;

public class DeviceSelectActivity extends Activity {
	
	/**
	 * Request code passed to the device picker; onActivityResult does not check it.
	 */
	public final int DEVICE_PICKER_REQUEST = 0;

	private final String TAG = "[FileShare][Client]";
	private final String TAGClass = "DeviceSelectActivity : ";

	private boolean mbBindReq = false;
	private ArrayList<P2pDeviceInfo> mP2pDeviceInfoList = null;
	private ClientService mClientService = null;

	//
	// life cycle
	//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String sAction = intent.getAction();
		Log.v(TAG, TAGClass + "onCreate :" + sAction);

		// Launched first; its result comes back asynchronously through onActivityResult.
		startDevicePicker();

		// Started before binding, so the service keeps running after this activity unbinds in
		// onDestroy.
		startService();
		bindClientService();
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, TAGClass + "onDestroy");
		super.onDestroy();
		unbindClientService();
	}

	@Override
	protected void onPause() {
		Log.v(TAG, TAGClass + "onPause");
		super.onPause();

	}

	@Override
	protected void onResume() {
		Log.v(TAG, TAGClass + "onResume");
		super.onResume();
	}

	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		Log.v(TAG, TAGClass + "onActivityResult :" + requestCode + " / " + resultCode);

		// On cancel the list stays null, so the startSending call below only logs.
		if (resultCode == RESULT_CANCELED) {
			finish();
		} else {
			WifiP2pDeviceList deviceList = data.getParcelableExtra("com.android.settings.wifi.p2p.WifiP2pDeviceList");

			// Each picked WifiP2pDevice is wrapped in a P2pDeviceInfo, in the order the picker
			// returned them.
			mP2pDeviceInfoList = new ArrayList<P2pDeviceInfo>();
			
			Log.d(TAG, "+--------------------------------------------------------------------------+");
			Log.d(TAG, TAGClass + "devicelist size = " + deviceList.getDeviceList().size());
			for (WifiP2pDevice device : deviceList.getDeviceList()) {
				mP2pDeviceInfoList.add(new P2pDeviceInfo(device));

			}
			Log.d(TAG, "+--------------------------------------------------------------------------+");
		}
		super.onActivityResult(requestCode, resultCode, data);
		// Runs in both branches; an outbound is created only if the service connection has already
		// arrived, else onServiceConnected creates it.
		startSending();
	}

	private void bindClientService() {
		Log.i(TAG, TAGClass + "bindClientService()");
		if (mClientService == null) {
			Intent intent = new Intent("com.sec.android.app.FileShareClient.SERVICE_BIND");
			intent.setClass(this, ClientService.class);
			// Binding is asynchronous and the connection callback arrives later on the main
			// thread, so the startSending just after this finds no service yet.
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			mbBindReq = true;
			startSending();
		}
	}

	private void unbindClientService() {
		Log.i(TAG, TAGClass + "unbindClientService()");
		// Unbinds whenever a bind was requested; both fields are reset either way.
		if (mbBindReq) {
			unbindService(mConnection);
		}
		mClientService = null;
		mbBindReq = false;
	}

	private void startService() {
		Log.i(TAG, TAGClass + "startService!!");
		Intent intent = new Intent("com.sec.android.app.FileShareClient.SERVICE_START");
		intent.setClass(this, ClientService.class);
		startService(intent);
	}

	/** Device picker */
	private void startDevicePicker() {
		Log.d(TAG, TAGClass + "startDevicePicker");

		Intent it = new Intent("android.settings.WIFI_DIRECT_DEVICE_PICKER");
		it.addCategory(Intent.CATEGORY_DEFAULT);
		startActivityForResult(it, DEVICE_PICKER_REQUEST);

	}

	private void startSending() {
		if (mClientService == null) {
			Log.d(TAG, TAGClass + "startSending : not bind service");
		} else if (mP2pDeviceInfoList == null) {
			Log.d(TAG, TAGClass + "startSending : not ready device list");
		} else {
			Log.d(TAG, TAGClass + "startSending");
			// The outbound carries this activity's launch intent, which is the file share request,
			// and the activity closes once the transfer is handed off.
			mClientService.createOutbound(getIntent(), mP2pDeviceInfoList);
			finish();
		}
	}

	//
	// bind
	//
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, TAGClass + "onServiceConnected()");
			// The cast holds only because the binder comes from a service in the same process.
			ClientService.ClinetServiceBinder binder = (ClientService.ClinetServiceBinder) service;
			mClientService = binder.getService();
			// The picker may have answered first.
			startSending();
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, TAGClass + "onServiceDisconnected()");
			// Clearing the reference makes any later startSending call log instead of creating an
			// outbound.
			mClientService = null;
		}
	};
}
