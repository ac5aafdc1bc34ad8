/*
 * Shows a yes/no prompt asking whether a named remote device may access the media server. The
 * answer goes out as a broadcast that carries the request's KEY extra and is limited to this app's
 * package. onCreate reads the device name, key and ACCESSAGAIN flag from the launching intent.
 * onResume registers the receiver and, on a locked screen for a first request, wakes the screen
 * and schedules a VIEW_CANCEL check through mHandler. The dialog callbacks, the handler and
 * onPause share bChecked, bWakeLocked and bAccessAgain to decide whether a closed prompt must be
 * asked again; every exit runs popupDestroy, and onDestroy ends the whole process.
 */
package com.sec.android.nearby.mediaserver.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.secutil.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.sec.android.nearby.mediaserver.R;

public class MediaServerAccessDialog extends Activity {
    /**
     * True once mBroadcastReceiver is registered, so repeated onResume calls register it only once
     * and onDestroy unregisters it only when it was registered.
     */
    private boolean bRegister = false;
    /**
     * Set from the ACCESSAGAIN extra and by the VIEW_CANCEL message; while true, onResume neither
     * wakes the screen nor schedules another check.
     */
    private boolean bAccessAgain = false;
    /**
     * True from the wake-up in onResume until the VIEW_CANCEL message arrives; onPause uses it to
     * tell a pause during that window from any other pause.
     */
    private boolean bWakeLocked = false;
    private String mDeviceName = "";
    /**
     * Request identifier copied into every result broadcast, so the receiving side can match the
     * answer to its request.
     */
    private String mKey = "";
    AlertDialog mAskPopupDlg = null;
    PowerManager.WakeLock mWakeLock = null;
	/**
	 * Set once the user answered or the request was settled elsewhere; while true, neither onPause
	 * nor the VIEW_CANCEL check sends ASK_AGAIN.
	 */
	private boolean bChecked = false;

    // Closes the popup when the request is cancelled or all access gets allowed
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                    if (Constants.ACTION_ACCESS_ASK_CANCEL.equals(action)
                        || Constants.ACTION_ACCESS_ALL_ALLOWED.equals(action)) {
                        // Marked as settled before closing, so the onPause that finish() triggers
                        // does not broadcast ASK_AGAIN for this request.
                        bChecked = true;
                        popupDestroy();
                    }
            } catch (Exception e) {
                // Any failure while handling the broadcast still closes the prompt.
                Log.e("AllShareDMS", "MediaServerAccessDialog: mBroadcastReceiver - Exception:" + e);
                popupDestroy();
            }
        }
    };

    /**
     * Runs on the main thread; it handles only VIEW_CANCEL, which onResume posts 5000 ms after
     * waking a locked screen.
     */
    final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.i("AllShareDMS", "MediaServerAccessDialog: handleMessage (Check Ask Popup):" + msg.what);

            try {
                switch (msg.what) {
                case Constants.VIEW_CANCEL:
                    // The wake window is over: onPause now treats pauses as ordinary ones, and
                    // later resumes do not wake the screen again.
                    bWakeLocked = false;
                    bAccessAgain = true;
                    KeyguardManager kManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

                    //show allow toast again if user have not interacted with access popup
                    if (!bChecked && kManager.inKeyguardRestrictedInputMode()) {
                        // Still locked after 5 s with no answer, the request is handed back
                        // through ASK_AGAIN with its key and the prompt closes; if the user has
                        // unlocked, the dialog stays up.
                        Log.i("AllShareDMS", "MediaServerAccessDialog: Broadcast: " + Constants.ACTION_ACCESS_ASK_AGAIN);
                        Intent intent = new Intent(Constants.ACTION_ACCESS_ASK_AGAIN);
                        intent.putExtra("KEY", mKey);
                        intent.setPackage(MediaServerAccessDialog.this.getPackageName());
                        MediaServerAccessDialog.this.sendBroadcast(intent);
                        // Settled, so the pause that finish() causes sends no second ASK_AGAIN.
                        bChecked = true;
                        popupDestroy();
                    }
                    break;
                }
            } catch(SecurityException e) {
                // Only a SecurityException is caught here, and the message is then dropped.
                Log.e("AllShareDMS", "MediaServerAccessDialog: handleMessage: " + e);
                e.printStackTrace();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //get user name
        mDeviceName = getIntent().getStringExtra("DEVICE");
        mKey = getIntent().getStringExtra("KEY");
        // A false default means a first request, which may wake a locked screen in onResume.
        bAccessAgain = getIntent().getBooleanExtra("ACCESSAGAIN", false); //check it is accessAgain?

        Log.i("AllShareDMS", "MediaServerAccessDialog: AMOLED : set dark theme");
        Log.i("AllShareDMS", "MediaServerAccessDialog: onCreate :" + mDeviceName);
    }

    @Override
    public void onResume() {
        Log.i("AllShareDMS", "MediaServerAccessDialog: onResume : Access Again : " + bAccessAgain);
        super.onResume();

        try {
            if (!bRegister) {
                // Both filters go to the same receiver object, and the single unregisterReceiver
                // call in onDestroy removes both.
                registerReceiver(mBroadcastReceiver, new IntentFilter(Constants.ACTION_ACCESS_ASK_CANCEL));
                registerReceiver(mBroadcastReceiver, new IntentFilter(Constants.ACTION_ACCESS_ALL_ALLOWED));
                bRegister = true;
            }

            KeyguardManager kManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

            // The screen is woken only for a first request on a locked device; a repeated request
            // just shows the dialog.
            if (kManager.inKeyguardRestrictedInputMode()  && !bAccessAgain) {
                Log.i("AllShareDMS", "MediaServerAccessDialog: Screen locked: awake from sleep mode");

                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // ACQUIRE_CAUSES_WAKEUP turns the screen on at once, and ON_AFTER_RELEASE keeps it
                // lit briefly after release.
                mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE, "AllShareDMS");
                bWakeLocked = true;
                if (mWakeLock != null) {
                    // The lock times out on its own after 6000 ms, one second after the 5000 ms
                    // VIEW_CANCEL check, so the screen stays lit until that check has run.
                    if (!mWakeLock.isHeld())
                        mWakeLock.acquire(6000);
                }

                mHandler.sendEmptyMessageDelayed(Constants.VIEW_CANCEL, 5000);
            }

            // showDialog calls onCreateDialog only the first time for this id until removeDialog
            // runs in popupDestroy; later resumes show the same instance again.
            showDialog(Constants.DIALOG_ID);
        } catch (Exception e) {
            Log.e("AllShareDMS", "MediaServerAccessDialog: Exception on Resume" + e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.w("AllShareDMS", "MediaServerAccessDialog: KEYCODE : " + keyCode + " vs " + KeyEvent.KEYCODE_SEARCH);

        // Search and menu close the prompt without an answer; bChecked stays false, so the
        // following onPause may still broadcast ASK_AGAIN.
        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) {
            popupDestroy();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected AlertDialog onCreateDialog(int id) {
        Log.i("AllShareDMS", "MediaServerAccessDialog: onCreateDialog :" + id);

        if (id == Constants.DIALOG_ID) {
            try {
                // Cancelable, so the back key goes through the OnCancelListener below and is
                // reported with the same CANCEL action as the cancel button.
                mAskPopupDlg =
                    new AlertDialog.Builder(MediaServerAccessDialog.this).
                    setCancelable(true).
                    setIcon(0).
                    setTitle(R.string.allshare_nearby).
                    setMessage(getString(R.string.popup_allow_access,
                                         mDeviceName)).
                    setPositiveButton(R.string.button_ok,
                                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
							// Every way of answering sets bChecked before closing, so the pause
							// caused by finish() sends no ASK_AGAIN.
							bChecked = true;
                            Log.v("AllShareDMS", "MediaServerAccessDialog: bChecked:onClick ok: " + Constants.ACTION_ACCESS_ASK_OK);
                            Intent intent = new Intent(Constants.ACTION_ACCESS_ASK_OK);
                            intent.putExtra("KEY", mKey);
                            intent.setPackage(MediaServerAccessDialog.this.getPackageName());
                            MediaServerAccessDialog.this.sendBroadcast(intent);
                            popupDestroy();
                        }
                    }).
                    setNegativeButton(R.string.button_cancel,
                                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
							bChecked = true;
                            Log.v("AllShareDMS", "MediaServerAccessDialog: bChecked: onClick cancel: " + Constants.ACTION_ACCESS_ASK_CANCEL);
                            Intent intent =
                                new Intent(Constants.ACTION_ACCESS_ASK_CANCEL);
                            intent.putExtra("KEY", mKey);
                            intent.setPackage(MediaServerAccessDialog.this.getPackageName());
                            MediaServerAccessDialog.this.sendBroadcast(intent);
                            popupDestroy();
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
							// Dismissing with back counts as an answer, like the cancel button.
							bChecked = true;
                            Log.v("AllShareDMS", "MediaServerAccessDialog: bChecked :onCancel: " + Constants.ACTION_ACCESS_ASK_CANCEL);
                            Intent intent =
                               new Intent(Constants.ACTION_ACCESS_ASK_CANCEL);
                            intent.putExtra("KEY", mKey);
                            intent.setPackage(MediaServerAccessDialog.this.getPackageName());
                            MediaServerAccessDialog.this.sendBroadcast(intent);
                            popupDestroy();
                        }
                    }).
                    show();
            } catch (Exception e) {
                Log.e("AllShareDMS", "MediaServerAccessDialog: Exception on create popup" + e);
            }
        }

        return mAskPopupDlg;
    }

    /**
     * Common exit path: drops the managed dialog, releases a still-held wake lock before its
     * timeout and finishes; the isHeld check means a second call does not release twice, and
     * exceptions are only logged.
     */
    protected void popupDestroy() {
        try {
            Log.w("AllShareDMS", "MediaServerAccessDialog: popupDestroy ");
            removeDialog(Constants.DIALOG_ID);

            if (mWakeLock != null) {
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            }

            finish();
        } catch (Exception e) {
            Log.e("AllShareDMS", "MediaServerAccessDialog: Exception on popup destroy" + e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("AllShareDMS", "MediaServerAccessDialog: onPause : bChecked :" + bChecked + (" / mKey :") + mKey);
        KeyguardManager kManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Unanswered and outside the wake window, the request is re-queued with ASK_AGAIN, which
        // adds this process's PID, and the prompt closes.
        if (!bChecked) {
            if (!bWakeLocked) {
                int pid = android.os.Process.myPid();

                Log.i("AllShareDMS", "MediaServerAccessDialog: Broadcast: " + Constants.ACTION_ACCESS_ASK_AGAIN);
                Intent intent = new Intent(Constants.ACTION_ACCESS_ASK_AGAIN);
                intent.putExtra("KEY", mKey);
                intent.setPackage(MediaServerAccessDialog.this.getPackageName());
                intent.putExtra("PID", pid);
                MediaServerAccessDialog.this.sendBroadcast(intent);
                popupDestroy();
                
            } else {
                // Inside the wake window, the request is re-queued only once the keyguard is gone;
                // while still locked, the pause is ignored and the VIEW_CANCEL check decides
                // later.
                if ( bWakeLocked && !kManager.inKeyguardRestrictedInputMode()) {
                    // when the dialog is on the screen, if the screen will going off
                    // access popup should be shown when screen will be on again, no show dialog
                    int pid = android.os.Process.myPid();

                    Log.i("AllShareDMS", "MediaServerAccessDialog: Broadcast: " + Constants.ACTION_ACCESS_ASK_AGAIN);
                    Intent intent = new Intent(Constants.ACTION_ACCESS_ASK_AGAIN);
                    intent.putExtra("KEY", mKey);
                    intent.setPackage(MediaServerAccessDialog.this.getPackageName());
                    intent.putExtra("PID", pid);
                    MediaServerAccessDialog.this.sendBroadcast(intent);
                    popupDestroy();

                }
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (bRegister) {
                unregisterReceiver(mBroadcastReceiver);
                bRegister = false;
            }
            
            // Ends the entire app process after the activity is destroyed, which stops every other
            // component running in it.
            android.os.Process.killProcess(android.os.Process.myPid()); //kill this process

        } catch (Exception e) {
            Log.e("AllShareDMS", "MediaServerAccessDialog: Exception on destroy" + e);
        }
    }

    /**
     * DIALOG_ID and VIEW_CANCEL share 3000 without clashing, since one is a managed-dialog id and
     * the other a Handler message code.
     */
    private static final class Constants {
        static final String ACTION_ACCESS_ALL_ALLOWED =
            "com.sec.android.nearby.mediaserver.changeto.ACCESS_ALLOWED_ALL";

        static final String ACTION_ACCESS_ASK_CANCEL =
            "com.sec.android.nearby.mediaserver.ACCESS_ASK_CANCEL";
        static final String ACTION_ACCESS_ASK_OK =
            "com.sec.android.nearby.mediaserver.ACCESS_ASK_OK";

        static final String ACTION_ACCESS_ASK_AGAIN =
            "com.sec.android.nearby.mediaserver.ACCESS_ASK_AGAIN";

        static final int DIALOG_ID = 3000;
        static final int VIEW_CANCEL = 3000;
    }
}
