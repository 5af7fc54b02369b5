package com.qualevik.sdk.device;

/**
 * Receives the outcome of IXAFactor.authenticate. Failure codes are the IXAErrorCodes constants.
 */
public interface IXAAuthenticationHandler {

	/**
	 * This callback is invoked when keyguard authentication has completed
	 * successfully. It provides the signature (over the challenge) as the
	 * parameter.
	 * 
	 * @param signature
	 *            The signature of the challenge that was set through
	 *            {@link IXAFactor#setChallenge(byte[])}
	 */
	public void onAuthenticationComplete(byte[] signature);

	/**
	 * This callback is invoked when keyguard authentication has failed. The
	 * error code is provided as a parameter.
	 *  
	 * @param errorCode The error code describing the failure
	 */	
	public void onAuthenticationFailed(int errorCode);	
		
}
