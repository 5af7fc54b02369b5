package com.qualevik.sdk.device.authenticator;

import java.security.Signature;

public abstract class BiometricAuthenticator {

    private int maxFailedAttempts = 0;

    /**
     * Is the authenticator available?
     * @return True if available
     */
    public abstract boolean isAvailable();

    /**
     * Is the authenticator dialog based? If <code>true</code> then the SDK will not need to display an authentication dialog.
     * @return True if dialog based authentication is supported
     */
    public boolean isDialogBased() { return false; }

    /**
     * Enroll a finger into the device
     */
    public abstract void enroll();

    /**
     * Initialise a biometric authentication request
     */
    public abstract void startAuthentication(Signature signature, boolean isFallbackAdded);

    /**
     * Stop a biometric authentication request
     */
    public abstract void cancel();

    /**
     * Sets the maximum number of failed attempts to tolerate before
     * disabling fingerprint entry. Minimum value of 1.
     * @param maxFailedAttempts Sets the maximum number of fingerprint entry attempts. Must be greater
     *                          than 0 or ignored.
     */
    public void setMaxFailedAttempts(int maxFailedAttempts) {

        if (maxFailedAttempts > 0) {
            this.maxFailedAttempts = maxFailedAttempts;
        }
    }

    protected final int getMaxFailedAttempts() {

        return maxFailedAttempts;

    }
}
