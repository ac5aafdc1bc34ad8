/*
 * Captures the whole display into a bitmap, plays a shutter overlay over it and hands the same
 * bitmap to a background save task. takeScreenshot drives the flow: it checks the enterprise
 * capture restriction, captures at the native orientation, rotates to the current orientation,
 * checks free storage, then starts the animation and the save together. Both paths share
 * mScreenBitmap and each ends by running the caller's finisher. On success the finisher therefore
 * runs twice; after a failed capture or a storage refusal it runs once, and when capture is
 * forbidden it never runs.
 */
package com.sec.spen.flashannotatesvc;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.sec.android.app.CscFeature;

import device.ScreenCapture;

import java.io.File;

class GlobalScreenshot {

    private static boolean DEBUG = false;

    private Context mContext;

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWindowLayoutParams;
    private Display mDisplay;
    private DisplayMetrics mDisplayMetrics;
    private Matrix mDisplayMatrix;

    private Bitmap mScreenBitmap;

    /**
     * Fetched on the first takeScreenshot call and kept; if it stays null, capture is allowed.
     */
    private EnterpriseDeviceManager mEDM = null;
    private Vibrator mVibrator;
    /**
     * Milliseconds of vibration used instead of the click when the ringer is in vibrate mode.
     */
    private long mVibratorDuration = 100L;
    private ScreenshotCaptureSound mCameraSound;

    public GlobalScreenshot(Context context) {
        mContext = context;
        mDisplayMatrix = new Matrix();
        // Full-screen translucent overlay that also shows above the lock screen; only the shutter
        // animation uses it.
        mWindowLayoutParams = new WindowManager.LayoutParams(
                                            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 0, 0,
                                            WindowManager.LayoutParams.TYPE_SECURE_SYSTEM_OVERLAY,
                                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                                            PixelFormat.TRANSLUCENT);
        mWindowLayoutParams.setTitle("ScreenshotAnimation");

        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mDisplay = mWindowManager.getDefaultDisplay();
        mDisplayMetrics = new DisplayMetrics();
        mCameraSound = new ScreenshotCaptureSound();
        // Preloading matters because ScreenshotCaptureSound.play only starts loading, without
        // playing, a sample not yet loaded.
        mCameraSound.load(0);
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * The save task runs the finisher again from its onPostExecute, after the animation's own
     * call.
     */
    private void saveScreenshotInWorkerThread(Runnable finisher) {
        SaveImageInBackgroundData data = new SaveImageInBackgroundData();
        data.context = mContext;
        data.image = mScreenBitmap;
        data.finisher = finisher;
        new SaveImageInBackgroundTask(mContext, data).execute(data);
    }

    /**
     * Returns the angle that turns the current orientation back to the native one: ROTATION_90
     * gives 270, ROTATION_180 gives 180, ROTATION_270 gives 90, anything else gives 0.
     */
    private float getDegreesForRotation(int value) {
        switch (value) {
        case Surface.ROTATION_90:
            return 360f - 90f;
        case Surface.ROTATION_180:
            return 360f - 180f;
        case Surface.ROTATION_270:
            return 360f - 270f;
        default:
            return 0f;
        }
    }

    void takeScreenshot(Runnable finisher) {

        if (mEDM == null) {
            mEDM = (EnterpriseDeviceManager) mContext.getSystemService("enterprise_policy");
        }

        // When the restriction policy forbids capture nothing happens and the finisher is never
        // run.
        if (mEDM != null &&
                !mEDM.getRestrictionPolicy().isScreenCaptureEnabled(true)) {

            Log.i("GlobalScreenshotSvc", "MDM: Screen Capture Disabled");

        } else {

            // Integer division happens before the float conversion, so a width of 1080 with a
            // scale of 2 becomes 540.
            int screen_scale = mContext.getResources().
                                    getInteger(R.integer.screen_scale);

            mDisplay.getRealMetrics(mDisplayMetrics);
            float[] dims = { mDisplayMetrics.widthPixels/screen_scale, mDisplayMetrics.heightPixels/screen_scale };
            float degrees = getDegreesForRotation(mDisplay.getRotation());
            Log.d("GlobalScreenshotSvc", "degrees = " + degrees);
            boolean requiresRotation = (degrees > 0);
            Log.d("GlobalScreenshotSvc", "requiresRotation = " + requiresRotation);
            if (requiresRotation) {
                // Get the dimensions of the device in its native orientation
                mDisplayMatrix.reset();
                // Example: at ROTATION_90 with 1920x1080, degrees is 270; rotating by -270 maps
                // (1920, 1080) to (-1080, 1920), and the absolute values give the native
                // 1080x1920.
                mDisplayMatrix.preRotate(-degrees);
                mDisplayMatrix.mapPoints(dims);
                dims[0] = Math.abs(dims[0]);
                dims[1] = Math.abs(dims[1]);
            }

            // Take the screenshot
            Log.d("GlobalScreenshotSvc", "ScreenShot fullScreen");

            // The capture is in native orientation, so it is sideways whenever requiresRotation is
            // true.
            mScreenBitmap = ScreenCapture.screenshot((int) dims[0], (int) dims[1], 20000, 200000);
            if (mScreenBitmap == null) {
                // Fallback in the case where we failed to take the screenshot for whatever reason
                finisher.run();
                Toast.makeText(mContext, R.string.unable_to_capture_screen, Toast.LENGTH_SHORT).show();
                return;
            }

            if (requiresRotation) {
                // Rotate the screenshot to the current orientation
                Bitmap ss = Bitmap.createBitmap(mDisplayMetrics.widthPixels/screen_scale,
                                                mDisplayMetrics.heightPixels/screen_scale, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(ss);
                // Moving to the target centre, rotating, then shifting back by half the native
                // size draws the native image centred and turned into the current orientation.
                c.translate(ss.getWidth() / 2, ss.getHeight() / 2);
                c.rotate(degrees);
                c.translate(-dims[0] / 2, -dims[1] / 2);
                c.drawBitmap(mScreenBitmap, 0, 0, null);
                c.setBitmap(null);
                mScreenBitmap = ss;
            }

	        // With too little storage or in RAM boot mode the finisher runs once and neither the
	        // animation nor the save starts.
	        if (isAvailableCapacity()) {
		        // Optimizations
		        mScreenBitmap.setHasAlpha(false);
		        mScreenBitmap.prepareToDraw();

		        startShutterAnimation(finisher);
		        saveScreenshotInWorkerThread(finisher);
	        } else {
	            finisher.run();
	        }
        }
    }

    /**
     * Shows the captured image in the overlay behind four edge views that scale in from 0 to full
     * size over 200 ms and back over another 200 ms. Left and top pivot at their own origin, right
     * and bottom at their far edge, so all edges close in from the screen borders. Only the bottom
     * animation has a listener: it gives the capture feedback at start, then removes the overlay
     * and runs finisher about 400 ms later.
     */
    private void startShutterAnimation(final Runnable finisher) {
    	final LayoutInflater layout_inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View mainView = layout_inflater.inflate(R.layout.shutter_main, null);
        mainView.requestFocus();
        mWindowManager.addView(mainView, mWindowLayoutParams);

        ImageView image = (ImageView)mainView.findViewById(R.id.capturedimage);
        final ImageView left = (ImageView)mainView.findViewById(R.id.left);
        final ImageView right = (ImageView)mainView.findViewById(R.id.right);
        final ImageView top = (ImageView)mainView.findViewById(R.id.top);
        final ImageView bottom = (ImageView)mainView.findViewById(R.id.bottom);
        image.setImageBitmap(mScreenBitmap);

        Animation left_animation = new ScaleAnimation(0, 1, 1, 1);
        Animation right_animation = new ScaleAnimation(0, 1, 1, 1, ScaleAnimation.RELATIVE_TO_SELF, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 1.0f);
        Animation top_animation = new ScaleAnimation(1, 1, 0, 1);
        Animation bottom_animation = new ScaleAnimation(1, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 1.0f);

        left_animation.setDuration(200);
        left_animation.setRepeatCount(1);
        left_animation.setRepeatMode(ScaleAnimation.REVERSE);
        right_animation.setDuration(200);
        right_animation.setRepeatCount(1);
        right_animation.setRepeatMode(ScaleAnimation.REVERSE);
        top_animation.setDuration(200);
        top_animation.setRepeatCount(1);
        top_animation.setRepeatMode(ScaleAnimation.REVERSE);
        bottom_animation.setDuration(200);
        bottom_animation.setRepeatCount(1);
        bottom_animation.setRepeatMode(ScaleAnimation.REVERSE);
        bottom_animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                playCaptureSound();
            }
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
            @Override
            public void onAnimationEnd(Animation arg0) {
                mWindowManager.removeView(mainView);
                finisher.run();
            }
        });

        left.startAnimation(left_animation);
        right.startAnimation(right_animation);
        top.startAnimation(top_animation);
        bottom.startAnimation(bottom_animation);
    }

    /**
     * True only when vold.decrypt holds one of the two values checked; an empty or other value
     * gives false.
     */
    private boolean isRamBootMode() {
        final String CRYPT_KEYGUARD_KEY = "vold.decrypt";
        String value = SystemProperties.get(CRYPT_KEYGUARD_KEY);
        if (value.equals("trigger_restart_min_framework")) {
            return true;
        } else if (value.equals("1")) {
            return true;
        }
        return false;
    }

    /**
     * True only when external storage exists, can be queried, the device is not in RAM boot mode
     * and at least 10240 bytes are free. Example: 2 free blocks of 4096 bytes give 8192, which
     * fails with the storage-full toast; the other false cases show no toast.
     */
    private boolean isAvailableCapacity() {
        File path = Environment.getExternalStorageDirectory();
        if (path != null) {
            StatFs stat = null;
            try {
                stat = new StatFs(path.getPath());
            } catch (IllegalArgumentException e) {
                return false;
            }
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            long availableSpace = availableBlocks * blockSize;
            boolean isRamBoot = isRamBootMode();
            if (!isRamBoot) {
                if (availableSpace < 10240) {
                    Toast.makeText(mContext, R.string.device_storage_is_full, Toast.LENGTH_SHORT).show();
                    // Stop screenshot capture
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * With the feature flag on, the click plays only while the camera running property is 1 and
     * never vibrates; otherwise normal ringer mode plays the click, vibrate mode vibrates for
     * mVibratorDuration and silent mode does nothing.
     */
    private void playCaptureSound() {

		if (CscFeature.getInstance().getEnableStatus("CscFeature_Framework_EnableScrCaptureSoundOnlyInCamera") ) {
			SystemProperties.get("ro.csc.country_code");
			String cameraRunning = SystemProperties.get("service.camera.running", "0");
			if (cameraRunning.equals("1")) {
				Log.d("GlobalScreenshotSvc", "Camera is running!!!!");
				mCameraSound.play(0);
			}
		} else {
			AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			int extraRingerMode = audioManager.getRingerMode();
			if( extraRingerMode == AudioManager.RINGER_MODE_NORMAL ) {
				mCameraSound.play(0);
			} else if( extraRingerMode == AudioManager.RINGER_MODE_VIBRATE ) {
				mVibrator.vibrate(mVibratorDuration);
			}
		}

	}

	/**
	 * The pool reference becomes null, so this instance must not play or load afterwards.
	 */
	public void releaseSound(){
		if( mCameraSound != null ){
			mCameraSound.release();
		}
	}

}
