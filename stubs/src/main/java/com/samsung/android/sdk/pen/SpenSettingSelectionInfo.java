/*
 * Stand-in for the pen SDK's selection setting: its type, 0 lasso or 1 rectangle.
 */
package com.samsung.android.sdk.pen;

public class SpenSettingSelectionInfo {
    public int type;
}
