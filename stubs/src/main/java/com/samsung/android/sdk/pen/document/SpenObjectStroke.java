/*
 * Stand-in for the pen SDK's stroke object: the points a pen drew, in page coordinates, with the
 * pen's colour and size.
 */
package com.samsung.android.sdk.pen.document;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class SpenObjectStroke {
    public final List<PointF> points = new ArrayList<>();
    public final int color;
    public final float size;

    public SpenObjectStroke(int color, float size) {
        this.color = color;
        this.size = size;
    }

    public Path getPath() {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            if (i == 0) {
                path.moveTo(points.get(i).x, points.get(i).y);
            } else {
                path.lineTo(points.get(i).x, points.get(i).y);
            }
        }
        return path;
    }

    /** Whether a point of the stroke lies within radius of (x, y). */
    public boolean isNear(float x, float y, float radius) {
        for (PointF p : points) {
            if (Math.hypot(p.x - x, p.y - y) <= radius + size / 2) {
                return true;
            }
        }
        return false;
    }
}
