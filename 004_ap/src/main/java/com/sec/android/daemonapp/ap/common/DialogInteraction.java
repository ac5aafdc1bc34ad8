package com.sec.android.daemonapp.ap.common;

/**
 * Answer of a CommonDialog: 10 for yes, 11 for no.
 */
public interface DialogInteraction {
	public void click(int btn);
}
