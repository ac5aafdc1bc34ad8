/*
 * Stand-in for the pen SDK's touch listener: true from onTouch keeps the event from the canvas.
 */
package com.samsung.android.sdk.pen.engine;

import android.view.MotionEvent;
import android.view.View;

public interface SpenTouchListener {
    boolean onTouch(View view, MotionEvent event);
}
