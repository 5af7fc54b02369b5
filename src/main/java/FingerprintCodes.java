/**
 * Plugin status codes.
 */
public interface FingerprintCodes {

    // success codes
    int OK = 2000;
    /**
     * Shares its last digits with FAILED_INITIALIZATION (4001), matching success 2xxx with failure
     * 4xxx.
     */
    int SUCCESS_INITIALIZATION = 2001;

    // failure codes
    int FAILED_INITIALIZATION = 4001;
    /**
     * The 41xx failure values are not consecutive: 4103 is unassigned, while 4101 to 4116 are
     * otherwise used.
     */
    int ERROR_TIMEOUT = 4101;
    int ERROR_CANCELED = 4102;
    int ERROR_NO_PRINTS = 4104;
    int ERROR_LOCKOUT = 4105;
    int ERROR_NO_KEYS = 4106;
    int ERROR_NO_PRIVATE_KEY = 4107;
    int ERROR_NO_CHALLENGE = 4108;
    int ERROR_UNABLE_TO_PROCESS = 4109;
    int ERROR_NO_SPACE = 4110;
    int ERROR_PERMISSION_DENIED = 4111;
    int ERROR_KEYS_INVALIDATED = 4112;
    int ERROR_USER_NOT_AUTHENTICATED = 4113;
    int ERROR_DEVICE_LOCK_DISABLED = 4114;

    /**
     * These two extend the same 41xx sequence after ERROR_DEVICE_LOCK_DISABLED.
     */
    int FINGERPRINT_NOT_SUPPORTED = 4115;
    int ERROR_INVALID_PARAMETER = 4116;
}
