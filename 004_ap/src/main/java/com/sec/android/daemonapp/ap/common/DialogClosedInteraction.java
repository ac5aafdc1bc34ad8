/*
 * Marker interface with no methods, accepted by CommonDialog.showDialog.
 */
package com.sec.android.daemonapp.ap.common;

public interface DialogClosedInteraction {
}
