/*
 * Build flags; three-hour auto refresh is on only when Build.BRAND is "cs".
 */
package com.sec.android.daemonapp.ap.common;

import android.os.Build;

public class Constants {
	
	public final static boolean USE_THREE_HOURS_AUTO_REFRESH = "cs"
	        .equals(Build.BRAND);
}
