/*
 * Stand-in for the pen SDK's selection settings panel: lasso or rectangle; a tap gives the canvas
 * the changed type, which tells its selection-change listener.
 */
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.widget.LinearLayout;

import com.samsung.android.sdk.pen.SpenSettingSelectionInfo;

public class SpenSettingSelectionLayout extends SettingPanel {
    private SpenSettingSelectionInfo info = new SpenSettingSelectionInfo();
    private final LinearLayout types;

    public SpenSettingSelectionLayout(Context context) {
        super(context, "Selection");
        types = addRow(new String[] {"Lasso", "Rectangle"}, null, i -> {
            info.type = i;
            setInfo(info);
            if (canvas != null) {
                canvas.applySetting(info);
            }
        });
    }

    public void setInfo(SpenSettingSelectionInfo selectionInfo) {
        info = selectionInfo;
        select(types, info.type);
    }
}
