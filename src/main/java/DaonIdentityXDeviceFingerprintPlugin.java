import android.util.Base64;

import com.qualevik.sdk.device.IXAAuthenticationHandler;
import com.qualevik.sdk.device.IXAFactor;
import com.qualevik.sdk.device.IXAFingerprintFactor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Exposes a device-key factor and a fingerprint-key factor. Outcomes reach JS as numeric codes or
 * as base64 strings.
 */
public class DaonIdentityXDeviceFingerprintPlugin extends CordovaPlugin {

    public static final int FACTOR_FINGERPRINT = 0;
    public static final int FACTOR_DEVICE = 1;
    public static final int ROLE_VERIFY = 1;
    private IXAFactor device = null;
    private IXAFingerprintFactor fingerprint = null;
    private CallbackContext authContext = null;
    private CallbackContext initDeviceContext = null;
    private CallbackContext initFingerprintContext = null;
    private int fingerRole;
    private CordovaInterface cordova;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.cordova = cordova;
    }

    /**
     * Every action returns true, including unrecognised ones, which receive no callback.
     */
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {
        if ("init_device_factor".equals(action)) {
            String key = args.getString(0);
            String pass = args.getString(1);
            initDeviceContext = callbackContext;
            initializeDeviceFactor(key, pass);
        } else if ("init_fingerprint_factor".equals(action)) {
            String key = args.getString(0);
            String pass = args.getString(1);
            int option = args.getInt(2);
            initFingerprintContext = callbackContext;
            initializeFingerprintFactor(key, pass, option);
        } else if ("get_device_challenge_key".equals(action)) {
            // A challenge key is only available after its factor's init action has succeeded.
            if (device != null) {
                callbackContext.success(getDeviceChallengeKey());
            } else {
                callbackContext.error(4116);
            }
        } else if ("get_fingerprint_challenge_key".equals(action)) {
            if (fingerprint != null) {
                callbackContext.success(getFingerprintChallengeKey());
            } else {
                callbackContext.error(4115);
            }
        } else if ("fingerprint_auth".equals(action)) {
            authContext = callbackContext;
            String challenge = args.getString(0);
            // fingerRole decides the success payload. Only ROLE_VERIFY (1) returns the signature;
            // any other value returns 2000.
            fingerRole = args.getInt(1);
            authenticate(challenge, FACTOR_FINGERPRINT);
        } else if ("get_signed_challenge_key".equals(action)) {
            // Device signing always uses the verify role, so the signature is returned.
            fingerRole = ROLE_VERIFY;
            authContext = callbackContext;
            String challenge = args.getString(0);
            authenticate(challenge, FACTOR_DEVICE);
        } else if ("has_key".equals(action)) {
            String keyName = args.getString(0);
            try {
                // The result is sent as the string "true" or "false". The fingerprint factor is
                // used when it exists, otherwise the device factor.
                callbackContext.success(Boolean.toString(checkKey(keyName)));
            } catch (Exception e) {
                callbackContext.error(4001);
            }
        } else if ("remove_keys".equals(action)) {
            try {
                callbackContext.success(Boolean.toString(removeKeys()));
            } catch (Exception e) {
                callbackContext.error(4001);
            }
        } else if ("get_device_key_name".equals(action)) {
            // Key-name queries are not supported and always answer error 2000.
            callbackContext.error(2000);
        } else if ("get_fingerprint_key_name".equals(action)) {
            callbackContext.error(2000);
        }
        return true;
    }

    void initializeDeviceFactor(String key, String password) {
        try {
            device = new IXAFactor(cordova.getActivity(), key, password);
            initDeviceContext.success(2001);
        } catch (Exception e) {
            initDeviceContext.error(4001);
        }
    }

    void initializeFingerprintFactor(String key, String password, int option) {
        try {
            // An unsupported device gives 4115, and IllegalStateException from construction gives
            // 4114. That catch must come before the general one, which gives 4001.
            if (IXAFingerprintFactor.isSupported(cordova.getActivity())) {
                fingerprint = new IXAFingerprintFactor(cordova.getActivity(), key, password, option);
                initFingerprintContext.success(2001);
            } else {
                initFingerprintContext.error(4115);
            }
        } catch (IllegalStateException e) {
            initFingerprintContext.error(4114);
        } catch (Exception e) {
            initFingerprintContext.error(4001);
        }
    }

    private String getDeviceChallengeKey() {
        String response;
        try {
            // Failures arrive through success() as the strings "4107" or "4112". Callers must tell
            // these apart from a base64 key.
            if (device.getEncodedPublicKey() != null) {
                response = Base64.encodeToString(device.getEncodedPublicKey(), Base64.NO_WRAP);
            } else {
                response = Integer.toString(4107);
            }
        } catch (Exception e) {
            response = Integer.toString(4112);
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
                response = Integer.toString(4107);
            }
        } catch (Exception e) {
            response = Integer.toString(4112);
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

    /**
     * A null factor means its init action never succeeded.
     */
    private void authenticate(IXAFactor factor, String challenge) {
        try {
            if (factor == null) {
                authContext.error(4115);
            } else {
                // The role and the context are copied when authentication starts, so a later call
                // that changes fingerRole or authContext does not alter or take this pending result.
                final int role = fingerRole;
                final CallbackContext context = authContext;
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                factor.setChallenge(challenge.getBytes());
                IXAAuthenticationHandler handler = new IXAAuthenticationHandler() {
                    @Override
                    public void onAuthenticationComplete(final byte[] signature) {
                        if (ROLE_VERIFY == role) {
                            context.success(encodeToBase64(signature));
                        } else {
                            context.success(2000);
                        }
                    }

                    @Override
                    public void onAuthenticationFailed(final int status) {
                        context.error(getStatusMessage(status));
                    }
                };
                factor.authenticate(handler);
            }
        } catch (Exception e) {
            authContext.error(4001);
        }
    }

    /**
     * Uses the fingerprint factor when it exists, otherwise the device factor.
     */
    private boolean removeKeys() throws Exception {
        boolean removedKeys;
        if (fingerprint != null) {
            removedKeys = fingerprint.removeKeys();
        } else {
            removedKeys = device.removeKeys();
        }
        return removedKeys;
    }

    private boolean checkKey(String key) throws Exception {
        boolean isKey;
        if (fingerprint != null) {
            isKey = fingerprint.hasKey(key);
        } else {
            isKey = device.hasKey(key);
        }
        return isKey;
    }

    private static String encodeToBase64(byte[] bytes) {
        // A null signature yields the string "4107" instead of base64.
        return bytes != null ? Base64.encodeToString(bytes, Base64.NO_WRAP) : Integer.toString(4107);
    }

    // Maps SDK authentication status codes to plugin error codes
    private int getStatusMessage(int status) {
        switch (status) {
            case 1:
                return 4115;

            case 2:
                return 4109;

            case 3:
                return 4101;

            case 4:
                return 4110;

            case 5:
                return 4102;

            case 7:
                return 4105;

            case 1001:
                return 4104;

            case 1002:
                return 4114;

            case 1003:
                return 4107;

            case 1004:
                return 4108;

            case 1005:
                return 4106;

            case 1007:
                return 4112;

            case 1008:
                return 4113;

            case 1009:
                return 4111;

            // Unlisted statuses, such as 6 or 1006, map to 0.
            default:
                return 0;
        }
    }
}
