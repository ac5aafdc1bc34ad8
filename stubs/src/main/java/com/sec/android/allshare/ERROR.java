/*
 * Stand-in for the file-share framework's result codes.
 */
package com.sec.android.allshare;

public enum ERROR {
    SUCCESS,
    FAIL
}
