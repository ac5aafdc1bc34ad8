/*
 * Stand-in for the pen SDK's note: pages of one size (orientation 0 portrait, 1 landscape), saved
 * as text: the size, then for each page its background image and its strokes
 * (colour size x,y x,y ...).
 */
package com.samsung.android.sdk.pen.document;

import android.content.Context;
import android.graphics.PointF;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class SpenNoteDoc {
    private final int width;
    private final int height;
    private final List<SpenPageDoc> pages = new ArrayList<>();

    public SpenNoteDoc(Context context, int width, int height) throws IOException {
        this(context, width > height ? 1 : 0, width, height);
    }

    public SpenNoteDoc(Context context, int orientation, int width, int height) throws IOException {
        this.width = width;
        this.height = height;
    }

    public SpenPageDoc appendPage() {
        SpenPageDoc page = new SpenPageDoc(width, height);
        pages.add(page);
        return page;
    }

    public int getPageCount() {
        return pages.size();
    }

    public SpenPageDoc getPage(int index) {
        return pages.get(index);
    }

    /**
     * The SDK saves its own note file format; this stub writes plain text keeping only the
     * background path and each stroke's colour, size and points.
     */
    public void save(String path) throws IOException {
        try (Writer out = new FileWriter(path)) {
            out.write(width + " " + height + "\n");
            for (SpenPageDoc page : pages) {
                out.write("page " + page.getBackgroundImagePath() + "\n");
                for (SpenObjectStroke stroke : page.getObjectList()) {
                    out.write(stroke.color + " " + stroke.size);
                    for (PointF p : stroke.points) {
                        out.write(" " + p.x + "," + p.y);
                    }
                    out.write("\n");
                }
            }
        }
    }

    public void close() throws IOException {
        pages.clear();
    }
}
