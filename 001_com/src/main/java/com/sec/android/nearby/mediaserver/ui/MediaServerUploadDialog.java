/*
 * Shows a timed accept/decline prompt for a file upload from a named device and broadcasts the
 * outcome with the request's KEY. onCreateDialog builds a horizontal ProgressDialog whose bar
 * counts the seconds since the request, then starts a ProgressThread that posts a VIEW_REFRESH
 * message to mHandler every second. The handler moves the bar and, at ASKING_TIME, broadcasts
 * time-over and closes. The receiver closes the prompt on an explicit remove request or when
 * neither Wi-Fi nor Wi-Fi P2P stays connected. bStartDelay keeps onPause from closing the prompt
 * for 3000 ms after a locked-screen wake-up; every exit runs popupDestroy, and onDestroy kills the
 * process.
 */
package com.sec.android.nearby.mediaserver.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.secutil.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.sec.android.nearby.mediaserver.R;

/**
 *
 * The MediaServerUploadDialog Class describes and handle Accept or decline Dialog for
 * asking a permission of Uploading file to server passed by User.
 */
public class MediaServerUploadDialog extends Activity {
	/**
	 * Guards receiver registration, so onResume registers once and onDestroy unregisters only when
	 * registered.
	 */
	private boolean bRegister = false;
	/**
	 * True for 3000 ms after onResume woke a locked screen; while true, onPause leaves the prompt
	 * open.
	 */
	private boolean bStartDelay = false;
	private String mDeviceName = "";
	/**
	 * Echoed in every result broadcast; onCreateDialog also parses it as a number, so a
	 * non-numeric key throws inside that method's try block and is logged there.
	 */
	private String mKey = "";

	PowerManager.WakeLock mWakeLock = null;
	/**
	 * Created in onCreateDialog; the button handlers and popupDestroy stop it through setState.
	 */
	ProgressThread progressThread;
	ProgressDialog mAskPopupDlg = null;

	// Handle popup removal requests and network change
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Log.w("AllShareDMS", "MediaServerUploadDialog: onReceive: " + action);
			try {
				if (Constants.ACTION_REMOVE_UPLOAD_POPUP.equals(action)) {
					popupDestroy();
				} else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
						|| intent.getAction().equals(
								WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {

					Log.w("AllShareDMS", "MediaServerUploadDialog: " + intent.getAction().toString());
					ConnectivityManager connectivityManager = (ConnectivityManager) context.
							getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo netInfo = connectivityManager
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					WifiP2pManager wifiP2pManager = (WifiP2pManager)getSystemService(Context.WIFI_P2P_SERVICE);
					NetworkInfo netInfoP2p = connectivityManager
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P);

					// The state is checked only when both the P2P service and the Wi-Fi info
					// exist; otherwise the broadcast is ignored.
					if (wifiP2pManager != null && netInfo != null) {
						NetworkInfo.DetailedState state = netInfo.getDetailedState();
						Log.w("AllShareDMS", "MediaServerUploadDialog: intent: " + intent.getAction() + " state: " + state);

						// Either link being connected keeps the prompt, e.g. Wi-Fi DISCONNECTED
						// with P2P CONNECTED only logs, while both down closes it with no result
						// broadcast.
						if (NetworkInfo.DetailedState.CONNECTED.equals(state) ||
								NetworkInfo.DetailedState.CONNECTED.equals(netInfoP2p.getDetailedState())) {
							Log.w("AllShareDMS", "MediaServerUploadDialog: STATE WIFI:" + state.toString() + ", P2P:" + netInfoP2p.getDetailedState());
						} else {
							popupDestroy();
						}
					}
				}
			} catch (Exception e) {
				Log.e("AllShareDMS", "MediaServerUploadDialog: mBroadcastReceiver - Exception:" + e);
				// Any failure while reading network state also closes the prompt.
				popupDestroy();
			}
		}
	};

	/**
	 * Runs on the main thread, so the worker's progress values reach the dialog here rather than
	 * from ProgressThread itself.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.i("AllShareDMS", "MediaServerUploadDialog: handleMessage :" + msg.what);

			switch (msg.what) {
			case Constants.VIEW_REFRESH:
				int total = msg.getData().getInt("total");
				Log.v("AllShareDMS", "MediaServerUploadDialog: time: " + total);
				mAskPopupDlg.setProgress(total);
				// With ASKING_TIME at 30, the message carrying 30 ends the wait: it broadcasts
				// TIME_OVER with the key and closes.
				if (total >= Constants.ASKING_TIME) {
					Log.v("AllShareDMS", "MediaServerUploadDialog: ASKING_TIME OVER BROADCAST" + total);
					Intent intent = new Intent(Constants.ACTION_UPLOAD_ASK_TIME_OVER);
					intent.putExtra("KEY", mKey);
					intent.setPackage(MediaServerUploadDialog.this.getPackageName());
					MediaServerUploadDialog.this.sendBroadcast(intent);
					popupDestroy();
				}
				break;
			case Constants.VIEW_CANCEL:
				Log.v("AllShareDMS", "MediaServerUploadDialog: start delay false");
				// Ends the 3000 ms grace period; from now on any pause closes the prompt.
				bStartDelay = false;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("AllShareDMS", "MediaServerUploadDialog: onCreate :");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// get user name
		mDeviceName = getIntent().getStringExtra("DEVICE");
		mKey = getIntent().getStringExtra("KEY");
		Log.i("AllShareDMS", "MediaServerUploadDialog: AMOLED : set dark theme");
	}

	@Override
	public void onResume() {
		Log.v("AllShareDMS", "MediaServerUploadDialog: onResume :");
		super.onResume();
		try {
			if (!bRegister) {
				registerReceiver(mBroadcastReceiver,
						new IntentFilter(Constants.ACTION_REMOVE_UPLOAD_POPUP));
				registerReceiver(mBroadcastReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
				registerReceiver(mBroadcastReceiver, new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
				bRegister = true;
			}

			KeyguardManager kManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

			// Only the first resume on a locked screen wakes it, since mWakeLock stays non-null
			// afterwards; this lock has no timeout and is released in popupDestroy.
			if (kManager.inKeyguardRestrictedInputMode() && mWakeLock == null) {
				Log.i("AllShareDMS", "MediaServerUploadDialog: Screen locked: awake from sleep mode");

				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.ON_AFTER_RELEASE,
								"AllShareDMS");
				mWakeLock.acquire();
				bStartDelay = true;

				mHandler.sendEmptyMessageDelayed(Constants.VIEW_CANCEL, 3000);
			}
			// The dialog is created through onCreateDialog only once until removeDialog runs, so
			// one counter thread is started per dialog.
			showDialog(Constants.DIALOG_ID);
		} catch (Exception e) {
			Log.e("AllShareDMS", "MediaServerUploadDialog: Exception on Resume" + e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.v("AllShareDMS", "MediaServerUploadDialog: KEYCODE : " + keyCode + " vs " + KeyEvent.KEYCODE_SEARCH);
		if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) {
			popupDestroy();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected ProgressDialog onCreateDialog(int id) {
		Log.v("AllShareDMS", "MediaServerUploadDialog: onCreateDialog :" + id);
		if (id == Constants.DIALOG_ID) {
			try {
				// Ask user to accept or decline
				mAskPopupDlg = new ProgressDialog(MediaServerUploadDialog.this);
				mAskPopupDlg.setCancelable(true);
				mAskPopupDlg.setIcon(0);
				mAskPopupDlg.setTitle(getString(R.string.allshare_nearby));
				// The message receives the device name and ASKING_TIME (30) as format arguments.
				mAskPopupDlg.setMessage(getString(R.string.upload_accept,mDeviceName,Constants.ASKING_TIME));

				mAskPopupDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mAskPopupDlg.setProgressPercentFormat(null);
				// ProgressDialog formats the counter with both progress and max, but this pattern
				// uses only the progress, so 12 elapsed seconds show as 00:12.
				mAskPopupDlg.setProgressNumberFormat("00:%02d");

				mAskPopupDlg.setMax(Constants.ASKING_TIME);
				// The key holds the request time in milliseconds; start from the seconds already elapsed
				int requestedTime = (int)((System.currentTimeMillis() - Long.valueOf(mKey))/1000);
				Log.i("AllShareDMS", "MediaServerUploadDialog: UPLOAD DELAY REQUESTED TIME : " + requestedTime);
				// For example, a key 7,500 ms in the past gives 7 because integer division
				// truncates, so the bar starts at 7 of 30.
				mAskPopupDlg.setProgress(requestedTime);

				mAskPopupDlg.setButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.v("AllShareDMS", "MediaServerUploadDialog: onClick ok: " + Constants.ACTION_UPLOAD_ASK_OK);
						Intent intent = new Intent(
								Constants.ACTION_UPLOAD_ASK_OK);
						intent.putExtra("KEY", mKey);
						intent.setPackage(MediaServerUploadDialog.this.getPackageName());
						MediaServerUploadDialog.this.sendBroadcast(intent);
						// Stops the counter before closing, so no further tick can send the
						// time-over broadcast after an answer.
						progressThread.setState(Constants.THREAD_END);
						popupDestroy();
					}
				});
				mAskPopupDlg.setButton2(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.v("AllShareDMS", "MediaServerUploadDialog: onClick cancel: " + Constants.ACTION_UPLOAD_ASK_CANCEL);
						Intent intent = new Intent(Constants.ACTION_UPLOAD_ASK_CANCEL);
						intent.putExtra("KEY", mKey);
						intent.setPackage(MediaServerUploadDialog.this.getPackageName());
						MediaServerUploadDialog.this.sendBroadcast(intent);
						progressThread.setState(Constants.THREAD_END);
						popupDestroy();
					}
				});
				mAskPopupDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Log.v("AllShareDMS", "MediaServerUploadDialog: onCancel: " + Constants.ACTION_UPLOAD_ASK_CANCEL);
						Intent intent = new Intent(Constants.ACTION_UPLOAD_ASK_CANCEL);
						intent.putExtra("KEY", mKey);
						intent.setPackage(MediaServerUploadDialog.this.getPackageName());
						MediaServerUploadDialog.this.sendBroadcast(intent);
						progressThread.setState(Constants.THREAD_END);
						popupDestroy();
					}
				});
				// Started after the initial progress is set, because run() reads its starting
				// count from the dialog.
				progressThread = new ProgressThread(mHandler);
				progressThread.start();
			} catch (Exception e) {
				Log.e("AllShareDMS", "MediaServerUploadDialog: Exception on create popup" + e);
			}
		}
		return mAskPopupDlg;
	}

	@Override
	protected void onPause() {
		Log.v("AllShareDMS", "MediaServerUploadDialog: onPause() :");
		// Outside the grace period, any pause closes the prompt, including the pause that finish()
		// itself causes, which runs popupDestroy a second time.
		if(!bStartDelay){//if Delay is alive, does not anything
			popupDestroy();
		}
		super.onPause();
	}

    /**
     * Destroys the pop-up and releases the associated resources.
     *
     */
	protected void popupDestroy() {
		Log.v("AllShareDMS", "MediaServerUploadDialog: popupDestroy ()");
		try {
			removeDialog(Constants.DIALOG_ID);
			// A tick already queued but not yet handled could otherwise reach 30 and broadcast
			// TIME_OVER after the user answered, so both the thread and the pending VIEW_REFRESH
			// messages are stopped.
			progressThread.setState(Constants.THREAD_END);
			mHandler.removeMessages(Constants.VIEW_REFRESH);
			if (mWakeLock != null) {
				if (mWakeLock.isHeld()) {
					mWakeLock.release();
				}
			}
			finish();
		} catch (Exception e) {
			Log.e("AllShareDMS", "MediaServerUploadDialog: Exception on popup destroy"
					+ e);
		}
	}

	@Override
	protected void onDestroy() {
		Log.v("AllShareDMS", "MediaServerUploadDialog: onDestroy()");
		super.onDestroy();
		try {
			if (bRegister) {
			    unregisterReceiver(mBroadcastReceiver);
			    bRegister = false;
			}
			// Kills the whole app process once this activity is destroyed.
			android.os.Process.killProcess(android.os.Process.myPid()); //kill this process
		} catch (Exception e) {
			Log.e("AllShareDMS", "MediaServerUploadDialog: Exception on destroy" + e);
		}
	}

	/**
	 * Each loop posts the current total as VIEW_REFRESH, increments it and sleeps 1000 ms; it
	 * stops when setState(THREAD_END) is seen at the top of the loop.
	 */
	private class ProgressThread extends Thread {

		Handler mHandler;
		int mState;
		int total;

		ProgressThread(Handler h) {
			mHandler = h;
		}

		public void setState(int state) {
			mState = state;
		}

		@Override
		public void run() {
			mState = Constants.THREAD_RUNNING;
			// Starts from the seconds already elapsed: from 7, messages carry 7, 8 and onward, and
			// the one carrying 30 is sent about 23 s later.
			total = mAskPopupDlg.getProgress();
			while (mState == Constants.THREAD_RUNNING) {
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("total", total);
				msg.setData(b);
				msg.what = Constants.VIEW_REFRESH;
				mHandler.sendMessage(msg);
				total++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Log.e("AllShareDMS", "MediaServerUploadDialog: ProgressThread Error :" + e);
				}
			}
		}
	}

	private static final class Constants {
	    /**
	     * THREAD_END equals the default value of mState, so the loop runs only after run() sets
	     * THREAD_RUNNING.
	     */
	    static final int THREAD_END = 0;
	    static final int THREAD_RUNNING = 1;

	    static final int ASKING_TIME = 30;

	    static final String ACTION_REMOVE_UPLOAD_POPUP =
	        "com.sec.android.nearby.mediaserver.REMOVE_UPLOAD_ASK_POPUP";
	    static final String ACTION_UPLOAD_ASK_CANCEL =
	        "com.sec.android.nearby.mediaserver.UPLOAD_ASK_CANCEL";
	    static final String ACTION_UPLOAD_ASK_OK =
	        "com.sec.android.nearby.mediaserver.UPLOAD_ASK_OK";
	    static final String ACTION_UPLOAD_ASK_TIME_OVER =
	        "com.sec.android.nearby.mediaserver.UPLOAD_ASK_TIME_OVER";

	    static final int DIALOG_ID = 3000;
	    /**
	     * VIEW_REFRESH equals DIALOG_ID without interacting, one being a message code and the
	     * other a dialog id; VIEW_CANCEL must differ from VIEW_REFRESH because both go through
	     * mHandler.
	     */
	    static final int VIEW_REFRESH = 3000;
	    static final int VIEW_CANCEL = 3001;
	}
}
