/*
 * Stand-in for Samsung's Pass SDK, which can't be had here: the fingerprint sensor of a plain
 * Samsung device. registeredFingers is the device's state; touch(match) is a finger on the sensor,
 * which ends the pending identify with status 0 (a match) or STATUS_NO_MATCH.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

/**
 * Identifies the finger on the sensor against the registered ones.
 */
public class SpassFingerprint {

    public static final int STATUS_AUTHENTIFICATION_SUCCESS = 0;
    public static final int STATUS_USER_CANCELLED = 8;
    public static final int STATUS_NO_MATCH = 16;

    /** The device's state: how many fingers are registered. */
    public static volatile int registeredFingers = 0;

    private static IdentifyListener pending = null;

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();
    }

    public interface RegisterListener {
        void onFinished();
    }

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return registeredFingers > 0;
    }

    public void registerFinger(Context context, RegisterListener listener) {
        registeredFingers++;
        listener.onFinished();
    }

    public void startIdentify(IdentifyListener listener) {
        synchronized (SpassFingerprint.class) {
            pending = listener;
            SpassFingerprint.class.notifyAll();
        }
        listener.onReady();
        listener.onStarted();
    }

    public void startIdentifyWithDialog(Context context, IdentifyListener listener, boolean enablePassword) {
        startIdentify(listener);
    }

    public void cancelIdentify() {
        finish(STATUS_USER_CANCELLED);
    }

    /**
     * A finger touches the sensor: waits up to three seconds for an identify to start, and answers
     * whether one was waiting for it.
     */
    public static boolean touch(boolean match) throws InterruptedException {
        synchronized (SpassFingerprint.class) {
            if (pending == null) {
                SpassFingerprint.class.wait(3000);
            }
        }
        return finish(match && registeredFingers > 0 ? STATUS_AUTHENTIFICATION_SUCCESS : STATUS_NO_MATCH);
    }

    private static boolean finish(int status) {
        IdentifyListener listener;
        synchronized (SpassFingerprint.class) {
            listener = pending;
            pending = null;
        }
        if (listener != null) {
            listener.onFinished(status);
        }
        return listener != null;
    }
}
