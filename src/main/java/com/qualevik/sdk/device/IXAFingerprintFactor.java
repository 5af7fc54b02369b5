package com.qualevik.sdk.device;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qualevik.sdk.device.authenticator.fingerprint.FingerprintAuthenticator;
import com.qualevik.sdk.device.authenticator.fingerprint.FingerprintAuthenticatorFactory;
import com.qualevik.sdk.device.util.LocalBroadcastHelper;

/**
 * Represents a fingerprint based authentication device that is capable of
 * signing a provided authentication challenge with an asymmetric keypair.
 */
public class IXAFingerprintFactor extends IXAFactor {

	private IXAFingerprintCaptureFragment captureFragment;
	private int fragmentContainerId = 0;

	private IXAAuthenticationHandler authenticationHandler;
	private final BroadcastReceiver broadcastReceiver;
	
	/**
	 * Creates an instance of IXA Fingerprint device.
	 * 
	 * @param activity
	 *            The Android {@link Activity} which will create an instance of
	 *            {@link IXAFingerprintCaptureFragment} to ensure capture happens
	 *            in the correct context and state.
	 * @param keyName
	 *            The name used to create the key for the fingerprint
	 * @param keyPassword The password that is used to protect the keys
	 * @param options
	 *            Options see {@link IXAFactor#IXAFactor(Context, String,
	 *            String, int)}
     *
	 * @throws Exception
	 *             If the keys cannot be loaded or created.
	 */
	public IXAFingerprintFactor(Activity activity, String keyName, String
			keyPassword, int options) throws Exception {
		// User authentication is always required for fingerprint keys, whatever options the caller
		// passes.
		super(activity, keyName, keyPassword, (options|IXAFactor.OPTION_USER_AUTHENTICATION_REQUIRED));
		// Turns the capture broadcast into a signing step. Status 0 means the fingerprint was
		// accepted, so the challenge is signed. Any other status is passed on as the error code.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int statusCode = LocalBroadcastHelper.getStatus(intent, 0);
				if ("com.qualevik.identityx.fingerprint".equals(intent.getAction())) {
					if (statusCode == 0) {
						// Calls the base method directly. Calling this class's override would
						// start another capture instead of signing.
						IXAFingerprintFactor.super.authenticate(authenticationHandler);
					} else {
						authenticationHandler.onAuthenticationFailed(statusCode);
					}						
				}
			}
		};
		setCaptureFragment(IXAFingerprintCaptureFragment.getInstance());
	}

	/**
	 * Creates an instance of IXA Fingerprint device.
	 * 
	 * @param activity
	 *            The Android {@link Activity} which will create an instance of
	 *            {@link IXAFingerprintCaptureFragment} to ensure capture happens
	 *            in the correct context and state.
	 * @param keyName
	 *            The name used to create the key for the fingerprint
	 * @param keyPassword The password that is used to protect the keys
	 *
	 * @throws Exception
	 *             If the keys cannot be loaded or created.
	 */
	public IXAFingerprintFactor(Activity activity, String keyName, String keyPassword) throws Exception {
		this(activity, keyName, keyPassword, IXAFactor.OPTION_USER_AUTHENTICATION_REQUIRED);
	}

	/** Sets the {@link IXAFingerprintCaptureFragment} for this device.
	 * @param captureFragment
	 *			The capture fragment.
	 */
	public void setCaptureFragment(IXAFingerprintCaptureFragment captureFragment) {
		this.captureFragment = captureFragment;
		// fragmentContainerId is still 0 during construction, so this only applies when a fragment
		// is set later.
		if (fragmentContainerId != 0) {
			this.captureFragment.setShowsDialog(false);
		}
	}
	
	public void setMaxAttempts(int max) {
		if (captureFragment != null) {
			captureFragment.setMaxAttempts(max);
		}
	}
	
	/** Cancels ongoing capture.
	 * @param callOnCancel 
	 * 			If true, also dismisses the capture fragment
	 */
	public void cancel(boolean callOnCancel) {
		if (captureFragment != null) {
			captureFragment.cancel(callOnCancel);
		}
	}

    /**
     * Checks if this compiled factor is supported.
     * 
     * @param context
     * 		  The reference to the Android context.
     * 
     * @return
     * 		  True if device supports fingerprint supported.
     */
	public static boolean isSupported(Context context) {
		FingerprintAuthenticator fpa = FingerprintAuthenticatorFactory.create(context, 0);
		return (fpa != null && fpa.isAvailable());
	}

    /**
     * Checks if this factor is supported.
     * 
     * @return
     * 		  True if device supports fingerprint authentication.
     */
	@Override
	public boolean isSupported() {
		return isSupported(this.context);
	}
	
	/**
	 * Determines whether a registered finger exists using Android platform support.
	 * 
     * @param context
     * 		  The reference to the Android context.
	 * 
	 * @return
	 * 		  True if a registered finger exists.
	 */
    public static boolean hasRegisteredFinger(Context context) {
    	
		FingerprintAuthenticator fpa = FingerprintAuthenticatorFactory.create(context, 0);
    	return (fpa != null && fpa.hasEnrolled()); 
    }
    
	@Override
	public void authenticate(IXAAuthenticationHandler authenticationHandler) {
		
		// A second call during capture is ignored and the first handler is kept.
		if (captureFragment != null && captureFragment.isAuthenticating()) {
			return;
		}
		
		this.authenticationHandler = authenticationHandler;
		
		// Keys are checked before any UI is shown, and the failure is reported synchronously.
		if (!hasKeys()) {
			authenticationHandler.onAuthenticationFailed(IXAErrorCodes.ERROR_NO_KEYS);
			return;
		}

		//register broadcast receiver regardless of whether fragment exists or not
		LocalBroadcastHelper.getInstance(context).registerReceiver(broadcastReceiver);
		if (fragmentContainerId == 0) {
			
			// No fragment container: show the capture fragment as a dialog
			Activity activity = (Activity) context;
			FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
			Fragment prev = activity.getFragmentManager().findFragmentByTag(
					"ixa.dialog.fingerprint");
			
			// Any earlier dialog with the same tag is removed first, so two capture dialogs never
			// stack.
			if (prev != null) {
			    fragmentTransaction.remove(prev);
			}
			fragmentTransaction.commit();

			if (captureFragment != null) {
				Bundle args = new Bundle();
				args.putInt(IXAFingerprintCaptureFragment.ARGUMENT_OPTIONS, getOptions());
				captureFragment.setArguments(args);
				captureFragment.show(activity.getFragmentManager(), "ixa.dialog.fingerprint");
			}
		} else {
			Activity activity = (Activity) context;
			if (captureFragment != null) {
				FragmentManager fragmentManager = activity.getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				Fragment oldFragment = fragmentManager.findFragmentById(fragmentContainerId);
				// Arguments are set only while the container is empty, since setArguments is not
				// allowed on a fragment that is already active.
				if (oldFragment == null) {
					Bundle args = new Bundle();
					args.putInt(IXAFingerprintCaptureFragment.ARGUMENT_OPTIONS, getOptions());
					captureFragment.setArguments(args);
				}
				fragmentTransaction.replace(fragmentContainerId, captureFragment);
				fragmentTransaction.commit();
			}
		}
	}

	/**
	 * captureFragment is shared, so this switches the fragment to embedded mode for every factory.
	 */
	public void setFragmentContainerId(int id) {
		fragmentContainerId = id;
		captureFragment.setShowsDialog(false);
	}

}
