/*
 * Stand-in for the pen SDK's eraser setting: its size in pixels and its type.
 */
package com.samsung.android.sdk.pen;

public class SpenSettingRemoverInfo {
    public float size = 20.0F;
    public int type;
}
