/*
 * Stand-in for the pen SDK's pen setting: the pen's class name, colour (ARGB) and size in pixels.
 */
package com.samsung.android.sdk.pen;

public class SpenSettingPenInfo {
    public String name = "com.samsung.android.sdk.pen.pen.preload.InkPen";
    public int color = 0xff000000;
    public float size = 10.0F;
}
