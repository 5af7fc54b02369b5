/*
 * Adapts the platform FingerprintManager to the listener interface. startAuthentication resets the
 * failure count, creates a new CancellationSignal and registers ManagerCallback, which forwards
 * each platform event to the listener. cancel ends the request through that signal, and
 * ManagerCallback adds a lockout error once the failure count reaches the configured maximum.
 */
package com.qualevik.sdk.device.authenticator.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.qualevik.sdk.device.R;

import java.security.Signature;

public final class FingerprintManagerAuthenticator extends FingerprintAuthenticator {

    private FingerprintManager manager = null;
    private CancellationSignal cancellationSignal = null;
    private int failedAttempts = 0;

    public FingerprintManagerAuthenticator(Context context) {

        super(context);

        // getSystemService can return null where the service is missing. isAvailable checks for
        // this, while hasEnrolled and startAuthentication assume isAvailable returned true.
        manager = (FingerprintManager)context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    @Override
    public final boolean isAvailable() throws SecurityException {

        return (manager != null && manager.isHardwareDetected());
    }

    @Override
    public final boolean hasEnrolled() throws SecurityException {

        return manager.hasEnrolledFingerprints();
    }

    /**
     * Enrollment is left to the system, so this does nothing and onFingerEnrolled is never raised
     * from this class.
     */
    @Override
    public final void enroll() {
    }

    @Override
    public final void startAuthentication(Signature signature, boolean isFallbackEnabled) throws SecurityException {

        // Resetting here makes each request count failures from zero, independent of earlier
        // requests.
        failedAttempts = 0;
        cancellationSignal = new CancellationSignal();

        // With a null signature the request is made with no CryptoObject attached.
        FingerprintManager.CryptoObject cryptoObject = null;
        if (signature != null) {
            cryptoObject = new FingerprintManager.CryptoObject(signature);
        }

        manager.authenticate(cryptoObject, cancellationSignal, 0, new ManagerCallback(), null);
    }

    @Override
    public final void cancel() {

        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            // Clearing the signal makes a second cancel, or a cancel before any start, a no-op.
            cancellationSignal = null;
        }
    }

    final class ManagerCallback extends FingerprintManager.AuthenticationCallback {

        @Override
        public final void onAuthenticationError(int errMsgId, CharSequence errString) {

            if (getListener() != null) {
                getListener().onAuthenticationError(errMsgId, errString);
            }
        }

        @Override
        public final void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

            if (getListener() != null) {
                getListener().onAuthenticationInfo(helpMsgId, helpString);
            }
        }

        @Override
        public final void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {

            if (result.getCryptoObject() != null) {
                result.getCryptoObject().getSignature();
            }

            if (getListener() != null) {
                getListener().onAuthenticationSucceeded();
            }
        }

        @Override
        public final void onAuthenticationFailed() {

            failedAttempts++;

            if (getListener() != null) {
                getListener().onAuthenticationFailed();

                // With a maximum of 3, the third failure sends onAuthenticationFailed and then a
                // lockout error. A maximum of 0, the default, never sends one. The counter still
                // increases when no listener is set.
                if ((getMaxFailedAttempts() != 0) && (failedAttempts >= getMaxFailedAttempts())) {
                    getListener().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, getContext().getResources().getString(R.string.error_lockout));
                }
            }
        }
    }
}
