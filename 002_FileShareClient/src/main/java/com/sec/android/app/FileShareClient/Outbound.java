/*
 * Runs one outgoing file-share job to a set of Wi-Fi P2P peers, from peer setup to a final
 * notification. The constructor registers for P2P and media broadcasts and, if a P2P link is
 * already up, asks for a ServiceProvider. setP2pDeviceInfoList then builds one Receiver per peer,
 * and setFileIntent prepares the file clones and hands them to every Receiver. Connection
 * broadcasts, peer-status queries, device-finder callbacks and a five-second polling Handler move
 * Receivers through numeric status codes, and each Receiver reports back through updateStatus.
 * Once every Receiver has reached a terminal status, updateStatus posts the result notification,
 * releases the provider, wake lock and broadcasts, and tells the listener.
 */
package com.sec.android.app.FileShareClient;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.secutil.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.sec.android.allshare.Device;
import com.sec.android.allshare.DeviceFinder;
import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.ServiceConnector;
import com.sec.android.allshare.ServiceProvider;
import com.sec.android.allshare.extension.DeviceChecker;
import com.sec.android.allshare.media.FileReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Acts as the device-finder listener for file-receiver devices and as the listener that every
 * Receiver reports its status changes to.
 */
public class Outbound implements DeviceFinder.IDeviceFinderEventListener, Receiver.IReceiverListener {

	private static final String		TAG			= "[FileShare][Client]";
	private static final String		TAGClass	= "Outbound : ";
	
	/**
	 * Broadcast Action key for sender
	 */
	public static final String SEND_PROGRESS = "com.sec.android.app.FileShareClient.SEND_PROGRESS";
	/**
	 * Both action strings get mId appended on notification intents, so each job's PendingIntent
	 * has its own action and FLAG_UPDATE_CURRENT or FLAG_ONE_SHOT never touches another job's
	 * intent.
	 */
	public static final String SEND_RESULT = "com.sec.android.app.FileShareClient.SEND_RESULT";

	/**
	 * Values for mUseStatus, which this class only stores and returns.
	 */
	public static final int	NOT_USED			= 0;
	public static final int	USED				= 1;
	public static final int	NEED_TO_REMOVE			= 2;

	private Context 					mContext = null;
	private ArrayList<Receiver> 		mReceiverList;
	private FileManager					mFileManager = null;			///< Generating file clones
	private int							mId = -1;
	/**
	 * One flag per receiver index, sized in setP2pDeviceInfoList, so updateStatus counts each
	 * receiver's first terminal status exactly once.
	 */
	private boolean[] 					mbCompleteReceiverList;
	/**
	 * updateStatus compares this with mReceiverList.size() to decide when the whole job is
	 * finished.
	 */
	private int							mCntCompleteReceiver = 0;
	/**
	 * Stays null until FileManager reports success, so the disconnect handler can tell a job still
	 * preparing files from one that can already send.
	 */
	private ArrayList<File> 			mFileArrayList;					///< clone file list
	private IOutboundListener 			mListener = null;				///< Interface for updating from Outbound to OuboundActivity
	private boolean 					mbRegBroadcastReceiver = false;	///< Check Registered BroadcastReceiver
	private ServiceProvider 			mServiceProvider = null;
	/**
	 * True while a createServiceProvider request is outstanding, so requestServiceProvider does
	 * not issue a second request before onCreated or onDeleted arrives.
	 */
	private boolean 					mbReqSvcProvider = false;
	/**
	 * Makes addOngoing(false) post the sending notification only once per job, and is reset on
	 * completion.
	 */
	private boolean 					mbAddedOngoing = false;
	/**
	 * Starts true and is cleared either when files become ready or when the link drops before they
	 * do, so the waiting notification, the foreground start and the wake lock happen at most once.
	 */
	private boolean 					mbShowWait = true;
	private boolean 					mbComplete = false;
	private int 						mUseStatus = NOT_USED;
	/**
	 * Sum of the generated files' lengths in bytes; for example, files of 1000 and 2500 bytes give
	 * 3500.
	 */
	private long 						mTotalSize = 0;

	/**
	 * Message codes for mTimerHandler: TIME_OUT carries a receiver index in msg.obj, and REFRESH
	 * carries nothing.
	 */
	private final int 					TIME_OUT = 1001;
	private final int 					REFRESH = 1002;
	private boolean						mbReqFinish = false;		///< Check requesting to finish activity
	/**
	 * Delays in milliseconds: 30000 for a connected receiver to be found, and 5000 between
	 * device-finder refreshes.
	 */
	private final int					TIME_OUT_FIND_SERVICE = (30*1000);
	private final int					TIME_OUT_REFRESH =(5*1000);
	
	private IOutboundForeground			mIfg = null;

	/**
	 * To do w/ Broadcast
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any exception, such as a missing extra, is logged and swallowed instead of
			// propagating out of onReceive.
			try{
				String action = intent.getAction();
				Log.d(TAG, TAGClass + "onReceive: " + action);
				if(action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)){
					// The sticky broadcast delivered at registration reports earlier state, so
					// only live connection changes are acted on.
					if(isInitialStickyBroadcast()){
						Log.d(TAG, TAGClass + "onReceive: ignore this");
					}
					else{
						NetworkInfo netInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
						// Names the peer whose link changed and is null when the extra is absent,
						// which selects the whole-group branch below.
						String connectedDevAddr = intent.getStringExtra("connectedDevAddress");
						if(netInfo.isConnected()){
							Log.d(TAG, TAGClass + "android.net.wifi.p2p.CONNECTION_STATE_CHANGE connected");
							// Moves the matching Receiver to 1002 and arms its find timeout, then
							// makes sure a provider exists so the device finder can search for it.
							setConnectionStatus(true, connectedDevAddr);
							requestServiceProvider();
						}
						else{
							Log.d(TAG, TAGClass + "android.net.wifi.p2p.CONNECTION_STATE_CHANGE disconnected");
							// With no files generated yet, nothing has been sent, so the job is
							// abandoned either through the listener's Invalidate or directly.
							if(mFileArrayList == null){
								mbShowWait = false;
								if (mListener != null) {
									mListener.Invalidate(true);
								}
								else{
									destroyOutbound();
								}
								Toast.makeText(mContext, R.string.connection_failed, Toast.LENGTH_LONG).show();
							}
							else{
								// Without a peer address, every receiver is set to 1007 and the
								// provider and wake lock are released.
								if(connectedDevAddr == null){
									for (Receiver r : mReceiverList) {
										r.setStatus(Receiver.STATUS_FAILED);
										r.updateStatus();
									}
									destroyServiceProvider();
									mIfg.releaseWakeLock();
								}
								else{
									// With an address, only that peer's Receiver changes, and only
									// if it is not already terminal; see setConnectionStatus.
									setConnectionStatus(false, connectedDevAddr);
								}
							}
						}
					}
				}
				else if(action.equals(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)){
					String connectedDevAddr = intent.getStringExtra("connectedDevAddress");
					// A peer change without an address cannot be tied to any receiver, so it is
					// skipped.
					if(connectedDevAddr == null || connectedDevAddr.isEmpty()){
						Log.d(TAG, TAGClass + "onReceive: ignore this");
					}
					else{
						changedPeer(connectedDevAddr);
						Log.e(TAG, TAGClass + "onReceive : call changedPeer");
					}
				}
				else if(action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)){
				}
				else if(action.equals(Intent.ACTION_MEDIA_UNMOUNTED)){
				}
				else if(action.equals(Intent.ACTION_MEDIA_EJECT)){
				}
				else if(action.equals(Intent.ACTION_MEDIA_REMOVED)){
				}
			}
			catch (Exception e){
				Log.e(TAG, TAGClass + "BroadcastReceiver.onReceive Exception" + e);
			}
		}
	};

	/**
	 * To do w/ P2P Discovery
	 */
	private WifiP2pManager mP2pManager = null;
    private WifiP2pManager.Channel mP2pChannel = null;
    /**
     * FIFO of addresses awaiting a requestPeers answer. Each onPeersAvailable consumes the oldest
     * entry, so answers are paired with requests in the order they were made.
     */
    private ArrayList<String> mListenDevList = new ArrayList<String>();
	
	/// For setting timeout 
	private Handler mTimerHandler = new Handler() {
		// Messages that arrive after destroyOutbound (list null) or after the provider is released
		// are only logged, so delayed timeouts and refreshes have no effect.
		public void handleMessage(Message msg) {
			Receiver recv = null;
			if (mReceiverList == null) {
				Log.d(TAG, TAGClass + "mTimerHandler : [" + msg.what + "/"
						+ msg.obj + "] mReceiverList is null");
			} else if (mServiceProvider == null) {
				Log.d(TAG, TAGClass + "mTimerHandler : [" + msg.what + "/"
						+ msg.obj + "] mServiceProvider is null");
			} else if (msg.what == TIME_OUT) {
				Log.d(TAG, TAGClass + "mTimerHandler : Time Out ["
						+ msg.obj + "]");
				// msg.obj is the index boxed in sendFindTimeout, and it equals the list position
				// because setP2pDeviceInfoList gives each receiver its list index as its id.
				int nId = (Integer) msg.obj;
				recv = mReceiverList.get(nId);
				// Only a receiver still at 1002 when the 30 seconds expire is failed, with status
				// -1 and error cause 3. One already matched has moved on, so the late message does
				// nothing.
				if (recv.getStatus() == Receiver.STATUS_CONNECTED) {

					recv.setStatus(Receiver.STATUS_ERROR);
					recv.setErrorCause(Receiver.ERROR_SVC_NOT_FOUND);
					recv.updateStatus();
					
				}
			} else if (msg.what == REFRESH) {
				Log.d(TAG, TAGClass + "DeviceFinder refresh.");
				// The poll reschedules itself only while some receiver is still at 1002; once none
				// is, no new REFRESH is queued and polling stops.
				refreshAndFindDev();
				if(isConnectedDevice()){
					sendRefreshTimeout();
				}
			}
		}
	};
	
	/**
	 * Leaves mContext and mReceiverList null, so most methods cannot be used on an instance built
	 * this way.
	 */
	Outbound() {
	}

	Outbound(Context context, int nId) {
		mContext = context;
		mId = nId;

		// onReceive ignores the initial sticky broadcast, so a link that already exists would
		// never trigger a provider request unless it is made here.
		if (this.isP2pConnection()) {
			this.requestServiceProvider();
		}
		
		// The list must exist before registration, because the broadcast handler iterates it.
		mReceiverList = new ArrayList<Receiver>();
		regBroadcastReceiver();
	}

	public int getId() {
		return mId;
	}
	public boolean isId(int nId) {
		return (mId == nId) ? true : false;
	}
	
	public boolean isComplete() {
		return mbComplete;
	}

	public int getUseStatus() {
		return mUseStatus;
	}
	public long getTotalSize() {
		return mTotalSize;
	}

	public void setUseStatus(int useStatus) {
		mUseStatus = useStatus;
	}

	public boolean getReqFinish() {
		return mbReqFinish;
	}

	public void setReqFinish(boolean reqFinish) {
		mbReqFinish = reqFinish;
	}

	public ArrayList<File> getFileArrayList() {
		return mFileArrayList;
	}

	/**
	 * Generates the file list from the intent and hands it to the receivers when ready.
	 * @param intent
	 */
	public void setFileIntent(Intent intent) {
		// A new FileManager is created per call and kept so that updateStatus can destroy the
		// clones on completion.
		mFileManager = new FileManager(mContext);
		// The handler receives 2 while files are generated, 0 on failure and 1 on success,
		// matching the logged FileManager states.
		mFileManager.generateFileList(intent, new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case FileManager.GENERATING:
					Log.d(TAG, TAGClass + "setFileIntent: FileManager.GENERATING");
					break;
				case FileManager.GENERATE_FAIL:
					Log.d(TAG, TAGClass + "setFileIntent: FileManager.GENERATE_FAIL");
					if (mListener != null) {
						mListener.Invalidate(true);
					}
					else{
						destroyOutbound();
					}
					Toast.makeText(mContext, R.string.unable_to_send, Toast.LENGTH_LONG).show();
					break;
				case FileManager.GENERATE_SUCCESS:
					// A job already destroyed has a null list, so a late success is ignored.
					if (null == mReceiverList) {
						Log.d(TAG, TAGClass + "setFileIntent: GENERATE_SUCCESS - null == mReceiverList");
						break;
					}
					Log.d(TAG, TAGClass + "setFileIntent: GENERATE_SUCCESS");
					mFileArrayList = mFileManager.getFileArryList();
					if (mFileArrayList == null) {
						Log.d(TAG, TAGClass + "setFileIntent: GENERATE_SUCCESS - mFileArrayList == null");
					}
					else {
						// For example, files of 1 MB and 3 MB add 4 MB to mTotalSize; a null list
						// adds nothing.
						for (File file : mFileArrayList)
							mTotalSize += file.length();
					}
					if(mListener != null){
						mListener.readyFilelist();
					}
					
					// The same start call is made when a device is matched in refreshAndFindDev
					// and onDeviceAdded, so it runs again once both the files and the discovered
					// device are in place.
					Iterator<Receiver> iter = mReceiverList.iterator();
					while (iter.hasNext()) {
						Receiver recv = iter.next();
						recv.setFileList(mFileArrayList);
						recv.startReceiveByCondition();
					}
					if(mbShowWait){
						mbShowWait = false;
						addOngoing(true);
						// ClientService.mNotiCnt counts active jobs. Only the first job starts
						// foreground mode, each job takes its own wake lock, and the lock is
						// released in updateStatus on completion.
						if(ClientService.mNotiCnt == 0){
							mIfg.startOutboundForeground();
						}
						mIfg.acquireWakeLock();
						ClientService.mNotiCnt++;
						Log.d(TAG, TAGClass + "@@@@@ updateStatus : mNotiCnt [" + ClientService.mNotiCnt + "]");
					}
					break;
				}
			}
		});
	}
	
	/// set P2P device information
	public void setP2pDeviceInfoList(ArrayList<P2pDeviceInfo> p2pArrayList) {
		// Position i becomes the Receiver id and the index into both mReceiverList and
		// mbCompleteReceiverList, which the find timeout and updateStatus depend on.
		mbCompleteReceiverList = new boolean[p2pArrayList.size()];
		
		/// Default device name
		String deviceName = Settings.Secure.getString(mContext.getContentResolver(), "wifi_p2p_device_name");
		if (deviceName == null) {
			deviceName = Build.MODEL;
		}
		
		for(int i = 0 ; i < p2pArrayList.size(); i++){
			mReceiverList.add(new Receiver(i, p2pArrayList.get(i), deviceName));
			mReceiverList.get(i).setListener(this);
			/// Set timeout for if it does not be found
			if(mReceiverList.get(i).getStatus() == Receiver.STATUS_CONNECTED){
				sendFindTimeout(i);
			}
			mbCompleteReceiverList[i] = false;
		}
		Log.d(TAG, TAGClass + "setP2pDeviceInfoList");
		// Searches for devices already discovered. If the provider does not exist yet this only
		// logs, and onCreated performs the search later.
		refreshAndFindDev();
	}
	
	public ArrayList<Receiver> getReceiverList() {
		return mReceiverList;
	}

	/// destruct Outbound
	public void destroyOutbound() {
		Log.d(TAG, TAGClass + "destroyOutbound: ID[" + mId + "]");
		// After this method mReceiverList is null. The timer handler, cancelAll and the file
		// handler check for that, but other methods that iterate the list must not be called
		// afterwards.
		for (Receiver recv : mReceiverList) {
			recv.setListener(null);
			recv.setStatus(Receiver.STATUS_ERROR);
			recv.setErrorCause(Receiver.ERROR_NONE);
		}
		mReceiverList.clear();
		mReceiverList = null;
		if(mServiceProvider != null){
			destroyServiceProvider();
		}
		unregBroadcastReceiver();
	}

	/// set listener
	public void setListener(IOutboundListener listener) {
		mListener = listener;
	}

	/// cancel sending file
	public void cancelAll() {
		// Broadcasts stop first so that no connection change can move a receiver while
		// cancellation is running.
		unregBroadcastReceiver();
		if (null == mReceiverList) {
			Log.d(TAG, TAGClass + "cancelAll(): mReceiverList is null");
			return;
		}
		Iterator<Receiver> iter = mReceiverList.iterator();
		while (iter.hasNext()) {
			Receiver recv = iter.next();
			// Only receivers with status 1001 through 1004 are cancelled; receivers in terminal
			// states keep their result.
			if (recv.getStatus() >= Receiver.STATUS_CONNECTING
					&& recv.getStatus() <= Receiver.STATUS_PROGRESS) {
				recv.cancel();
			}
		}
	}

	/**
	 * readyFilelist fires after files are generated, updateReciver on every status report,
	 * completed once all receivers finish, and Invalidate(true) when the job is abandoned.
	 */
	public interface IOutboundListener {
		void readyFilelist();
		void updateReciver();
		void completed();
		void Invalidate(boolean invalidate);
	}
	public void setForegroundInterface(IOutboundForeground iFg) {
		mIfg = iFg;
	}
	/**
	 * Must be set before files become ready or a disconnect arrives, because those paths and
	 * completion call it without a null check.
	 */
	public interface IOutboundForeground {
		void startOutboundForeground();
		void stopOutboundForeground();		
		void acquireWakeLock();
		void releaseWakeLock();
	}

	
	/**
	 * Compares the files sent across all receivers with files times receivers. For example, 3
	 * files and 2 receivers need 6: a count of 6 gives the completed text, 0 the failed text, and
	 * 4 the partial text.
	 */
	public String getCurrentStateString() {

		int currentCount = 0;

		for (Receiver r : mReceiverList) {
			currentCount += r.getCurrentCount();
		}

		String currentState = null;

		if (currentCount == 0) {
			currentState = mContext.getString(R.string.failed_to_send_any_files);
		}
		else if (currentCount == (mFileArrayList.size() * mReceiverList.size())) {
			currentState = mContext.getString(R.string.file_sending_completed);
		}
		else {
			currentState = mContext.getString(R.string.failed_to_send_some_files);
		}

		return currentState;
	}

	/**
	 * It creates ServiceProvider.
	 */
	private void requestServiceProvider(){
		// Repeated calls do nothing while a request is pending or a provider already exists.
		Log.d(TAG, TAGClass + "requestServiceProvider: " + mbReqSvcProvider + " + " + mServiceProvider);
		if(mServiceProvider == null && !mbReqSvcProvider){
			mbReqSvcProvider = true;
			ServiceConnector.createServiceProvider(mContext,new ServiceConnector.IServiceConnectEventListener() {
				
				@Override
				public void onDeleted(ServiceProvider sprovider) {
					mbReqSvcProvider = false;
					mServiceProvider = null;
					Log.d(TAG, TAGClass + "requestServiceProvider: onDeleted");
				}
				
				@Override
				public void onCreated(ServiceProvider sprovider, ServiceConnector.ServiceState state) {
					Log.d(TAG, TAGClass + "requestServiceProvider: createServiceProvider >" + state);
					mbReqSvcProvider = false;
					mServiceProvider = sprovider;
					refreshAndFindDev();
					if(isConnectedDevice()){
						sendRefreshTimeout();
					}
				}
			});
		}
	}
	
	/**
	 * It deletes ServiceProvider.
	 */
	private void destroyServiceProvider(){
		// Clearing the field is what makes the timer handler and refreshAndFindDev stop acting.
		ServiceConnector.deleteServiceProvider(mServiceProvider);
		mServiceProvider = null;
		Log.d(TAG, TAGClass + "destroyServiceProvider");
	}
	
	@SuppressWarnings("deprecation")
	private void addOngoing(boolean bWait) {
		NotificationManager noti = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(mContext, OutboundActivity.class);
		notificationIntent.setAction(SEND_PROGRESS + mId);
		notificationIntent.putExtra("outboundId", mId);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		Log.d(TAG, TAGClass + "addOngoing id = " + mId);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		String contentTitle,contentText;

		if (bWait) {
			
			Toast.makeText(mContext, mContext.getString(R.string.waiting_to_send_files_ing), Toast.LENGTH_SHORT).show();
		
			Notification.Builder nb= new Notification.Builder(mContext);
			Notification nn = null;
			nb.setSmallIcon(android.R.drawable.stat_sys_upload_done);
			nb.setWhen(System.currentTimeMillis());
			contentTitle = mContext.getString(R.string.waiting_to_send_files_ing);
			nb.setContentTitle(contentTitle);
			// Requires at least one file. The text is the first file's name plus a count of the
			// rest, so 4 files give the first name with pd_more formatted with 3.
			contentText = mFileArrayList.get(0).getName();
			
			if (mFileArrayList.size() > 1) {
				contentText = contentText + " (" + mContext.getString(R.string.pd_more, (mFileArrayList.size() - 1)) + ")";
			}
			nb.setOngoing(true);
			nb.setContentText(contentText);
			nb.setContentIntent(contentIntent);
			nn = nb.getNotification();
			// Later posts under the same tag and id replace this notification instead of adding a
			// second one.
			noti.notify("FileShareClient", mId * 2, nn);
		}
		else {
			
			Toast.makeText(mContext, mContext.getString(R.string.sending), Toast.LENGTH_SHORT).show();
			
			Notification notification = new Notification();
			notification.icon = android.R.drawable.stat_sys_upload;
			notification.when = System.currentTimeMillis(); 
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.ongoing_sending);
			contentText = mFileArrayList.get(0).getName();
			if (mFileArrayList.size() > 1) {
				contentText = contentText + " (" + mContext.getString(R.string.pd_more, (mFileArrayList.size() - 1)) + ")" ;
			}
			contentView.setTextViewText(R.id.ongoing_status_textview, contentText);
			contentView.setTextViewText(R.id.ongoing_filename_textview, mContext.getString(R.string.sending_files));
			contentView.setImageViewResource(R.id.imageView1, android.R.drawable.stat_sys_upload_done);
			notification.contentView = contentView;
			notification.contentIntent = contentIntent;
			noti.notify("FileShareClient", mId * 2, notification);
		}
	}
	
	/**
	 * It shows complete notification
	 */
	@SuppressWarnings("deprecation")
	private void addNotification() {
		String contentTitle;
		// Needs a non-empty file list, and builds its title from getCurrentStateString.
		String contentText = mFileArrayList.get(0).getName();
		
		contentTitle = getCurrentStateString();
		
		Toast.makeText(mContext, contentTitle, Toast.LENGTH_SHORT).show();

		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder nb= new Notification.Builder(mContext);

		if(mFileArrayList.size() > 1){
			contentText = contentText + " (" + mContext.getString(R.string.pd_more,(mFileArrayList.size() - 1)) + ")";
		}
		
		Intent notificationIntent = new Intent(mContext, OutboundActivity.class);
		notificationIntent.setAction(SEND_RESULT + mId);
		notificationIntent.putExtra("outboundId", mId);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		Log.d(TAG, TAGClass + "addNotification id = " + mId);
		// FLAG_ONE_SHOT makes the result intent usable once, and the action includes mId so each
		// job's intent stays separate.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				notificationIntent, PendingIntent.FLAG_ONE_SHOT);
		
		// Dismissing the result sends ClientService a per-job action together with the outbound
		// id.
		Intent clearNotificationIntent = new Intent(mContext, ClientService.class);
		clearNotificationIntent.setAction("com.sec.android.app.FileShareClient.clearNotification" + mId);
		clearNotificationIntent.putExtra("outboundId", mId);
		PendingIntent deleteIntent = PendingIntent.getService(mContext, 0, clearNotificationIntent, 0);
		
		Notification nn = null;
		nb.setSmallIcon(android.R.drawable.stat_sys_upload_done);
		nb.setWhen(System.currentTimeMillis());
		nb.setAutoCancel(true);
		nb.setContentTitle(contentTitle);
		nb.setContentText(contentText);
		nb.setContentIntent(contentIntent);
		nb.setDeleteIntent(deleteIntent);
		nn = nb.getNotification();
		// Removes the ongoing notification at mId * 2 and posts the result at mId * 2 + 1; for
		// example, mId 3 cancels 6 and posts 7.
		notificationManager.cancel("FileShareClient", mId * 2);
		notificationManager.notify("FileShareClient", (mId * 2) + 1, nn);
	}
	
	private void regBroadcastReceiver(){
		// The flag keeps registration and unregistration paired. One receiver object is registered
		// with three filters, and a single unregisterReceiver removes all three.
		if(!mbRegBroadcastReceiver){
			try{
				mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
				mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
				IntentFilter mediaIntentFilter = new IntentFilter(Intent.ACTION_MEDIA_BAD_REMOVAL);
				mediaIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
				mediaIntentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
				mediaIntentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
				// Media actions are only delivered to filters that declare a data scheme, so
				// without this the receiver would get none of them.
				mediaIntentFilter.addDataScheme("file");
				mContext.registerReceiver(mBroadcastReceiver, mediaIntentFilter);
				mbRegBroadcastReceiver = true;
			}
			catch (Exception e){
				Log.e(TAG, TAGClass + "regBroadcastReceiver Exception" + e);
			}
		}
	}

	private void unregBroadcastReceiver(){
		if(mbRegBroadcastReceiver){
			try{
				mContext.unregisterReceiver(mBroadcastReceiver);
				// The flag is cleared only when unregistering succeeds.
				mbRegBroadcastReceiver = false;
			}
			catch (Exception e){
				Log.e(TAG, TAGClass + "unregBroadcastReceiver Exception" + e);
			}
		}
	}
	
	/**
	 * Used at construction to decide whether a provider should be requested immediately.
	 */
	private boolean isP2pConnection(){
		ConnectivityManager connMgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P);
		if(networkInfo.isConnected()){
			Log.d(TAG, TAGClass + "isP2pConnection");
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Acts only on the first receiver whose MAC matches macAddr. On connect a receiver still at
	 * 1001 or 1002 gets 1002 and the find timeout; on disconnect it sets 1007.
	 */
	private void setConnectionStatus(boolean isConnected, String macAddr){
		for(Receiver recv : mReceiverList){
			if(!recv.isMyMacAddress(macAddr)){
				continue;
			}
			if(isConnected){
				// A receiver already sending or finished keeps its status.
				if(recv.getStatus() == Receiver.STATUS_CONNECTING || recv.getStatus() == Receiver.STATUS_CONNECTED){
					recv.setStatus(Receiver.STATUS_CONNECTED);
					sendFindTimeout(recv.getId());
					recv.updateStatus();
				}
			}
			else{
				// Receivers already at 1005, 1006, 1007 or -1 keep their status, so a finished result
				// is never overwritten by a later disconnect.
				if(recv.getStatus() != Receiver.STATUS_CANCELLED
						&& recv.getStatus() != Receiver.STATUS_COMPLETED
						&& recv.getStatus() != Receiver.STATUS_FAILED
						&& recv.getStatus() != Receiver.STATUS_ERROR){
					recv.setStatus(Receiver.STATUS_FAILED);
					recv.updateStatus();
				}
			}
			break;
		}
	}
	/**
	 * find Receiver matched UPnP device 
	 * @param device UPnP device
	 * @return Receiver 
	 */
	private Receiver findReceiverWithUPnpDev(Device device) {
		// Turns the device's IP into a MAC through the ARP table and matches only receivers still
		// at 1002, so a receiver already matched is not matched twice.
		String macAddr = DeviceChecker.getMacAddrFromArpTable(device.getIPAdress());
		
		if(macAddr != null){
			for (Receiver receiver : mReceiverList) {
				if (Receiver.STATUS_CONNECTED != receiver.getStatus()) {
					continue;
				}
				if(receiver.isMyMacAddress(macAddr)){
					Log.d(TAG, TAGClass +  "findReceiverWithUPnpDev: [FOUND][" + receiver.getId() + "]");
					return receiver;
				}
			}
			
			Log.d(TAG, TAGClass +  "findReceiverWithUPnpDev: [NOT HAVE] [" + device.getName() + "]["
					+ device.getIPAdress() + "]");
		}
		else{
			Log.d(TAG, TAGClass +  "findReceiverWithUPnpDev: [NOT FOUND TABLE][" + device.getName() + "]["
					+ device.getIPAdress() + "]");
			
		}

		return null;
	}
	
	/**
	 * Requests peer status if the changed peer belongs to one of the receivers.
	 * @param devAddr
	 */
	private void changedPeer(String devAddr){
		// Asks for peer status only when the address belongs to one of this job's receivers.
		for (Receiver recv : mReceiverList) {
			if(recv.isMyMacAddress(devAddr)){
				requestPeers(devAddr);
				return;
			}
		}
		Log.d(TAG, TAGClass +  "changedPeer: there is no item to listen");
	}
	
	/**
	 * It requests peers to get status of peers.
	 * @param devAddr
	 */
	private void requestPeers(String devAddr) {
		// The manager and channel are created on first use and then reused, and the channel's
		// callbacks are bound to the main looper.
		if(mP2pManager == null)
			mP2pManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
	
		if(mP2pChannel == null)
			mP2pChannel = mP2pManager.initialize(mContext, mContext.getMainLooper(), null);
		// The address is queued before the request so that onPeersAvailable can pair the answer
		// with it.
		mListenDevList.add(devAddr);
		Log.d(TAG, TAGClass + "requestPeers: " + devAddr);
		mP2pManager.requestPeers(mP2pChannel, new WifiP2pManager.PeerListListener() {
			
			@Override
			public void onPeersAvailable(WifiP2pDeviceList peers) {
				if(!mListenDevList.isEmpty()){
					String devAddr = mListenDevList.get(0);
					mListenDevList.remove(0);
					Log.d(TAG, TAGClass + "requestPeers:onPeersAvailable >" + devAddr);
					for (WifiP2pDevice dev : peers.getDeviceList()) {
						if(dev.deviceAddress.equals(devAddr)){
							Log.d(TAG, TAGClass + "requestPeers:onPeersAvailable >" + dev.status);
							// CONNECTED repeats the connected path, INVITED is ignored, and
							// FAILED, AVAILABLE and UNAVAILABLE count as disconnected. A peer
							// missing from the list changes nothing.
							switch(dev.status) {
							case WifiP2pDevice.CONNECTED:
								setConnectionStatus(true, devAddr);
								break;
								
							case WifiP2pDevice.INVITED:
								Log.d(TAG, TAGClass + "requestPeers:onPeersAvailable > ignore this status");
								break;
								
							case WifiP2pDevice.FAILED:
							case WifiP2pDevice.AVAILABLE:
							case WifiP2pDevice.UNAVAILABLE:
								setConnectionStatus(false, devAddr);
								break;
							}
							break;
						}
					}
				}
				else{
					Log.e(TAG, TAGClass + "requestPeers:onPeersAvailable > there is no item to listen");
				}
			}
		});
	}
	
	/**
	 * Refreshes the device finder and matches found file receivers to waiting receivers.
	 */
	private void refreshAndFindDev(){
		// Does nothing without a provider; onCreated calls this again once the provider exists.
		if(mServiceProvider == null){
			Log.e(TAG, TAGClass + "refreshAndFindDev : mServiceProvider is null");
		}
		else{
			DeviceFinder deviceFinder = mServiceProvider.getDeviceFinder();
			if(deviceFinder == null){
				Log.e(TAG, TAGClass + "refreshAndFindDev : deviceFinder is null");
			}
			else{
				Log.d(TAG, TAGClass + "refreshAndFindDev");
				// Registers for later additions and removals before refreshing, then also matches
				// the devices the finder already lists.
				deviceFinder.setDeviceFinderEventListener(Device.DeviceType.DEVICE_FILERECEIVER, this);
				deviceFinder.refresh();
				ArrayList<Device> deviceList = deviceFinder.getDevices(Device.DeviceType.DEVICE_FILERECEIVER);
				if (null == deviceList) {
					Log.d(TAG, TAGClass + "refreshAndFindDev: Searched device size [0]");
				}
				else {
					Log.d(TAG, "+---------------------------------------------------------------------+");
					Log.d(TAG, TAGClass + "Searched device size [" + deviceList.size() + "]");
					for (int nCnt = 0; nCnt < deviceList.size(); nCnt++) {
						Receiver receiver = findReceiverWithUPnpDev(deviceList.get(nCnt));
						if (receiver != null) {
							// Gives the same result as onDeviceAdded: the receiver moves to 1003,
							// gets its device and tries to start.
							receiver.setStatus(Receiver.STATUS_SEARCHED);
							receiver.setUPnPDevice((FileReceiver) deviceList.get(nCnt));
							receiver.startReceiveByCondition();
						}
					}
					Log.d(TAG, "+---------------------------------------------------------------------+");
				}
			}
		}
	}
	
	/**
	 * Each call queues one REFRESH, and the handler queues the next one only while a receiver is
	 * at 1002.
	 */
	private void sendRefreshTimeout(){
		Message msg = Message.obtain();
		msg.what = REFRESH;
		mTimerHandler.sendMessageDelayed(msg, TIME_OUT_REFRESH);	
	}

	/**
	 * The index is boxed as Integer for the handler. Repeated connects can queue several timeouts
	 * for one receiver, and each one checks the status only when it fires.
	 */
	private void sendFindTimeout(int nId){
		Message msg = Message.obtain();
		msg.what = TIME_OUT;
		msg.obj = nId;
		mTimerHandler.sendMessageDelayed(msg, TIME_OUT_FIND_SERVICE);	
	}
	
	/**
	 * Decides whether the refresh loop keeps running.
	 */
	private boolean isConnectedDevice(){
		for(Receiver receiver : mReceiverList){
			if(Receiver.STATUS_CONNECTED == receiver.getStatus()){
				return true;
			}
		}
		return false;
	}

	/**
	 * Called back when new device is discovered.
	 *
	 * @param deviceType  device type
	 * @param device UPnP device
	 * @param err Error indicating device state
	 */
	@Override
	public void onDeviceAdded(Device.DeviceType deviceType, Device device, ERROR err) {
		if (Device.DeviceType.DEVICE_FILERECEIVER != deviceType) {
			Log.e(TAG, TAGClass + "(ASF)onDeviceAdded: invalid devicetype >" + deviceType);
		}
		else {
			Log.d(TAG, TAGClass + "(ASF)onDeviceAdded: " + device.getName() + " ERROR: " + err);
			// A non-success error is only logged, and matching still goes ahead.
			if(err != ERROR.SUCCESS){
				Log.e(TAG, TAGClass + "(ASF)onDeviceAdded: ERROR = " + err);
			}
			// Devices in the MY_DEVICE domain are skipped, so this device is not matched as one of
			// its own receivers.
			if(device.getDeviceDomain() == Device.DeviceDomain.MY_DEVICE){
				Log.d(TAG, TAGClass + "My Device. Ignore.");
			}
			else{
				Log.d(TAG, "+---------------------------------------------------------------------+");

				Receiver recv = findReceiverWithUPnpDev(device);
				Log.d(TAG, "+---------------------------------------------------------------------+");
				if (null == recv) {
					Log.d(TAG, TAGClass + "(ASF)onDeviceAdded : device does not be found!");
				}
				else {
					recv.setStatus(Receiver.STATUS_SEARCHED);
					recv.setUPnPDevice((FileReceiver) device);
					recv.startReceiveByCondition();
				}
			}
		}
	}

	/**
	 * Called back when previously discovered device is removed from the network.
	 *
	 * @param deviceType device type
	 * @param device UPnP device
	 * @param err Error indicating device state
	 */
	@Override
	public void onDeviceRemoved(Device.DeviceType deviceType, Device device, ERROR err) {
		// Only removals reported with SUCCESS are passed on, and the search ends at the first
		// receiver whose removedDevice returns true.
		Log.d(TAG, TAGClass + "(ASF)onDeviceRemoved: " + device.getName() + " ERROR: " + err);
		if(err != ERROR.SUCCESS){
			Log.e(TAG, TAGClass + "(ASF)onDeviceRemoved: ERROR = " + err);
		}
		else{
			Iterator<Receiver> iter = mReceiverList.iterator();
			while (iter.hasNext()) {
				Receiver recv = iter.next();
				if (true == recv.removedDevice((FileReceiver) device)) {
					return;
				}
			}
		}
	}
	
	@Override
	public void updateStatus(int nIndex, int nStatus, int nErrorCause) {

		// The first 1004 from any receiver switches the ongoing notification from waiting to
		// sending.
		if (nStatus == Receiver.STATUS_PROGRESS && !mbAddedOngoing) {
			addOngoing(false);
			mbAddedOngoing = true;
		}
		// Statuses 1006, -1, 1005 and 1007 are terminal, and each receiver is counted once. With
		// three receivers, the count reaches 3 after each has reported one of them.
		if ((nStatus == Receiver.STATUS_COMPLETED || 
				nStatus == Receiver.STATUS_ERROR || 
				nStatus == Receiver.STATUS_CANCELLED || 
				nStatus == Receiver.STATUS_FAILED) 
				&& !mbCompleteReceiverList[nIndex]) {
			
			mbCompleteReceiverList[nIndex] = true;
			mCntCompleteReceiver++;
		}
		
		// When all receivers are counted, it posts the result notification, marks the job
		// complete, and releases the provider, wake lock, broadcasts and temporary files.
		if (mCntCompleteReceiver == mReceiverList.size()) {
			addNotification();
			mbComplete = true;
			mbAddedOngoing = false;
			destroyServiceProvider();
			mIfg.releaseWakeLock();
			unregBroadcastReceiver();
			if (mFileManager != null) {
				mFileManager.destroy();
			}
		}

		if (null == mListener) {
			Log.d(TAG, TAGClass + "listener is null");
		}
		else if (mbComplete) {
			mListener.updateReciver();
			mListener.completed();
		}
		else {
			mListener.updateReciver();
		}
	}
}
