/*
 * Plays the camera click sample through a one-stream SoundPool, choosing stream type and volume on
 * each play. An id of -1 marks a sample not yet loaded; load fills it once, while play on an
 * unloaded sample only starts loading it and returns silently, so callers should load first.
 */
package com.sec.spen.flashannotatesvc;

import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.SoundPool;
import android.os.SystemProperties;

public class ScreenshotCaptureSound {

    private static boolean DEBUG = false;

	private static final String[] SOUND_FILES = {
    	"/system/media/audio/ui/camera_click.ogg",
    	};

	private SoundPool mSoundPool;
	private int[] mSoundIds;
	private int mSoundIdToPlay;

	public ScreenshotCaptureSound() {
		mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
		mSoundPool.setOnLoadCompleteListener(null);
		mSoundIds = new int[SOUND_FILES.length];
		for (int i=0; i < mSoundIds.length; ++i) {
			mSoundIds[i] = -1;
		}
		mSoundIdToPlay = -1;
	}

	public synchronized void load(int soundName) {
		if (soundName < 0 || soundName >= SOUND_FILES.length) {
			throw new RuntimeException("Unknown sound requested: " + soundName);
		}
		if (mSoundIds[soundName] == -1) {
			mSoundIds[soundName] = mSoundPool.load(SOUND_FILES[soundName], 1);
		}
	}

	public synchronized void play(int soundName) {

		String CountryCode = SystemProperties.get("ro.csc.country_code");

		// Only the JP country code with the camera running property at 1 selects the enforced
		// system stream; every other case uses the ordinary system stream.
		if ("JP".equals(CountryCode)) {
			String CmrRunningPP = SystemProperties.get("service.camera.running", "0");
			if (CmrRunningPP.equals("1")){
				mSoundPool.setStreamType(AudioManager.STREAM_SYSTEM_ENFORCED);
			} else {
				mSoundPool.setStreamType(AudioManager.STREAM_SYSTEM);
			}
		} else {
			mSoundPool.setStreamType(AudioManager.STREAM_SYSTEM);
		}

		if (soundName < 0 || soundName >= SOUND_FILES.length) {
			throw new RuntimeException("Unknown sound requested: " + soundName);
		}
		if (mSoundIds[soundName] == -1) {
			mSoundIdToPlay = mSoundPool.load(SOUND_FILES[soundName], 1);
			mSoundIds[soundName] = mSoundIdToPlay;
		} else {
			float lVol = 1.0f;
			switch(soundName){
				case 0:
					try {
						// Both channel volumes come from this audio parameter query parsed as a
						// float, falling back to 1.0 when it is not a number.
						lVol = Float.parseFloat(AudioSystem.getParameters("situation=3;device=0"));
					} catch (NumberFormatException e) {
						lVol = 1.0f;
						e.printStackTrace();
					}
					break;
				default:
			}

			mSoundPool.play(mSoundIds[soundName], lVol, lVol, 0, 0, 1.0f);
		}
	}

	public void release(){
		if( mSoundPool != null){
			mSoundPool.release();
			mSoundPool = null;
		}
	}

}
