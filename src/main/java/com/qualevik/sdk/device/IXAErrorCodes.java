package com.qualevik.sdk.device;

/**
 * Codes passed to onAuthenticationFailed. IXAFactor implements this interface, so the constants
 * are also reachable as IXAFactor.ERROR_*. Values from 1001 up are SDK-specific. No code may be 0,
 * because the capture fragment broadcasts 0 for success and the fingerprint factor's receiver
 * treats 0 as success.
 */
public interface IXAErrorCodes {

	/**
	 * A generic operating system/hardware error occurred; keyguard authentication is unavailable.
	 */
	public static final int ERROR_HW_UNAVAILABLE = 1;
	
	/**
	 * The operation (e.g. enrollment) was unable to proceed.
	 */
	public static final int ERROR_UNABLE_TO_PROCESS = 2;
	
	/**
	 * The operation (e.g. enrollment) couldn't proceed in the given time frame.
	 */
	public static final int ERROR_TIMEOUT = 3;
	
	/**
	 * There is no sufficient space left on the device to store the necessary data.
	 */
	public static final int ERROR_NO_SPACE = 4;
	
	/**
	 * Authentication was canceled by the user (e.g. by using a cancellation
	 * button). Authentication can still be restarted after canceling.
	 */
	public static final int ERROR_CANCELED = 5;

	/**
	 * Authentication cannot proceed right now since there have been too many
	 * unsuccessful attempts (e.g. there was an invalid fingerprint attempt).
	 */
	public static final int ERROR_LOCKOUT = 7;

	/**
	 * There are no enrolled fingerprints.
	 */
	public static final int ERROR_NO_PRINTS = 1001;

	/**
	 * Lock screen is disabled.
	 */
	public static final int ERROR_DEVICE_LOCK_DISABLED = 1002;
	
	/**
	 * The private key is not available.
	 */
	public static final int ERROR_NO_PRIVATE_KEY = 1003;

	/**
	 * The operation requires a challenge to be set before an operation triggers
	 * keyguard authentication (e.g. signing operations). Use
	 * {@link IXAFactor#setChallenge(byte[])} to set the challenge.
	 */
	public static final int ERROR_NO_CHALLENGE = 1004;

	/**
	 * The operation was performed on keys that have not yet been created.
	 */
	public static final int ERROR_NO_KEYS = 1005;
	
	/**
	 * The required cryptographic operation was not able to be completed.
	 */
	public static final int ERROR_SIGN = 1006;

	/**
	 * The keys have been permanently invalidated.
	 */
	public static final int ERROR_KEYS_INVALIDATED = 1007;

	/**
	 * The user is not authenticated for use of the keys.
	 */
	public static final int ERROR_USER_NOT_AUTHENTICATED = 1008;

	/**
	 * The {@link android.Manifest.permission#USE_FINGERPRINT} permission has been denied
	 */
	public static final int ERROR_PERMISSION_DENIED = 1009;

}
