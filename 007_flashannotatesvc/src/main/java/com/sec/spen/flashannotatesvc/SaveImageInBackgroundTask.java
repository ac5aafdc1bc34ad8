/*
 * Writes the captured bitmap to a fixed JPEG file off the main thread, registers it in the media
 * store, then on the main thread launches the annotation activity with the file path and display
 * orientation. doInBackground fills mContext and mImageFilePath, which onPostExecute and
 * getCurrentDegree later read, so the task needs exactly one data object. Every path through
 * onPostExecute ends by running the data's finisher.
 */
package com.sec.spen.flashannotatesvc;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemProperties;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

class SaveImageInBackgroundTask extends AsyncTask<SaveImageInBackgroundData, Void, SaveImageInBackgroundData> {

	private static boolean DEBUG = false;

    Context mContext;
    private String mImageFilePath;
    boolean mIsLaunchLpressBtn = false;
    private boolean mIsBasedLandscape;

    /**
     * Uses neither argument; it only sets the shared static DEBUG flag from the build type.
     */
    SaveImageInBackgroundTask(Context context, SaveImageInBackgroundData data) {

    	if (SystemProperties.get("ro.build.type").equals("eng")) {
            DEBUG = true;
        } else {
            DEBUG = false;
        }
    }

    @Override
    protected SaveImageInBackgroundData doInBackground(SaveImageInBackgroundData... params) {
        if (params.length != 1) return null;

        // Raises this worker thread above the default priority so the save completes sooner.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
        mContext = params[0].context;
        Bitmap image = params[0].image;
        mIsLaunchLpressBtn = params[0].launchLpressBtn;

        try {
            String sdcard_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();

            File folder = new File(sdcard_path, "Screenshots");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // Every capture overwrites this one file, so only the latest capture exists.
            mImageFilePath = folder.getPath() + "/FlashAnnotate.jpg";

            // Delete previous FlashAnnotate.jpg
            String uriWhere = MediaStore.Images.ImageColumns.DATA + "=?";
            // Deleting the old media store row for this path first keeps the insert below from
            // leaving a duplicate entry.
            mContext.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, uriWhere,
                    new String[] { mImageFilePath });
            OutputStream out = null;
            try {
                out = new FileOutputStream(mImageFilePath);
                image.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                    out.close();

                // Save new FlashAnnotate.jpg
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.ImageColumns.DATA, mImageFilePath);
                if (mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) == null) {
                    params[0].result = 1;
                }

            } catch (Exception e) {
                e.printStackTrace();
                // No picture to annotate; the stream is closed if it was opened.
                params[0].result = 1;
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception closing) {
                    }
                }
            }

        } catch (Exception e) {
            params[0].result = 1;
        }

        return params[0];
    }

    @Override
    protected void onPostExecute(SaveImageInBackgroundData params) {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null && !activityManager.getRunningTasks(1).isEmpty()) {
            // Reads the top activity of the front task; when the tutorial activity named below is
            // in front, nothing is launched and only the finisher runs.
            ComponentName cn = activityManager.getRunningTasks(1).get(0).topActivity;
            String activity = cn.getClassName();
            if (activity != null && activity.equalsIgnoreCase("com.samsung.pickuptutorial.PalmSwipeTutorial")) {
            	params.finisher.run();
            	return;
            }
        }

        if (params.result != 1) {
        	// Call flash annotate
        	Intent startFlashAnnotateActivity = new Intent();
            startFlashAnnotateActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
            		| Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
            startFlashAnnotateActivity.setClassName("com.sec.spen.flashannotate",
            											"com.sec.spen.flashannotate.FlashAnnotateActivity");
            // getCurrentDegree must run before the next line because it is what sets
            // mIsBasedLandscape.
            startFlashAnnotateActivity.putExtra("degree", getCurrentDegree());
            startFlashAnnotateActivity.putExtra("isBasedLandscape", mIsBasedLandscape);
            Log.d("SaveImageInBackgroundTaskSvc", "mIsLaunchLpressBtn = " + mIsLaunchLpressBtn);
            Log.d("SaveImageInBackgroundTaskSvc", "mImageFilePath = " + mImageFilePath);

            startFlashAnnotateActivity.putExtra("savepath", mImageFilePath);
            Log.d("SaveImageInBackgroundTaskSvc", "startActivity()");

            mContext.startActivity(startFlashAnnotateActivity);
        }

        params.finisher.run();
    }

    /**
     * Returns the rotation constant 0 to 3 as a float, not an angle, and records whether the
     * natural orientation is landscape. At rotation 0 or 2 that means width above height; at 1 or
     * 3 the test is inverted. Example: a 1080x1920 panel at rotation 1 reports 1920 wide, so it is
     * not landscape-based.
     */
    private float getCurrentDegree() {

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        float newDegree = display.getRotation();

        if (newDegree == 0f || newDegree == 2f) {
                if (display.getWidth() > display.getHeight()) {
                    mIsBasedLandscape = true;
                } else {
                	mIsBasedLandscape = false;
                }
        } else if (newDegree == 1f || newDegree == 3f) {
                if (display.getWidth() > display.getHeight()) {
                    mIsBasedLandscape = false;
                } else {
                	mIsBasedLandscape = true;
                }
        }
        return newDegree;
    }
}
