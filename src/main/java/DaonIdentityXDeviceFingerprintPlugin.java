/*
 * Exposes two key-based authentication factors to JavaScript through Cordova: a device factor and
 * a fingerprint factor, each built from a key and a password by an init action. execute dispatches
 * on the action name, stores any callback context that a later asynchronous answer needs, and
 * calls the helpers. The challenge-key actions return the factor's public key in Base64, and the
 * auth actions sign a challenge and answer through an IXAAuthenticationHandler. Key checks and key
 * removal go to the fingerprint factor when it exists and to the device factor otherwise. Errors
 * come back as the plugin's own FingerprintCodes values.
 */
import android.util.Base64;

import com.qualevik.sdk.device.IXAAuthenticationHandler;
import com.qualevik.sdk.device.IXAErrorCodes;
import com.qualevik.sdk.device.IXAFactor;
import com.qualevik.sdk.device.IXAFingerprintFactor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class DaonIdentityXDeviceFingerprintPlugin extends CordovaPlugin {

    /**
     * Selectors for authenticate(String, int); any other value sends no reply.
     */
    public static final int FACTOR_FINGERPRINT = 0;
    public static final int FACTOR_DEVICE = 1;
    /**
     * Role under which a completed authentication returns the Base64 signature rather than a bare
     * OK code.
     */
    public static final int ROLE_VERIFY = 1;
    private IXAFactor device = null;
    private IXAFingerprintFactor fingerprint = null;
    private CallbackContext authContext = null;
    private CallbackContext initDeviceContext = null;
    private CallbackContext initFingerprintContext = null;
    /**
     * Role of the current authentication; authenticate copies it when it starts.
     */
    private int fingerRole;
    /**
     * Set in initialize; the factor constructors use its activity.
     */
    private CordovaInterface cordova;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.cordova = cordova;
    }

    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {
        // execute returns true for every action, unknown ones included, and an unknown action gets
        // no reply.
        if ("init_device_factor".equals(action)) {
            String key = args.getString(0);
            String pass = args.getString(1);
            // Stored before the call because initializeDeviceFactor replies through this field
            // rather than through a parameter.
            initDeviceContext = callbackContext;
            initializeDeviceFactor(key, pass);
        } else if ("init_fingerprint_factor".equals(action)) {
            String key = args.getString(0);
            String pass = args.getString(1);
            // The third argument goes straight to the fingerprint factor constructor as its
            // option.
            int option = args.getInt(2);
            initFingerprintContext = callbackContext;
            initializeFingerprintFactor(key, pass, option);
        } else if ("get_device_challenge_key".equals(action)) {
            if (device != null) {
                // The helper always yields a string that is sent as success, either the Base64 key
                // or a numeric error code as text, so the caller must tell the two apart.
                callbackContext.success(getDeviceChallengeKey());
            } else {
                callbackContext.error(FingerprintCodes.ERROR_INVALID_PARAMETER);
            }
        } else if ("get_fingerprint_challenge_key".equals(action)) {
            if (fingerprint != null) {
                callbackContext.success(getFingerprintChallengeKey());
            } else {
                callbackContext.error(FingerprintCodes.FINGERPRINT_NOT_SUPPORTED);
            }
        } else if ("fingerprint_auth".equals(action)) {
            authContext = callbackContext;
            String challenge = args.getString(0);
            // The caller chooses the role here; only ROLE_VERIFY yields a signature.
            fingerRole = args.getInt(1);
            authenticate(challenge, FACTOR_FINGERPRINT);
        } else if ("get_signed_challenge_key".equals(action)) {
            // Forced to ROLE_VERIFY, so this action always returns the device factor's signature
            // over the challenge.
            fingerRole = ROLE_VERIFY;
            authContext = callbackContext;
            String challenge = args.getString(0);
            authenticate(challenge, FACTOR_DEVICE);
        } else if ("has_key".equals(action)) {
            String keyName = args.getString(0);
            try {
                // Sent as the text "true" or "false"; any exception is reported as
                // FAILED_INITIALIZATION.
                callbackContext.success(Boolean.toString(checkKey(keyName)));
            } catch (Exception e) {
                callbackContext.error(FingerprintCodes.FAILED_INITIALIZATION);
            }
        } else if ("remove_keys".equals(action)) {
            try {
                callbackContext.success(Boolean.toString(removeKeys()));
            } catch (Exception e) {
                callbackContext.error(FingerprintCodes.FAILED_INITIALIZATION);
            }
        } else if ("get_device_key_name".equals(action)) {
            callbackContext.error(FingerprintCodes.OK);
        } else if ("get_fingerprint_key_name".equals(action)) {
            callbackContext.error(FingerprintCodes.OK);
        }
        return true;
    }

    void initializeDeviceFactor(String key, String password) {
        try {
            device = new IXAFactor(cordova.getActivity(), key, password);
            initDeviceContext.success(FingerprintCodes.SUCCESS_INITIALIZATION);
        } catch (Exception e) {
            initDeviceContext.error(FingerprintCodes.FAILED_INITIALIZATION);
        }
    }

    void initializeFingerprintFactor(String key, String password, int option) {
        try {
            // Support is checked first, so an unsupported device gets FINGERPRINT_NOT_SUPPORTED
            // without a factor being built, and the field keeps any earlier value.
            if (IXAFingerprintFactor.isSupported(cordova.getActivity())) {
                fingerprint = new IXAFingerprintFactor(cordova.getActivity(), key, password, option);
                initFingerprintContext.success(FingerprintCodes.SUCCESS_INITIALIZATION);
            } else {
                initFingerprintContext.error(FingerprintCodes.FINGERPRINT_NOT_SUPPORTED);
            }
        } catch (IllegalStateException e) {
            initFingerprintContext.error(FingerprintCodes.ERROR_DEVICE_LOCK_DISABLED);
        } catch (Exception e) {
            initFingerprintContext.error(FingerprintCodes.FAILED_INITIALIZATION);
        }
    }

    private String getDeviceChallengeKey() {
        String response;
        try {
            // A null key yields ERROR_NO_PRIVATE_KEY as text, and any exception while reading the
            // key yields ERROR_KEYS_INVALIDATED; execute still sends either one as success.
            if (device.getEncodedPublicKey() != null) {
                response = Base64.encodeToString(device.getEncodedPublicKey(), Base64.NO_WRAP);
            } else {
                response = Integer.toString(FingerprintCodes.ERROR_NO_PRIVATE_KEY);
            }
        } catch (Exception e) {
            response = Integer.toString(FingerprintCodes.ERROR_KEYS_INVALIDATED);
            e.printStackTrace();
        }
        return response;
    }

    private String getFingerprintChallengeKey() {
        String response;
        try {
            if (fingerprint.getEncodedPublicKey() != null) {
                response = Base64.encodeToString(fingerprint.getEncodedPublicKey(), Base64.NO_WRAP);
            } else {
                response = Integer.toString(FingerprintCodes.ERROR_NO_PRIVATE_KEY);
            }
        } catch (Exception e) {
            response = Integer.toString(FingerprintCodes.ERROR_KEYS_INVALIDATED);
            e.printStackTrace();
        }
        return response;
    }

    private void authenticate(String challenge, int factor) {
        if (factor == FACTOR_FINGERPRINT) {
            authenticate(fingerprint, challenge);
        } else if (FACTOR_DEVICE == factor) {
            authenticate(device, challenge);
        }
    }

    private void authenticate(IXAFactor factor, String challenge) {
        try {
            if (factor == null) {
                authContext.error(FingerprintCodes.FINGERPRINT_NOT_SUPPORTED);
            } else {
                // The role and the context are copied when authentication starts, so a later call
                // that changes fingerRole or authContext does not alter or take this pending result.
                final int role = fingerRole;
                final CallbackContext context = authContext;
                // getBytes uses the platform default charset, UTF-8 on Android, so the challenge
                // "abc" becomes the three bytes 0x61 0x62 0x63.
                factor.setChallenge(challenge.getBytes());
                IXAAuthenticationHandler handler = new IXAAuthenticationHandler() {
                    @Override
                    public void onAuthenticationComplete(final byte[] signature) {
                        if (ROLE_VERIFY == role) {
                            // A null signature is sent as the text of ERROR_NO_PRIVATE_KEY by
                            // encodeToBase64.
                            context.success(encodeToBase64(signature));
                        } else {
                            context.success(FingerprintCodes.OK);
                        }
                    }

                    @Override
                    public void onAuthenticationFailed(final int status) {
                        context.error(getErrorCode(status));
                    }
                };
                // The handler fires after execute has returned, and its result goes to the context
                // copied above.
                factor.authenticate(handler);
            }
        } catch (Exception e) {
            // Any exception while setting the challenge or starting authentication is reported as
            // FAILED_INITIALIZATION.
            authContext.error(FingerprintCodes.FAILED_INITIALIZATION);
        }
    }

    private boolean removeKeys() throws Exception {
        boolean removedKeys;
        // The fingerprint factor is used whenever it is set. With neither factor set,
        // device.removeKeys throws a NullPointerException, which execute reports as
        // FAILED_INITIALIZATION.
        if (fingerprint != null) {
            removedKeys = fingerprint.removeKeys();
        } else {
            removedKeys = device.removeKeys();
        }
        return removedKeys;
    }

    private boolean checkKey(String key) throws Exception {
        boolean isKey;
        // Chooses the factor the same way as removeKeys.
        if (fingerprint != null) {
            isKey = fingerprint.hasKey(key);
        } else {
            isKey = device.hasKey(key);
        }
        return isKey;
    }

    private static String encodeToBase64(byte[] bytes) {
        // NO_WRAP keeps the Base64 text on one line with no trailing newline.
        return bytes != null ? Base64.encodeToString(bytes, Base64.NO_WRAP) : Integer.toString(FingerprintCodes.ERROR_NO_PRIVATE_KEY);
    }

    // Maps SDK authentication status codes to plugin error codes
    private int getErrorCode(int status) {
        switch (status) {
            // Status codes map one to one by name, except hardware unavailable, which becomes
            // FINGERPRINT_NOT_SUPPORTED.
            case IXAErrorCodes.ERROR_HW_UNAVAILABLE:
                return FingerprintCodes.FINGERPRINT_NOT_SUPPORTED;

            case IXAErrorCodes.ERROR_UNABLE_TO_PROCESS:
                return FingerprintCodes.ERROR_UNABLE_TO_PROCESS;

            case IXAErrorCodes.ERROR_TIMEOUT:
                return FingerprintCodes.ERROR_TIMEOUT;

            case IXAErrorCodes.ERROR_NO_SPACE:
                return FingerprintCodes.ERROR_NO_SPACE;

            case IXAErrorCodes.ERROR_CANCELED:
                return FingerprintCodes.ERROR_CANCELED;

            case IXAErrorCodes.ERROR_LOCKOUT:
                return FingerprintCodes.ERROR_LOCKOUT;

            case IXAErrorCodes.ERROR_NO_PRINTS:
                return FingerprintCodes.ERROR_NO_PRINTS;

            case IXAErrorCodes.ERROR_DEVICE_LOCK_DISABLED:
                return FingerprintCodes.ERROR_DEVICE_LOCK_DISABLED;

            case IXAErrorCodes.ERROR_NO_PRIVATE_KEY:
                return FingerprintCodes.ERROR_NO_PRIVATE_KEY;

            case IXAErrorCodes.ERROR_NO_CHALLENGE:
                return FingerprintCodes.ERROR_NO_CHALLENGE;

            case IXAErrorCodes.ERROR_NO_KEYS:
                return FingerprintCodes.ERROR_NO_KEYS;

            case IXAErrorCodes.ERROR_KEYS_INVALIDATED:
                return FingerprintCodes.ERROR_KEYS_INVALIDATED;

            case IXAErrorCodes.ERROR_USER_NOT_AUTHENTICATED:
                return FingerprintCodes.ERROR_USER_NOT_AUTHENTICATED;

            case IXAErrorCodes.ERROR_PERMISSION_DENIED:
                return FingerprintCodes.ERROR_PERMISSION_DENIED;

            default:
                // Any unknown status is reported as 0.
                return 0;
        }
    }
}
