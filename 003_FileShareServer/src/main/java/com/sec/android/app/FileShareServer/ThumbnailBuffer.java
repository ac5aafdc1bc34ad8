/*
 * Caches bitmaps by string key and tracks an age per key in mAgeMap. Every put and get first
 * increments every tracked age, then resets the touched key to 0, so the age counts the accesses
 * to other keys since that key was last used. When put brings the map to mMaxSize entries or more,
 * removeOldItem gathers keys older than mMinSize and drops them, recycling their bitmaps.
 */
package com.sec.android.app.FileShareServer;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ThumbnailBuffer {
	Map<String, Bitmap> mMap;
	HashMap<String, Integer> mAgeMap = new HashMap<String, Integer>();
	/**
	 * With the single-argument constructor this stays 0, so every put reaches removeOldItem.
	 */
	int mMaxSize = 0;
	int mMinSize = 0;

	public ThumbnailBuffer(Map<String, Bitmap> map) {
		mMap = map;

	}

	public ThumbnailBuffer(Map<String, Bitmap> map, int maxsize, int minsize) {
		mMap = map;
		mMaxSize = maxsize;
		mMinSize = minsize;
	}

	public void clear() {
		mMap.clear();
		mAgeMap.clear();
	}

	public Object put(String key, Bitmap value) {
		synchronized (mAgeMap) {
			aging();
			mAgeMap.put(key, 0);
			mMap.put(key, value);

			if (mMaxSize <= mMap.size()) {
				removeOldItem();
			}

			return value;
		}
	}

	/**
	 * Walks a snapshot copy so writing new ages into mAgeMap cannot disturb the iteration; ages
	 * {a:0, b:2} become {a:1, b:3}.
	 */
	private void aging() {
		synchronized (mAgeMap) {
			HashMap<String, Integer> agesBefore = new HashMap<String, Integer>(mAgeMap);

			for (Iterator<String> i = agesBefore.keySet().iterator(); i.hasNext();) {
				try {
					String key = i.next();
					mAgeMap.put(key, agesBefore.get(key) + 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public Bitmap get(String key) {
		synchronized (mAgeMap) {
			aging();
			// The key gets an age entry even when mMap holds no bitmap for it, so mAgeMap can
			// track keys absent from mMap.
			mAgeMap.put(key, 0);
			return mMap.get(key);
		}
	}

	private void removeOldItem() {
		synchronized (mAgeMap) {
			String key;
			Bitmap b;
			ArrayList<String> list = new ArrayList<String>();
			for (Iterator<String> iter = mAgeMap.keySet().iterator(); iter.hasNext();) {
				try {
					key = iter.next();
					// Strictly greater: with mMinSize 3, a key aged 4 qualifies but one aged 3
					// does not.
					if (mAgeMap.get(key) > mMinSize) {
						list.add(key);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			ArrayList<String> listTemp = new ArrayList<String>(list);
			for (Iterator<String> iter = listTemp.iterator(); iter.hasNext();) {
				try {
					key = iter.next();
					b = mMap.get(key);
					if (b != null) {
						b.recycle();
					}
					mMap.remove(key);
					mAgeMap.remove(key);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
