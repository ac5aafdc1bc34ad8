/*
 * Stand-in for the pen SDK's pen settings panel: a row of pen kinds and a row of colours; a tap
 * gives the canvas the changed pen, which tells its pen-change listener.
 */
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.widget.LinearLayout;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;

import java.util.Arrays;

public class SpenSettingPenLayout extends SettingPanel {
    static final String PRELOAD = "com.samsung.android.sdk.pen.pen.preload.";
    static final String[] PENS = {"InkPen", "Brush", "Pencil", "Marker", "ChineseBrush", "MagicPen"};
    static final String[] PEN_LABELS = {"Ink pen", "Brush", "Pencil", "Marker", "Chinese brush", "Magic pen"};
    static final int[] COLORS = {0xff000000, 0xffe53935, 0xff1e88e5, 0xff43a047, 0xfffdd835, 0xff8e24aa};
    static final String[] COLOR_LABELS = {"Black", "Red", "Blue", "Green", "Yellow", "Purple"};

    private SpenSettingPenInfo info = new SpenSettingPenInfo();
    private final LinearLayout pens;
    private final LinearLayout colors;

    public SpenSettingPenLayout(Context context) {
        super(context, "Pen");
        pens = addRow(PEN_LABELS, null, i -> {
            // Only the name changes: this stub's canvas draws every pen as one plain line, whereas
            // the SDK draws each pen kind in its own style.
            info.name = PRELOAD + PENS[i];
            changed();
        });
        colors = addRow(COLOR_LABELS, COLORS, i -> {
            info.color = COLORS[i];
            changed();
        });
    }

    private void changed() {
        setInfo(info);
        if (canvas != null) {
            canvas.applySetting(info);
        }
    }

    public void setInfo(SpenSettingPenInfo penInfo) {
        info = penInfo;
        select(pens, Arrays.asList(PENS).indexOf(info.name.substring(info.name.lastIndexOf('.') + 1)));
        select(colors, Arrays.stream(COLORS).boxed().toList().indexOf(info.color));
    }
}
