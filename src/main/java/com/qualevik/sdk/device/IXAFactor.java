package com.qualevik.sdk.device;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Debug;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;

import com.qualevik.sdk.device.authenticator.fingerprint.FingerprintAuthenticatorFactory;
import com.qualevik.sdk.device.security.DeviceIntegrityChecker;
import com.qualevik.sdk.device.security.KeyStoreKeyManager;

import java.security.PublicKey;
import java.util.Date;

/**
 * Represents a keyguard based authentication device that has the ability to sign a
 * provided authentication challenge with an asymmetric keypair created by the Android keystore.
 */
public class IXAFactor implements IXAErrorCodes {

	/**
	 * Options are bit flags combined with |. For example, OPTION_ALGORITHM_ECDSA |
	 * OPTION_USER_AUTHENTICATION_REQUIRED = 20. A new flag needs its own unused power of two.
	 */
	public final static int OPTION_DEFAULT = 0;
	public final static int OPTION_VENDOR_UI = 1;
	public final static int OPTION_ONLY_USE_EXISTING_KEYS = 2;
	public final static int OPTION_USER_AUTHENTICATION_REQUIRED = 4;
	public final static int OPTION_ALLOW_LEGACY_ANDROID_KEYSTORE = 8;
	public final static int OPTION_ALGORITHM_ECDSA = 16;
	public final static int OPTION_PLATFORM_API_ONLY = 32;

	Context context;
	protected KeyStoreKeyManager sk;

	private byte[] challenge;
	
	private int options;

	/**
	 * Constructor used only to check for key existence; no keys are created.
	 * 
	 * @param	context
	 * 			The reference to the Android context.
	 * 
	 * @param	authorization
	 * 			An application authorization string.
	 * 
	 * @throws Exception
	 * 			If the key manager cannot be created.
	 */
	private IXAFactor(Context context, String authorization) throws Exception {
		// Null alias and no key creation. This instance is only good for containsKey lookups with
		// an explicit alias.
		this(context, null, authorization, OPTION_ONLY_USE_EXISTING_KEYS);
	}
	
	/**
	 * An IXAFactor is a protected asymmetric keypair stored on the device.
	 * 
	 * @param	context
	 * 			The reference to the Android context.
	 * 
	 * @param	alias 
	 * 			The key alias of the keypair to create or use.
	 * 
	 * @param	authorization
	 * 			An application authorization string.
	 * 
	 * @throws Exception
	 * 			If the keys cannot be loaded or created.
	 */
	public IXAFactor(Context context, String alias, String authorization) throws Exception {
		this(context, alias, authorization, OPTION_DEFAULT);
	}
	
	/**
	 * An IXAFactor is an asymmetric keypair stored on the device that is optionally protected by the keyguard.
	 *
	 * @param	context
	 * 			The reference to the Android context.
	 *
	 * @param	alias
	 *			The key alias of the keypair to create or use.
	 *
	 * @param	authorization
	 * 			An application authorization string.
	 *
	 * @param	options
	 * 			Option flags for key type and generation:
	 *			<ul>
	 *  		<li>{@link #OPTION_ONLY_USE_EXISTING_KEYS}: No keys are created.</li>
	 *  		<li>{@link #OPTION_ALGORITHM_ECDSA}: Keys are ECDSA rather than RSA.</li>
	 *  		<li>{@link #OPTION_USER_AUTHENTICATION_REQUIRED}: Requires keyguard authentication each time an operation is performed.</li>
	 *  		<li>{@link #OPTION_ALLOW_LEGACY_ANDROID_KEYSTORE}: Allows the legacy Android keystore.</li>
	 *			</ul>
	 *
	 * @throws	Exception
	 * 			If the keys cannot be loaded or created.
	 */
	public IXAFactor(Context context, String alias, String authorization, int options) throws Exception {
		
		this.context = context;
		this.options = options;
		
		// RSA unless the ECDSA bit is set. The algorithm is fixed for the life of the instance.
		String algorithm = "RSA";
		if ((options & OPTION_ALGORITHM_ECDSA) != 0) {
			algorithm = "EC";
		}
		this.sk = new KeyStoreKeyManager(context, algorithm, alias, authorization);
		
		boolean onlyUseExistingKeys = ((options & OPTION_ONLY_USE_EXISTING_KEYS) != 0);
		// With OPTION_ONLY_USE_EXISTING_KEYS the manager is built but nothing is created, so
		// hasKeys() can be false afterwards.
		if (!onlyUseExistingKeys) {
			boolean isUserAuthenticationRequired = ((options & OPTION_USER_AUTHENTICATION_REQUIRED )!= 0);
			boolean allowLegacyAndroidKeystore = (options & OPTION_ALLOW_LEGACY_ANDROID_KEYSTORE) != 0;
			sk.createKeys(isUserAuthenticationRequired, allowLegacyAndroidKeystore);
		}

	}
	
	/**
	 * Checks if keys were successfully loaded/created.
	 * 
	 * @return
	 * 		True if both the private and the public key are available.
	 */
	public boolean hasKeys() {
		return (sk.getPrivateKey() != null && sk.getPublicKey() != null);
	}

    /**
     * Checks if this factor is supported.
     * 
     * @return
     * 		True if device supports authentication.
     */
	public boolean isSupported() {
		// The base factor always reports support. IXAFingerprintFactor overrides this with a
		// hardware check.
		return true;
	}

	/**
	 * Determines whether the lock screen is enabled.
	 * 
     * @param   context
     * 		    The reference to the Android context.
     *
	 * @return
	 * 		True if device has a lock screen configured.
	 */
	public static boolean isLockScreenEnabled(Context context) {
		KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
		return keyguardManager.isKeyguardSecure();
	}

    /**
     * Checks if a specific keyguard factor key exists on the device.
     * 
     * @param keyAlias
     *		  The name of the keyguard factor key.
     *
     * @return
     * 		  True if device has a key corresponding to the given alias.
     * 		  
     * @throws Exception
     * 		  If the key lookup fails.
     */
	public boolean hasKey(String keyAlias) throws Exception {
		return this.sk.containsKey(keyAlias);
	}

    /**
     * Checks if a specific keyguard factor key exists on the device.
     * 
	 * @param	context
	 * 			The reference to the Android context.
	 * 
     * @param alias
     *		  The name of the keyguard factor key.
     *
     * @param authorization
     *		  An application authorization string.
     *
     * @return
     * 		  True if device has a key corresponding to the given alias.
     * 		  
     * @throws Exception
     * 		  If the key lookup fails.
     */
	public static boolean hasKey(Context context, String alias, String authorization) throws Exception {
		// Uses the private constructor, so the lookup never creates keys as a side effect.
		IXAFactor device = new IXAFactor(context, authorization);
		return device.hasKey(alias);
	}

    /**
     * Checks whether the current keys were newly created.
     * 
     * @return
     * 		  True if the current keys were newly created.
     */
	public boolean isNewKeys() {
		return sk.isKeyCreated();
	}

    /**
     * Gets the current public key in encoded form.
     * 
     * @return
     * 		  The public key in encoded form or null if there is no public key.
     * 		  
     * @throws Exception
     * 		  If the public key cannot be read.
     */
	public byte[] getEncodedPublicKey() throws Exception {
		PublicKey key = sk.getPublicKey();
		return (key == null) ? null : key.getEncoded();
	}

	/**
	 * Deletes the current keyguard factor keys.
	 *
     * @return
     * 		  True if deletion successful.
	 */
	public boolean removeKeys() {
		return sk.deleteKeys();
	}

    /**
     * Gets key name for current keys.
     * 
     * @return
     * 		  The key name.
     */
	public String getKeyName() {
		return sk.getAlias();
	}
	
    /**
     * Gets date created for current keys.
     * 
     * @return
     * 		  The creation date of the keys.
     */
	public Date getKeyDate() {
		return sk.getKeyCreationDate();
	}

	/**
	 * This is the challenge data the user is authenticating. Upon successful
	 * authentication the factor will sign this data.
	 * 
	 * @param challenge
	 *            The challenge data.
	 */
	public void setChallenge(byte[] challenge) {
		this.challenge = challenge;
	}
	
	/**
	 * Gets current challenge used to sign for authentication.
	 * 
	 * @return
	 * 		  The current challenge.
	 * 		  
	 */
	public byte[] getChallenge() {
		return challenge;
	}
	
    /**
     * Gets current options for this factor.
     * 
     * @return
     * 		  The current options.
     * 		  
     */
	public int getOptions() {
		return options;
	}

	/**
	 * Starts authentication of the enrolled keyguard factor.
	 * 
	 * @param handler
	 *            the {@link IXAAuthenticationHandler} to handle the results of
	 *            authentication.
	 */
	public void authenticate(IXAAuthenticationHandler handler) {

		byte[] signature = null;
		
		// The checks run in this order. A missing challenge is reported before missing keys, and
		// an empty array counts as no challenge.
		if (challenge == null || challenge.length == 0) {
			handler.onAuthenticationFailed(ERROR_NO_CHALLENGE);
		} else if (sk.getPublicKey() == null) {
			handler.onAuthenticationFailed(ERROR_NO_KEYS);
		} else if (sk.getPrivateKey() == null) {
			handler.onAuthenticationFailed(ERROR_NO_PRIVATE_KEY);
		} else {
			// KeyPermanentlyInvalidatedException and UserNotAuthenticatedException exist only from
			// Marshmallow on. Older releases therefore never reference them and always report
			// ERROR_SIGN.
			if (FingerprintAuthenticatorFactory.isMarshmallowOrLater()) {
				try {
					signature = sk.sign(challenge);
				} catch (Exception e) {
					// Map keystore failures to specific error codes
					if (e instanceof KeyPermanentlyInvalidatedException){
						handler.onAuthenticationFailed(ERROR_KEYS_INVALIDATED);
					} else if (e instanceof UserNotAuthenticatedException){
						handler.onAuthenticationFailed(ERROR_USER_NOT_AUTHENTICATED);
					} else {
						handler.onAuthenticationFailed(ERROR_SIGN);
					}
				}
			} else {
				try {
					signature = sk.sign(challenge);
				} catch (Exception e) {
					handler.onAuthenticationFailed(ERROR_SIGN);
				}
			}
			// Any failure above leaves signature null, so success is never reported after a
			// failure callback.
			if (signature != null) {
				handler.onAuthenticationComplete(signature);
			}
		}
	}
	
	public byte[] encrypt(byte[] in) throws Exception {
		return sk.encrypt(in);
	}

	public byte[] decrypt(byte[] in) throws Exception {
		return sk.decrypt(in);
	}
	
	/** Is device rooted? Based on built in checks.
	 * 
     * @return
     * 		  True if device rooted
     * 		  
     */
    public boolean isRooted() {
    	return DeviceIntegrityChecker.isRooted();
    }

	/** Is device debugging? Based on built in checks.
	 *
	 * @return
	 * 		  True if device debugging is enabled
	 *
	 */
	public boolean isDebugging() {
			// Any one of the three signals is enough. Evaluation stops at the first true.
			return DeviceIntegrityChecker.isDebugSigned(this.context) ||
					DeviceIntegrityChecker.isAdbEnabled(this.context) ||
					Debug.isDebuggerConnected();
	}

}
