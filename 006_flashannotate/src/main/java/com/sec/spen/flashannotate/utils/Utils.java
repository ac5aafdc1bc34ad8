/*
 * Static helpers that report a coarse density bucket name and the device model.
 */
package com.sec.spen.flashannotate.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

public class Utils {

	public static String getDeviceDensity(Context context) {

		String string = "null";

		float screenDensity = context.getResources().getDisplayMetrics().density;

		float tvdpi = 1.33f;
		float xhdpi = (float) DisplayMetrics.DENSITY_XHIGH / DisplayMetrics.DENSITY_MEDIUM;

		// truncate to two decimals before comparing
		float curDensity = (int) (screenDensity * 100) / 100f;

		// Example: density 1.3312 becomes 133 and then 1.33, which matches tvdpi, while 2.0
		// matches xhdpi (320/160). Any other value, such as 1.5, returns the literal text "null".
		if (curDensity == tvdpi) {
			string = "tvdpi";
		} else if (curDensity == xhdpi) {
			string = "xhdpi";
		} else if (curDensity == 1.0f) {
			string = "mdpi";
		}

		return string;
	}

	public static String getDeviceModel(Context context) {

		return Build.MODEL;
	}
}
