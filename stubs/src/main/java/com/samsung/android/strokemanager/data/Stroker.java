/*
 * Stand-in for the handwriting recogniser's input: the strokes of a page, each a list of points.
 */
package com.samsung.android.strokemanager.data;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class Stroker {
    public final List<List<PointF>> strokes = new ArrayList<>();
}
