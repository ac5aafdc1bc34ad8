/*
 * Runs a media server that shares the device's MediaStore photos, videos and music over the
 * network, as an Android service that bound clients control through the IMediaServer binder. The
 * server object reports connection requests, upload requests and start/stop results back through
 * listener callbacks. Requests that need the user's answer wait in insertion-ordered maps until a
 * dialog activity replies by a broadcast carrying the same "KEY" extra. mHandler serializes dialog
 * display and delayed state checks on the main thread. Changes to the shared media set run on a
 * worker thread that posts 3008 when done. Network broadcasts decide whether to re-announce the
 * server, stop it or finish the service, and foreground state uses startForeground/stopForeground
 * found by reflection, falling back to setForeground.
 */
package com.sec.android.nearby.mediaserver;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.secutil.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.android.settings.nearby.IMediaServer;
import com.sec.android.allshare.stack.mediaserver.mediastore.MediaStoreDirectory;
import com.sec.android.allshare.stack.mediaserver.mediastore.MediaStoreMediaServer;
import com.sec.android.allshare.stack.mediaserver.upnp.IConnectionListener;
import com.sec.android.allshare.stack.mediaserver.upnp.IServerInfoListener;
import com.sec.android.allshare.stack.mediaserver.upnp.IUploadItemListener;
import com.sec.android.allshare.stack.mediaserver.upnp.MediaServer;
import com.sec.android.allshare.stack.mediaserver.upnp.object.ItemObject;
import com.sec.android.nearby.mediaserver.data.AccessDeviceList;
import com.sec.android.nearby.mediaserver.ui.MediaServerAccessDialog;
import com.sec.android.nearby.mediaserver.ui.MediaServerUploadDialog;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Formatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.UUID;

/**
 * Acts as the server's connection, server-info and upload listener, so the server's callbacks land
 * in onConnectionRequest, onServerStarted, onRequested, onFinished and onFailed below. Fields are
 * shared between the main thread (handler, receiver, callbacks), binder threads and the DB update
 * thread.
 */
@SuppressLint("HandlerLeak")
public class MediaServerService extends Service implements IConnectionListener, IServerInfoListener, IUploadItemListener {

    /**
     * Parameter types handed to getMethod to look up startForeground(int, Notification) on this
     * class.
     */
    private static final Class<?>[] mStartForegroundSignature = new Class[] {
            int.class, Notification.class};
    /**
     * Parameter types for looking up stopForeground(boolean).
     */
    private static final Class<?>[] mStopForegroundSignature = new Class[] {
            boolean.class};
    /**
     * Parameter types for looking up setForeground(boolean), the fallback used when
     * startForeground is not found.
     */
    private static final Class<?>[] mSetForegroundSignature = new Class[] {
            boolean.class};

    /**
     * Bitmask of shared categories, one byte per category: 0xff0000 is photos, 0xff00 is videos
     * and 0xff is music, and a byte counts as shared only when it is fully 0xff. For example
     * 0xff00ff shares photos and music but not videos.
     */
    private int mSharedContentsFlag = 0x000000;
    /**
     * XOR of the previous and new share masks, computed in shareContents, so a byte that reads
     * 0xff marks a category whose sharing was toggled. Old 0xff0000 and new 0x00ff00 give
     * 0xffff00: photos and videos change and music is left alone.
     */
    private int changeFlag = 0;
    /**
     * Most recent mask requested while a DB update was running; message 3008 passes it back to
     * shareContents once that update finishes.
     */
    private int scheduledFlag = 0;
    private MediaStoreMediaServer mServer = null;
    /**
     * Created on first start, acquired on every start and released on stop, on wifi loss or in
     * onDestroy, so the server can receive multicast packets while it runs.
     */
    private WifiManager.MulticastLock mMulticastLock;
    /**
     * The three category directories are built in onCreate and added to or removed from mServer by
     * DBUpdateRunnable according to the share mask.
     */
    private MediaStoreDirectory mImageDir = null;
    private MediaStoreDirectory mVideoDir = null;
    private MediaStoreDirectory mAudioDir = null;
    /**
     * Started in onCreate and quit in onDestroy.
     */
    private HandlerThread mDialogThread = null;
    /**
     * Set to this in onCreate; it stays null until then, so code using it must run after onCreate.
     */
    private Context mContext = null;
    /**
     * Id for each upload-finished notification, incremented per use, so every finished file gets
     * its own notification instead of replacing the previous one.
     */
    private int mNotiCount = 0;
    /**
     * Persistent lists of accepted and rejected devices, loaded in onCreate and consulted by
     * onConnectionRequest with keys of MAC plus display name.
     */
    private AccessDeviceList mAccessDeviceList = new AccessDeviceList(this);
    /**
     * Connection requests waiting for the user, keyed by MAC plus display name; the eldest entry
     * is the one whose dialog is shown next.
     */
    private EldestMap<String, ConnectionRequest> mAddList = new EldestMap<String, ConnectionRequest>();
    /**
     * Upload requests waiting in ask mode, keyed by the arrival time in milliseconds as a string,
     * so iteration order is arrival order.
     */
    private EldestMap<String, UploadRequest> mUploadList = new EldestMap<String, UploadRequest>();

    /** A LinkedHashMap with the platform's eldest(), which this host's LinkedHashMap lacks: the first entry put. */
    private static class EldestMap<K, V> extends LinkedHashMap<K, V> {
        /**
         * Returns the first entry of the insertion order; on an empty map the iterator's next()
         * throws NoSuchElementException, so callers check isEmpty first.
         */
        Map.Entry<K, V> eldest() {
            return entrySet().iterator().next();
        }
    }
    /** Held by this app and the apps signed with its key: only they may send the service's own actions. */
    private static final String PERMISSION_CONTROL = "com.sec.android.nearby.mediaserver.permission.CONTROL";
    /**
     * True while a connection request is queued and its dialog cycle is running; while set, new
     * devices are only queued and no extra 3003 is posted.
     */
    private boolean bAccessPopup = false;
    /**
     * Upload policy set by setContentUploadAllowed: mUploadable false rejects every upload, and
     * mAskUpload true queues uploads for a dialog instead of deciding at once.
     */
    private boolean mUploadable = true;
    private boolean mAskUpload = false;
    /**
     * When true, every connection request except the SEC_RVF agent is accepted without checking
     * the device lists.
     */
    private boolean mAccessAllowed = false;
    /**
     * True while an upload dialog cycle is active; it also picks the "receiving" text when the
     * foreground notification is rebuilt with no explicit text.
     */
    private boolean bUploadPopup = false;
    /**
     * Guards against registering the receiver twice or unregistering it when it was never
     * registered.
     */
    private boolean bRegisterReceiver = false;
    /**
     * Set when a wifi loss already stopped the server and released the multicast lock, so
     * onDestroy skips doing both again.
     */
    private boolean bWifiDisconnected = false;
    /**
     * Chosen in onCreate from the smallest screen width; picks the icon set and the tablet-only
     * settings refresh path.
     */
    private boolean bIsTablet = false;
    /**
     * Passed to the access dialog as the ACCESSAGAIN extra; ACCESS_ASK_AGAIN sets it and showing a
     * dialog clears it.
     */
    private boolean bAccessAgain = false;
    /**
     * True from the start of a DB update thread until its 3008 message is handled; while set,
     * shareContents only records the requested mask.
     */
    private boolean bDBupdate = false;
    /**
     * Marks that a mask arrived during a running update, so 3008 must run shareContents again with
     * scheduledFlag.
     */
    private boolean bRefreshDB = false;
    /**
     * Stored from the SET_NEARBY_FLAG broadcast and only logged.
     */
    private int mActivityFlag = 0;
    /**
     * Whether a client UI is present: bind sets it true, unbind sets it false and SET_NEARBY_FLAG
     * overrides it. When false, the service is allowed to finish itself on STOP or on network
     * loss.
     */
    private boolean mScreenOn = true;
    /**
     * Emergency callback mode state from the EMERGENCY_CALLBACK_MODE_CHANGED broadcast; together
     * with bVerizonModel it makes the handler reject pending requests instead of showing dialogs.
     */
    private boolean bCBMModeChecker = false;
    /**
     * While false, the emergency-callback broadcast is not registered and every CBM branch is
     * skipped.
     */
    private static boolean bVerizonModel = false;
    private NotificationManager mNM;
    /**
     * Reflected foreground methods: mStartForeground and mStopForeground are both null when either
     * is missing, which switches the compat wrappers to mSetForeground.
     */
    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * Argument arrays reused by each reflective call; they are filled right before invoke.
     */
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    /**
     * Display name used when a user agent is empty after its quotes are removed.
     */
    private final String STR_UNKNOWN_DEVICE = "UNKNOWN DEVICE";
    Thread mDBUpdateThread = null;

    /**
     * Worker run by shareContents: for each category whose changeFlag byte is 0xff, it adds the
     * directory when the new mask byte is 0xff and it is missing, or removes it when the byte is
     * not 0xff and it is present. It then re-advertises the server, starts it when AutoDMS is set,
     * tells Settings and posts 3008.
     */
    private class DBUpdateRunnable implements Runnable {
        @Override
        public void run() {
            try {
                Log.i("AllShareDMS", "MediaServerService: Media DB update Thread RUN!!");
                if (mServer == null)
                    Log.e("AllShareDMS", "MediaServerService: mServer is Null");
                else {
                    // for image
                    if ((changeFlag & 0xff0000) == 0xff0000) {
                        // Category now shared; the findDirectoryByID check keeps the same
                        // directory from being added twice.
                        if ((mSharedContentsFlag & 0xff0000) == 0xff0000) {
                            if (mServer.findDirectoryByID(mImageDir.getID()) == null) {
                                Log.i("AllShareDMS",
                                        "MediaServerService: @@EVENT_SERVER_DB_UPDATE -- ADD IMAGE");
                                mServer.addMediaDirectory(mImageDir);
                            }
                        } else if (mServer.findDirectoryByID(mImageDir.getID()) != null) {
                            Log.i("AllShareDMS",
                                    "MediaServerService: @@EVENT_SERVER_DB_UPDATE -- REMOVE  IMAGE");
                            mServer.removeMediaDirectory(mImageDir);
                        }
                    }

                    // for audio
                    if ((changeFlag & 0xff) == 0xff) {
                        if ((mSharedContentsFlag & 0xff) == 0xff) {
                            if (mServer.findDirectoryByID(mAudioDir.getID()) == null) {
                                Log.i("AllShareDMS",
                                        "MediaServerService: @@EVENT_SERVER_DB_UPDATE -- ADD mAudioDir");
                                mServer.addMediaDirectory(mAudioDir);
                            }
                        } else if (mServer.findDirectoryByID(mAudioDir.getID()) != null) {
                            Log.i("AllShareDMS",
                                    "MediaServerService: @@EVENT_SERVER_DB_UPDATE -- REMOVE mAudioDir");
                            mServer.removeMediaDirectory(mAudioDir);
                        }
                    }

                    // for video
                    if ((changeFlag & 0xff00) == 0xff00) {
                        if ((mSharedContentsFlag & 0xff00) == 0xff00) {
                            if (mServer.findDirectoryByID(mVideoDir.getID()) == null) {
                                Log.i("AllShareDMS",
                                        "MediaServerService: @@EVENT_SERVER_DB_UPDATE -- ADD mVideoDir");
                                mServer.addMediaDirectory(mVideoDir);
                            }
                        } else if (mServer.findDirectoryByID(mVideoDir.getID()) != null) {
                            Log.i("AllShareDMS",
                                    "MediaServerService: @@EVENT_SERVER_DB_UPDATE -- REMOVE mVideoDir");
                            mServer.removeMediaDirectory(mVideoDir);
                        }
                    }

                    // Only when the server is running: the server is advertised as leaving and
                    // then announced again, each call on its own new thread.
                    if (mServer.isServerStarted()) {
                        byebyeDMS();
                        announceDMS();
                    }
                    // AutoDMS is stored as a string setting; Boolean.valueOf yields true only for
                    // "true" in any case, and false for null or any other text.
                    boolean isAutoDMS = Boolean.valueOf(Settings.System.getString(
                            mContext.getContentResolver(), "AutoDMS"));
                    if (isAutoDMS) {
                        Log.i("AllShareDMS", "MediaServerService: DB updated: start AutoDMS");
                        // Calls the binder stub in-process on this worker thread; startMediaServer
                        // does nothing when the server is already running.
                        mIBinder.startMediaServer();
                    }
                    Log.i("AllShareDMS", "MediaServerService: DB updated: broadcast to Settings: "
                            + isAutoDMS + ", " + mScreenOn);
                    // AUTO_START true tells Settings that the database changed, unlike the false
                    // sent by shareContents when the mask is unchanged.
                    Intent changeIntent = new Intent("com.android.settings.allshare.SERVER_DB_UPDATE");
                    changeIntent.putExtra("AUTO_START", true);
                    sendBroadcast(changeIntent);

                    // DB update finished, check the scheduled job.
                    mHandler.sendEmptyMessage(3008);
                }
            } catch (Exception e) {
                // Any failure, including a null directory when onCreate failed, ends the update
                // here with only a log line.
                Log.e("AllShareDMS", "MediaServerService: DB Update thread: " + e);
            }
        }
    }

    /**
     * Builds the server and its listeners, registers broadcasts, creates the three directories,
     * loads or creates the server name and UDN, initializes the server with its raw description
     * files, picks icons and looks up the foreground methods. Everything sits in one try block, so
     * a failure only logs and leaves later fields null.
     */
    @Override
    public void onCreate() {
        Log.i("AllShareDMS", "MediaServerService: onCreate");
        super.onCreate();

        try {
            mServer = new MediaStoreMediaServer(this);
            mServer.setOnUploadItemListener(this);
            mServer.setOnConnectionListener(this);
            mServer.setOnServerStartedListener(this);

            // Worker thread named for preference changes.
            mDialogThread = new HandlerThread("Preference Change Worker");
            mDialogThread.start();
            // Registered before mContext is set, which is fine because the receiver's handlers
            // only run after onCreate returns.
            setBroadcastReceiver();

            mContext = this;

            // Same monitor as onConfigurationChanged and the synchronized shareContents, so
            // directory names are not relabelled while the directories are being created.
            synchronized (this) {
                mImageDir = new MediaStoreDirectory(mServer, getString(R.string.photos),
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                mVideoDir = new MediaStoreDirectory(mServer, getString(R.string.videos),
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                // Only rows with is_music = 1 are exposed as music, which leaves out other audio
                // such as ringtones.
                mAudioDir = new MediaStoreDirectory(mServer, getString(R.string.music),
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "is_music = 1");
            }

            // The two mode flags are distinct bits, so adding them equals OR-ing them.
            SharedPreferences preference = getSharedPreferences("AllShareMediaServer",
                    Context.MODE_MULTI_PROCESS + Context.MODE_WORLD_READABLE);
            // The friendly name falls back to "Samsung Mobile" when none was saved.
            String friendlyName = preference.getString("friendly_name", "Samsung Mobile");
            String udn = preference.getString("udn", "");
            preference.getInt("share_type", 0);

            // The first run has no stored UDN: a random "uuid:..." value is generated and
            // committed, so the server keeps the same identity across restarts.
            if (udn.isEmpty()) {
                SharedPreferences.Editor edit = preference.edit();
                udn = "uuid:" + UUID.randomUUID().toString();
                edit.putString("udn", udn);
                edit.commit();
            }

            // Accepted and rejected device lists must be loaded before connection requests arrive.
            mAccessDeviceList.loadPreference();

            // Method name as defined by the server class; it takes the device, content directory
            // and connection manager description resources plus name and UDN.
            mServer.initailize(R.raw.description, R.raw.cds, R.raw.cms, friendlyName, udn);
            // check device type by smallest screen width
            if (getResources().getConfiguration().smallestScreenWidthDp >= 600)
                bIsTablet = true;

            if (!bIsTablet) {
                Log.i("AllShareDMS", "MediaServerService: MOBILE Device");
                mServer.setIcon(R.raw.ic_hhp_micro, MediaServer.ICON_TYPE.MACROICON_PNG);
                mServer.setIcon(R.raw.ic_hhp_micro, MediaServer.ICON_TYPE.MACROICON_JPEG);
                mServer.setIcon(R.raw.ic_hhp_small, MediaServer.ICON_TYPE.SMALLICON_PNG);
                mServer.setIcon(R.raw.ic_hhp_small, MediaServer.ICON_TYPE.SMALLICON_JPEG);
            } else {
                Log.i("AllShareDMS", "MediaServerService: TABLET Device");
                mServer.setIcon(R.raw.ic_tbl_micro, MediaServer.ICON_TYPE.MACROICON_PNG);
                mServer.setIcon(R.raw.ic_tbl_micro, MediaServer.ICON_TYPE.MACROICON_JPEG);
                mServer.setIcon(R.raw.ic_tbl_small, MediaServer.ICON_TYPE.SMALLICON_PNG);
                mServer.setIcon(R.raw.ic_tbl_small, MediaServer.ICON_TYPE.SMALLICON_JPEG);
            }

            // look up the foreground service methods
            mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // If either newer method is missing, both are nulled so start and stop always use the
            // same API family.
            try {
                mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
                mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
            } catch (NoSuchMethodException e) {
                mStopForeground = mStartForeground = null;
            }
            // Looked up even when startForeground exists; if setForeground is missing the thrown
            // exception is caught by the outer catch and only logged.
            try {
                mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
            }
        } catch (Exception e) {
            Log.e("AllShareDMS", "MediaServerService: onCreate()" + e);
            e.printStackTrace();
        }

    }

    /**
     * Relabels the directories with the strings for the new configuration, for example after a
     * language change; each directory is null-checked because onCreate may have failed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.v("AllShareDMS", "MediaServerService: onConfigurationChanged");
        synchronized (this) {
            if (mImageDir != null)
                mImageDir.setFriendlyName(getString(R.string.photos));
            if (mVideoDir != null)
                mVideoDir.setFriendlyName(getString(R.string.videos));
            if (mAudioDir != null)
                mAudioDir.setFriendlyName(getString(R.string.music));
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Applies a new share mask in one of three ways: an unchanged mask with no running update only
     * notifies Settings; a mask arriving during an update is queued; otherwise changeFlag is
     * computed, the mask is persisted and a DBUpdateRunnable thread starts. Synchronized, so
     * binder threads and the handler cannot both start an update.
     */
    private synchronized void shareContents(int flag) {
        Log.v("AllShareDMS", "MediaServerService: shareContents");

        // Example: mask 0xff0000 requested twice with no update running sends only AUTO_START
        // false and touches no directory.
        if (mSharedContentsFlag == flag && bDBupdate == false) {
            Log.v("AllShareDMS", "MediaServerService: flag unchanged: " + mSharedContentsFlag
                    + ", " + flag);
            Intent changeIntent = new Intent("com.android.settings.allshare.SERVER_DB_UPDATE");
            changeIntent.putExtra("AUTO_START", false); // no change, no update on Settings
            sendBroadcast(changeIntent);
        }
        else if (bDBupdate == true) {
            bRefreshDB = true;
            scheduledFlag = flag;
        }
        else {
            bDBupdate = true;
            scheduledFlag = 0;
            // Computed before the mask is overwritten: old 0xff00ff and new 0xff0000 give
            // 0x0000ff, so only music is removed.
            changeFlag = mSharedContentsFlag ^ flag;
            mSharedContentsFlag = flag;

            // save the preference
            SharedPreferences preference = getSharedPreferences("AllShareMediaServer", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preference.edit();
            edit.putInt("share_type", mSharedContentsFlag);
            edit.commit();

            // launch a thread to update media db
            DBUpdateRunnable task = new DBUpdateRunnable();
            mDBUpdateThread = new Thread(task);
            mDBUpdateThread.start();
        }
    }

    /**
     * When wifi loss has not already done so, stops the running server and releases the multicast
     * lock; then unregisters the receiver, drops any pending upload-dialog recheck and quits the
     * worker thread.
     */
    @Override
    public void onDestroy() {
        Log.v("AllShareDMS", "MediaServerService: onDestroy");
        if (bWifiDisconnected != true) {
            if (mServer != null && mServer.isServerStarted()) {
                stopServer();
            }
            if (mMulticastLock != null && mMulticastLock.isHeld()) {
                mMulticastLock.release();
            }
        }
        unregisterBroadcastReceiver();
        // A 3004 left in the queue would otherwise keep checking for the upload dialog after the
        // service is gone.
        mHandler.removeMessages(3004);
        if (mDialogThread != null)
            mDialogThread.quit();
        super.onDestroy();
    }

    /**
     * Binding counts as a client UI being present, which keeps delayed finishing and network-loss
     * finishing from ending the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.v("AllShareDMS", "MediaServerService: onBind");
        mScreenOn = true;
        return mIBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.v("AllShareDMS", "MediaServerService: onRebind");
        super.onRebind(intent);
    }

    /**
     * Clearing mScreenOn lets a later STOP broadcast or network loss finish the service.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.v("AllShareDMS", "MediaServerService: onUnbind");
        mScreenOn = false;
        return super.onUnbind(intent);
    }

    /**
     * Number of accepted devices as stored under "list_num" in the "AllshareAcceptList"
     * preferences, 0 when absent; ACCESS_ASK_OK refuses to add more once it reaches 10.
     */
    private int getAcceptedListSize() {
        SharedPreferences preference = mContext.getSharedPreferences("AllshareAcceptList",
                Context.MODE_MULTI_PROCESS);
        return preference.getInt("list_num", 0);
    }

    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    private void startForegroundCompat(int icon, String string, boolean isNewNoti) {
        if (string == null) {
            if (bUploadPopup)
                string = getString(R.string.noti_receiving);
            else
                string = getString(R.string.noti_subtitle);
        }

        // Logged on every call, whatever bIsTablet is.
        Log.i("AllShareDMS", "MediaServerService: Tablet notification");
        Intent startIntent = new Intent("com.sec.android.nearby.mediaserver.START_NEARBY_SETTINGS");
        Notification.Builder builder = new Notification.Builder(mContext)
                .setSmallIcon(icon)
                .setTicker(getString(R.string.allshare_nearby))
                .setContentTitle(getString(R.string.allshare_nearby))
                .setContentText(string)
                .setContentIntent(PendingIntent.getBroadcast(mContext, 0, startIntent, 0))
                .setOngoing(true).setWhen(0);
        if (isNewNoti)
            builder.setDefaults(Notification.DEFAULT_SOUND);
        Notification notification = builder.build();
        // The resource id of noti_subtitle doubles as the notification id, matching the id
        // stopForegroundCompat cancels.
        startForegroundCompat(R.string.noti_subtitle, notification);
    }

    /**
     * This is a wrapper around the new stopForeground method, using compatible
     * older APIs if it is not available.
     */
    private void stopForegroundCompat() {
        // Uses the same id as startForegroundCompat so the fallback path cancels the right
        // notification.
        stopForegroundCompat(R.string.noti_subtitle);
    }

    /**
     * Invokes a reflected method on this service; only the two checked reflection exceptions are
     * caught and logged, so runtime exceptions such as a null method reach the caller.
     */
    private void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            // Should not happen.
            android.util.secutil.Log.w("AllShareDMS",
                    "MediaServerService: Unable to invoke method", e);
        } catch (IllegalAccessException e) {
            // Should not happen.
            android.util.secutil.Log.w("AllShareDMS",
                    "MediaServerService: Unable to invoke method", e);
        }
    }

    /**
     * Uses startForeground when available; otherwise marks the service foreground with
     * setForeground(true) and posts the notification itself under the same id.
     */
    private void startForegroundCompat(int id, Notification notification) {
        if (mStartForeground != null) {
            /*
             * startForeground is available: call it through reflection.
             */
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            invokeMethod(mStartForeground, mStartForegroundArgs);
        } else {
            /*
             * Fall back to setForeground and post the notification directly.
             */
            mSetForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
            mNM.notify(id, notification);
        }
    }

    /**
     * With stopForeground, true also removes the notification; the fallback cancels the
     * notification and then clears the foreground flag.
     */
    private void stopForegroundCompat(int id) {
        if (mStopForeground != null) {
            /*
             * stopForeground is available: call it through reflection.
             */
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
        } else {
            /*
             * Fall back to cancelling the notification and clearing setForeground.
             */
            mNM.cancel(id);
            mSetForegroundArgs[0] = Boolean.FALSE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
        }
    }

    /**
     * Stop then start rebuilds the ongoing notification with new text and isNewNoti false, so the
     * change is silent; used on upload start and end and on locale change.
     */
    private void changeForgroundInfo(int icon, String string) {
        stopForegroundCompat();
        startForegroundCompat(icon, string, false);
    }

    /* handler for UI change */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Log.w("AllShareDMS", "MediaServerService: handleMessage() : " + message.what);
            try {
                switch (message.what) {
                    // Shows the upload dialog for the eldest queued request and schedules a
                    // 3-second recheck; in CBM mode it rejects every queued upload instead.
                    case 3001: {
                        if (bVerizonModel && bCBMModeChecker) {
                            Log.e("AllShareDMS",
                                    "MediaServerService: CBM MODE!! UPLOAD POPUP CANCEL!!");
                            // Drains from the eldest, rejecting each request on the server after
                            // removing it from the queue.
                            while (!mUploadList.isEmpty()) {
                                UploadRequest uploadRequest = mUploadList.eldest().getValue();
                                mUploadList.remove(mUploadList.eldest().getKey());
                                mServer.rejectUploadRequest(uploadRequest);
                            }
                            bUploadPopup = false;
                        } else if (!mUploadList.isEmpty()) {
                            Intent intent = new Intent(mContext, MediaServerUploadDialog.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            // The dialog returns this KEY in its UPLOAD_ASK_* broadcast, which is
                            // how the answer finds the request.
                            intent.putExtra("KEY", mUploadList.eldest().getKey());
                            intent.putExtra("DEVICE", mUploadList.eldest().getValue()
                                    .getDeviceName());
                            startActivity(intent);
                            // The recheck repeats every 3 seconds until an upload answer or
                            // failure removes 3004.
                            mHandler.sendEmptyMessageDelayed(3004, 3000);
                        }
                        break;
                    }
                    // While the upload dialog is still the top activity, checks again in 3
                    // seconds; once something else is on top, 3001 is posted so the dialog is
                    // shown again for whatever request is now eldest.
                    case 3004: {
                        if (bVerizonModel && bCBMModeChecker) {
                            Log.e("AllShareDMS", "MediaServerService: CBM MODE!! CHECK POPUP CANCEL!!");
                            while (!mUploadList.isEmpty()) {
                                UploadRequest uploadRequest = mUploadList.eldest().getValue();
                                mUploadList.remove(mUploadList.eldest().getKey());
                                mServer.rejectUploadRequest(uploadRequest);
                            }
                            bUploadPopup = false;
                        } else {
                            String topActivity = getRunningTasks();
                            Log.i("AllShareDMS",
                                    "MediaServerService: HANDLE_CHECK_POPUP_PRIORITY : "
                                            + topActivity);
                            if (topActivity.equals("com.sec.android.nearby.mediaserver.ui.MediaServerUploadDialog"))
                                mHandler.sendEmptyMessageDelayed(3004, 3000);
                            else
                                mHandler.sendEmptyMessage(3001);
                        }
                        break;
                    }
                    // Shows the access dialog for the key carried in obj, if that request is still
                    // queued; a key answered or cleared in the meantime only logs.
                    case 3003: {
                        String key = (String)message.obj;
                        if (mAddList.containsKey(key)) {
                            String userAgent = mAddList.get(key).getUserAgent();
                            String deviceName = changeUserAgentToName(userAgent);
                            if (bVerizonModel && bCBMModeChecker) {
                                Log.e("AllShareDMS",
                                        "MediaServerService: CBM MODE!! ACCESS POPUP CANCEL!!");
                                while (!mAddList.isEmpty()) {
                                    ConnectionRequest connectionRequest = mAddList.eldest()
                                            .getValue();
                                    mAddList.remove(mAddList.eldest().getKey());
                                    mServer.rejectConnectionRequest(connectionRequest);
                                }
                                bAccessPopup = false;
                            } else if (mAccessAllowed && mAddList != null) {
                                Log.i("AllShareDMS", "MediaServerService: Don't show the popup....&&&");
                                ConnectionRequest connectionRequest = mAddList.eldest().getValue();
                                mAddList.remove(mAddList.eldest().getKey());
                                mServer.acceptConnectionRequest(connectionRequest);
                            } else {
                                Intent intent = new Intent(mContext, MediaServerAccessDialog.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("KEY", key);
                                intent.putExtra("DEVICE", deviceName);
                                // Tells the dialog whether this is a repeat prompt after
                                // ACCESS_ASK_AGAIN; cleared right after so later dialogs start
                                // fresh.
                                intent.putExtra("ACCESSAGAIN", bAccessAgain);
                                startActivity(intent);
                                bAccessAgain = false;
                            }
                        } else
                            Log.e("AllShareDMS", "MediaServerService: EVENT_ACCESS_ASK_POPUP: NO KEY");
                        break;
                    }
                    // Finishes the service only while no client UI is present: a running server is
                    // stopped and the check repeats each second until the server reports stopped,
                    // then finishService runs. With mScreenOn true, nothing happens and no retry
                    // is scheduled.
                    case 3005: {
                        Log.i("AllShareDMS", "MediaServerService: EVENT_DELAY_FINISH : "
                                + getRunningTasks());
                        if (!mScreenOn) { // delay finish service
                            if (!mServer.isServerStarted()) {
                                finishService();
                            } else { // delay finish service
                                stopServer();
                                mHandler.sendEmptyMessageDelayed(3005, 1000);
                            }
                        }
                        break;
                    }
                    // Posted 5 seconds after a start request; onServerStarted(true) removes it, so
                    // it only runs when that callback did not arrive, and it broadcasts START true
                    // if the server is running anyway.
                    case 3006: {
                        if (mServer.isServerStarted()) {
                            Log.i("AllShareDMS",
                                    "MediaServerService: EVENT_SERVER_ON_CHECK: Server START SUCCESS!!");
                            Intent changeIntent = new Intent("com.android.settings.allshare.SERVER_STATE_CHANGE");
                            changeIntent.putExtra("START", true);
                            sendBroadcast(changeIntent);
                        } else {
                            Log.e("AllShareDMS",
                                    "MediaServerService: EVENT_SERVER_ON_CHECK: Server START fail!!");
                        }
                        break;
                    }
                    // Counterpart of 3006 for stopping, posted by stopServer and removed by
                    // onServerStarted(false).
                    case 3007: {
                        if (!mServer.isServerStarted()) {
                            Log.i("AllShareDMS",
                                    "MediaServerService: EVENT_SERVER_OFF_CHECK: Server STOP SUCCESS!!");
                            Intent changeIntent = new Intent("com.android.settings.allshare.SERVER_STATE_CHANGE");
                            changeIntent.putExtra("START", false);
                            sendBroadcast(changeIntent);
                        } else {
                            Log.e("AllShareDMS",
                                    "MediaServerService: EVENT_SERVER_OFF_CHECK: Server STOP fail!!");
                        }
                        break;
                    }
                    // Runs on the main thread after the worker finishes; with bDBupdate cleared,
                    // the queued mask either starts a new update or only notifies Settings when it
                    // equals the current mask.
                    case 3008:
                        bDBupdate = false;
                        if (bRefreshDB == true) {
                            bRefreshDB = false;
                            shareContents(scheduledFlag);
                        }
                        break;
                }
            } catch (Exception e) {
                Log.e("AllShareDMS", "MediaServerService: Handle: " + e);
                e.printStackTrace();
            }
        }
    };

    /* Binder interface */
    private IMediaServer.Stub mIBinder = new IMediaServer.Stub() {
        @Override
        public void startMediaServer() throws RemoteException {
            Log.v("AllShareDMS", "MediaServerService: mIBinder : startMediaServer");
            // Does nothing when already running. Otherwise it posts the 5-second start check,
            // takes the multicast lock, starts the server and goes foreground with the sound flag
            // on.
            if (!mServer.isServerStarted()) { // Do nothing, if server already
                                                // started
                // for server start check
                mHandler.sendEmptyMessageDelayed(3006, 5000);

                WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                // The lock object is created once and reused; acquire only happens when not
                // already held, so repeated starts do not stack holds.
                if (mMulticastLock == null)
                    mMulticastLock = wifi.createMulticastLock("AllShareDMS");
                if (!mMulticastLock.isHeld()) {
                    mMulticastLock.acquire();
                }
                mServer.start();

                startForegroundCompat(R.drawable.stat_sys_allshare,
                        getString(R.string.noti_subtitle), true);
            }
        }

        // The lock is released and the server stopped only if it was running, but the pending
        // queues are cleared and foreground state is dropped on every call.
        @Override
        public void stopMediaServer() throws RemoteException {
            Log.v("AllShareDMS", "MediaServerService: mIBinder : stopMediaServer");
            if (mServer.isServerStarted()) {
                if (mMulticastLock != null && mMulticastLock.isHeld()) {
                    mMulticastLock.release();
                }
                stopServer();
            }
            resetValues();
            stopForegroundCompat();
        }

        // Returns the name the server reports after renaming, which may differ from the input; the
        // second argument passes whether the server is currently running.
        @Override
        public String setMediaServerName(String inputName) throws RemoteException {
            Log.v("AllShareDMS", "MediaServerService: setMediaServerName :" + inputName);

            String output = null;
            if (!mServer.getFriendlyName().equals(inputName)) {
                mServer.setFriendlyName(inputName, mServer.isServerStarted());
                output = mServer.getFriendlyName();
            } else
                output = inputName;
            return output;
        }

        @Override
        public void setSharedMediaType(int flag) throws RemoteException {
            Log.v("AllShareDMS",
                    "MediaServerService: setSharedMediaType :" + Integer.toHexString(flag));
            shareContents(flag);
        }

        @Override
        public int getSharedMediaType() throws RemoteException {
            return mSharedContentsFlag;
        }

        @Override
        public String getMediaServerName() throws RemoteException {
            return mServer.getFriendlyName();
        }

        @Override
        public void setContentUploadListener() throws RemoteException {
            // empty now
        }

        // Any unknown value only clears mUploadable, leaving mAskUpload as it was; a null mode
        // throws NullPointerException from equals.
        @Override
        public void setContentUploadAllowed(String inputMode) throws RemoteException {
            Log.v("AllShareDMS", "MediaServerService: setContentUploadAllowed(" + inputMode + ")");
            if (inputMode.equals("2")) { // All Denied Upload Mode
                mUploadable = false;
                mAskUpload = false;
            } else if (inputMode.equals("0")) { // All Allowed Upload
                                                            // Mode
                mUploadable = true;
                mAskUpload = false;
            } else if (inputMode.equals("1")) { // Ask Upload Mode
                mUploadable = true;
                mAskUpload = true;
            } else {
                Log.e("AllShareDMS", "MediaServerService: HandleAllowUpload fails " + inputMode);
                mUploadable = false;
            }
        }

        // "0" switches to accepting everyone: the server is announced, an ACCESS_ALLOWED_ALL
        // broadcast goes out and every queued connection request is accepted in arrival order. "1"
        // falls back to the device lists. Any other value is logged and clears mUploadable,
        // leaving mAccessAllowed unchanged.
        @Override
        public void setContentAccessAllowed(String inputMode) throws RemoteException {
            Log.v("AllShareDMS", "MediaServerService: setContentAccessAllowed(" + inputMode + ")");
            if (inputMode.equals("0")) {
                // allow all access request
                mAccessAllowed = true;
                announceDMS();
                Intent intent = new Intent("com.sec.android.nearby.mediaserver.changeto.ACCESS_ALLOWED_ALL");
                sendBroadcast(intent);

                if (mAddList != null) {
                    while (!mAddList.isEmpty()) {
                        ConnectionRequest connectionRequest = mAddList.eldest().getValue();
                        mAddList.remove(mAddList.eldest().getKey());
                        mServer.acceptConnectionRequest(connectionRequest);
                    }
                }
            } else if (inputMode.equals("1")) {
                // only allowed device
                mAccessAllowed = false;
            } else {
                Log.e("AllShareDMS", "MediaServerService: setContentAccessAllowed fails "
                        + inputMode);
                mUploadable = false;
            }
        }

        @Override
        public boolean isContentUploadAllowed() throws RemoteException {
            return mUploadable;
        }

        @Override
        public boolean isServerStarted() throws RemoteException {
            Log.v("AllShareDMS", "MediaServerService: mIBinder : isServerStarted");
            return mServer.isServerStarted();
        }

        // Creates the directory with mkdir, one level only, when the path is missing or is not a
        // directory; on failure it logs and still hands the path to the server. The input string
        // is returned unchanged.
        @Override
        public String setUploadPath(String path) throws RemoteException {
            Log.v("AllShareDMS", "MediaServerService: mIBinder : setUploadPath :" + path);
            File filepath = new File(path);
            if (filepath.exists() == false || filepath.isDirectory() == false) {
                if (filepath.mkdir() == false) {
                    Log.e("AllShareDMS", "MediaServerService: fail to create folder "
                            + filepath.getPath());
                }
            }
            mServer.setUploadPath(filepath);
            return path;
        }

        @Override
        public String getUploadPath() throws RemoteException {
            // Reports the server's current upload directory as an absolute path.
            return mServer.getUploadPath().getAbsolutePath();
        }
    };

    /**
     * Called by the server when an upload completes. With a null item or file it returns early and
     * leaves the queue and notification as they are. Otherwise it advances the ask queue, adds the
     * file to the media store, posts a notification that opens it, closes any ask dialog and
     * restores the subtitle notification.
     */
    @Override
    public void onFinished(UploadRequest uploadRequest, ItemObject item, File file) {
        Log.v("AllShareDMS", "MediaServerService: onFinished:" + uploadRequest);

        if (item == null || file == null)
            return;

        // Drops the eldest queued request rather than looking up uploadRequest, then posts 3001
        // for the next one if any remain; in allow-all mode the queue is empty and only the flag
        // is cleared.
        if (!mUploadList.isEmpty()) {
            mUploadList.remove(mUploadList.eldest().getKey());
            if (!mUploadList.isEmpty()) {
                bUploadPopup = true;
                Message msg = mHandler.obtainMessage(3001);
                mHandler.sendMessage(msg);
            } else
                bUploadPopup = false;
        } else
            bUploadPopup = false;

        Log.i("AllShareDMS", "MediaServerService: onFinished:" + file.getAbsolutePath());

        try {
            // Add item to the media store
            MediaScannerConnection.scanFile(this, new String[] {
                file.getAbsolutePath()
            }, null, null);

            // Display notification area
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getPath());
            // When the library returns an empty extension but the path contains a dot, the text
            // after the last dot is used; "/up/photo 1.JPG" gives "JPG", lowercased to "jpg" for
            // the MIME lookup.
            if (extension.equals("") && file.getPath().contains(".")) {
                extension = file.getPath().substring(file.getPath().lastIndexOf(".") + 1);
                Log.e("AllShareDMS",
                        "MediaServerService: Get Extension Error. get extension manual: "
                                + extension);
            }
            // The type is null when no MIME type is known for the extension; the view intent is
            // still built with it.
            String type = mime.getMimeTypeFromExtension(extension.toLowerCase());

            Intent viewintent = new Intent(Intent.ACTION_VIEW);
            viewintent.setData(Uri.parse(file.getPath()));
            // setDataAndType replaces the data set on the line above with a file URI.
            viewintent.setDataAndType(Uri.fromFile(file), type);
            Notification notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.stat_sys_allshare)
                    .setTicker(getString(R.string.allshare_nearby))
                    .setContentTitle(getString(R.string.allshare_nearby))
                    .setContentText(file.getName()).setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(this, 0, viewintent, 0)).build();

            NotificationManager notiManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // Each finished upload gets a new id, 0, 1, 2 and so on, so earlier notifications are
            // kept; they cancel themselves when tapped.
            notiManager.notify(mNotiCount++, notification);

            Log.i("AllShareDMS", "MediaServerService: MimeType: " + type + ", extension: "
                    + extension);
        } catch (Exception e) {
            Log.e("AllShareDMS", "MediaServerService: MIMETYPE ERROR: " + e);
            e.printStackTrace();
        }

        // Tells an open upload dialog to close, since its request is done.
        sendBroadcast(new Intent("com.sec.android.nearby.mediaserver.REMOVE_UPLOAD_ASK_POPUP"));
        changeForgroundInfo(R.drawable.stat_sys_allshare, getString(R.string.noti_subtitle));
    }

    /**
     * Called by the server when an upload fails: removes the pending upload-dialog recheck,
     * advances the ask queue like onFinished and restores the subtitle notification.
     */
    @Override
    public void onFailed(UploadRequest uploadRequest) {
        Log.i("AllShareDMS", "MediaServerService: onFailed:" + uploadRequest);
        mHandler.removeMessages(3004);

        if (!mUploadList.isEmpty()) {
            mUploadList.remove(mUploadList.eldest().getKey());
            if (!mUploadList.isEmpty()) {
                bUploadPopup = true;
                Message msg = mHandler.obtainMessage(3001);
                mHandler.sendMessage(msg);
            } else
                bUploadPopup = false;
        } else
            bUploadPopup = false;
        changeForgroundInfo(R.drawable.stat_sys_allshare, getString(R.string.noti_subtitle));
    }

    /**
     * In ask mode, queues the request under the current time in milliseconds and starts a dialog
     * cycle if none is running. Two requests in the same millisecond share a key, and the second
     * replaces the first in the queue. In the other modes the upload is allowed at once, with the
     * notification showing the sender, or rejected.
     */
    @Override
    public void onRequested(UploadRequest uploadRequest) {
        Log.v("AllShareDMS", "MediaServerService: onRequested() : " + uploadRequest.toString());
        if (mAskUpload == true) {
            String key = "" + System.currentTimeMillis();
            mUploadList.put(key, uploadRequest);
            if (!bUploadPopup) {
                bUploadPopup = true;
                Message msg = mHandler.obtainMessage(3001);
                mHandler.sendMessage(msg);
            }
        } else { // All Access Mode or All Reject Mode
            Log.i("AllShareDMS", "MediaServerService: onRequested() Upload : " + mUploadable);
            if (mUploadable) {
                mServer.allowUploadRequest(uploadRequest);
                changeForgroundInfo(R.drawable.stat_sys_allshare,
                        getString(R.string.noti_receiving, uploadRequest.getDeviceName()));
            } else
                mServer.rejectUploadRequest(uploadRequest);
        }
    }

    /**
     * Decides each incoming connection in a fixed order: the SEC_RVF agent is always rejected,
     * allow-all accepts, a MAC shorter than 10 characters is rejected, then the rejected list,
     * then the accepted list, then an already queued key is ignored, and a new device is queued
     * for a dialog. Because the rejected list is checked first, a key on both lists is rejected.
     */
    public void onConnectionRequest(ConnectionRequest request) {
        if (request != null) {
            String key = request.getMacAddress()
                    + changeUserAgentToName(request.getUserAgent());
            Log.v("AllShareDMS", "MediaServerService: onConnectionRequest()" + key);

            // Check for direct connection
            if (request.getTargetHost().contains("192.168.49.")) {
                key = convertInterfaceMacAddress(request.getMacAddress())
                        + changeUserAgentToName(request.getUserAgent());
                Log.i("AllShareDMS", "MediaServerService: Direct Connection - change key: " + key);
            }

            if (request.getUserAgent().contains("SEC_RVF")) {
                mServer.rejectConnectionRequest(request);
                Log.w("AllShareDMS", "REJECT CONNECTION: Remote Veiw finder: "
                        + request.getUserAgent());
            } else if (mAccessAllowed) {
                Log.i("AllShareDMS", "MediaServerService: Allow All: " + request.getUserAgent());
                mServer.acceptConnectionRequest(request);
            } else if (request.getMacAddress().length() < 10) {
                Log.w("AllShareDMS", "MediaServerService: MAC is null!!!!"
                        + request.getMacAddress());
                mServer.rejectConnectionRequest(request);
            } else if (mAccessDeviceList.checkRejectedList(key)) {
                Log.i("AllShareDMS",
                        "MediaServerService: on mRejectList:" + request.getUserAgent());
                mServer.rejectConnectionRequest(request);
            } else if (mAccessDeviceList.checkAcceptedList(key)) {
                Log.i("AllShareDMS", "MediaServerService: on mAcceptList:" + request.getUserAgent());
                mServer.acceptConnectionRequest(request);
            } else if (mAddList.containsKey(key)) {
                Log.i("AllShareDMS", "MediaServerService: on mAddList:" + request.getUserAgent());
            } else {
                Log.w("AllShareDMS", "MediaServerService: NEW DEVICE: " + request.getUserAgent());
                // The first new device queues and posts 3003 after 500 ms; later devices only
                // queue, and their dialogs follow from the ACCESS_ASK_OK and ACCESS_ASK_CANCEL
                // handlers, which post 3003 for the eldest remaining key.
                if (bAccessPopup == false) { // send EVENT to display
                    Log.i("AllShareDMS", "MediaServerService: FIRST ADD TO LIST:"
                            + request.getUserAgent());
                    bAccessPopup = true;
                    mAddList.put(key, request);
                    Message msg = mHandler
                            .obtainMessage(3003);
                    msg.obj = key;
                    mHandler.sendMessageDelayed(msg, 500);
                } else { // exist at least 1 pending device. just add current
                            // device
                    Log.i("AllShareDMS", "MediaServerService: EXTRA ADD TO LIST:"
                            + request.getUserAgent());
                    mAddList.put(key, request);
                }
            }
        }
    }

    /**
     * Turns a user agent into a display name: every double quote is removed, an empty result
     * becomes STR_UNKNOWN_DEVICE, an agent containing "Microsoft-Windows/6.1" becomes
     * "Windows-Media-Player", and other tokens are trimmed. Example: "SEC_HHP_MyPhone/1.0
     * DLNADOC/1.50" loses the DLNA token, then the text after SEC_HHP_ up to the last slash gives
     * "MyPhone". A null input throws NullPointerException.
     */
    private String changeUserAgentToName(String input) {
        String output = input;
        while (output.contains("\"")) {
            String pre = "";
            String after = "";
            // Removes the first quote per pass: "\"TV\"" becomes "TV\"" and then "TV". A quote at
            // index 0 leaves pre empty, and since a found index is always below the length, after
            // gets the rest.
            if (output.indexOf("\"") > 0)
                pre = output.substring(0, output.indexOf("\""));
            if (output.indexOf("\"") < output.length())
                after = output.substring(output.indexOf("\"") + 1);
            output = pre + after; // remove '"' character
        }
        if (output.equals("")) {
            output = STR_UNKNOWN_DEVICE;
        } else if (output.contains("Microsoft-Windows/6.1")) {
            output = "Windows-Media-Player";
        } else {
            if (output.contains("DLNADOC/1.50")) {
                output = output.replace("DLNADOC/1.50", "");
            }
            // Keeps what follows SEC_HHP_ up to the last slash, or all of it when there is no
            // slash; this replaces the whole string, so text before the prefix is dropped.
            if (output.contains("SEC_HHP_")) {
                String pre = "";
                String after = "";
                String prefix = "SEC_HHP_";
                pre = output.substring(output.indexOf(prefix) + prefix.length());
                after = pre.lastIndexOf("/") < 0 ? pre : pre.substring(0, pre.lastIndexOf("/"));
                output = after;
            } else if (output.contains("MS-DeviceCaps/1024"))
                output = output.replace("MS-DeviceCaps/1024", "");
        }
        return output;
    }

    /**
     * Rejects every queued upload, eldest first, so remote senders get an answer, then calls
     * stopSelf, which leads to onDestroy. Exceptions while rejecting are logged and stopSelf still
     * runs.
     */
    private void finishService() {
        Log.v("AllShareDMS", "MediaServerService: finishService()");
        try {
            mHandler.removeMessages(3004);
            if (mUploadList.size() > 0) {
                while (!mUploadList.isEmpty()) {
                    UploadRequest uploadRequest = mUploadList.get(mUploadList.eldest().getKey());
                    mServer.rejectUploadRequest(uploadRequest);
                    mUploadList.remove(mUploadList.eldest().getKey());
                }
            }
        } catch (Exception e) {
            Log.e("AllShareDMS", "MediaServerService: finishService: " + e);
            e.printStackTrace();
        }
        stopSelf();
    }

    /**
     * Clears both queues without answering the requests in them; each popup flag is reset only
     * when its queue was non-empty.
     */
    private void resetValues() {
        if (!mUploadList.isEmpty()) {
            mUploadList.clear();
            bUploadPopup = false;
        }

        if (!mAddList.isEmpty()) {
            mAddList.clear();
            bAccessPopup = false;
        }
    }

    /**
     * Class name of the top activity in the most recent task; used to tell whether this package's
     * dialogs or the settings screens are in front. An empty task list makes get(0) throw.
     */
    private String getRunningTasks() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getRunningTasks(1).get(0).topActivity.getClassName();
    }

    /**
     * One receiver object handles every action. Each com.sec.android.nearby.mediaserver action is
     * registered with PERMISSION_CONTROL, so only senders holding it reach those branches, while
     * system broadcasts are registered without a permission.
     */
    private void setBroadcastReceiver() {
        try {
            if (bRegisterReceiver == false) {
                registerReceiver(mBroadcastReceiver, new IntentFilter(
                        WifiManager.NETWORK_STATE_CHANGED_ACTION));
                registerReceiver(mBroadcastReceiver, new IntentFilter(
                        "WIFI_P2P_CONNECTION_CHANGED_ACTION"));
                final String CONNECTION_STATE_CHANGE = "android.net.wifi.p2p.CONNECTION_STATE_CHANGE";
                registerReceiver(mBroadcastReceiver, new IntentFilter(CONNECTION_STATE_CHANGE));
                registerReceiver(mBroadcastReceiver, new IntentFilter(
                        "com.sec.android.nearby.mediaserver.STOP"), PERMISSION_CONTROL, null);
                registerReceiver(mBroadcastReceiver, new IntentFilter(
                        "com.sec.android.nearby.mediaserver.UPLOAD_ASK_CANCEL"), PERMISSION_CONTROL, null);
                registerReceiver(mBroadcastReceiver,
                        new IntentFilter("com.sec.android.nearby.mediaserver.UPLOAD_ASK_OK"), PERMISSION_CONTROL, null);
                registerReceiver(mBroadcastReceiver, new IntentFilter(
                        "com.sec.android.nearby.mediaserver.UPLOAD_ASK_TIME_OVER"), PERMISSION_CONTROL, null);
                registerReceiver(mBroadcastReceiver,
                        new IntentFilter("com.sec.android.nearby.mediaserver.ACCESS_ASK_OK"), PERMISSION_CONTROL, null);
                registerReceiver(mBroadcastReceiver,
                        new IntentFilter("com.sec.android.nearby.mediaserver.ACCESS_ASK_CANCEL"), PERMISSION_CONTROL, null);
                registerReceiver(mBroadcastReceiver,
                        new IntentFilter("com.sec.android.nearby.mediaserver.ACCESS_ASK_AGAIN"), PERMISSION_CONTROL, null);
                registerReceiver(mBroadcastReceiver,
                        new IntentFilter("com.sec.android.nearby.mediaserver.DELETE_ITEMS"), PERMISSION_CONTROL, null);
                registerReceiver(mBroadcastReceiver,
                        new IntentFilter("com.sec.android.nearby.mediaserver.START_NEARBY_SETTINGS"), PERMISSION_CONTROL, null);
                registerReceiver(mBroadcastReceiver,
                        new IntentFilter("com.sec.android.nearby.mediaserver.SET_NEARBY_FLAG"), PERMISSION_CONTROL, null);
                registerReceiver(mBroadcastReceiver,
                        new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

                if (bVerizonModel) {
                    registerReceiver(mBroadcastReceiver, new IntentFilter(
                            "android.intent.action.EMERGENCY_CALLBACK_MODE_CHANGED"));
                }

                IntentFilter fileFilter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
                fileFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
                fileFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
                fileFilter.addAction(Intent.ACTION_MEDIA_EJECT);
                fileFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                // Media mount broadcasts carry file: URIs, and an IntentFilter with no data scheme
                // would not match intents that have data.
                fileFilter.addDataScheme("file");
                registerReceiver(mBroadcastReceiver, fileFilter);

                // Set only after every registration above succeeded.
                bRegisterReceiver = true;
            }
        } catch (Exception e) {
            Log.e("AllShareDMS", "MediaServerService: Exception on setBroadcastReceiver" + e);
        }
    }

    private void unregisterBroadcastReceiver() {
        try {
            if (bRegisterReceiver == true) {
                // unregisterReceiver drops every filter registered for this receiver object in one
                // call.
                unregisterReceiver(mBroadcastReceiver);
                bRegisterReceiver = false;
            }
        } catch (Exception e) {
            Log.e("AllShareDMS", "MediaServerService: Exception on unregisterBroadcastReceiver" + e);
        }
    }

    /**
     * Schedules the 5-second stop check, drops any pending access dialog, then stops the server.
     * stop(true), the path logged as "byebye", is used only when the server runs and Wi-Fi or
     * Wi-Fi Direct reports CONNECTED; otherwise stop(false).
     */
    private void stopServer() {
        mHandler.sendEmptyMessageDelayed(3007, 5000);
        mHandler.removeMessages(3003);

        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo networkInfo_P2P = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P);
        boolean isstarted = mServer.isServerStarted();
        if (networkInfo_P2P == null || networkInfo == null || !isstarted) {
            Log.e("AllShareDMS", "MediaServerService: stopServer(): ERROR " + networkInfo + "**"
                    + networkInfo_P2P + "**" + isstarted);
            mServer.stop(false);
        } else {
            Log.v("AllShareDMS", "MediaServerService: stopServer(): WIFI: " + networkInfo.getDetailedState()
                    + " P2P: " + networkInfo_P2P.getDetailedState());
            if (NetworkInfo.DetailedState.CONNECTED.equals(networkInfo.getDetailedState())
                    || NetworkInfo.DetailedState.CONNECTED.equals(networkInfo_P2P.getDetailedState())) {
                Log.i("AllShareDMS", "MediaServerService: stopServer(): byebye");
                mServer.stop(true);
            } else {
                Log.i("AllShareDMS", "MediaServerService: stopServer(): no byebye");
                mServer.stop(false);
            }
        }
    }

    /*
     * * Event Receiver of all
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                Log.w("AllShareDMS", "MediaServerService: BroadcastReceiver onReceive(): "
                        + intent.getAction().toString());

                // Wi-Fi and Wi-Fi Direct state changes share one path, because the server counts
                // as reachable when either network is CONNECTED or VERIFYING_POOR_LINK.
                if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                        || action.equals("android.net.wifi.p2p.CONNECTION_STATE_CHANGE")) {
                    String strState = "";
                    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo networkInfo_P2P = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P);

                    // The state string comes from the network this broadcast is about; a null
                    // NetworkInfo here throws and is caught below, skipping the rest.
                    if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
                        strState = networkInfo.getDetailedState().toString();
                    else
                        strState = networkInfo_P2P.getDetailedState().toString();

                    boolean isAutoStart = Boolean.valueOf(Settings.System.getString(
                            mContext.getContentResolver(), "AutoDMS"));

                    // The server is not running or a network is unknown. With AutoDMS pending and
                    // neither network up, a toast is shown and AutoDMS is turned off so a
                    // finishing DB update will not start the server; when a network is up the
                    // empty branch waits for that update.
                    if (networkInfo_P2P == null || networkInfo == null
                            || !mServer.isServerStarted()) {
                        if (isAutoStart) {
                            if (networkInfo_P2P == null || networkInfo == null
                                    || NetworkInfo.DetailedState.CONNECTED.equals(networkInfo
                                            .getDetailedState())
                                    || (NetworkInfo.DetailedState.VERIFYING_POOR_LINK
                                            .equals(networkInfo.getDetailedState()))
                                    || (NetworkInfo.DetailedState.CONNECTED
                                            .equals(networkInfo_P2P.getDetailedState()))
                                    || (NetworkInfo.DetailedState.VERIFYING_POOR_LINK
                                            .equals(networkInfo_P2P.getDetailedState()))) {
                            } else {
                                Log.i("AllShareDMS",
                                        "MediaServerService: Now DB updating & Auto Start: Show Toast");
                                Toast.makeText(
                                        MediaServerService.this,
                                        getString(R.string.wifi_disconnected),
                                        Toast.LENGTH_LONG).show();
                                Settings.System.putString(mContext.getContentResolver(),
                                        "AutoDMS", Boolean.toString(false));
                            }
                        } else {
                            Log.i("AllShareDMS", "MediaServerService: Normal Wi-Fi Operation: "
                                    + strState);
                        }
                    } else if (networkInfo_P2P != null && networkInfo != null
                            && mServer.isServerStarted()) {
                        Log.w("AllShareDMS", "MediaServerService: intent: " + action + " state: "
                                + networkInfo.getDetailedState());
                        if (!(NetworkInfo.DetailedState.CONNECTED
                                .equals(networkInfo.getDetailedState())
                                || (NetworkInfo.DetailedState.VERIFYING_POOR_LINK
                                        .equals(networkInfo.getDetailedState())) || (NetworkInfo.DetailedState.CONNECTED
                                    .equals(networkInfo_P2P.getDetailedState()) || (NetworkInfo.DetailedState.VERIFYING_POOR_LINK
                                            .equals(networkInfo_P2P.getDetailedState()))))) {
                            Log.e("AllShareDMS", "MediaServerService: Wifi State : "
                                    + networkInfo.getDetailedState().toString()
                                    + ", WifiDirect State : "
                                    + networkInfo_P2P.getDetailedState().toString());
                            String topActivity = getRunningTasks();
                            Log.i("AllShareDMS",
                                    "MediaServerService: HANDLE_CHECK_POPUP_PRIORITY : "
                                            + topActivity);
                            // The toast appears only when this broadcast's network reports
                            // DISCONNECTED, not for other non-connected states.
                            if (strState.equals("DISCONNECTED")) {
                                Toast.makeText(MediaServerService.this,
                                        getString(R.string.wifi_disconnected), Toast.LENGTH_LONG)
                                        .show();
                            }

                            // The service finishes itself only when no client UI is present and
                            // neither nearby settings screen is on top; if a settings screen is on
                            // top, Settings is left to turn the server off.
                            if (!mScreenOn
                                    && (!topActivity
                                            .equals("com.android.settings.nearby.NearbySettings") && !topActivity
                                            .equals("com.android.settings.Settings$NearbySettingsActivity"))) {
                                Log.i("AllShareDMS",
                                        "MediaServerService: Nearby device is not top: Finish Service");
                                // Set before stopping so onDestroy does not stop the server and
                                // release the lock a second time.
                                bWifiDisconnected = true;
                                stopForegroundCompat();
                                if (mServer.isServerStarted()) {
                                    Log.w("AllShareDMS",
                                            "MediaServerService: WIFI STATE CHANGED : DISCONNECTED : stopMediaServer");
                                    if (mMulticastLock != null && mMulticastLock.isHeld()) {
                                        mMulticastLock.release();
                                    }
                                    stopServer();
                                }
                                finishService();
                            } else {
                                Log.i("AllShareDMS",
                                        "MediaServerService: Nearby device is top: Turn off DMS from settings");
                            }
                        } else {
                            mServer.setDiscoveryInfo();
                            mServer.initSSDPSocket();
                            announceDMS();
                            Log.i("AllShareDMS", "MediaServerService: STATE WIFI:"
                                    + networkInfo.getDetailedState().toString() + ", P2P:"
                                    + networkInfo_P2P.getDetailedState());
                        }
                    }
                } else if (intent.getAction().equals("com.sec.android.nearby.mediaserver.STOP")) {
                    Log.w("AllShareDMS", "MediaServerService: com.sec.android.nearby.mediaserver.STOP");
                    boolean isAutoStart = Boolean.valueOf(Settings.System.getString(
                            mContext.getContentResolver(), "AutoDMS"));
                    if (isAutoStart) { // Do nothing......
                        Log.i("AllShareDMS", "MediaServerService: WAIT for DB update for START!!");
                    } else if ((mServer != null) && !mServer.isServerStarted()) { // Finish service while
                                                                    // stopping or waiting
                                                                    // state
                        mHandler.sendEmptyMessageDelayed(3005, 100);
                    }
                } else if (intent.getAction().equals("com.sec.android.nearby.mediaserver.UPLOAD_ASK_OK")) {
                    Log.w("AllShareDMS",
                            "MediaServerService: com.sec.android.nearby.mediaserver.UPLOAD_ASK_OK");
                    mHandler.removeMessages(3004);
                    String key = intent.getStringExtra("KEY");
                    if (mUploadList.containsKey(key)) {
                        UploadRequest uploadRequest = mUploadList.get(key);
                        mServer.allowUploadRequest(uploadRequest);
                        changeForgroundInfo(R.drawable.stat_sys_allshare,
                                getString(R.string.noti_receiving, uploadRequest.getDeviceName()));
                    } else {
                        Log.e("AllShareDMS",
                                "MediaServerService: UPLOAD_ASK_OK: UPLOAD REQUEST NOT FOUND");
                    }
                } else if (intent.getAction().equals("com.sec.android.nearby.mediaserver.UPLOAD_ASK_CANCEL")) {
                    Log.w("AllShareDMS",
                            "MediaServerService: com.sec.android.nearby.mediaserver.UPLOAD_ASK_CANCEL");
                    mHandler.removeMessages(3004);
                    String key = intent.getStringExtra("KEY");
                    if (mUploadList.containsKey(key)) {
                        UploadRequest uploadRequest = mUploadList.get(key);
                        mServer.rejectUploadRequest(uploadRequest);
                        mUploadList.remove(key);
                        if (mUploadList.isEmpty())
                            bUploadPopup = false;
                        else {
                            Message msg = mHandler
                                    .obtainMessage(3001);
                            mHandler.sendMessage(msg);
                        }
                    } else {
                        Log.e("AllShareDMS",
                                "MediaServerService: UPLOAD_ASK_CANCEL: UPLOAD REQUEST NOT FOUND");
                    }
                } else if (intent.getAction()
                        .equals("com.sec.android.nearby.mediaserver.UPLOAD_ASK_TIME_OVER")) {
                    Log.w("AllShareDMS",
                            "MediaServerService: com.sec.android.nearby.mediaserver.UPLOAD_ASK_TIME_OVER");
                    mHandler.removeMessages(3004);
                    String key = intent.getStringExtra("KEY");
                    if (mUploadList.containsKey(key)) {
                        UploadRequest uploadRequest = mUploadList.get(key);
                        mServer.allowUploadRequest(uploadRequest);
                        changeForgroundInfo(R.drawable.stat_sys_allshare,
                                getString(R.string.noti_receiving, uploadRequest.getDeviceName()));
                    }
                } else if (intent.getAction().equals("com.sec.android.nearby.mediaserver.ACCESS_ASK_OK")) {
                    Log.w("AllShareDMS",
                            "MediaServerService: com.sec.android.nearby.mediaserver.ACCESS_ASK_OK");
                    String key = (String)intent.getExtra("KEY");

                    if (mAddList.containsKey(key)) {
                        ConnectionRequest connectionRequest = mAddList.get(key);
                        AccessDeviceList.DeviceInfo deviceInfo = new AccessDeviceList.DeviceInfo(
                                connectionRequest.getMacAddress(),
                                connectionRequest.getTargetHost(),
                                changeUserAgentToName(connectionRequest.getUserAgent()),
                                connectionRequest.getTargetPort() + "");

                        if (!key.substring(0, 17).equals(connectionRequest.getMacAddress())) {
                            deviceInfo.setMac(key.substring(0, 17)); // Direct
                                                                        // connection:
                                                                        // update
                                                                        // mac
                            Log.e("AllShareDMS", "MediaServerService: MAC INFO CHANGED: "
                                    + deviceInfo.getMac());
                        }

                        // Update device lists
                        mAddList.remove(key);

                        // With 10 or more accepted devices the request is rejected and added to
                        // neither list, so the same device is asked about again next time.
                        int listSize = getAcceptedListSize();
                        if (listSize >= 10) {
                            Log.e("AllShareDMS", "MediaServerService: Accepted Device Count is 10!!");
                            mServer.rejectConnectionRequest(connectionRequest);
                            Toast.makeText(mContext,
                                    getString(R.string.accepted_device_exceed, 10),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            mAccessDeviceList.addAcceptedDevice(deviceInfo);
                            mServer.acceptConnectionRequest(connectionRequest);
                            Toast.makeText(mContext,
                                    getString(R.string.add_to_allowed_list, deviceInfo.getName()),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Log.e("AllShareDMS",
                                "MediaServerService: ACCESS_ASK_OK No matching MAC Key: " + key);
                    }

                    // Either ends the access cycle or schedules the dialog for the next queued
                    // device after 500 ms as a first prompt.
                    if (mAddList.isEmpty())
                        bAccessPopup = false;
                    else {
                        bAccessAgain = false;
                        Message msg = mHandler
                                .obtainMessage(3003);
                        msg.obj = mAddList.eldest().getKey();
                        mHandler.sendMessageDelayed(msg, 500);
                    }
                } else if (intent.getAction().equals("com.sec.android.nearby.mediaserver.ACCESS_ASK_CANCEL")) {
                    Log.w("AllShareDMS",
                            "MediaServerService: com.sec.android.nearby.mediaserver.ACCESS_ASK_CANCEL");
                    String key = (String)intent.getExtra("KEY");

                    if (mAddList.containsKey(key)) {
                        ConnectionRequest connectionRequest = mAddList.get(key);
                        AccessDeviceList.DeviceInfo deviceInfo = new AccessDeviceList.DeviceInfo(
                                connectionRequest.getMacAddress(),
                                connectionRequest.getTargetHost(),
                                changeUserAgentToName(connectionRequest.getUserAgent()),
                                connectionRequest.getTargetPort() + "");

                        if (!key.substring(0, 17).equals(connectionRequest.getMacAddress())) {
                            deviceInfo.setMac(key.substring(0, 17)); // Direct
                                                                        // connection:
                                                                        // update
                                                                        // mac
                            Log.e("AllShareDMS", "MediaServerService: MAC INFO CHANGED: "
                                    + deviceInfo.getMac());
                        }

                        // Update device lists
                        mAddList.remove(key);
                        mAccessDeviceList.addRejectedDevice(deviceInfo);
                        mServer.rejectConnectionRequest(connectionRequest);
                        Toast.makeText(mContext,
                                getString(R.string.add_to_not_allowed_list, deviceInfo.getName()),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Log.e("AllShareDMS", "MediaServerService: ACCESS_ASK_CANCEL No matching Key"
                                + key);
                    }

                    if (mAddList.isEmpty())
                        bAccessPopup = false;
                    else {
                        bAccessAgain = false;
                        Message msg = mHandler
                                .obtainMessage(3003);
                        msg.obj = mAddList.eldest().getKey();
                        mHandler.sendMessageDelayed(msg, 500);
                    }
                } else if (intent.getAction().equals("com.sec.android.nearby.mediaserver.ACCESS_ASK_AGAIN")) {
                    bAccessAgain = true;
                    Log.w("AllShareDMS",
                            "MediaServerService: com.sec.android.nearby.mediaserver.ACCESS_ASK_AGAIN");
                    Message msg = mHandler
                            .obtainMessage(3003);
                    msg.obj = mAddList.eldest().getKey();
                    mHandler.sendMessageDelayed(msg, 5 * 1000);
                } else if (intent.getAction().equals("com.sec.android.nearby.mediaserver.DELETE_ITEMS")) {
                    Log.w("AllShareDMS", "MediaServerService: REFRESH_DEVICE_LIST");
                    String name = intent.getStringExtra("KEY");
                    boolean itemType = intent.getBooleanExtra("TYPE", false);
                    if (itemType) {
                        mAccessDeviceList.removeAcceptList(name);
                    } else {
                        announceDMS();
                        mAccessDeviceList.removeRejectList(name);
                    }
                } else if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                    Log.w("AllShareDMS", "MediaServerService: android.intent.action.LOCALE_CHANGED");
                    // Null text makes startForegroundCompat resolve its strings again, now in the
                    // new language.
                    changeForgroundInfo(R.drawable.stat_sys_allshare, null);
                } else if (bVerizonModel
                        && intent.getAction().equals(
                                "android.intent.action.EMERGENCY_CALLBACK_MODE_CHANGED")) {
                    // The phoneinECMState extra turns CBM handling on or off.
                    if (intent.getBooleanExtra("phoneinECMState", false)) {
                        bCBMModeChecker = true;
                        Log.e("AllShareDMS",
                                "MediaServerService: Emergency mode on bCBMModeChecker : "
                                        + bCBMModeChecker);
                    } else {
                        bCBMModeChecker = false;
                        Log.e("AllShareDMS",
                                "MediaServerService: Emergency mode offed bCBMModeChecker : "
                                        + bCBMModeChecker);
                    }
                } else if (intent.getAction().equals("com.sec.android.nearby.mediaserver.START_NEARBY_SETTINGS")) {
                    int i = 0;
                    String topActivity;
                    ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(1);
                    ActivityManager.RunningTaskInfo task = taskInfo.get(i);
                    topActivity = task.topActivity.getClassName();

                    // skip this package's own activities
                    while (topActivity.startsWith("com.sec.android.nearby.mediaserver")) {
                        Log.v("AllShareDMS", "MediaServerService: ### current task(" + i + "): "
                                + topActivity);
                        i++;
                        taskInfo = manager.getRunningTasks(i + 1);
                        if (taskInfo.size() <= i) {
                            Log.e("AllShareDMS", "MediaServerService: No more tasks");
                            return;
                        }
                        task = taskInfo.get(i);
                        topActivity = task.topActivity.getClassName();
                    }
                    Log.v("AllShareDMS", "MediaServerService: ###  class name: " + topActivity
                            + "/" + task.topActivity.getPackageName());

                    // Settings is already showing; it is relaunched only on a tablet with no
                    // client UI, to refresh it.
                    if (topActivity.startsWith("com.android.settings.nearby.NearbySettings")) {
                        // Already running....return,
                        if (bIsTablet && !mScreenOn) { // refresh UI
                            Log.i("AllShareDMS",
                                    "MediaServerService: NEW TASK for Nearby settings: TABLET REFRESH");
                            Intent settingsIntent = new Intent();
                            settingsIntent.setClassName("com.android.settings",
                                    "com.android.settings.nearby.NearbySettings");
                            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            mContext.startActivity(settingsIntent);
                        }
                    } else if (!mScreenOn) { // new task...no UI
                        Log.i("AllShareDMS",
                                "MediaServerService: NEW TASK for Nearby settings: NEW_ACTIVITY");
                        Intent settingsIntent = new Intent();
                        settingsIntent.setClassName("com.android.settings",
                                "com.android.settings.nearby.NearbySettings");
                        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mContext.startActivity(settingsIntent);
                    } else {
                        Log.i("AllShareDMS", "MediaServerService: FLAG: " + mActivityFlag
                                + ", ScreenOn: " + mScreenOn);
                        // With a client UI present, the settings screen is launched unless
                        // SubSettings is on top.
                        if (!topActivity.equals("com.android.settings.SubSettings")) {
                            Intent settingsIntent = new Intent();
                            settingsIntent.setClassName("com.android.settings",
                                    "com.android.settings.nearby.NearbySettings");
                            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            mContext.startActivity(settingsIntent);
                        }
                    }
                } else if (intent.getAction().equals("com.sec.android.nearby.mediaserver.SET_NEARBY_FLAG")) {
                    // FLAG and SCREEN come from the sender; a missing SCREEN counts as off.
                    int flag = intent.getIntExtra("FLAG", 0);
                    boolean screenOn = intent.getBooleanExtra("SCREEN", false);
                    Log.w("AllShareDMS", "MediaServerService: Screen: " + screenOn + ", Flag: "
                            + flag);

                    /* one of this package's activities is on top: treat the screen as on */
                    String topActivity = getRunningTasks();
                    // A dialog from this package on top means the user is still interacting, so
                    // the screen is treated as on and the service is not finished.
                    if (topActivity.startsWith("com.sec.android.nearby.mediaserver")
                            && !screenOn) {
                        Log.e("AllShareDMS", "MediaServerService: SCREEN CHANGE TO ON: "
                                + topActivity);
                        screenOn = true;
                        Log.w("AllShareDMS", "MediaServerService: Screen: " + screenOn + ", Flag: "
                                + flag);
                    }

                    mActivityFlag = flag;
                    mScreenOn = screenOn;
                }
            } catch (Resources.NotFoundException e) {
                Log.e("AllShareDMS",
                        "MediaServerService: NotFoundException on broadcast receiver: " + e);
            } catch (Exception e) {
                Log.e("AllShareDMS", "MediaServerService: Exception on broadcast receiver: " + e);
            }
        }
    };

    /**
     * Forwards the server's start or stop result to Settings and cancels the matching 5-second
     * check, so 3006 and 3007 only act when this callback did not arrive.
     */
    @Override
    public void onServerStarted(boolean started) {
        Log.v("AllShareDMS", "MediaServerService: onServerStarted: " + started);
        Intent changeIntent = new Intent("com.android.settings.allshare.SERVER_STATE_CHANGE");
        changeIntent.putExtra("START", started);
        sendBroadcast(changeIntent);

        if (started)
            mHandler.removeMessages(3006);
        else
            mHandler.removeMessages(3007);
    }

    /**
     * Each call starts a new unjoined thread and returns at once, so the announcement may finish
     * after later code runs.
     */
    public void announceDMS() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                mServer.announce();
            }
        });
        thread.start();
    }

    /**
     * Same threading as announceDMS; two calls in a row can run their threads in either order.
     */
    public void byebyeDMS() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                mServer.byebye();
            }
        });
        thread.start();
    }

    /**
     * Rewrites a colon-separated MAC by taking 2 from the first octet and flipping the top bit of
     * the fifth. "aa:bb:cc:dd:ee:ff" gives 0xaa-2 = "a8" and 0xee^0x80 = "6e", so
     * "a8:bb:cc:dd:6e:ff". Inputs shorter than 14 characters come back unchanged. A first octet of
     * 00 or 01 goes negative and formats as eight hex digits, for example "fffffffe". Output
     * octets are lowercase.
     */
    private String convertInterfaceMacAddress(String originalMac) {
        Log.v("AllShareDMS", "MediaServerService: convertInterfaceMacAddress: " + originalMac);
        if (originalMac.length() < 14)
            return originalMac;
        Formatter firstOctet = new Formatter();
        Formatter fifthOctet = new Formatter();
        firstOctet.format("%02x", Integer.parseInt(originalMac.substring(0, 2), 16) - 2);
        fifthOctet.format("%02x", Integer.parseInt(originalMac.substring(12, 14), 16) ^ 0x80);

        return firstOctet.toString() + originalMac.substring(2, 12) + fifthOctet.toString()
                + originalMac.substring(14, originalMac.length());
    }
}
