/*
 * Runs a background Android service that receives files over Wi-Fi Direct, accepting or refusing
 * each incoming session and tracking its progress. Each accepted session gets an InboundInfo entry
 * in a shared working list; session callbacks look that entry up by session ID, update its
 * counters and refresh an ongoing progress notification. When a session ends, its entry is written
 * to the database, a result notification replaces the progress one, and the entry is removed from
 * the list, in that order. A wake lock and foreground state are held while any transfer runs and
 * dropped once none is active. A Wi-Fi Direct disconnect fails every open entry and stops the
 * device on a separate thread.
 */
package com.sec.android.app.FileShareServer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.StatFs;
import android.provider.Settings;
import android.util.secutil.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.sec.android.allshare.stack.fileshare.AlreadyCanceledSessionException;
import com.sec.android.allshare.stack.fileshare.device.FileShareDevice;
import com.sec.android.allshare.stack.fileshare.device.Session;
import com.sec.android.allshare.stack.fileshare.device.SessionManager;
import com.sec.android.allshare.stack.fileshare.device.Transport;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;

/**
 * Both the device and session callbacks land here because the service registers itself as both
 * listeners in startFileShareDevice.
 */
public class ServerService extends Service implements FileShareDevice.IDeviceEvent, SessionManager.ISessionEvent{

	private static final String TAGClass = "ServerService : ";
	private static final String TAG = "[FileShare][Server]";
	/**
	 * Guards against registering mBroadcastReceiver twice, because onStartCommand calls
	 * setBroadcastReceiver on every start.
	 */
	private boolean bRegisterReceiver = false;

	/**
	 * Set only in startFileShareDevice, so onNewSessionRequest relies on the device having been
	 * started before a session can arrive.
	 */
	private File mSaveFilePath = null;

	private NotificationManager mNotiManager = null;

	/**
	 * False when AddOngoing posts the first notification for a session (toast, ticker and sound),
	 * true for the later progress refreshes.
	 */
	private boolean mIsUpdate;
	/* Thread Flag */
	private boolean mIsThreadStart = false;
	Thread mThread;
	StopServerDevice mRunnable;

	/* Power Manager */
	private PowerManager mPowerManager;
	private PowerManager.WakeLock mWakeLock;

	/* Member */
	private boolean mbForeground = false;

	private final IBinder mBinder = new ServerServiceBinder();

	/* [Device Object]  */
	private FileShareDevice mFileShareDevice = null;
	DbAdapter mDbAdapter;
	/**
	 * Static, so entries outlive a single service instance within the process; each entry is
	 * matched by session ID from callbacks and by inbound ID from activities.
	 */
	private static ArrayList<InboundInfo> mWorkingList = new ArrayList<InboundInfo>();

	@Override
	public void onCreate() {
		super.onCreate();

		// The stop thread is built up front but started only on the first Wi-Fi Direct disconnect.
		mRunnable = new StopServerDevice(this);
		mThread = new Thread(mRunnable);

		mDbAdapter = new DbAdapter(this);
		// A failure here is only logged, so later insert and clear calls run against an adapter
		// that may not be open.
		try{
			mDbAdapter.open();
		} catch(Exception e){
			Log.e(TAG, TAGClass+"onCreate : exception "+e);
		}
		Log.i(TAG, TAGClass + "onCreate!");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			Log.i(TAG, TAGClass + "onStartCommand with null intent");
		}
		else{
			Log.i(TAG, TAGClass + "onStartCommand : " + intent.getAction());

			// contains rather than equals is needed because the delete intent's action carries the
			// inbound ID as a suffix, e.g. the base action followed by 7 for inbound 7.
			if ( intent.getAction().contains("com.sec.android.app.FileShareServer.REMOVE_INBOUND_INFO")){
				deletedNotification();
				// A dismissed result notification only adjusts the counter; the device is not
				// started for it.
				return START_STICKY;
			}
		}
		// A null intent, as after a sticky restart, falls through here and brings the device back
		// up.
		setBroadcastReceiver();
		try {
			startFileShareDevice();
		} catch (SocketException e) {
			e.printStackTrace();
		}

		if (mNotiManager == null) {
			mNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}

		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, TAGClass + "onBind : "+intent.getAction());
		return mBinder;
	}

	@Override
	public void onDestroy() {

		// Stops a pending device shutdown if the disconnect handler started it.
		if (mThread != null && mThread.isAlive() == true) {
			mThread.interrupt();
		}

		Log.d(TAG, TAGClass + "onDestroy : releaseWakeLock");
		releaseWakeLock();
		unregBroadcastReceiver();

		// Each entry still active loses its progress notification and is counted off as if
		// dismissed, keeping the stored notification counter in step.
		for (int i = 0; i < mWorkingList.size(); i++) {
			InboundInfo info = mWorkingList.get(i);
			if (info.getCurrentStatus() == InboundInfo.STATUS_PROGRESS
					|| info.getCurrentStatus() == InboundInfo.STATUS_TRANSPORTED
					|| info.getCurrentStatus() == InboundInfo.STATUS_NONE) {
				if (mNotiManager != null) {
					Log.d(TAG, TAGClass + "onDestroy: mNotiManager.cancel");
					// Progress notifications use the even ID inboundID*2; result notifications use
					// the odd ID after it.
					mNotiManager.cancel("FileShareServer", (info.getInboundID()) * 2);
					deletedNotification();
				}
			}
		}
		try{
			mDbAdapter.close();
		} catch(Exception e){
			Log.e(TAG, TAGClass+"onCreate : exception "+e);
		}
		super.onDestroy();
	}

	/**
	 * Local binder: callers in the same process get the service object directly and call its
	 * public methods.
	 */
	public class ServerServiceBinder extends Binder {
		ServerService getService() {
			return ServerService.this;
		}
	}

	/**
	 * Linear search by inbound ID; returns null when the entry has already been removed or never
	 * existed.
	 */
	public InboundInfo getInboundInfo(int inboundID) {
		Log.i(TAG, TAGClass + "getInboundInfo > " + inboundID);

		InboundInfo info;
		for (int i = 0; i < mWorkingList.size(); i++) {
			info = mWorkingList.get(i);
			if (info.getInboundID() == inboundID) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Local cancel path: marks the entry CANCELED, stores it, posts the result and then removes
	 * it. The result notification looks the entry up by session ID, so it must run before
	 * destroyInbound.
	 */
	public void cancelSession(String sessionID) throws RemoteException {

		Log.i(TAG, TAGClass + "cancelSession: User canceled > " + sessionID);
		int idx = findCurrentSession(sessionID);
		// An unknown session ID only logs; nothing is cancelled on the device.
		if (idx == -1) {
			Log.d(TAG, TAGClass + "cancelSession: findCurrentSession return -1!");
		}
		else{
			if (mFileShareDevice != null) {
				mFileShareDevice.cancelSession(sessionID);
				setErrorInboundInfo(idx, InboundInfo.STATUS_CANCELED);
			} else{
				Log.d(TAG, TAGClass + "cancelSession: mFileShareDevice is null;;;");
				setErrorInboundInfo(idx, InboundInfo.STATUS_CANCELED);
			}

			Log.i(TAG, TAGClass + "@@@cancelSession: DB - add");
			mDbAdapter.insertInboundInfo(mWorkingList.get(idx));
			AddResultNotification(sessionID);
			destroyInbound(mWorkingList.get(idx).getInboundID());
		}
	}

	// Start of implementation IDeviceEvent
	@Override
	public void onStart(boolean result) {
		Log.i(TAG, TAGClass + "onStart : " + result);
	}

	@Override
	public void onStop(boolean result) {
		Log.i(TAG, TAGClass + "onStop : " + result);
	}
	// End of implementation IDeviceEvent


	// Start of implementation ISessionEvent
	@Override
	public void onNewSessionRequest(Session session) {
		Log.i(TAG, TAGClass + "(ASF)onNewSessionRequest: " + session.getID());
		String sessionId = session.getID();

		try {
			// The save folder may have been deleted since startup; StatFs below needs an existing
			// path.
			if (!mSaveFilePath.exists()) {
				mSaveFilePath.mkdir();
			}
			StatFs stat = new StatFs(getSavePath());

			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getAvailableBlocks();
			// Free bytes are block size times available blocks, e.g. 4096 × 1000 = 4,096,000; a
			// session whose total size is 5,000,000 is then refused.
			long availableMemory = blockSize * totalBlocks;
			long totalSize = session.getTotalSize();
			Log.w(TAG, TAGClass + "availableMemory :" + availableMemory + ", mTotalByte is : " + totalSize);

			if (availableMemory < totalSize) {
				Toast.makeText(this, R.string.not_enough_memory, Toast.LENGTH_SHORT).show();
				mFileShareDevice.cancelSession(sessionId);
				return;
			}

			// convertInboundInfo always returns a new object, so the entry is added before the
			// device is told to accept, letting early callbacks find it.
			InboundInfo inbound = convertInboundInfo(session);
			if (inbound != null) {
				mWorkingList.add(inbound);
				mFileShareDevice.acceptSession(sessionId);
			}
		} catch (IllegalArgumentException e) {
			Log.w(TAG, TAGClass + "Check Memory Full: " + e);
			Toast.makeText(this, R.string.not_enough_memory, Toast.LENGTH_SHORT).show();
			mFileShareDevice.cancelSession(sessionId);
			return;
		}
		// Marks the coming notification as the first one for this session, so it plays a sound and
		// shows a toast.
		mIsUpdate = false;
		AddOngoing(session);

		// The counter is stored in preferences; deletedNotification lowers it again and clears the
		// DB table once it reaches zero.
		int notiCnt = getNotiCntPreference();
		notiCnt++;
		setNotiCntPreference(notiCnt);
		Log.d(TAG, TAGClass+"addOngoing, NotiCnt = ["+notiCnt+"]");

		startInboundForeground();
	}

	@Override
	public void onSessionCancel(Session session, boolean byClient) {
		Log.i(TAG, TAGClass + "(ASF)onSessionCancel:session ID = " + session.getID() + " byClient = " + byClient);

		// Only client-side cancels are recorded here; cancelSession already records and removes
		// entries the local user cancels.
		if (byClient) {
			int idx = findCurrentSession(session.getID());
			if (idx == -1) {
				Log.d(TAG, TAGClass + "onSessionCancel: findCurrentSession return -1!");
			}
			else{
				InboundInfo info = mWorkingList.get(idx);
				// currentIndex counts the file in progress starting at 1, so subtracting one gives
				// the files fully received, e.g. 3 while on file 3 gives 2.
				int downloadedCount = info.getCurrentIndex() - 1;
				info.setCurrentStatus(InboundInfo.STATUS_FAILED);
				info.setCurrentIndex(downloadedCount);

				// Failed files are total minus saved, e.g. 5 − 3 = 2. If that is negative, the
				// session's own total minus its transport list size is used instead, and when both
				// are negative the count is left unchanged.
				int workingListFailedCnt = info.getTotalCount() - info.getTotalSavedCount();
				if(workingListFailedCnt < 0) {
					int sessionFailedCnt = session.getTotalCount() - session.getTransportList().size();
					if (sessionFailedCnt< 0) {
						Log.d(TAG, TAGClass + "onSessionCancel: FailedCount is Wrong."+"TotalCount: "+ info.getTotalCount()+"TotalSavedCount: "+info.getTotalSavedCount());
					}
					else {
						info.setTotalFailedCount(sessionFailedCnt);
					}
				}
				else {
					info.setTotalFailedCount(info.getTotalCount()-info.getTotalSavedCount());
				}
				info.update();
				Log.i(TAG, TAGClass + "@@@onSessionCancel: DB - add");
				// Saved to the DB and turned into a result notification before the entry is
				// removed, since both steps read the entry from the working list.
				mDbAdapter.insertInboundInfo(info);
				AddResultNotification(session.getID());
				destroyInbound(info.getInboundID());
			}
		}
		else {
			Log.i(TAG, TAGClass + "onSessionCancel: Cancel myself! So This Event PASS. session ID = "+ session.getID());
		}

		// The wake lock is kept while any other entry is still NONE, PROGRESS or TRANSPORTED.
		if (true == checkForDeviceRunning()) {
			Log.d(TAG, TAGClass + "onSessionCancel: There are Running Devices.");
		} else {
			releaseWakeLock();
		}
	}

	@Override
	public void onSessionClose(Session session) {
		Log.i(TAG, TAGClass + "(ASF)onSessionClose : " + session.getID());
		int idx = findCurrentSession(session.getID());
		if (idx == -1) {
			Log.d(TAG, TAGClass + "onSessionClose: findCurrentSession return -1!");
		}
		else{
			InboundInfo info = mWorkingList.get(idx);
			// A normal close is always reported as COMPLETED; whether files failed is decided
			// later by the failed count in AddResultNotification.
			info.setCurrentStatus(InboundInfo.STATUS_COMPLETED);
			info.update();
			Log.i(TAG, TAGClass + "@@@onSessionClose: DB - add");
			mDbAdapter.insertInboundInfo(info);
			AddResultNotification(session.getID());
			destroyInbound(info.getInboundID());
		}

		if (true == checkForDeviceRunning()) {
			Log.d(TAG, TAGClass + "onSessionClose: There are Running Devices.");
		} else {
			releaseWakeLock();
		}
	}

	@Override
	public void onSessionTransportError(Session session, Transport transport, Exception e) {
		Log.i(TAG, TAGClass + "(ASF)onSessionTransportError: " + session.getID());
		// This exception marks a session that a cancel path has already closed out, so the entry
		// is left alone.
		if(e instanceof AlreadyCanceledSessionException) {
			Log.i(TAG, TAGClass + "onSessionTransportError: User/Client Cancel case. " + e);
		}
		else {
			Log.i(TAG, TAGClass + "onSessionTransportError:" + e);
			int idx = findCurrentSession(session.getID());
			if (idx == -1) {
				Log.e(TAG, TAGClass + "onSessionTransportError: can't find");
			}
			else{
				InboundInfo info = mWorkingList.get(idx);
				int downloadedCount = info.getCurrentIndex() - 1;

				info.setCurrentStatus(InboundInfo.STATUS_ERROR);
				info.setCurrentIndex(downloadedCount);

				// Same failed-count rule as onSessionCancel: total minus saved, falling back to
				// the session's figures when negative.
				int workingListFailedCnt = info.getTotalCount() - info.getTotalSavedCount();
				if(workingListFailedCnt < 0) {
					int sessionFailedCnt = session.getTotalCount() - session.getTransportList().size();
					if (sessionFailedCnt < 0) {
						Log.d(TAG, TAGClass + "onSessionTransportError: FailedCount is Wrong. "
								+ "TotalCount: " + info.getTotalCount()
								+ " TotalSavedCount: " + info.getTotalSavedCount());
					}
					else {
						info.setTotalFailedCount(sessionFailedCnt);
					}
				}
				else {
					info.setTotalFailedCount(info.getTotalCount()-info.getTotalSavedCount());
				}

				info.update();
				Log.i(TAG, TAGClass + "@@@onSessionTransportError: DB - add");
				mDbAdapter.insertInboundInfo(info);
				AddResultNotification(session.getID());
				destroyInbound(info.getInboundID());
			}
		}

		if (true == checkForDeviceRunning()) {
			Log.d(TAG, TAGClass + "onSessionTransportError: There are Running Devices.");
		}
		else{
			releaseWakeLock();
		}
	}

	@Override
	public void onSessionTransportStart(Session session, Transport transport) {
		try {
			Log.i(TAG, TAGClass + "(ASF)onSessionTransportStart: " + session.getID());
			int idx = findCurrentSession(session.getID());
			if (idx == -1) {
				Log.d(TAG, TAGClass + "onSessionTransportStart: findCurrentSession return -1!");
			}
			else{
				InboundInfo info = mWorkingList.get(idx);
				// Advances the 1-based file index before the fields are refreshed, so the
				// notification shows e.g. (2/5) for the second file.
				int currentIdx = info.getCurrentIndex();
				currentIdx++;
				info.setCurrentIndex(currentIdx);

				sessionTransportStart(session, transport);
			}
		} catch (Exception e) {
			Log.e(TAG, TAGClass + "Exception onSessionTransportStart" + e);
		}
	}

	@Override
	public void onSessionTransportProgress(Session session, Transport transport) {
		try {
			sessionTransportProgress(session, transport);
		} catch (Exception e) {
			Log.e(TAG, TAGClass + "Exception onSessionTransportProgress" + e);
		}
	}

	@Override
	public void onSessionTransportFinish(Session session, Transport transport) {
		try {
			File receivedFile = transport.getCreatedFile();

			int idx = findCurrentSession(session.getID());
			if (idx == -1) {
				Log.e(TAG, TAGClass + "(ASF)onSessionTransportFinish: can't find " + session.getID());
			}
			else{
				InboundInfo info = mWorkingList.get(idx);
				// TRANSPORTED still counts as active in checkForDeviceRunning, so the wake lock is
				// kept between files.
				info.setCurrentStatus(InboundInfo.STATUS_TRANSPORTED);
				info.setTotalSuccessCount(info.getTotalSuccessCount() + 1);
				// Adds the finished transport's full size to the running total and resets the
				// per-file progress to zero.
				long downloadedSize = info.getDownloadedSize() + transport.getSize();
				info.setDownloadedSize(downloadedSize);
				info.setTransportSize(0);

				if(receivedFile != null) {
					/* Add transport to filelist */
					Log.d(TAG, TAGClass + "!@#onSessionTransportFinish : (" + session.getID() +") " + receivedFile);
					info.addFile(receivedFile);

					/* For media scanning */
					Uri fileUri = Uri.fromFile(new File(receivedFile.getPath()));
					// Asks the media scanner to index the new file so it shows up in gallery and
					// media apps.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(fileUri.toString())));

					// Saved count rises only when a file object came back, so the success count
					// can exceed it; failed counts are derived from saved.
					info.setTotalSavedCount(info.getTotalSavedCount()+1);
				}
				else {
					Log.e(TAG, TAGClass + "onSessionTransportFinish : invalid file "+session.getID());
				}
				info.update();
			}
		} catch (Exception e) {
			Log.e(TAG, TAGClass + "Exception onSessionTransportFinish" + e);
		}

	}
	// End of implementation ISessionEvent

	public void destroyInbound(int nId) {
		Log.d(TAG, TAGClass + "destroyInbound : ID[" + nId + "]");
		// An ID of -1 is treated as no entry and skipped.
		if (mWorkingList != null && nId != -1) {
			try{
				for(InboundInfo info : mWorkingList) {
					if(info.getInboundID() == nId) {
						// The loop breaks right after the removal, because continuing a for-each
						// over a list changed inside it would throw
						// ConcurrentModificationException.
						mWorkingList.remove(info);
						break;
					}
				}
			}catch (Exception e) {
				Log.e(TAG, TAGClass + "Exception on destroyInbound " + e);
			}
		} else {
			Log.d(TAG, TAGClass + "destroyInbound : "+nId + " 's Workinglist is already Null! ");
		}
	}

	/**
	 * Called when a result notification is swiped away, and from onDestroy for each entry still
	 * active.
	 */
	public void deletedNotification() {
		int notiCnt = getNotiCntPreference();
		notiCnt--;
		setNotiCntPreference(notiCnt);
		Log.d(TAG, TAGClass+"deletedNotification, NotiCnt = ["+notiCnt+"]");

		// Zero or below means no result notifications are left, so the stored session records are
		// dropped.
		if (notiCnt <= 0) {
			if( mDbAdapter != null) {
				Log.d(TAG, TAGClass+"deletedNotification - clearDbTable()");
				mDbAdapter.clearDbTable();
			}
		}
	}

	/**
	 * Fills in sender, file name, sizes and count from the live session, since these may differ
	 * from the values copied at request time.
	 */
	private void sessionTransportStart(Session session, Transport transport) {
		Log.d(TAG, TAGClass + "sessionTransportStart() sessionID is : " + session.getID());
		int idx = findCurrentSession(session.getID());
		if (idx == -1) {
			Log.d(TAG, TAGClass + "sessionTransportStart: findCurrentSession return -1!");
		}
		else{
			InboundInfo info = mWorkingList.get(idx);
			info.setSenderName(session.getFriendlyName());
			// currentSize feeds the percentage in AddOngoing; it is set once per file here, while
			// progress callbacks update transportSize instead.
			info.setCurrentSize(transport.getDownloadSize());
			info.setFileName(transport.getTitle());
			info.setTotalSize(session.getTotalSize());
			info.setTotalCount(session.getTotalCount());
			info.setCurrentStatus(InboundInfo.STATUS_PROGRESS);
			info.update();
		}

		mIsUpdate = true;
		AddOngoing(session);
	}

	private void sessionTransportProgress(Session session, Transport transport) {
		int idx = findCurrentSession(session.getID());
		if (idx == -1) {
			Log.e(TAG, TAGClass + "sessionTransportProgress: can't find " + session.getID());
		}
		else{
			InboundInfo info = mWorkingList.get(idx);

			// Late progress events for a finished or cancelled entry are dropped so they don't
			// turn it back into PROGRESS or post a new ongoing notification.
			if ( (info.getCurrentStatus() == InboundInfo.STATUS_CANCELED) || (info.getCurrentStatus() == InboundInfo.STATUS_COMPLETED) ) {
				return;
			}
			info.setTransportSize(transport.getDownloadSize());
			info.setFileName(transport.getTitle());
			info.setCurrentStatus(InboundInfo.STATUS_PROGRESS);
		}
		mIsUpdate = true;
		AddOngoing(session);
	}


	private void startFileShareDevice() throws SocketException {
		// While any transfer is active the existing device is kept running and nothing is
		// restarted.
		if (checkForDeviceRunning()) {
			if (mFileShareDevice != null) {
				Log.e(TAG, TAGClass + "There is DeviceRunning & mFileShareDevice() is not null");
			}
		} else {
			if (mFileShareDevice != null) {
				Log.d(TAG, TAGClass + "mFileShareDevice() is not null. stopDevice!");
				// A stale device is terminated without announcing departure before a fresh one
				// replaces it.
				stopFileShareDevice(false);
			}

			Log.d(TAG, TAGClass + "startFileShareDevice()");

			mFileShareDevice = new FileShareDevice(this);
			// Uses the Wi-Fi Direct device name from secure settings, falling back to the build
			// model when it is not set.
			String deviceName = Settings.Secure.getString(getContentResolver(), "wifi_p2p_device_name");
			if (deviceName == null) {
				deviceName = Build.MODEL;
			}
			mFileShareDevice.initailize(R.raw.transferdevice, R.raw.transferservice, deviceName);
			// Both listeners are given the main looper, the same looper the broadcast receiver
			// runs on.
			mFileShareDevice.setDeviceEventListener(getMainLooper(), this);
			mFileShareDevice.setSessionEventListener(getMainLooper(), this);
			// Binds the device to the named P2P interface and the two given multicast groups;
			// getByName can throw SocketException, which onStartCommand catches.
			mFileShareDevice.setRunningNetworks(NetworkInterface.getByName("p2p-wlan0-0"),
					new String[] { "239.255.255.250", "239.255.255.177" });
			mFileShareDevice.start();
			// The upload path is set after start; onNewSessionRequest uses the same File to check
			// space.
			mSaveFilePath = new File(getSavePath());
			mFileShareDevice.setUploadPath(mSaveFilePath);
		}
	}

	/**
	 * Clears the reference even when terminate throws, so the next start builds a new device.
	 */
	public void stopFileShareDevice(boolean doByeBye) {
		Log.i(TAG, TAGClass + "stopFileShareDevice()");
		try {
			if (mFileShareDevice != null) {
				mFileShareDevice.terminate(doByeBye);
			}
			mFileShareDevice = null;
		} catch (Exception e) {
			mFileShareDevice = null;
			Log.e(TAG, TAGClass + "Exception on stopFileShareDevice of Device, Noti" + e);
		}
	}

	/**
	 * New entries start in STATUS_NONE, which checkForDeviceRunning and the disconnect handler
	 * treat as active.
	 */
	private InboundInfo convertInboundInfo(Session session) {
		InboundInfo inboundInfo = new InboundInfo(this);

		Log.i(TAG, TAGClass + "convertInboundInfo()session ID = " + session.getID());

		inboundInfo.setSessionID(session.getID());
		inboundInfo.setTotalSize(session.getTotalSize());
		inboundInfo.setTotalCount(session.getTotalCount());
		inboundInfo.setCurrentStatus(InboundInfo.STATUS_NONE);

		inboundInfo.setSenderName(session.getFriendlyName());
		// Until the first transport starts, the file name shown is the session's transport
		// description.
		inboundInfo.setFileName(session.getTransportDescription());
		return inboundInfo;
	}

	private void AddOngoing(Session session) {
		Notification notification;
		int percent;

		int idx = findCurrentSession(session.getID());
		if (idx == -1) {
			Log.d(TAG, TAGClass + "AddOngoing: can't find " + session);
		} else {
			InboundInfo info = mWorkingList.get(idx);

			RemoteViews progressView;
			if (mNotiManager == null) {
				mNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			}

			notification = new Notification();
			// On refreshes only the entry is updated; the first posting also shows a toast and
			// ticker and alerts once with sound.
			if (mIsUpdate == true) {
				info.update();
			} else {
				CharSequence contentText = getString(R.string.start_to_receive_files_from, info.getSenderName());
				Toast.makeText(this, contentText, Toast.LENGTH_SHORT).show();
				notification.icon = android.R.drawable.stat_sys_download;
				notification.tickerText = getString(R.string.receiving);
				notification.when = info.getInboundID();
				notification.flags = notification.flags | Notification.FLAG_ONLY_ALERT_ONCE;
				notification.defaults |= Notification.DEFAULT_SOUND;
			}

			notification.icon = android.R.drawable.stat_sys_download;
			notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
			progressView = new RemoteViews(getPackageName(), R.layout.inbound_notification_ongoing);

			// The file counter appears only for multi-file sessions; the first posting always
			// shows (1/N), e.g. (1/4).
			if (info.getTotalCount() > 1) {
				if (mIsUpdate == true) {
					progressView.setTextViewText(R.id.file_cnt, "(" + info.getCurrentIndex() + "/" + info.getTotalCount() + ")");
				} else {
					notification.icon = android.R.drawable.stat_sys_download_done;
					progressView.setTextViewText(R.id.file_cnt, "(1/" + info.getTotalCount() + ")");
				}
			} else {
				progressView.setViewVisibility(R.id.file_cnt, View.GONE);
			}

			// Percentage of the current file size against the session total, e.g. 512 × 100 / 2048
			// = 25; a zero total yields 0 instead of dividing by zero. The 100L keeps the product
			// in long arithmetic.
			percent = info.getTotalSize() == 0 ? 0 : (int) (info.getCurrentSize() * 100L / info.getTotalSize());

			progressView.setProgressBar(R.id.progress_bar, 100, percent, false);
			progressView.setTextViewText(R.id.description, getString(R.string.receiving_from_devicename, info.getSenderName()));
			progressView.setTextViewText(R.id.progress_text, percent + "%");
			progressView.setImageViewResource(R.id.appIcon, android.R.drawable.stat_sys_download_done);

			notification.contentView = progressView;

			Intent it = new Intent(this, InboundActivity.class);
			// Appending the inbound ID makes each session's intent distinct, so the PendingIntents
			// don't replace one another.
			it.setAction("com.sec.android.app.FileShareServer.RECEIVE_PROGRESS"+info.getInboundID());
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			it.putExtra("inboundId", info.getInboundID());
			PendingIntent contentIntent = PendingIntent.getActivity(this, info.getInboundID(), it, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentIntent = contentIntent;
			notification.when = info.getInboundID();
			// Uses the same tag and ID for every update, so each call replaces the previous
			// progress notification.
			mNotiManager.notify("FileShareServer", (info.getInboundID() * 2), notification);
		}

	}

	private void AddResultNotification(String sessionID) {
		int idx = findCurrentSession(sessionID);
		if (idx == -1) {
			Log.d(TAG, TAGClass + "AddResultNotification: findCurrentSession return -1!");
		}
		else{

			InboundInfo info = mWorkingList.get(idx);

			CharSequence notiTitle;
			CharSequence notiText;
			Intent it;

			if (mNotiManager == null) {
				mNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			}

			Notification.Builder builder = new Notification.Builder(this);
			PendingIntent contentIntent;
			int downloadIcon = android.R.drawable.stat_sys_download_done;

			// This first branch sets the icon and time from the entry's status; the text shown is
			// decided by the failed and success counts below.
			if ( (info.getTotalFailedCount()==0) && (info.getCurrentStatus() == InboundInfo.STATUS_COMPLETED) ) {
				Log.d(TAG, TAGClass + "AddResultNotification(): receiving_files_completed ");
				builder.setContentTitle(getString(R.string.files_received));
				builder.setSmallIcon(downloadIcon);
				builder.setWhen(System.currentTimeMillis());
			}
			else if( info.getCurrentStatus() == InboundInfo.STATUS_CANCELED ) {
				Log.d(TAG, TAGClass + "AddResultNotification(): receiving_canceled ");
				builder.setContentTitle(getString(R.string.receiving_cancelled));
				builder.setSmallIcon(downloadIcon);
				builder.setWhen(System.currentTimeMillis());
			}
			else {
				Log.d(TAG, TAGClass + "AddResultNotification(): receiving_failed ");
				builder.setContentTitle(getString(R.string.receiving_failed));
				builder.setSmallIcon(downloadIcon);
				builder.setWhen(System.currentTimeMillis());
			}

			Log.d(TAG, TAGClass+"getTotalFailedCount()= "+info.getTotalFailedCount()+" getTotalSuccessCount()= "+info.getTotalSuccessCount());
			// Three cases: no failures with at least one success shows files received; failures
			// show cancelled or failed by status; anything else, such as zero successes or a
			// negative failed count, also shows files received.
			if ((info.getTotalFailedCount()==0)&&(info.getTotalSuccessCount() >= 1)) {
				notiTitle = getString(R.string.files_received);
				notiText = getString(R.string.from, info.getSenderName());
				it = new Intent(this, InboundActivity.class);
				it.setAction("com.sec.android.app.FileShareServer.RECEIVE_RESULT"+info.getInboundID());
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			}
			else if(info.getTotalFailedCount()>0) {
				if(info.getCurrentStatus() == InboundInfo.STATUS_CANCELED) {
					notiTitle = getString(R.string.receiving_cancelled);
				} else {
					notiTitle = getString(R.string.receiving_failed);
				}
				notiText = getString(R.string.from, info.getSenderName());
				it = new Intent(this, InboundActivity.class);
				it.setAction("com.sec.android.app.FileShareServer.RECEIVE_RESULT"+info.getInboundID());
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			}
			else {
				Log.d(TAG, TAGClass + "AddResultNotification(): Need Check Received Count, Failed Count.");
				Log.d(TAG, TAGClass + "AddResultNotification(): TotalSavedCount: "+info.getTotalSavedCount()+"TotalCount: "+info.getTotalCount());
				notiTitle = getString(R.string.files_received);
				notiText = getString(R.string.from, info.getSenderName());
				it = new Intent(this, InboundActivity.class);
				it.setAction("com.sec.android.app.FileShareServer.RECEIVE_RESULT"+info.getInboundID());
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			}

			it.putExtra("inboundId", info.getInboundID());
			Log.e(TAG, TAGClass+"AddResultNotification : inboundId = "+info.getInboundID());
			// FLAG_ONE_SHOT lets the tap intent fire only once; the request code is the inbound
			// ID, so each session gets its own PendingIntent.
			contentIntent = PendingIntent.getActivity(this, info.getInboundID(), it, PendingIntent.FLAG_ONE_SHOT);

			// Dismissing the result sends this intent back to onStartCommand, which matches its
			// action prefix and calls deletedNotification.
			Intent clearIntent = new Intent(this, ServerService.class);
			clearIntent.setAction("com.sec.android.app.FileShareServer.REMOVE_INBOUND_INFO"+info.getInboundID());
			clearIntent.putExtra("inboundId", info.getInboundID());
			PendingIntent deleteIntent = PendingIntent.getService(this, info.getInboundID(), clearIntent, 0);

			builder.setContentIntent(contentIntent);
			builder.setDeleteIntent(deleteIntent);
			builder.setWhen(System.currentTimeMillis());
			builder.setAutoCancel(true);
			builder.setContentTitle(notiTitle);
			builder.setContentText(notiText);
			builder.setDefaults(Notification.DEFAULT_SOUND);
			Notification notification = builder.getNotification();
			notification.flags = notification.flags | Notification.FLAG_ONLY_ALERT_ONCE;
			notification.defaults |= Notification.DEFAULT_SOUND;

			// The progress notification (inboundID*2) is removed and the result posted at
			// inboundID*2+1, e.g. 14 and 15 for inbound 7.
			mNotiManager.cancel("FileShareServer",(info.getInboundID()*2));
			mNotiManager.notify("FileShareServer", (info.getInboundID()*2)+1, notification);
		}
	}

	/**
	 * Unlike the callback paths, this has no fallback when saved exceeds total, so the failed
	 * count can go negative.
	 */
	private void setErrorInboundInfo(int index, int status) {
		InboundInfo info = mWorkingList.get(index);
		int downloadedCount = info.getCurrentIndex() - 1;

		info.setCurrentStatus(status);
		info.setCurrentIndex(downloadedCount);
		info.setTotalFailedCount(info.getTotalCount() - info.getTotalSavedCount());
		Log.d(TAG, TAGClass+"TotalFailedCount = " + info.getTotalFailedCount());
		info.update();
	}

	/**
	 * Returns the list position of the entry with this session ID, or -1. An exception during the
	 * search, such as an entry with a null session ID, also yields -1.
	 */
	private int findCurrentSession(String id) {

		try {
			InboundInfo info;
			int size = mWorkingList.size();
			for (int i = 0; i < size; i++) {
				info = mWorkingList.get(i);
				if (info.getSessionID().equals(id)) {
					return i;
				}
			}
			Log.d(TAG, TAGClass + "findCurrentSession  : can't find session");
		} catch (Exception e) {
			Log.e(TAG, TAGClass + "Exception on findCurrentSession " + e);
		}
		return -1;
	}

	/**
	 * True if any entry is NONE, PROGRESS or TRANSPORTED; an empty list returns false.
	 */
	private boolean checkForDeviceRunning() {

		if (mWorkingList.size() > 0) {
			InboundInfo info;
			int size = mWorkingList.size();
			for (int i = 0; i < size; i++) {
				info = mWorkingList.get(i);
				if (info.getCurrentStatus() == InboundInfo.STATUS_PROGRESS
						|| info.getCurrentStatus() == InboundInfo.STATUS_TRANSPORTED
						|| info.getCurrentStatus() == InboundInfo.STATUS_NONE) {
					return true;
				}
			}
		}
		return false;
	}

	class StopServerDevice implements Runnable {

		ServerService server = null;
		public StopServerDevice(ServerService serverService) {
			this.server = serverService;
		}

		@Override
		public void run() {
			if( server == null ) {
				Log.d(TAG, TAGClass + "Runnable ServerService is null.");
			} else {
				Log.d(TAG, TAGClass + "Runnable StopServerDevice is run.");
				// Set again here so the flag holds even if the thread is started by another path.
				mIsThreadStart = true;
				// Terminates without the departure announcement and nulls the device, so the next
				// onStartCommand creates a new one.
				stopFileShareDevice(false);
			}
		}
	}
	/*  Broadcast Receiver */

	private BroadcastReceiver mBroadcastReceiver  = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			Log.w(TAG, TAGClass+"mBroadcastReceiver : " + intent.getAction());

			try {
				// Only the Wi-Fi Direct connection action is registered, and only its DISCONNECTED
				// state is acted on.
				if ( intent.getAction().equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION) ) {
					NetworkInfo network = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
					Log.d(TAG, TAGClass+ " onReceive() : state = " + network.getDetailedState());
					if ( NetworkInfo.DetailedState.DISCONNECTED.equals(network.getDetailedState()) ) {
						InboundInfo info;

						for (int i = 0 ; i < mWorkingList.size() ; i++) {
							info = mWorkingList.get(i);
							// The failed count is set for every entry, including ones no longer
							// active, before the status check.
							info.setTotalFailedCount(info.getTotalCount() - info.getTotalSavedCount());

							if ( (info.getCurrentStatus() == InboundInfo.STATUS_PROGRESS)
									|| (info.getCurrentStatus() == InboundInfo.STATUS_TRANSPORTED)
									|| (info.getCurrentStatus() == InboundInfo.STATUS_NONE) )
							{
								if(mNotiManager != null) {

									Log.d(TAG, TAGClass+ "Remove Progressing Notification. ID = "+info.getInboundID());
									mNotiManager.cancel("FileShareServer",(info.getInboundID()*2));
								}

								// Uses the list index, which is valid because it is read before
								// this entry is removed below.
								setErrorInboundInfo(i, InboundInfo.STATUS_FAILED);
								String sessionID = info.getSessionID();
								if (sessionID != null) {
									Log.i(TAG, TAGClass + "@@@mBroadcastReceiver: DB - add");
									mDbAdapter.insertInboundInfo(info);
									AddResultNotification(sessionID);
									destroyInbound(info.getInboundID());
									// the removed entry shifted the rest of the list down by one
									i--;
								} else {
									Log.d(TAG, TAGClass + "No RunnningSessions.");
								}
							}
							else {
								Log.d(TAG, TAGClass + "getCurrentStatus()" + info.getCurrentStatus());
							}
						}



						// The device is stopped on a separate thread only once per service
						// instance, since a Thread cannot be restarted.
						if (mIsThreadStart == false) {
							mIsThreadStart = true;
							mThread.start();
						}

						if (true == checkForDeviceRunning()) {
							// There are devices working right now.
							Log.d(TAG, TAGClass + "Wi-Fi Direct is DISCONNECTED: There are Running Devices.");
						} else {
							// All of devices are done. need to wake lock release
							releaseWakeLock();
						}
					}
				}
			} catch(Resources.NotFoundException e) {
				Log.e(TAG, TAGClass+"NotFoundException on broadcast receiver" + e);
			} catch(Exception e){
				Log.e(TAG, TAGClass+"Exception on broadcast receiver" + e);
			}
		}
	};

	/**
	 * The flag keeps repeated onStartCommand calls from registering the same receiver more than
	 * once.
	 */
	private void setBroadcastReceiver() {
		try {

			if ( !bRegisterReceiver ) {
				IntentFilter directFilter = new IntentFilter();
				directFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
				registerReceiver(mBroadcastReceiver, directFilter);
				bRegisterReceiver = true;
			}
		} catch(Exception e) {
			Log.e(TAG, TAGClass+ "Exception on setBroadcastReceiver" + e);
		}
	}
	/**
	 * Only unregisters when registered, since unregistering an unknown receiver throws
	 * IllegalArgumentException.
	 */
	private void unregBroadcastReceiver() {
		try {
			if ( bRegisterReceiver ) {
				unregisterReceiver(mBroadcastReceiver);
				bRegisterReceiver = false;
			}
		} catch(Exception e) {
			Log.e(TAG, TAGClass+ "Exception on unregBroadcastReceiver" + e);
		}
	}
	/* Method of File */
	private String getSavePath() {
		// Resolves the save folder, whose name comes from a string resource, under the public
		// external storage root.
		String savePath = Environment.getExternalStoragePublicDirectory(getString(R.string.saved_folder)).getAbsolutePath();
		Log.d(TAG, TAGClass+ "getSavePath: " + savePath);
		return savePath;
	}

	/* Method for Power Manager */
	private void startInboundForeground() {
		// Runs once per active period; releaseWakeLock resets mbForeground when the last transfer
		// ends.
		if (mbForeground == false) {
			try {
				if( mPowerManager == null ) {
					mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
					// The partial wake lock keeps the CPU running while the screen is off; it is
					// created once and reused.
					mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ServerService Wake Lock");
				}
				acquireWakeLock();
			} catch(Exception e) {
				Log.e(TAG, TAGClass+ "Exception on startInboundForeground " + e);
			}
			// startForeground runs even if the wake lock setup failed, so the service is still
			// raised in priority during the transfer.
			startForeground(109235, new Notification());
			mbForeground = true;

			Log.d(TAG, TAGClass+ "startInboundForeground()");
		}
	}

	private void acquireWakeLock() {
		Log.i(TAG, TAGClass+ "acquire Wake lock");
		try {
			if ( mWakeLock != null ) {
				// Wake locks are reference-counted by default, so an existing hold is released
				// first to keep the count at one.
				if ( mWakeLock.isHeld() ) {
					mWakeLock.release();
				}
				mWakeLock.acquire();
			}
		} catch(Exception e) {
			Log.e(TAG, TAGClass+ "Exception on acquireWakeLock" + e);
		}
	}

	private void releaseWakeLock() {
		try {
			// Only PROGRESS entries block the release here; NONE and TRANSPORTED entries do not.
			for (int i = 0; i < mWorkingList.size(); i++) {
				if (mWorkingList.get(i).getCurrentStatus() == InboundInfo.STATUS_PROGRESS) {
					Log.i(TAG, TAGClass + "release Wake lock() - Any sessions are ongoing ["+mWorkingList.get(i).getInboundID()+"]");
					return;
				}
			}

			if (mWakeLock != null && mWakeLock.isHeld()) {
				Log.i(TAG, TAGClass + "release Wake lock");
				mWakeLock.release();
				// Leaving the foreground also removes the foreground notification, and resetting
				// the flag lets the next session reacquire both.
				stopForeground(true);
				mbForeground = false;
			}
		} catch (Exception e) {
			Log.e(TAG, TAGClass + "Exception on releaseWakeLock" + e);
		}
	}
	private void setNotiCntPreference(int notiCnt) {
		SharedPreferences prefs = getSharedPreferences("notiCntPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("notiCnt", notiCnt);
		// commit writes synchronously, so a following read sees the new value right away.
		ed.commit();
	}
	private int getNotiCntPreference() {
		SharedPreferences prefs = getSharedPreferences("notiCntPref", Context.MODE_PRIVATE);
		// Defaults to 0 when nothing has been stored yet.
		return prefs.getInt("notiCnt", 0);
	}

}
