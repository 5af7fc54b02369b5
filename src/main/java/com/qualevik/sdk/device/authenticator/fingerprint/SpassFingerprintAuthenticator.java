package com.qualevik.sdk.device.authenticator.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.Log;

import com.qualevik.sdk.device.R;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import java.security.Signature;

public class SpassFingerprintAuthenticator extends FingerprintAuthenticator implements SpassFingerprint.IdentifyListener {

    protected final Object lock = new Object();
    private boolean stopped = false;
    private boolean finished = false;
    private int attemptCount = 0;

    protected SpassFingerprint spassFingerprint = null;
    private Spass spass = null;

    public SpassFingerprintAuthenticator(Context context) throws SsdkUnsupportedException {

        super(context);

        spassFingerprint = new SpassFingerprint(context);

        spass = new Spass();
        spass.initialize(context);

        setMaxFailedAttempts(5);
    }

    @Override
    public final boolean isAvailable()
    {
        boolean result = false;

        try {
            result = spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage());
        }

        return result;
    }

    @Override
    public final boolean hasEnrolled() {

        return spassFingerprint.hasRegisteredFinger();
    }

    @Override
    public final void enroll() {

        // Call SDK register finger to enable device fingerprint registration
        spassFingerprint.registerFinger(getContext(), new SpassFingerprint.RegisterListener() {
            @Override
            public final void onFinished() {
                // If a listener exists then notify that enrollment has finished
                if (getListener() != null) {
                    getListener().onFingerEnrolled();
                }
            }
        });
    }

    @Override
    public void startAuthentication(Signature signature, boolean isFallbackEnabled) {

        // The authentication request will be run on a separate thread
        attemptCount = 0;
        stopped = false;

        Thread thread = new Thread(new Runnable() {
            @Override
            public final void run() {

                while (!stopped) {

                    try {

                        synchronized (lock) {
                            finished = false;
                        }
                        // Call SDK identify API to start a non-dialog based authentication attempt
                        spassFingerprint.startIdentify(SpassFingerprintAuthenticator.this);

                    } catch (Exception e) {

                        Log.d(SpassFingerprintAuthenticator.this.getClass().getSimpleName(), "Identify: Start: " + e.getMessage());

                        if (getListener() != null) {
                            getListener().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE,
                                                                getContext().getResources().getString(R.string.error_hw_unavailable));
                        }
                        // No event will end this attempt, so the thread ends here.
                        stopped = true;
                        break;
                    }

                    try {
                        synchronized (lock) {
                            // Pause the thread (controlled by the finished and cancelled events),
                            // unless the event has already come
                            while (!finished) {
                                lock.wait();
                            }

                            // Insert a pause to stop the events from overlapping too quickly
                            lock.wait(1000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Start the authentication request
        thread.start();
    }

    @Override
    public final void cancel() {

        try {

            spassFingerprint.cancelIdentify();

            // On older platforms report the cancellation so the waiting thread can exit
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                onFinished(SpassFingerprint.STATUS_USER_CANCELLED);
            }

        } catch (Exception e) {
        }
    }


    //Callback of SDK for user identify mode.
    @Override
    public void onFinished(int eventStatus)
    {
        attemptCount++;

        // By default, stop authentication
        this.stopped = true;

        switch(eventStatus) {

            // Finished - match
            case 0:
            case 100:

                if (getListener() != null) {
                    getListener().onAuthenticationSucceeded();
                }

                break;


            case 4:

                if (getListener() != null) {
                    getListener().onAuthenticationFailed();
                    getListener().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_TIMEOUT, getContext().getResources().getString(R.string.error_timeout));
                }

                break;


            case 8:
            case 13:

                if (getListener() != null) {
                    getListener().onAuthenticationFailed();
                    getListener().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, getContext().getResources().getString(R.string.error_cancel));
                }

                break;


            case 7:

                if (getListener() != null) {
                    getListener().onAuthenticationFailed();
                    getListener().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE, getContext().getResources().getString(R.string.error_hw_unavailable));
                }

                break;

            // Finished - failed match
            default:

                // Otherwise the user has just failed touch match so the thread will continue to run until the
                // maximum number of attempts has been reached

                // Set the authentication to stop if the maximum number of failed attempts has been reached
                stopped = (getMaxFailedAttempts() != 0 && attemptCount >= getMaxFailedAttempts());

                if (getListener() != null) {
                    getListener().onAuthenticationFailed();

                    if (stopped) {
                        getListener().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, getContext().getResources().getString(R.string.error_lockout));
                    }
                }

                break;
        }

        synchronized (lock) {
            finished = true;
            lock.notifyAll();
        }
    }

    @Override
    public void onReady() {

        if (getListener() != null) {

            // Notify the listener that the sensor is ready
            getListener().onAuthenticationInfo(R.string.fingerprint_info, null);
        }
    }

    @Override
    public void onStarted() {

        // Notify the listener that identification has started
        if (getListener() != null) {

            getListener().onAuthenticationInfo(R.string.fingerprint_identifying, null);
        }
    }
}
