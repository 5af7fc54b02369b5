package com.qualevik.sdk.device.authenticator;

public interface AuthenticationListener {

    /**
     * Called when an non fatal authentication event occurs
     * @param id The ID of the information message
     * @param help Optional help data
     */
    void onAuthenticationInfo(int id, CharSequence help);

    /**
     * Called when an unrecoverable authentication event occurs
     * @param id The error code
     * @param errMsg The error message
     */
    void onAuthenticationError(int id, CharSequence errMsg);

    /**
     * Called when a finger match is detected
     */
    void onAuthenticationSucceeded();

    /**
     * Called when the user has failed authentication
     */
    void onAuthenticationFailed();

    /**
     * Called when a finger is enrolled
     */
    void onFingerEnrolled();

}
