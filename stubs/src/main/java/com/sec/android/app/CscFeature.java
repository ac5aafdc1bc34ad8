/*
 * Stand-in for the vendor's customer-specific feature switches (CSC), which this host lacks. A
 * feature is on when the system property of its name is "true"; a device with no such
 * customisation has them all off.
 */
package com.sec.android.app;

public class CscFeature {
    private static final CscFeature INSTANCE = new CscFeature();

    public static CscFeature getInstance() {
        return INSTANCE;
    }

    public boolean getEnableStatus(String feature) {
        return Boolean.getBoolean(feature);
    }
}
