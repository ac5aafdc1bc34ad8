/*
 * Stand-in for the handwriting recogniser (which can't be had here): it recognises nothing, so
 * every recognition gives an empty list.
 */
package com.samsung.android.strokemanager;

import android.content.Context;

import com.samsung.android.strokemanager.data.CandidateData;
import com.samsung.android.strokemanager.data.Stroker;

import java.util.ArrayList;
import java.util.List;

public class StrokeManager {
    public StrokeManager(Context context) {
    }

    public List<CandidateData> startRecognize(Stroker stroker) {
        return new ArrayList<>();
    }

    public void close() {
    }
}
