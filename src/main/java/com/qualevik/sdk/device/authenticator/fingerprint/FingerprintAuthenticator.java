package com.qualevik.sdk.device.authenticator.fingerprint;

import android.content.Context;

import com.qualevik.sdk.device.authenticator.AuthenticationListener;
import com.qualevik.sdk.device.authenticator.BiometricAuthenticator;

public abstract class FingerprintAuthenticator extends BiometricAuthenticator {

    private Context context;
    private AuthenticationListener listener = null;

    FingerprintAuthenticator(Context context) {
        this.context = context;
    }

    /**
     * Checks if the user has enrolled any fingers
     * @return True if enrolled, else false
     */
    public abstract boolean hasEnrolled();

    /**
     * Register an authentication event listener
     * @param listener The authentication listener
     */
    public final void setListener(AuthenticationListener listener) {
        this.listener = listener;
    }

    final AuthenticationListener getListener() {
        return listener;
    }

    final Context getContext() {
        return context;
    }

}
