/*
 * Stand-in for the pen SDK's page: a background image and the strokes drawn on it, with an
 * undo/redo history of whole steps (a stroke drawn, strokes erased, all cleared) while it records.
 */
package com.samsung.android.sdk.pen.document;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

public class SpenPageDoc {
    public interface HistoryListener {
        void onCommit(SpenPageDoc page);

        void onUndoable(SpenPageDoc page, boolean undoable);

        void onRedoable(SpenPageDoc page, boolean redoable);
    }

    /** One step of the history: the strokes it added and those it removed. */
    public static class HistoryUpdateInfo {
        final List<SpenObjectStroke> added;
        final List<SpenObjectStroke> removed;

        HistoryUpdateInfo(List<SpenObjectStroke> added, List<SpenObjectStroke> removed) {
            this.added = added;
            this.removed = removed;
        }
    }

    private final int width;
    private final int height;
    private String backgroundPath;
    private Bitmap background;
    private final List<SpenObjectStroke> objects = new ArrayList<>();
    private final Deque<HistoryUpdateInfo> undoSteps = new ArrayDeque<>();
    private final Deque<HistoryUpdateInfo> redoSteps = new ArrayDeque<>();
    private boolean recording = true;
    private HistoryListener historyListener;

    SpenPageDoc(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setBackgroundImage(String path) {
        backgroundPath = path;
        background = BitmapFactory.decodeFile(path);
    }

    public String getBackgroundImagePath() {
        return backgroundPath;
    }

    public Bitmap getBackgroundImage() {
        return background;
    }

    /**
     * Pages here hold strokes only, where the SDK's pages also hold other objects such as text and
     * images; this list is a read-only view of the live list.
     */
    public List<SpenObjectStroke> getObjectList() {
        return Collections.unmodifiableList(objects);
    }

    public void appendObject(SpenObjectStroke stroke) {
        commit(new HistoryUpdateInfo(List.of(stroke), List.of()));
    }

    public void removeObjects(List<SpenObjectStroke> strokes) {
        if (!strokes.isEmpty()) {
            commit(new HistoryUpdateInfo(List.of(), new ArrayList<>(strokes)));
        }
    }

    public void removeAllObject() {
        removeObjects(objects);
    }

    private void apply(HistoryUpdateInfo step, boolean forward) {
        objects.removeAll(forward ? step.removed : step.added);
        objects.addAll(forward ? step.added : step.removed);
    }

    private void commit(HistoryUpdateInfo step) {
        apply(step, true);
        if (recording) {
            undoSteps.push(step);
            redoSteps.clear();
        }
        if (historyListener != null) {
            historyListener.onCommit(this);
        }
        notifyState();
    }

    private void notifyState() {
        if (historyListener != null) {
            historyListener.onUndoable(this, isUndoable());
            historyListener.onRedoable(this, isRedoable());
        }
    }

    public boolean isUndoable() {
        return !undoSteps.isEmpty();
    }

    public boolean isRedoable() {
        return !redoSteps.isEmpty();
    }

    public HistoryUpdateInfo[] undo() {
        HistoryUpdateInfo step = undoSteps.pop();
        apply(step, false);
        redoSteps.push(step);
        notifyState();
        return new HistoryUpdateInfo[] {step};
    }

    public HistoryUpdateInfo[] redo() {
        HistoryUpdateInfo step = redoSteps.pop();
        apply(step, true);
        undoSteps.push(step);
        notifyState();
        return new HistoryUpdateInfo[] {step};
    }

    public void stopRecord() {
        recording = false;
    }

    public void clearHistory() {
        undoSteps.clear();
        redoSteps.clear();
        notifyState();
    }

    public void setHistoryListener(HistoryListener listener) {
        historyListener = listener;
    }
}
