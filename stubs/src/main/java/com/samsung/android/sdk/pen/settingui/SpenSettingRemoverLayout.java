/*
 * Stand-in for the pen SDK's eraser settings panel: its "Clear all" button tells the event
 * listener.
 */
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;

import com.samsung.android.sdk.pen.SpenSettingRemoverInfo;

public class SpenSettingRemoverLayout extends SettingPanel {
    public interface EventListener {
        void onClearAll();
    }

    private EventListener listener;
    private SpenSettingRemoverInfo info = new SpenSettingRemoverInfo();

    public SpenSettingRemoverLayout(Context context) {
        super(context, "Eraser");
        addRow(new String[] {"Clear all"}, null, i -> {
            if (listener != null) {
                listener.onClearAll();
            }
        });
    }

    public void setEventListener(EventListener eventListener) {
        listener = eventListener;
    }

    /**
     * This stub stores the setting but has no size control, unlike the SDK's eraser panel.
     */
    public void setInfo(SpenSettingRemoverInfo removerInfo) {
        info = removerInfo;
    }
}
