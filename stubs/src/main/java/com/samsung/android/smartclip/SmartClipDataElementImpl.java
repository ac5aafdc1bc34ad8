/*
 * Stand-in for the vendor smart-clip element: an area of the screen with its meta tags and child
 * elements.
 */
package com.samsung.android.smartclip;

import android.graphics.Rect;

import com.samsung.android.sdk.look.smartclip.SlookSmartClipMetaTag;

import java.util.ArrayList;
import java.util.List;

public class SmartClipDataElementImpl {
    Rect area;
    final SmartClipMetaTagArrayImpl tags = new SmartClipMetaTagArrayImpl();
    final List<SmartClipDataElementImpl> children = new ArrayList<>();

    public SmartClipDataElementImpl newInstance() {
        return new SmartClipDataElementImpl();
    }

    public void setMetaAreaRect(Rect rect) {
        area = rect;
    }

    public void setTag(SlookSmartClipMetaTag tag) {
        tags.add(tag);
    }

    public void addChild(SmartClipDataElementImpl child) {
        children.add(child);
    }
}
