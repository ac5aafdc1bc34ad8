/*
 * Tells a file's type from the extension of its path: its MIME type ("*" + "/*" when unknown) and
 * whether it is a video.
 */
package com.sec.android.app.FileShareServer;

import java.util.HashMap;
import java.util.Locale;

public class FileTypeManager {
	private static final HashMap<String, String> sMimeTypes = new HashMap<String, String>();

	static {
		// Flat list of pairs: each even index is an extension and the odd index after it is that
		// extension's MIME type, so the loop below steps by two.
		String[] extensionAndType = {
			"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif", "bmp", "image/bmp",
			"webp", "image/webp",
			"mp4", "video/mp4", "3gp", "video/3gpp", "avi", "video/avi", "wmv", "video/x-ms-wmv", "mkv", "video/x-matroska",
			"mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "wav", "audio/x-wav", "ogg", "audio/ogg",
			"amr", "audio/amr",
			"txt", "text/plain", "html", "text/html", "htm", "text/html", "pdf", "application/pdf",
			"doc", "application/msword", "xls", "application/vnd.ms-excel", "ppt", "application/vnd.ms-powerpoint",
			"vcf", "text/x-vcard", "vcs", "text/x-vcalendar", "apk", "application/vnd.android.package-archive"
		};
		for (int i = 0; i < extensionAndType.length; i += 2) {
			sMimeTypes.put(extensionAndType[i], extensionAndType[i + 1]);
		}
	}

	public static String getMimeType(String path) {
		String type = sMimeTypes.get(path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US));
		return type == null ? "*/*" : type;
	}

	/**
	 * True only for extensions mapped to a "video/" type above (mp4, 3gp, avi, wmv, mkv).
	 */
	public static boolean isVideoFileType(String path) {
		return getMimeType(path).startsWith("video/");
	}
}
