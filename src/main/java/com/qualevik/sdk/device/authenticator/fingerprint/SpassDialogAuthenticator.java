/*
 * Variant of the Spass authenticator in which the SDK shows its own identification dialog.
 * startAuthentication opens that dialog when fingers are enrolled and otherwise reports
 * ERROR_NO_PRINTS. onFinished maps the SDK status code to a success or to a failed-plus-error pair
 * of listener calls, then wakes any thread waiting on the inherited lock.
 */
package com.qualevik.sdk.device.authenticator.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import com.qualevik.sdk.device.IXAErrorCodes;
import com.qualevik.sdk.device.R;
import com.samsung.android.sdk.SsdkUnsupportedException;

import java.security.Signature;

public final class SpassDialogAuthenticator extends SpassFingerprintAuthenticator {

    public SpassDialogAuthenticator(Context context) throws SsdkUnsupportedException {

        super(context);
    }

    @Override
    public final void setMaxFailedAttempts(int maxFailedAttempts) {

        // The argument is ignored and the limit is pinned to 1. The parent constructor's
        // setMaxFailedAttempts(5) also dispatches here, so an instance starts with 1.
        super.setMaxFailedAttempts(1);
    }

    @Override
    public final void startAuthentication(Signature signature, boolean isFallbackEnabled)
    {
        // Unlike the parent, no background retry thread is started; one dialog session covers the
        // request.
        if (hasEnrolled()) {
            // Call SDK identify API to start a dialog based authentication attempt
            spassFingerprint.startIdentifyWithDialog(getContext(), this, false);
        } else {
            // User has not enrolled a finger
            if (getListener() != null) {
                // The error message is null here, so listeners must handle a missing errMsg.
                getListener().onAuthenticationError(IXAErrorCodes.ERROR_NO_PRINTS, null);
            }
        }
    }

    @Override
    public final boolean isDialogBased() {
        return true;
    }

    /**
     * Reports the result of a dialog based identification to the listener.
     * @param eventStatus The status reported by the SDK
     */
    @Override
    public final void onFinished(int eventStatus) {

        if (getListener() != null) {

            switch (eventStatus) {

                // Finished - match
                case 0:
                // Only 0 and 100 count as success; every other status produces
                // onAuthenticationFailed followed by an error.
                case 100:

                    getListener().onAuthenticationSucceeded();

                    break;


                case 4:

                    // Dialog timeout
                    getListener().onAuthenticationFailed();
                    getListener().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_TIMEOUT, getContext().getResources().getString(R.string.error_timeout));

                    break;


                // Statuses 8 and 13 share the cancel error with the default branch, so unlisted
                // statuses look like cancellations to the listener.
                case 8:
                case 13:

                    getListener().onAuthenticationFailed();
                    getListener().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, getContext().getResources().getString(R.string.error_cancel));

                    break;

                case 12:

                    getListener().onAuthenticationFailed();
                    // For example, status 12 reports failure and then
                    // FINGERPRINT_ERROR_UNABLE_TO_PROCESS with the localized message.
                    getListener().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS, getContext().getResources().getString(R.string.error_unable_to_process));

                    break;

                case 7:

                    getListener().onAuthenticationFailed();
                    getListener().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE, getContext().getResources().getString(R.string.error_hw_unavailable));

                    break;

                default:

                    // Any other status ends the dialog as cancelled
                    getListener().onAuthenticationFailed();
                    getListener().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, getContext().getResources().getString(R.string.error_cancel));

                    break;
            }

            // This wake-up runs only when a listener is set. It does not set the parent's private
            // finished flag.
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }
}
