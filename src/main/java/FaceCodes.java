/**
 * Plugin status codes.
 */
public interface FaceCodes {

    // success codes
    int IMAGE_AVAILABLE = 2001;
    /**
     * Success and failure codes for the same action share their last digits: REMOVE is 2002 and
     * 4002, RETAKE 2003 and 4003.
     */
    int SUCCESS_REMOVE = 2002;
    int SUCCESS_RETAKE = 2003;
    int SUCCESS_ADD = 2004;

    // failure codes
    int ERROR = 4000;
    /**
     * Failure counterpart of IMAGE_AVAILABLE, with 4 in place of 2.
     */
    int IMAGE_NOT_AVAILABLE = 4001;
    int ERROR_REMOVE = 4002;
    int ERROR_RETAKE = 4003;
    int NOT_INITIALIZED = 4004;
    int CAMERA_PERMISSION_DENIED = 4005;
    int OUT_OF_MEMORY_ERROR = 4006;

    // progress codes
    int WAITING_FOR_TAKE_PHOTO = 2103;
    int WATCHING_FOR_A_BLINK = 2101;
    int WATCHING_FOR_A_SHAKE = 2104;
    int WATCHING_FOR_A_NOD = 2105;

    /**
     * The FACE_ codes are the values getReason in FaceAnalysisHandler returns for
     * onPoorQualityImage; FACE_DEFAULT_ERROR is its result when no check fails.
     */
    int FACE_DEFAULT_ERROR = 4100;
    int FACE_DEVICE_UPRIGHT = 4101;
    int FACE_IMPROVE_LIGHT = 4102;
    int FACE_IMAGE_TOO_DARK = 4103;
    int FACE_TOWARDS_TO_CAMERA = 4104;
    int FACE_MOVE_CLOSER = 4105;
    int FACE_TOO_CLOSE = 4106;
    int FACE_BLURRED = 4107;
    int FACE_NOT_DETECTED = 4109;
    int FACE_EYES_FOUND_CONFIDENCE = 4110;
    int FACE_EYES_OPEN_CONFIDENCE = 4111;
    int FACE_GRAYSCALE_DENSITY = 4112;
}
