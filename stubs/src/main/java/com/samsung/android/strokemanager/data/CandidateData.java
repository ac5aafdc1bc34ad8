/*
 * Stand-in for the handwriting recogniser's result for one written item: its candidate words and
 * its region as text.
 */
package com.samsung.android.strokemanager.data;

import java.util.List;

public class CandidateData {
    private final List<String> candidates;
    private final String rect;

    public CandidateData(List<String> candidates, String rect) {
        this.candidates = candidates;
        this.rect = rect;
    }

    public List<String> getCandidateList() {
        return candidates;
    }

    public String getRectFString() {
        return rect;
    }
}
