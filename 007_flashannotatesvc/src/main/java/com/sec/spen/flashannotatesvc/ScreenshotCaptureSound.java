/*
 * Plays the camera click sample through a one-stream SoundPool on the system stream, choosing the
 * volume on each play (this host's SoundPool takes its stream type only when it is built). An id of -1 marks a sample not yet loaded; load fills it once, while play on an
 * unloaded sample only starts loading it and returns silently, so callers should load first.
 */
package com.sec.spen.flashannotatesvc;

import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.SoundPool;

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
					} catch (NumberFormatException | NullPointerException e) {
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
