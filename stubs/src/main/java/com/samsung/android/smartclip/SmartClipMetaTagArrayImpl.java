/*
 * Stand-in for the vendor smart-clip meta tag list of the framework.
 */
package com.samsung.android.smartclip;

import com.samsung.android.sdk.look.smartclip.SlookSmartClipMetaTagArray;

public class SmartClipMetaTagArrayImpl extends SlookSmartClipMetaTagArray {
}
