/*
 * Keeps a process-wide list of Outbound transfers, plus the foreground state and partial wake lock
 * that keep them running while no activity is visible. Clients bind to get this instance through
 * the binder. They create outbounds with createOutbound, and each Outbound calls back through
 * IOutboundForeground to start or stop the foreground and to take or drop the wake lock. A
 * clearNotification start command, or destroyOutbound, removes entries. When the list empties or
 * mNotiCnt drops to zero, the foreground is stopped and a wake lock release is attempted.
 */
package com.sec.android.app.FileShareClient;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.secutil.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class ClientService extends Service implements
		Outbound.IOutboundForeground {

	private static final String TAG = "[FileShare][Client]";
	private static final String TAGClass = "ClientService : ";
	private static final int ID_APPLICATION_START = 1000;
	/**
	 * Static and post-incremented in getOutboundId, so the first outbound gets 1000 and ids keep
	 * rising across service instances in the same process.
	 */
	private static int ID = ID_APPLICATION_START; // Will be increased 1 at 1st
													// call

	// outbond-service
	private static ArrayList<Outbound> mListOutbound = new ArrayList<Outbound>();
	private int mIdxOfOutbond = 0;

	// foreground service
	private boolean mbForeground = false;
	/**
	 * Fixed id for every startForeground call, so only one foreground notification slot is ever
	 * used.
	 */
	private static int mForegroundId = ID_APPLICATION_START;

	/**
	 * Public and static, so other classes can change it through setNotiCnt; each clearNotification
	 * command lowers it by one.
	 */
	public static int mNotiCnt = 0;

	// WakeLock
	private PowerManager mPowerManager;
	private PowerManager.WakeLock mWakeLock;

	private Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, TAGClass + "onCreate!");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent, which is only logged.
		if (intent != null) {
			final String sAction = intent.getAction();
			Log.d(TAG, TAGClass + "onStartCommand : " + intent.getAction());
			// With no extra the id is 0, which matches an outbound only if isId accepts 0.
			int nId = intent.getIntExtra("outboundId", 0);
			if (sAction.contains("com.sec.android.app.FileShareClient.clearNotification")) {
				for (int i = 0; i < mListOutbound.size(); i++) {
					Outbound outbound = mListOutbound.get(i);
					if (outbound.isId(nId)) {
						// use status 1: outbound is still in use, 2: remove it once it is free
						if(outbound.getUseStatus() != 1){
							outbound.destroyOutbound();
							mListOutbound.remove(outbound);
							Log.d(TAG, TAGClass + "onStartCommand : " + "destory Outbound [" + nId + "]");
						}
						else{
							outbound.setUseStatus(2);
							Log.d(TAG, TAGClass + "onStartCommand : " + "Need to remouve Outbound [" + nId + "]");
						}
					}
				}
				// Lowered once per clear command, even when no outbound matched the id.
				mNotiCnt--;
				Log.d(TAG, "@@@@@ " + TAGClass + "onStartCommand : " + "mNotiCnt [" + mNotiCnt + "]");
				if ((mListOutbound.size() <= 0) || (mNotiCnt <= 0)) {
					stopOutboundForeground(); 
				}
			}
		} else {
			Log.d(TAG, TAGClass + "onStartCommand");
		}

		// START_STICKY makes the system recreate the service after it is killed, which is why the
		// null-intent branch exists.
		return START_STICKY;
	}

	//
	// Bind (for UI Activity)
	//
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, TAGClass + "onBind >" + intent.getAction());
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.d(TAG, TAGClass + "onRebind >" + mListOutbound.size());
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, TAGClass + "onUnbind : ");
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, TAGClass + "onDestroy : ");
	}

	private final IBinder mBinder = new ClinetServiceBinder();

	public class ClinetServiceBinder extends Binder {
		ClientService getService() {
			return ClientService.this;
		}
	}

	//
	// API
	//
	public Outbound createOutbound(Intent intent,
			ArrayList<P2pDeviceInfo> p2pDeviceInfoList) {
		int id = getOutboundId();
		Outbound outbound = new Outbound(getApplicationContext(), id);
		// Lets the outbound call back into startOutboundForeground, stopOutboundForeground and the
		// wake lock methods.
		outbound.setForegroundInterface(this);
		outbound.setFileIntent(intent);
		outbound.setP2pDeviceInfoList(p2pDeviceInfoList);
		mListOutbound.add(outbound);
		Log.d(TAG, TAGClass + "createOutbound >" + id);
		return outbound;
	}

	/**
	 * Unlike the clear command, this destroys the outbound whatever its use status and leaves
	 * mNotiCnt unchanged.
	 */
	public void destroyOutbound(int nId) {
		for (int i = 0; i < mListOutbound.size(); i++) {
			Outbound outbound = mListOutbound.get(i);
			if (outbound.isId(nId)) {
				outbound.destroyOutbound();
				mListOutbound.remove(outbound);
				Log.d(TAG, TAGClass + "destroyOutbound >" + nId);
			}
		}
		if ((mListOutbound.size() <= 0) || (mNotiCnt <= 0)) {
			stopOutboundForeground(); 
		}
	}

	public Outbound getOutbound(int nId) {
		for (Outbound outbound : mListOutbound) {
			if (outbound.isId(nId)) {
				Log.d(TAG, TAGClass + "getOutbound >" + nId);
				// Re-points the callback at the current service instance, since the static list
				// can outlive the service that created the outbound.
				outbound.setForegroundInterface(this);
				return outbound;
			}
		}
		return null;
	}
	
	public int getNotiCnt(){
		return mNotiCnt;
	}

	public void setNotiCnt(int notiCnt){
		mNotiCnt = notiCnt;
	}
	//
	// Outbound foreground i/f
	//
	public void startOutboundForeground() {
		if (mbForeground == false) {
			try
			{
				mContext = this;
				// The wake lock is created here once and lazily, so acquireWakeLock does nothing
				// until foreground has started at least once.
				if (mPowerManager == null)
				{
					mPowerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
					mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"ClientService Wake Lock");
				}
			} catch(Exception e){
				Log.e(TAG, TAGClass + "Exception on startOutboundForeground " + e);
			}
			
			Log.d(TAG, "@@@@@" + TAGClass
					+ "startOutboundForeground(): start foreground, mNotiCnt[" + mNotiCnt + "]");
			Notification notification = new Notification();
			startForeground(mForegroundId, notification);
			mbForeground = true;
		}
	}

	public void stopOutboundForeground() {
		if (mbForeground == true) {
			Log.d(TAG, "@@@@@" + TAGClass
					+ "stopOutboundForeground(): stop foreground, mNotiCnt[" + mNotiCnt + "]");
			stopForeground(true);
			// This may return without releasing if any outbound is still incomplete.
			releaseWakeLock();
			mbForeground = false;
		}
	}

	private int getOutboundId() {
		mIdxOfOutbond = ID++;
		Log.d(TAG, TAGClass + "ID = " + mIdxOfOutbond);
		return mIdxOfOutbond;
	}

	@Override
	public void acquireWakeLock() {
		// With one incomplete outbound (the caller), the count stays at 1 and the lock is taken. A
		// second incomplete one pushes it to 2 and returns early, because an earlier transfer
		// already holds the lock.
		int incompleteCnt = 0;
		for(int i=0; i < mListOutbound.size(); i++)
		{
			if(mListOutbound.get(i).isComplete() == false)
			{
				incompleteCnt++;
				if(incompleteCnt > 1) {
					Log.i(TAG, TAGClass + "AcquireWakeLock already Run!");
					return;
				}
			}
		}
		
		try
		{
			Log.i(TAG, TAGClass + "acquire Wake lock. CompCnt = " + incompleteCnt);
			if (mWakeLock != null)
			{
				if (mWakeLock.isHeld())
				{
					// Wake locks are reference counted by default, so releasing before acquiring
					// keeps the count at one.
					mWakeLock.release();	
				}
				mWakeLock.acquire();
			}
		} catch (Exception e) {
			Log.e(TAG, TAGClass + "Exception on acquireWakeLock" + e);
		}
	}

	@Override
	public void releaseWakeLock() {
		// Any unfinished outbound keeps the lock held; it is released only when every entry
		// reports complete.
		for(int i=0; i < mListOutbound.size(); i++)
		{
			if(mListOutbound.get(i).isComplete() == false)
			{
				Log.i(TAG, TAGClass + "ReleaseWakeLock :: There is ongoing Outbound.[" + i + "] = " + mListOutbound.get(i).isComplete());
				return;
			}
		}
		try 
		{	
			Log.i(TAG, TAGClass + "release Wake lock");
			if (mWakeLock != null)
			{
				if (mWakeLock.isHeld())
				{
					mWakeLock.release();	
				}
			}
		} catch(Exception e) {
			Log.e(TAG, TAGClass + "Exception on releaseWakeLock" + e);
		}
	
	}
}
