/*
 * Stand-in for the pen SDK's listener of a pen picked in the pen settings panel.
 */
package com.samsung.android.sdk.pen.engine;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;

public interface SpenPenChangeListener {
    void onChanged(SpenSettingPenInfo penInfo);
}
