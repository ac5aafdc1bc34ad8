/*
 * On each start command, takes a screenshot and opens it for annotation unless the annotation
 * activity is already showing. The process is marked foreground with mForegroundToken on start and
 * unmarked with the same token in onDestroy. The finisher passed to takeScreenshot calls
 * stopService and releases the capture sound only from its second run onward, since a successful
 * capture runs it once when the shutter animation ends and once after saving.
 */
package com.sec.spen.flashannotatesvc;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

public class flashannotateservice extends SallyService {
	private GlobalScreenshot mScreenshot;
    final IBinder mForegroundToken = new Binder();
	IActivityManager mAm = ActivityManagerNative.getDefault();
	private boolean mFirstCall = true;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try{
			mAm.setProcessImportant(mForegroundToken, android.os.Process.myPid(), true, "flashannotate");
		}catch(RemoteException e) {
			Log.d("FlashAnnotateService","setProcessForeground : " + e);
		}

		//if FlashAnnotate already running, return
		if(isFArunning()) {
			Log.d("FlashAnnotateService", "FlashAnnotateActivity is already started");
			return super.onStartCommand(intent, flags, startId);
		}

		// A new GlobalScreenshot is built on every start, but mFirstCall is never reset, so it
		// counts finisher runs across starts.
		mScreenshot = new GlobalScreenshot(flashannotateservice.this);

        mScreenshot.takeScreenshot(new Runnable() {
				@Override
				public void run() {
					Log.e("FlashAnnotateService", "stopService()");
					stopService();
					if(mScreenshot != null && !mFirstCall ) {
                        mScreenshot.releaseSound();
                    }
					mFirstCall = false;
				}
        });

		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	public void onDestroy() {
		Log.e("FlashAnnotateService", "onDestroy()");
		try {
            mAm.setProcessImportant(mForegroundToken, android.os.Process.myPid(), false, "flashannotate");
        } catch (RemoteException e) {
            Log.d("FlashAnnotateService", "setProcessForeground : " + e);
        }
		super.onDestroy();
	}

	//check whether FlashAnnotate already opened
	private boolean isFArunning () {
			// Scans up to 100 running tasks and returns true when a task passing the window-mode
			// check has the annotation activity on top.
			ActivityManager am = (ActivityManager)getApplicationContext().getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(100);
			int taskSize = taskInfo.size();
			int windowMode;

			if(taskSize > 0) {
				for(int i = 0; i < taskSize; i++ ) {
					windowMode = taskInfo.get(i).getWindowingMode();
					// Only tasks without either of these window mode bits are checked
					if( ((windowMode & 0x800000) == 0) && ((windowMode & 0x200000) == 0) ) {
						ComponentName cn = taskInfo.get(i).topActivity;
						String activity = cn.getClassName();

						if ( "com.sec.spen.flashannotate.FlashAnnotateActivity".equals(activity)) {
							//FlashAnnotate already started
							return true;
						}
					}
				}
			}

			return false;
	}
}
