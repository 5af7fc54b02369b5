/*
 * Stand-in for Samsung's Pass SDK, which can't be had here: a plain Samsung fingerprint device.
 * Whether the device is a Samsung one is the device's state (samsungDevice), which a run sets;
 * SpassFingerprint holds its fingers and touches.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Entry point of the SDK.
 */
public class Spass {

    public static final int DEVICE_FINGERPRINT = 0;

    /** The device's state: a Samsung device with a fingerprint sensor. */
    public static volatile boolean samsungDevice = false;

    private boolean initialized = false;

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (!samsungDevice) {
            throw new SsdkUnsupportedException("This is not a Samsung device");
        }
        initialized = true;
    }

    public boolean isFeatureEnabled(int type) {
        if (!initialized) {
            throw new IllegalStateException("Spass is not initialized");
        }
        return samsungDevice && type == DEVICE_FINGERPRINT;
    }
}
