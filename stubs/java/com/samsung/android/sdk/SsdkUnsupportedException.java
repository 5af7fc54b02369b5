/*
 * Stand-in for Samsung's Pass SDK, which can't be had here: a plain Samsung fingerprint device
 * (see pass/Spass). It has just the members this project calls.
 */
package com.samsung.android.sdk;

/**
 * Thrown when the device is not a Samsung device that the SDK supports.
 */
public class SsdkUnsupportedException extends Exception {

    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
