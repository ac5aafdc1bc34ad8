/*
 * Stand-in for the pen SDK's entry point (the SDK can't be had here): initialize checks nothing,
 * as every device of this host runs the stand-in renderer.
 */
package com.samsung.android.sdk.pen;

import android.content.Context;

public class Spen {
    public void initialize(Context context) throws Exception {
    }
}
