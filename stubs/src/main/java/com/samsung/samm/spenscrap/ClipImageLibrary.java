/*
 * Stand-in for the scrap library's image clipper (which can't be had here): cuts a bitmap along a
 * closed path, leaving what lies outside the path transparent.
 */
package com.samsung.samm.spenscrap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Paint;
import android.graphics.RectF;

public class ClipImageLibrary {
    /**
     * The part of source inside path, drawn with paint (null: plain); with cropToBounds the
     * result is the path's bounds, else source's size. Null when the path encloses no pixel.
     */
    public static Bitmap cropImagePath(Bitmap source, Path path, Paint paint, boolean cropToBounds) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        if (!cropToBounds) {
            bounds.set(0, 0, source.getWidth(), source.getHeight());
        }
        if ((int) bounds.width() < 1 || (int) bounds.height() < 1) {
            return null;
        }
        Bitmap clip = Bitmap.createBitmap((int) bounds.width(), (int) bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(clip);
        canvas.translate(-bounds.left, -bounds.top);
        canvas.clipPath(path);
        canvas.drawBitmap(source, 0, 0, paint);
        return clip;
    }
}
