/*
 * Runs live face capture for a Cordova plugin: camera preview frames go to the face SDK, whose
 * callbacks land in an anonymous FaceAnalysisHandler that reports progress and results to the
 * JavaScript side. setPreviewFrameCapture(true) starts the flow, and each frame is analyzed and
 * then its buffer is handed back to the camera. A detected movement or a capture made by a
 * subclass stops the camera and shows the still through setPreviewImage. Status codes and, on
 * success, a Base64 JPEG travel on feedbackContext with keepCallback set, so one JavaScript
 * callback receives a stream of messages. Subclasses must set cordova, layout, mFaceParameters,
 * mFaceConfig, the SDK instance and feedbackContext before frames arrive.
 */
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qualevik.sdk.face.CameraView;
import com.qualevik.sdk.face.DaonFace;
import com.qualevik.sdk.face.Result;
import com.qualevik.sdk.face.YUV;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;

public class BaseFacePlugin extends CordovaPlugin {

    protected CameraView mCameraView = null;
    protected FaceParameters mFaceParameters;
    protected FaceConfig mFaceConfig;
    protected DaonFace mDaonFaceSDK = null;
    protected FrameLayout layout = null;
    protected ImageView overlay = null;
    protected CallbackContext feedbackContext = null;
    protected CallbackContext captureContext = null;
    protected ImageView photo;
    /**
     * Latest frame in which a face was detected, kept so a subclass can turn it into a photo on
     * demand.
     */
    protected YUV mImageYUV;
    /**
     * Set by the subclass in initialize; setPreviewImage reads the activity through it.
     */
    protected CordovaInterface cordova;
    /**
     * Gravity value that means the view is placed by its left and top margins instead of by
     * gravity.
     */
    protected static final int IGNORE_GRAVITY = -1;

    protected void setPreviewImage(Bitmap bmp) {
        // The frame callback is removed first, even when the method then returns without showing
        // anything.
        setPreviewFrameCapture(false);

        if (bmp == null || cordova.getActivity() == null || layout == null) {
            return;
        }

        photo = new ImageView(cordova.getActivity());

        // The still gets the same box as the camera view, so it covers the preview exactly; FIT_XY
        // stretches the bitmap to that box.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mFaceParameters.getWidth(), mFaceParameters.getHeight());
        if (IGNORE_GRAVITY == mFaceParameters.getGravity()) {
            params.setMargins(mFaceParameters.getMarginLeft(), mFaceParameters.getMarginTop(), 0, 0);
        } else {
            params.gravity = mFaceParameters.getGravity();
        }
        photo.setLayoutParams(params);
        photo.setScaleType(ImageView.ScaleType.FIT_XY);
        photo.setImageBitmap(bmp);
        layout.addView(photo);
    }

    protected void setPreviewFrameCapture(boolean on) {
        if (mCameraView != null) {
            if (!on) {
                mCameraView.setPreviewFrameCallbackWithBuffer(null);
            } else {
                // The frame's buffer is handed back only after analysis so the camera can fill it
                // again; a null frame is skipped and no buffer is returned.
                mCameraView.setPreviewFrameCallbackWithBuffer(new Camera.PreviewCallback() {
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        if (data != null) {
                            mDaonFaceSDK.analyze(data, analysisHandler);
                            mCameraView.addPreviewFrameBuffer(data);
                        }
                    }
                });
            }
        }
    }

    /**
     * Built while the instance is constructed, when mFaceParameters is still null;
     * setFaceParameters passes the real object later, and the overrides here read the outer fields
     * directly.
     */
    private FaceAnalysisHandler analysisHandler = new FaceAnalysisHandler(mFaceParameters) {
        @Override
        public boolean isQualityImage(Result result) {
            // A threshold of 0 counts as unset and becomes 0.7 on first use; the comparisons are
            // strict, so a global score of exactly 0.7 fails while 0.71 passes.
            if (mFaceConfig.getQualityThreshold() == 0.0f) {
                mFaceConfig.setQualityThreshold(0.7f);
            }
            return (result != null && result.isDeviceUpright()
                    && result.getQualityResult().getGlobalScore() > mFaceConfig.getQualityThreshold()
                    && result.getQualityResult().getEyeDistance() > mFaceConfig.getEyeDistanceThreshold());
        }

        @Override
        public void onPoorQualityImage(int reason) {
            setCallback(PluginResult.Status.ERROR, reason);
        }

        @Override
        public void onGoodQualityImage(YUV image) {

            // Progress codes go out with ERROR status. The checks follow the SDK options chosen at
            // init, so an enrolment session, which has no liveness option, sends nothing here.
            if (isBlinkEnabled()) {
                setCallback(PluginResult.Status.ERROR, FaceCodes.WATCHING_FOR_A_BLINK);
            } else if (isShakeOrNodEnabled() && mFaceParameters.getRole() == FaceParameters.FaceRoleEnum.VERIFY_SHAKE.getValue()) {
                setCallback(PluginResult.Status.ERROR, FaceCodes.WATCHING_FOR_A_SHAKE);
            } else if (isShakeOrNodEnabled() && mFaceParameters.getRole() == FaceParameters.FaceRoleEnum.VERIFY_NOD.getValue()) {
                setCallback(PluginResult.Status.ERROR, FaceCodes.WATCHING_FOR_A_NOD);

            }
        }

        @Override
        public void onMovementDetected(YUV image) {
            // A detected movement completes a liveness check: the frame is turned to portrait
            // using the camera orientation, the camera stops, the still replaces the preview, and
            // a full-quality JPEG is sent with OK status.
            Bitmap bmp = FaceUtils.getPortraitImage(image, mCameraView.getOrientation());
            if (bmp != null) {
                if (mCameraView != null) {
                    mCameraView.stop();
                }
                setPreviewImage(bmp);
                setCallback(PluginResult.Status.OK, FaceUtils.encodeToBase64(bmp, Bitmap.CompressFormat.JPEG, 100));
            } else {

                setCallbackError(FaceCodes.OUT_OF_MEMORY_ERROR);
            }
        }

        @Override
        public void onFaceDetected(YUV imageYUV, Rect position, boolean quality) {
            // Every role keeps the frame for a later capture, but only enrolment is told that a
            // face is available.
            mImageYUV = imageYUV;
            if (mFaceParameters.getRole() == FaceParameters.FaceRoleEnum.ENROLL.getValue()) {
                setCallback(PluginResult.Status.OK, FaceCodes.IMAGE_AVAILABLE);
            }
        }

        @Override
        public void onFaceNotDetected() {
            if (mFaceParameters.getRole() == FaceParameters.FaceRoleEnum.ENROLL.getValue()) {
                setCallback(PluginResult.Status.ERROR, FaceCodes.IMAGE_NOT_AVAILABLE);
            } else {
                setCallback(PluginResult.Status.ERROR, FaceCodes.FACE_NOT_DETECTED);
            }
        }
    };

    protected void setFaceParameters() {
        analysisHandler.setFaceParameters(mFaceParameters);
    }

    private boolean isBlinkEnabled() {
        return ((mDaonFaceSDK.getOptions() & DaonFace.OPTION_LIVENESS_BLINK) == DaonFace.OPTION_LIVENESS_BLINK);
    }

    private boolean isShakeOrNodEnabled() {
        return ((mDaonFaceSDK.getOptions() & DaonFace.OPTION_LIVENESS_HMD) == DaonFace.OPTION_LIVENESS_HMD);
    }

    protected void setCallback(PluginResult.Status status, String base64) {
        PluginResult result = new PluginResult(status, base64);
        // Keeping the callback lets the same JavaScript callback receive the codes produced by
        // later frames.
        result.setKeepCallback(true);
        feedbackContext.sendPluginResult(result);
    }

    protected void setCallback(PluginResult.Status status, int callbackID) {
        PluginResult result = new PluginResult(status, callbackID);
        result.setKeepCallback(true);
        feedbackContext.sendPluginResult(result);
    }

    /**
     * Unlike the setCallback overloads, this reply is sent without setting keepCallback.
     */
    protected void setCallbackError(int callbackID) {
        feedbackContext.error(callbackID);
    }

}
