/*
 * Stand-in for the handwriting recogniser's debug overlay: an empty view.
 */
package com.samsung.android.strokemanager.view;

import android.content.Context;
import android.view.View;

public class DebugView extends View {
    public DebugView(Context context) {
        super(context);
    }
}
