/*
 * Stand-in for the vendor smart-clip data of a screen: its captured image, its content area, the
 * meta tags of its elements; parcelled as the image path, the area and the tags (type, value).
 */
package com.samsung.android.smartclip;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.samsung.android.sdk.look.smartclip.SlookSmartClipMetaTag;
import com.samsung.android.sdk.look.smartclip.SlookSmartClipMetaTagArray;

import java.util.ArrayDeque;
import java.util.Deque;

public class SmartClipDataRepositoryImpl implements Parcelable {
    private String capturedImage;
    private final SmartClipDataElementImpl root = new SmartClipDataElementImpl();

    public SmartClipDataRepositoryImpl(Context context) {
    }

    public void setCapturedImage(String path) {
        capturedImage = path;
    }

    public SmartClipDataElementImpl getRootElement() {
        return root;
    }

    public Rect getContentRect() {
        return root.area == null ? new Rect() : root.area;
    }

    /** Every tag of the given type, in the elements' order. */
    public SlookSmartClipMetaTagArray getMetaTag(String type) {
        SlookSmartClipMetaTagArray found = new SlookSmartClipMetaTagArray();
        Deque<SmartClipDataElementImpl> elements = new ArrayDeque<>();
        elements.add(root);
        while (!elements.isEmpty()) {
            SmartClipDataElementImpl element = elements.poll();
            for (SlookSmartClipMetaTag tag : element.tags) {
                if (tag.type.equals(type)) {
                    found.add(tag);
                }
            }
            elements.addAll(element.children);
        }
        return found;
    }

    public void dump(boolean showLog) {
        if (showLog) {
            Log.d("SmartClip", "image " + capturedImage + ", area " + getContentRect() + ", urls " + getMetaTag("url").size());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(capturedImage);
        getContentRect().writeToParcel(dest, flags);
        SlookSmartClipMetaTagArray tags = new SlookSmartClipMetaTagArray();
        tags.addAll(getMetaTag("url"));
        tags.addAll(getMetaTag("title"));
        dest.writeInt(tags.size());
        for (SlookSmartClipMetaTag tag : tags) {
            dest.writeString(tag.type);
            dest.writeString(tag.value);
        }
    }

    public static final Creator<SmartClipDataRepositoryImpl> CREATOR = new Creator<SmartClipDataRepositoryImpl>() {
        @Override
        public SmartClipDataRepositoryImpl createFromParcel(Parcel source) {
            SmartClipDataRepositoryImpl repository = new SmartClipDataRepositoryImpl(null);
            repository.capturedImage = source.readString();
            repository.root.area = Rect.CREATOR.createFromParcel(source);
            for (int n = source.readInt(); n > 0; n--) {
                repository.root.setTag(new SlookSmartClipMetaTag(source.readString(), source.readString()));
            }
            return repository;
        }

        @Override
        public SmartClipDataRepositoryImpl[] newArray(int size) {
            return new SmartClipDataRepositoryImpl[size];
        }
    };
}
