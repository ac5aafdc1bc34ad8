/*
 * Thumbnails for the received-files list. Images and videos get a small picture of their own,
 * kept in a ThumbnailBuffer by path; any other file, or one that gives no picture, is broken and
 * shows the icon of its type (fileshare_*_thumb), and a missing file the failed icon.
 */
package com.sec.android.app.FileShareServer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.util.HashMap;

public class ThumbnailManager {
	private static final int THUMBNAIL_SIZE = 96;

	/**
	 * Decoded pictures are cached by path, so a path decoded once is served from memory until the
	 * buffer drops it.
	 */
	private ThumbnailBuffer mBuffer = new ThumbnailBuffer(new HashMap<String, Bitmap>(), 30, 20);

	public ThumbnailManager(Context context) {
	}

	/**
	 * Falls back to the type icon from getIcon whenever no picture can be made.
	 */
	public void getBitmap(String path, ImageView view) {
		Bitmap thumbnail = getThumbnail(path);
		if (thumbnail != null) {
			view.setImageBitmap(thumbnail);
		} else {
			view.setImageResource(getIcon(path));
		}
	}

	/**
	 * This decodes and caches the picture when it is not buffered yet, so a later getBitmap for
	 * the same path is served from the buffer.
	 */
	public boolean isBroken(String path) {
		return getThumbnail(path) == null;
	}

	private Bitmap getThumbnail(String path) {
		Bitmap thumbnail = mBuffer.get(path);
		// A missing file is never decoded and stays null, which makes it broken.
		if (thumbnail == null && new File(path).exists()) {
			String type = FileTypeManager.getMimeType(path);
			if (type.startsWith("image/")) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode reads only the dimensions. Sample size is the longer side
				// divided by 96: 200x100 gives 2, decoding at 100x50. Smaller images give 0,
				// clamped to 1.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);
				options.inJustDecodeBounds = false;
				thumbnail = BitmapFactory.decodeFile(path, options);
			} else if (type.startsWith("video/")) {
				thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
			}
			// Only successful pictures are cached, so a failed decode is retried on every call.
			if (thumbnail != null) {
				mBuffer.put(path, thumbnail);
			}
		}
		return thumbnail;
	}

	private int getIcon(String path) {
		String type = FileTypeManager.getMimeType(path);
		// Existence is tested before the type, so a missing file shows the failed icon whatever
		// its extension.
		if (!new File(path).exists()) {
			return R.drawable.fileshare_failed_thumb;
		} else if (type.startsWith("image/")) {
			return R.drawable.fileshare_image_thumb;
		} else if (type.startsWith("video/")) {
			return R.drawable.fileshare_video_thumb;
		} else if (type.startsWith("audio/")) {
			return R.drawable.fileshare_music_thumb;
		} else if (type.equals("text/x-vcard")) {
			return R.drawable.fileshare_vcard_thumb;
		} else if (type.equals("text/x-vcalendar")) {
			return R.drawable.fileshare_vcalender_thumb;
		} else if (type.startsWith("text/") || type.startsWith("application/")) {
			return R.drawable.fileshare_doc_thumb;
		}
		return R.drawable.fileshare_etc_thumb;
	}
}
