/*
 * Stand-in for the pen SDK's canvas view (the SDK's renderer can't be had here): a plain view that
 * shows the page's background image and its strokes. Each tool type (MotionEvent.TOOL_TYPE_*) has
 * an action: 2 draws a stroke in the pen's colour and size, 4 erases the strokes it touches, any
 * other does nothing here. capturePage and captureCurrentView give that picture; the page's
 * history drives undo and redo. The settings panels change the pen and the selection type
 * through applySetting, which tells the listeners.
 */
package com.samsung.android.sdk.pen.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingRemoverInfo;
import com.samsung.android.sdk.pen.SpenSettingSelectionInfo;
import com.samsung.android.sdk.pen.document.SpenObjectStroke;
import com.samsung.android.sdk.pen.document.SpenPageDoc;

import java.util.ArrayList;
import java.util.List;

public class SpenSurfaceView extends View {
    private static final int ACTION_STROKE = 2;
    private static final int ACTION_ERASER = 4;

    private SpenPageDoc page;
    private SpenSettingPenInfo penInfo = new SpenSettingPenInfo();
    private SpenSettingRemoverInfo removerInfo = new SpenSettingRemoverInfo();
    private SpenSettingSelectionInfo selectionInfo = new SpenSettingSelectionInfo();
    private final SparseIntArray toolTypeActions = new SparseIntArray();
    private SpenPenChangeListener penChangeListener;
    private SpenSelectionChangeListener selectionChangeListener;
    private SpenTouchListener preTouchListener;
    private SpenColorPickerListener colorPickerListener;
    private int blankColor = 0xffffffff;
    private boolean toolTipEnabled;
    private SpenObjectStroke drawing;
    private final List<SpenObjectStroke> erasing = new ArrayList<>();

    public SpenSurfaceView(Context context) {
        super(context);
    }

    public void setPageDoc(SpenPageDoc pageDoc, boolean isUpdate) {
        page = pageDoc;
        if (isUpdate) {
            invalidate();
        }
    }

    public void setToolTypeAction(int toolType, int action) {
        toolTypeActions.put(toolType, action);
    }

    public int getToolTypeAction(int toolType) {
        return toolTypeActions.get(toolType);
    }

    public void setPenChangeListener(SpenPenChangeListener listener) {
        penChangeListener = listener;
    }

    public void setSelectionChangeListener(SpenSelectionChangeListener listener) {
        selectionChangeListener = listener;
    }

    public void setPreTouchListener(SpenTouchListener listener) {
        preTouchListener = listener;
    }

    /**
     * This stub stores the listener but never calls it, whereas the SDK calls it when a colour is
     * picked from the canvas.
     */
    public void setColorPickerListener(SpenColorPickerListener listener) {
        colorPickerListener = listener;
    }

    public void setBlankColor(int color) {
        blankColor = color;
    }

    public void setToolTipEnabled(boolean enabled) {
        toolTipEnabled = enabled;
    }

    public SpenSettingPenInfo getPenSettingInfo() {
        return penInfo;
    }

    public void setPenSettingInfo(SpenSettingPenInfo info) {
        penInfo = info;
    }

    public SpenSettingRemoverInfo getRemoverSettingInfo() {
        return removerInfo;
    }

    public void setRemoverSettingInfo(SpenSettingRemoverInfo info) {
        removerInfo = info;
    }

    public SpenSettingSelectionInfo getSelectionSettingInfo() {
        return selectionInfo;
    }

    /** A pen picked in the pen settings panel. */
    public void applySetting(SpenSettingPenInfo info) {
        penInfo = info;
        if (penChangeListener != null) {
            penChangeListener.onChanged(info);
        }
    }

    /** A selection type picked in the selection settings panel. */
    public void applySetting(SpenSettingSelectionInfo info) {
        selectionInfo = info;
        if (selectionChangeListener != null) {
            selectionChangeListener.onChanged(info);
        }
    }

    /** Closes the control shown over the canvas; this stand-in shows none. */
    public void closeControl() {
    }

    public void update() {
        invalidate();
    }

    public void updateUndo(SpenPageDoc.HistoryUpdateInfo[] info) {
        invalidate();
    }

    public void updateRedo(SpenPageDoc.HistoryUpdateInfo[] info) {
        invalidate();
    }

    public void close() {
        page = null;
    }

    private float pageScale() {
        return page == null || getWidth() == 0 ? 1 : page.getWidth() / (float) getWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (preTouchListener != null && preTouchListener.onTouch(this, event) || page == null) {
            return true;
        }
        int action = getToolTypeAction(event.getToolType(0));
        float x = event.getX() * pageScale();
        float y = event.getY() * pageScale();
        if (action == ACTION_STROKE) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                drawing = new SpenObjectStroke(penInfo.color, penInfo.size);
            }
            if (drawing != null) {
                drawing.points.add(new PointF(x, y));
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    page.appendObject(drawing);
                    drawing = null;
                }
            }
        } else if (action == ACTION_ERASER) {
            for (SpenObjectStroke stroke : page.getObjectList()) {
                if (!erasing.contains(stroke) && stroke.isNear(x, y, removerInfo.size / 2)) {
                    erasing.add(stroke);
                }
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                page.removeObjects(erasing);
                erasing.clear();
            }
        }
        invalidate();
        return true;
    }

    /** Draws the page at the given scale of its own size. */
    private void render(Canvas canvas, float scale) {
        canvas.drawColor(blankColor);
        if (page == null) {
            return;
        }
        canvas.save();
        canvas.scale(scale, scale);
        if (page.getBackgroundImage() != null) {
            canvas.drawBitmap(page.getBackgroundImage(), null, new Rect(0, 0, page.getWidth(), page.getHeight()), null);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        List<SpenObjectStroke> strokes = new ArrayList<>(page.getObjectList());
        strokes.removeAll(erasing);
        if (drawing != null) {
            strokes.add(drawing);
        }
        for (SpenObjectStroke stroke : strokes) {
            paint.setColor(stroke.color);
            paint.setStrokeWidth(stroke.size);
            if (stroke.points.size() == 1) {
                canvas.drawPoint(stroke.points.get(0).x, stroke.points.get(0).y, paint);
            } else {
                canvas.drawPath(stroke.getPath(), paint);
            }
        }
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        render(canvas, 1 / pageScale());
    }

    public Bitmap capturePage(float ratio) {
        Bitmap bitmap = Bitmap.createBitmap(Math.round(page.getWidth() * ratio), Math.round(page.getHeight() * ratio),
                Bitmap.Config.ARGB_8888);
        render(new Canvas(bitmap), ratio);
        return bitmap;
    }

    public Bitmap captureCurrentView(boolean includeBlank) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        render(new Canvas(bitmap), 1 / pageScale());
        return bitmap;
    }
}
