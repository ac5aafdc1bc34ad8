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

    /** Whether the stroke passes within radius of (x, y): a point of it, or a segment between two. */
    public boolean isNear(float x, float y, float radius) {
        for (int i = 0; i < points.size(); i++) {
            PointF a = points.get(i);
            PointF b = points.get(Math.min(i + 1, points.size() - 1));
            float dx = b.x - a.x;
            float dy = b.y - a.y;
            float along = dx == 0 && dy == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / (dx * dx + dy * dy)));
            if (Math.hypot(a.x + along * dx - x, a.y + along * dy - y) <= radius + size / 2) {
                return true;
            }
        }
        return false;
    }
}
