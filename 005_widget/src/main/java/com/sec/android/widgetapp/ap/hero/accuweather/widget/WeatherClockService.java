/*
 * A sticky background service that turns system time, screen, date-format and app-specific
 * broadcasts into handler messages, then relays them to the remote callbacks registered through
 * its binder. The receiver sends the network-access response intent as MSG_HTTP_STATE and each
 * other action it forwards as MSG_TIME_STATE carrying the action string. The handler calls
 * valueChanged or httpResponse on every registered callback. When no callback is registered, it
 * re-sends the payload after 500 ms, up to three times. Both message kinds share the fields what,
 * value, mIntent and mMsgCnt. onCreate registers the receivers and the observer, and onDestroy
 * removes them.
 */
package com.sec.android.widgetapp.ap.hero.accuweather.widget;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.sec.android.widgetapp.ap.hero.accuweather.widget.common.DaemonInterface;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.http.NetworkChangeReceiver;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.slog.SLog;

import java.util.Calendar;

public class WeatherClockService extends Service {

	/**
	 * Starts as true until a SCREEN_OFF broadcast arrives. While it is false, the receiver drops
	 * every minute tick except the one at 00:00.
	 */
	private boolean mIsScreenOn = true;

    /** contain handler msg what */
	protected int what;

    protected String value = null;
    /** Intent's field */
    protected Intent mIntent = null;

	/**
	 * Counts re-sends of the message that is still undelivered. Both message kinds share this
	 * counter. It is reset to 0 on delivery, on a null payload, or when the retries run out.
	 */
	private int mMsgCnt = 0;
	
	/** register network change receiver */
    private NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();
	
	/** handler message id */
	final int MSG_TIME_STATE = 1;

	final int MSG_HTTP_STATE = 2;

    /**
     * Holds the remote listeners. RemoteCallbackList drops a listener whose process dies, so the
     * count from beginBroadcast can fall to 0 again after clients have registered.
     */
    final RemoteCallbackList<IWeatherClockServiceCallback> mCallbacks = new RemoteCallbackList<IWeatherClockServiceCallback>();

    private final IWeatherClockService.Stub mBinder = new IWeatherClockService.Stub() {
        @Override
        public void registerCallback(IWeatherClockServiceCallback cb) {
            // Null callbacks are ignored, so neither method throws on null.
            if (cb != null) mCallbacks.register(cb);
        }

        @Override
        public void unregisterCallback(IWeatherClockServiceCallback cb) {
            if (cb != null) mCallbacks.unregister(cb);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
	public void onCreate() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_DATE_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SHUTDOWN);
		filter.addAction("clock.date_format_changed");
		filter.addAction("HYBRID_WEATHER_EVENT_UPDATE");

		filter.addAction("com.sec.android.widgetapp.ap.hero.accuweatherdaemon.action.SYNC_DATA_WITH_DAEMON");

		/** add current location result actions */
		filter.addAction("com.sec.android.widgetapp.ap.hero.accuweather.action.GET_CURRENT_LOCATION_OK");
		filter.addAction("com.sec.android.widgetapp.ap.hero.accuweather.action.GET_CURRENT_LOCATION_START");
		filter.addAction("com.sec.android.widgetapp.ap.hero.accuweather.action.GET_CURRENT_LOCATION_EXCEPTION");
		filter.addAction("com.sec.android.widgetapp.ap.hero.accuweather.action.GET_DATA_NETWORK_ERROR");
		filter.addAction("com.sec.android.widgetapp.ap.hero.accuweather.action.GET_CURRENT_LOCATION_ERROR");
		filter.addAction("com.sec.android.widgetapp.ap.hero.accuweather.action.GET_CURRENT_LOCATION_PROVIDER_ERR");
		filter.addAction("com.sec.android.widgetapp.ap.hero.accuweather.action.NOT_ENOUGHT_SPACE_ERR");
		filter.addAction("com.sec.android.widgetapp.ap.hero.accuweather.action.GET_CURRENT_LOCATION_NETWORK_FAILED");

		filter.addAction("com.sec.android.widgetapp.ap.hero.accuweather.action.ACTION_PERFORM_NETWORK_ACCESS_RESPONCE");
		
		/** register receiver */
		registerReceiver(mReceiver, filter);

		/** register network change */
		IntentFilter filteNW = new IntentFilter();
		filteNW.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Connectivity changes go to a separate receiver. Only its Wi-Fi-connected callback below
		// reaches the widget.
		registerReceiver(networkChangeReceiver,filteNW);
		// Wi-Fi coming up reaches the widget as the connectivity action, for a refresh that waits for it.
		networkChangeReceiver.setNwChangeListener(new NetworkChangeReceiver.INetworkChangeLinster() {
			public void onWifiConnected() {
				// Sends the connectivity action string down the same MSG_TIME_STATE path as the
				// time events, so clients read it through valueChanged.
				mHandler.sendMessage(mHandler.obtainMessage(MSG_TIME_STATE, ConnectivityManager.CONNECTIVITY_ACTION));
			}
		});
		
		// Watches the system date_format setting, including descendant URIs because the second
		// argument is true.
		mDateFormatObserver = new DateFormatObserver();
		getContentResolver().registerContentObserver(
				Uri.parse("content://settings/system/date_format"), true, mDateFormatObserver);
	}
	
	@Override
	public void onDestroy(){
		/* remove all handler message*/
		if (mHandler != null) {
			// Passing null removes every pending message and every posted retry Runnable, so
			// nothing is sent to callbacks after the service is gone.
			mHandler.removeCallbacksAndMessages(null);
		}
		
		// kill() unregisters all callbacks, so later broadcasts on this list see no listeners.
		if (mCallbacks != null) mCallbacks.kill();
		if (mReceiver != null) unregisterReceiver(mReceiver);
		
		/* unregister network change receiver */
		if(networkChangeReceiver != null){
			// The listener is cleared before unregistering, so a connectivity event already in
			// flight cannot post to the handler.
			networkChangeReceiver.setNwChangeListener(null);
			unregisterReceiver(networkChangeReceiver);
		}
		
		if (mDateFormatObserver != null) {
			getContentResolver().unregisterContentObserver(mDateFormatObserver);
		}
		
		mIntent = null;
		value = null;
		
		SLog.d("WeatherClockService", "onDestroy : End");
		System.gc();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, so the
		// receivers are registered again in onCreate.
		return START_STICKY;
	}
	
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TIME_STATE:
				// value is kept in a field so the delayed retry can send it again.
				value = (String) msg.obj;
				
				if (value == null) {
					SLog.e("", "HR V null");
					mMsgCnt = 0;
					break;
				}
				
				// Every path after beginBroadcast calls finishBroadcast, including the empty case.
				// Without that call, the next beginBroadcast would throw.
				final int N = mCallbacks.beginBroadcast();
				if (N == 0) {
					mCallbacks.finishBroadcast();
					// no callback registered yet: retry up to 3 times
					if (mMsgCnt != 3) {
						mMsgCnt++;
						what = msg.what;
						// Drops queued messages of the same kind, so only this retry remains
						// pending for it.
						mHandler.removeMessages(msg.what);
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// The Runnable reads value when it runs, not when it was posted.
								// If a newer event has arrived in the meantime, the newer string
								// is what gets re-sent.
								if (value != null) {
									SLog.d("", "[handler] reSend : " + what + ", mMCnt = " + mMsgCnt);
									mHandler.sendMessage(mHandler.obtainMessage(what, value));
								}
							}
						}, 500);
						break;
					}
					// Reached when mMsgCnt is already 3. Trace: the attempts move the counter 0→1,
					// 1→2 and 2→3, each with a re-send. The fourth attempt with no listeners
					// resets the counter and drops the event.
					mMsgCnt = 0;
					break;
				}
				for (int i=0; i<N; i++) {
					try {
						// A RemoteException from one client is swallowed, so the loop still
						// reaches the remaining callbacks.
						mCallbacks.getBroadcastItem(i).valueChanged(value);
					} catch (RemoteException e) {
					}
				}
				mCallbacks.finishBroadcast();
				mMsgCnt = 0;
				break;

			case MSG_HTTP_STATE:
				mIntent = (Intent) msg.obj;
				if(mIntent == null) {
					SLog.e("", "HR I null");
					mMsgCnt = 0;
					break;
				}

				// A missing extra falls back to 0, false, true or null as written. LOCATION is
				// ignored when IS_CURRENT_LOCATION is set, and "cityId:current" is sent instead.
				int position = mIntent.getIntExtra("POSITION", 0);
				int rcode = mIntent.getIntExtra("RCODE", 0);
				String location;
				
				if (mIntent.getBooleanExtra("IS_CURRENT_LOCATION", false)) {
					location =  "cityId:current";
				} else {
					location = mIntent.getStringExtra("LOCATION");
				}
				
				int scaleSetting = mIntent.getIntExtra("SCALESETTING", 0);
				boolean checkDaemon = mIntent.getBooleanExtra("BOOL", true);
				boolean needRefresh = mIntent.getBooleanExtra("NREFRESH", true);
				int msgWhat = mIntent.getIntExtra("MSGWHAT", 0);
				String rStatus = mIntent.getStringExtra("RSTATUS");
				String rBody = mIntent.getStringExtra("RBODY");
				boolean isNwConnected = mIntent.getBooleanExtra("NETWORK_CONNECTED", false);
				
				// Follows the same empty-list retry rule as MSG_TIME_STATE. The retry re-sends
				// mIntent as it stands when the Runnable fires.
				final int NN = mCallbacks.beginBroadcast();
				if (NN == 0) {
					mCallbacks.finishBroadcast();
					// no callback registered yet: retry up to 3 times
					if (mMsgCnt != 3) {
						mMsgCnt++;
						what = msg.what;
						mHandler.removeMessages(msg.what);
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (mIntent != null) {
									SLog.d("", "[handler] reSend : " + what + ", mMCnt = " + mMsgCnt);
									mHandler.sendMessage(mHandler.obtainMessage(what, mIntent));
								}
							}
						}, 500);
						break;
					}
					mMsgCnt = 0;
					break;
				}
				for (int i=0; i<NN; i++) {
					try {
						// Every field read from the intent is passed as a separate argument, so
						// clients never receive the Intent itself.
						mCallbacks.getBroadcastItem(i).httpResponse(position,rcode,location,scaleSetting,checkDaemon,needRefresh,rStatus,rBody,isNwConnected,msgWhat);
					} catch (RemoteException e) {
					}
				}
				mCallbacks.finishBroadcast();
				mMsgCnt = 0;
				break;

			default:
				super.handleMessage(msg);
			}
		}
	};

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent == null) {
				SLog.i("WeatherClockService", "action : intent = null");
				return;
			}

			String action = intent.getAction();

			// ACTION_TIME_TICK arrives once a minute. The current local hour and minute decide
			// whether it is forwarded.
			if (action.equals(Intent.ACTION_TIME_TICK)) {
				Calendar calendar = Calendar.getInstance();
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				
				// while the screen is off, only the midnight tick is forwarded
				if (mIsScreenOn || (hour == 0 && minute == 0)) {
					Message msg = mHandler.obtainMessage(MSG_TIME_STATE, action);
					mHandler.sendMessage(msg);
				}
			} else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)
					|| action.equals(Intent.ACTION_DATE_CHANGED)
					|| action.equals(Intent.ACTION_TIME_CHANGED)
					|| action.equals("clock.date_format_changed")
					|| action.equals("HYBRID_WEATHER_EVENT_UPDATE")) {
				SLog.d("WeatherClockService", " BR act = " + action);
				Message msg = mHandler.obtainMessage(MSG_TIME_STATE, action);
				mHandler.sendMessage(msg);
				
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				SLog.d("WeatherClockService", " BR act = " + action);
				// The flag is changed before the message is sent, so later ticks are filtered
				// right away.
				mIsScreenOn = false;
				Message msg = mHandler.obtainMessage(MSG_TIME_STATE, action);
				mHandler.sendMessage(msg);
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				SLog.d("WeatherClockService", " BR act = " + action);
				mIsScreenOn = true;
				Message msg = mHandler.obtainMessage(MSG_TIME_STATE, action);
				mHandler.sendMessage(msg);
			} else if(action.equals(Intent.ACTION_SHUTDOWN)){
				SLog.d("WeatherClockService", " BR act = " + action);
				Message msg = mHandler.obtainMessage(MSG_TIME_STATE, action);
				mHandler.sendMessage(msg);
			} else if (action.equals("com.sec.android.widgetapp.ap.hero.accuweatherdaemon.action.SYNC_DATA_WITH_DAEMON")) {
				
				SLog.d("WeatherClockService", " BR act = " + action);
				
				// A MENUNUM of 2 stores the auto-refresh setting and 1 stores the temperature
				// setting. Any other value only forwards the action. The daemon setting is written
				// before the message is sent.
				int menunum = intent.getIntExtra("MENUNUM", 0);
				if (menunum == 2) {
					int autoRefresh = intent.getIntExtra("AUTOREFRESH", 0);
					DaemonInterface.setDaemonAccuRefresh(context, autoRefresh);
				} else if (menunum == 1) {
					int temp = intent.getIntExtra("TEMP", 1);
					DaemonInterface.setDaemonTemp(context, temp);
				}

				Message msg = mHandler.obtainMessage(MSG_TIME_STATE, action);
				mHandler.sendMessage(msg);

			} else if(action.equals("com.sec.android.widgetapp.ap.hero.accuweather.action.GET_CURRENT_LOCATION_OK")
					|| action.equals("com.sec.android.widgetapp.ap.hero.accuweather.action.GET_CURRENT_LOCATION_START")
					|| action.equals("com.sec.android.widgetapp.ap.hero.accuweather.action.GET_CURRENT_LOCATION_EXCEPTION")
					|| action.equals("com.sec.android.widgetapp.ap.hero.accuweather.action.GET_DATA_NETWORK_ERROR")
					|| action.equals("com.sec.android.widgetapp.ap.hero.accuweather.action.GET_CURRENT_LOCATION_ERROR")
					|| action.equals("com.sec.android.widgetapp.ap.hero.accuweather.action.GET_CURRENT_LOCATION_PROVIDER_ERR")
					|| action.equals("com.sec.android.widgetapp.ap.hero.accuweather.action.NOT_ENOUGHT_SPACE_ERR")
					|| action.equals("com.sec.android.widgetapp.ap.hero.accuweather.action.GET_CURRENT_LOCATION_NETWORK_FAILED")){
				SLog.d("WeatherClockService", " BR act = " + action);
				
				Message msg = mHandler.obtainMessage(MSG_TIME_STATE, action);
				mHandler.sendMessage(msg);
				
			} else if (action.equals("com.sec.android.widgetapp.ap.hero.accuweather.action.ACTION_PERFORM_NETWORK_ACCESS_RESPONCE")) {
				SLog.d("WeatherClockService", " BR act = " + action);

				// Only this action carries the whole intent, which the handler unpacks into the
				// httpResponse arguments.
				Message msg = mHandler.obtainMessage(MSG_HTTP_STATE, intent);
				mHandler.sendMessage(msg);
			}
		}
	};


	private DateFormatObserver mDateFormatObserver;
	
	/**
	 * Turns a change of the system date_format setting into a "clock.date_format_changed"
	 * broadcast. This service's own receiver catches that broadcast and forwards it like the other
	 * time events.
	 */
	private class DateFormatObserver extends ContentObserver {

		public DateFormatObserver() {
			// The Handler is bound to the looper of the thread that builds the observer, which
			// here is onCreate's main thread, so onChange runs there.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Intent intentTemp = new Intent("clock.date_format_changed");
			sendBroadcast(intentTemp);
		}
	}
}
