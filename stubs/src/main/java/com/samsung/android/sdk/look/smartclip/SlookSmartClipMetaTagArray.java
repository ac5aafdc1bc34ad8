/*
 * Stand-in for the vendor smart-clip meta tag list.
 */
package com.samsung.android.sdk.look.smartclip;

import java.util.ArrayList;

public class SlookSmartClipMetaTagArray extends ArrayList<SlookSmartClipMetaTag> {
}
