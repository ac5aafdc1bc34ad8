/*
 * Stand-in for the pen SDK's listener of a selection type picked in the selection settings panel.
 */
package com.samsung.android.sdk.pen.engine;

import com.samsung.android.sdk.pen.SpenSettingSelectionInfo;

public interface SpenSelectionChangeListener {
    void onChanged(SpenSettingSelectionInfo selectionInfo);
}
