/*
 * Holds the pen, eraser and selection (crop) settings panels over the canvas. One panel shows at a
 * time, chosen by its tool: 1 pen, 4 eraser, 5 crop. The panels are made once and stay for the
 * life of the view, each at the top left with FrameLayout.LayoutParams, below the toolbar.
 */
package com.sec.spen.flashannotate.tools;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingRemoverInfo;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;
import com.samsung.android.sdk.pen.settingui.SpenSettingPenLayout;
import com.samsung.android.sdk.pen.settingui.SpenSettingRemoverLayout;
import com.samsung.android.sdk.pen.settingui.SpenSettingSelectionLayout;
import com.sec.spen.flashannotate.R;

public class SettingView extends FrameLayout {
    private final SpenSettingPenLayout mPenLayout;
    private final SpenSettingRemoverLayout mRemoverLayout;
    private final SpenSettingSelectionLayout mSelectionLayout;

    /**
     * canvasContainer is the layout that holds the canvas the panels sit over.
     */
    public SettingView(Context context, RelativeLayout canvasContainer) {
        super(context);
        mPenLayout = new SpenSettingPenLayout(context);
        mRemoverLayout = new SpenSettingRemoverLayout(context);
        mSelectionLayout = new SpenSettingSelectionLayout(context);
        for (View panel : new View[] { mPenLayout, mRemoverLayout, mSelectionLayout }) {
            panel.setVisibility(View.GONE);
            addView(panel, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setCanvasView(SpenSurfaceView canvasView) {
        mPenLayout.setCanvasView(canvasView);
        mRemoverLayout.setCanvasView(canvasView);
        mSelectionLayout.setCanvasView(canvasView);
    }

    public void setCutterListener(SpenSettingRemoverLayout.EventListener listener) {
        mRemoverLayout.setEventListener(listener);
    }

    public SpenSettingPenLayout getSpenSettingPenLayout() {
        return mPenLayout;
    }

    public SpenSettingRemoverLayout getSpenSettingRemoverLayout() {
        return mRemoverLayout;
    }

    public SpenSettingSelectionLayout getSpenSettingSelectionLayout() {
        return mSelectionLayout;
    }

    private View panelOf(int tool) {
        return tool == 1 ? mPenLayout : tool == 4 ? mRemoverLayout : tool == 5 ? mSelectionLayout : null;
    }

    /**
     * Shows the panel of the tool and hides the others; mode is the panel's view mode, which these
     * panels have only one of.
     */
    public void setViewMode(int tool, int mode) {
        // The toolbar lies over the top of the canvas, so a panel opens below it.
        setPadding(0, getRootView().findViewById(R.id.main_toolbar).getBottom(), 0, 0);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(getChildAt(i) == panelOf(tool) ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isSettingViewVisible(int tool) {
        View panel = panelOf(tool);
        return panel != null && panel.getVisibility() == View.VISIBLE;
    }

    public void closeSettingView() {
        setViewMode(0, 0);
    }

    public void setSpenPenInfo(SpenSettingPenInfo penInfo) {
        mPenLayout.setInfo(penInfo);
    }

    public void setCutterInfo(SpenSettingRemoverInfo removerInfo) {
        mRemoverLayout.setInfo(removerInfo);
    }

    public void close() {
        mPenLayout.close();
        mRemoverLayout.close();
        mSelectionLayout.close();
    }
}
