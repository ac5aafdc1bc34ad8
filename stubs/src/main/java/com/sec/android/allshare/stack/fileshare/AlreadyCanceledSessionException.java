/*
 * Stand-in for the file-share framework's error of a transfer whose session was already cancelled.
 */
package com.sec.android.allshare.stack.fileshare;

public class AlreadyCanceledSessionException extends Exception {
    public AlreadyCanceledSessionException(String message) {
        super(message);
    }
}
