/*
 * Stand-in for the vendor smart-clip meta tag: a type (such as "url" or "title") and its value.
 */
package com.samsung.android.sdk.look.smartclip;

public class SlookSmartClipMetaTag {
    public final String type;
    public final String value;

    public SlookSmartClipMetaTag(String type, String value) {
        this.type = type;
        this.value = value;
    }
}
