/*
 * Keeps one process-wide wrapper around the app's private preferences file. It saves the selected
 * pen as a single delimited string and reads that string back, returning a sentinel value when
 * nothing has been saved yet.
 */
package com.sec.spen.flashannotate.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;

public class Preferences {
    public static final String SPEN_CURRENT_SPENSETTING = "current_spen";
    public static final String SPEN_NOTHING = "nothing";

    public static final String SPEN_PRESET_COUNT = "spen_preset_count";
    public static final String SPEN_PRESET_ = "preset_";

    private static final String PREFERENCES_FILE = "flashAnnotate.pref";
    private static Preferences sPreferences = null;
    SharedPreferences mSharedPreferences;

    private Preferences(Context context) {
        mSharedPreferences = context.getSharedPreferences(PREFERENCES_FILE,
                Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls cannot build two instances. Once the instance
     * exists, later context arguments are ignored.
     */
    public static synchronized Preferences getPreferences(Context context) {
        if (sPreferences == null) {
            sPreferences = new Preferences(context);
        }
        return sPreferences;
    }

    /**
     * Returns the "name;color;size" text written below, or "nothing" when it was never set, so
     * callers must check for the sentinel before splitting on ';'.
     */
    public String getCurrentSpen() {
        return mSharedPreferences.getString(SPEN_CURRENT_SPENSETTING,
                SPEN_NOTHING);
    }

    /**
     * apply() writes in the background, and a null pen info throws before any edit is made.
     */
    public void setCurrentSpenSettingPenInfo( SpenSettingPenInfo currentSpenSettingPenInfo ) {
        // store current spen info as "name;color;size" in sharedPreference
        mSharedPreferences
                .edit()
                .putString(SPEN_CURRENT_SPENSETTING,
                        currentSpenSettingPenInfo.name + ";" + currentSpenSettingPenInfo.color + ";" + currentSpenSettingPenInfo.size)
                .apply();
    }
}
