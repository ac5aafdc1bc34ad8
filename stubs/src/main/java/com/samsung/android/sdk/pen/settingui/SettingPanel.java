/*
 * Stand-in part of the pen SDK's settings panels: a vertical panel whose first child is its header
 * (an indicator and the title) and whose rows hold plain buttons with words on them.
 */
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.android.sdk.pen.engine.SpenSurfaceView;

import java.util.function.IntConsumer;

abstract class SettingPanel extends LinearLayout {
    SpenSurfaceView canvas;
    private final ImageView indicator;

    SettingPanel(Context context, String title) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.rgb(0xF2, 0xF2, 0xF2));
        setPadding(8, 0, 8, 8);
        RelativeLayout header = new RelativeLayout(context);
        indicator = new ImageView(context);
        indicator.setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
        header.addView(indicator, new RelativeLayout.LayoutParams(24, 6));
        TextView text = new TextView(context);
        text.setText(title);
        text.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = 10;
        header.addView(text, lp);
        addView(header);
    }

    /** A new row of buttons, one a label, each calling pick with its index. */
    LinearLayout addRow(String[] labels, int[] colors, IntConsumer pick) {
        LinearLayout row = new LinearLayout(getContext());
        for (int i = 0; i < labels.length; i++) {
            Button button = new Button(getContext());
            button.setText(labels[i]);
            if (colors != null) {
                button.setBackgroundColor(colors[i]);
                button.setTextColor(Color.WHITE);
            }
            final int index = i;
            button.setOnClickListener(v -> pick.accept(index));
            row.addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(row);
        return row;
    }

    /** Marks the button of the chosen entry in a row. */
    static void select(LinearLayout row, int index) {
        for (int i = 0; i < row.getChildCount(); i++) {
            row.getChildAt(i).setSelected(i == index);
        }
    }

    public void setCanvasView(SpenSurfaceView view) {
        canvas = view;
    }

    /** Places the header's indicator x pixels from the panel's left, under the tool it belongs to. */
    public void setIndicatorPosition(int x) {
        ((RelativeLayout.LayoutParams) indicator.getLayoutParams()).leftMargin = x;
        indicator.requestLayout();
    }

    public void close() {
        canvas = null;
    }
}
