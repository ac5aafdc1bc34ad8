/*
 * Carries bitmap, context and finisher to the save task, which sets result.
 */
package com.sec.spen.flashannotatesvc;

import android.content.Context;
import android.graphics.Bitmap;

class SaveImageInBackgroundData {
    Context context;
    Bitmap image;
    boolean launchLpressBtn;
    Runnable finisher;
    int result;
}
