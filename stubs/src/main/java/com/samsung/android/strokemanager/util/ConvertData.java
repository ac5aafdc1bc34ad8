/*
 * Stand-in for the handwriting recogniser's converter: a page's strokes as recogniser input.
 */
package com.samsung.android.strokemanager.util;

import android.content.Context;

import com.samsung.android.sdk.pen.document.SpenObjectStroke;
import com.samsung.android.sdk.pen.document.SpenPageDoc;
import com.samsung.android.strokemanager.data.Stroker;

public class ConvertData {
    public static Stroker convertSpenPageDocToStroker(SpenPageDoc page, Context context) {
        Stroker stroker = new Stroker();
        for (SpenObjectStroke stroke : page.getObjectList()) {
            stroker.strokes.add(stroke.points);
        }
        return stroker;
    }
}
