/*
 * Stand-in for the pen SDK's listener of a colour picked from the canvas at (x, y).
 */
package com.samsung.android.sdk.pen.engine;

public interface SpenColorPickerListener {
    void onChanged(int color, int x, int y);
}
