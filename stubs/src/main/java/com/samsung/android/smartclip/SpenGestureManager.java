/*
 * Stand-in for the vendor pen gesture service ("spengestureservice"): no app on this host
 * describes its screen, so the current screen has no smart-clip data (null).
 */
package com.samsung.android.smartclip;

public class SpenGestureManager {
    public SmartClipDataRepositoryImpl getSmartClipDataFromCurrentScreen() {
        return null;
    }
}
