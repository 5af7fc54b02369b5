/*
 * Drives face capture from JavaScript. init_camera picks the face SDK options from the requested
 * role, then on the UI thread places a camera view, an optional overlay image and later a still
 * photo inside the FrameLayout that holds the web view. The inherited frame analysis reports
 * progress on the init_camera callback, while take_photo and retake_photo switch between capturing
 * the last detected face and restarting the preview. The threshold actions adjust FaceConfig, and
 * set_overlay shows or hides the overlay view. execute does SDK setup on the calling thread and
 * all view work in a Runnable posted to the UI thread, so other calls must follow init_camera for
 * the parameters and layout to exist.
 */
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qualevik.sdk.face.CameraView;
import com.qualevik.sdk.face.DaonFace;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class DaonIdentityXFacePlugin extends BaseFacePlugin {


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.cordova = cordova;
        // The camera, overlay and photo views are added as siblings of the web view in this
        // parent; the cast throws ClassCastException if the parent is not a FrameLayout.
        layout = (FrameLayout) webView.getView().getParent();
    }

    // Needs to be final so it can accessible from UI thread
    public boolean execute(final String action, final JSONArray args,
                           final CallbackContext callbackContext) throws JSONException {
        // Captured before init_camera clears overlay, so the posted Runnable can still remove the
        // old overlay view.
        final ImageView lastOverlay = overlay;
        if ("init_camera".equals(action)) {
            feedbackContext = callbackContext;
            // A fresh FaceConfig on every init_camera drops thresholds that the set_ actions
            // stored earlier.
            mFaceConfig = new FaceConfig();
            // The six integer arguments are parsed again on the UI thread below.
            mFaceParameters = new FaceParameters(args.getInt(0), args.getInt(1), args.getInt(2), args.getInt(3), args.getInt(4), args.getInt(5));
            // A new init replaces the last one: its SDK stops here, its views go on the UI thread.
            overlay = null;
            if (mDaonFaceSDK != null) {
                mDaonFaceSDK.stop();
            }
            // Hands the new parameters to the frame handler before the camera is restarted on the
            // UI thread.
            setFaceParameters();
            // The role chooses the SDK options: blink liveness, plain quality for enrolment, or
            // head-movement liveness for shake and nod; every branch also enables quality and
            // device position.
            if (FaceParameters.FaceRoleEnum.VERIFY_BLINK.getValue() == mFaceParameters.getRole()) {
                mDaonFaceSDK = new DaonFace(cordova.getActivity().getApplicationContext(), DaonFace.OPTION_LIVENESS_BLINK | DaonFace.OPTION_QUALITY | DaonFace.OPTION_DEVICE_POSITION);
                Bundle config = new Bundle();
                // The blink threshold reaches the SDK configuration only here, and 0 counts as
                // unset and becomes 0.5. A later set_blink_threshold changes FaceConfig but not
                // this configuration until the next init_camera.
                if (mFaceConfig.getBlinkThreshold() == 0.0f) {
                    mFaceConfig.setBlinkThreshold(0.5f);
                }
                config.putFloat("blink.settings.threshold", mFaceConfig.getBlinkThreshold());
                mDaonFaceSDK.setConfiguration(config);

            } else if (FaceParameters.FaceRoleEnum.ENROLL.getValue() == mFaceParameters.getRole()) {
                mDaonFaceSDK = new DaonFace(cordova.getActivity().getApplicationContext(), DaonFace.OPTION_QUALITY | DaonFace.OPTION_DEVICE_POSITION);
            } else if (FaceParameters.FaceRoleEnum.VERIFY_SHAKE.getValue() == mFaceParameters.getRole() || FaceParameters.FaceRoleEnum.VERIFY_NOD.getValue() == mFaceParameters.getRole()) {
                mDaonFaceSDK = new DaonFace(cordova.getActivity().getApplicationContext(), DaonFace.OPTION_LIVENESS_HMD | DaonFace.OPTION_QUALITY | DaonFace.OPTION_DEVICE_POSITION);
                Bundle config = new Bundle();
                // The same defaulting applies to the head-movement threshold, which is also read
                // only at init.
                if (mFaceConfig.getHmdThreshold() == 0.0f) {
                    mFaceConfig.setHmdThreshold(0.5f);
                }
                config.putFloat("hmd.settings.threshold", mFaceConfig.getHmdThreshold());
                mDaonFaceSDK.setConfiguration(config);
            }
        } else if ("take_photo".equals(action) || "retake_photo".equals(action)) {
            // Captured images are sent to captureContext, while restart results go to this call.
            captureContext = callbackContext;
        }
        // execute returns before this runs. An exception here answers 4000.
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if ("init_camera".equals(action)) {
                        layout.removeView(lastOverlay);
                        if (mCameraView != null) {
                            mCameraView.stop();
                            layout.removeView(mCameraView);
                        }
                        // Rebuilt from the same arguments on the UI thread.
                        mFaceParameters = new FaceParameters(args.getInt(0), args.getInt(1), args.getInt(2), args.getInt(3), args.getInt(4), args.getInt(5));
                        // Without camera permission the camera starts later, in
                        // onRequestPermissionResult.
                        if (!FaceUtils.hasCameraPermission(DaonIdentityXFacePlugin.this)) {
                            FaceUtils.requestPermissions(DaonIdentityXFacePlugin.this, 0);
                        } else {
                            initializeCamera();
                        }
                    } else if ("destroy_camera".equals(action)) {
                        removeCamera(callbackContext);
                    } else if ("take_photo".equals(action) || "retake_photo".equals(action)) {
                        // take_photo and retake_photo share one path; takePhoto decides from the
                        // camera state whether to capture or to restart.
                        takePhoto(callbackContext);
                    } else if ("set_overlay".equals(action)) {
                        setOverlay(args.getBoolean(0), callbackContext);
                    } else if ("set_quality_threshold".equals(action)) {
                        // isQualityImage reads the quality threshold on every frame, so this
                        // change takes effect in the running session.
                        setQualityThreshold((float) args.getDouble(0), callbackContext);
                    } else if ("set_blink_threshold".equals(action)) {
                        setBlinkThreshold((float) args.getDouble(0), callbackContext);
                    } else if ("set_hmd_threshold".equals(action)) {
                        setHMDThreshold((float) args.getDouble(0), callbackContext);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error(FaceCodes.ERROR);
                }
            }
        });
        return true;
    }

    private void initializeCamera() {
        // The view is started, laid out and added, and the frame callback is attached last, after
        // the overlay.
        mCameraView = new CameraView(cordova.getActivity());

        mCameraView.start();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mFaceParameters.getWidth(), mFaceParameters.getHeight());
        if (IGNORE_GRAVITY == mFaceParameters.getGravity()) {
            params.setMargins(mFaceParameters.getMarginLeft(), mFaceParameters.getMarginTop(), 0, 0);
        } else {
            params.gravity = mFaceParameters.getGravity();
        }
        mCameraView.setLayoutParams(params);

        // Removing any shown still uncovers the new preview; the overlay is added after the camera
        // view so it draws above it.
        layout.removeView(photo);
        layout.addView(mCameraView);
        setOverlay(true, null);

        setPreviewFrameCapture(true);
    }

    private void removeCamera(CallbackContext callbackContext) {
        try {
            if (layout != null) {
                // This throws a NullPointerException when no SDK instance was created, which ends
                // in ERROR_REMOVE. The fields keep their references, so a later take_photo still
                // sees the stopped camera view.
                mDaonFaceSDK.stop();
                if (photo != null) {
                    layout.removeView(photo);
                }
                if (mCameraView != null) {
                    mCameraView.stop();
                    layout.removeView(mCameraView);
                }
                if (overlay != null) {
                    layout.removeView(overlay);
                }
                callbackContext.success(FaceCodes.SUCCESS_REMOVE);
            } else {
                // layout is null when initialize has not run or when the web view had no parent.
                callbackContext.error(FaceCodes.NOT_INITIALIZED);
            }
        } catch (Exception e) {
            callbackContext.error(FaceCodes.ERROR_REMOVE);
        }
    }

    private void setHMDThreshold(float threshold, CallbackContext callbackContext) {
        if (mFaceConfig == null) {
            mFaceConfig = new FaceConfig();
        }
        mFaceConfig.setHmdThreshold(threshold);
        if (callbackContext != null) {
            callbackContext.success(FaceCodes.SUCCESS_ADD);
        }
    }


    private void setBlinkThreshold(float threshold, CallbackContext callbackContext) {
        if (mFaceConfig == null) {
            mFaceConfig = new FaceConfig();
        }
        mFaceConfig.setBlinkThreshold(threshold);
        if (callbackContext != null) {
            callbackContext.success(FaceCodes.SUCCESS_ADD);
        }
    }

    private void setQualityThreshold(float threshold, CallbackContext callbackContext) {
        if (mFaceConfig == null) {
            mFaceConfig = new FaceConfig();
        }
        mFaceConfig.setQualityThreshold(threshold);
        if (callbackContext != null) {
            callbackContext.success(FaceCodes.SUCCESS_ADD);
        }
    }

    private void setOverlay(boolean visibility, CallbackContext callbackContext) {
        if (overlay != null) {
            if (visibility) {
                // Removed first, so that showing an overlay already shown answers too.
                layout.removeView(overlay);
                layout.addView(overlay);
                if (callbackContext != null) {
                    callbackContext.success(FaceCodes.SUCCESS_ADD);
                }
            } else {
                layout.removeView(overlay);
                if (callbackContext != null) {
                    callbackContext.success(FaceCodes.SUCCESS_REMOVE);
                }
            }
        } else {
            if (!visibility) {
                if (callbackContext != null) {
                    callbackContext.error(FaceCodes.NOT_INITIALIZED);
                }
            } else {
                // The overlay image is looked up by name as mipmap/preview_overlay in the app's
                // package. getIdentifier returns 0 when it is absent, and then no view is built
                // and no reply is sent.
                int res = cordova.getActivity().getApplicationContext().getResources().getIdentifier(cordova.getActivity().getPackageName() + ":mipmap/preview_overlay", null, null);
                if (res > 0) {
                    overlay = new ImageView(cordova.getActivity());

                    // Sized and placed like the camera view, so the overlay lines up with the
                    // preview.
                    FrameLayout.LayoutParams faceCaptureOverlayLayoutParams = new FrameLayout.LayoutParams(mFaceParameters.getWidth(), mFaceParameters.getHeight());
                    if (IGNORE_GRAVITY == mFaceParameters.getGravity()) {
                        faceCaptureOverlayLayoutParams.setMargins(mFaceParameters.getMarginLeft(), mFaceParameters.getMarginTop(), 0, 0);
                    } else {
                        faceCaptureOverlayLayoutParams.gravity = mFaceParameters.getGravity();
                    }
                    overlay.setLayoutParams(faceCaptureOverlayLayoutParams);
                    overlay.setBackgroundResource(res);
                    layout.addView(overlay);
                    if (callbackContext != null) {
                        callbackContext.success(FaceCodes.SUCCESS_ADD);
                    }
                }
            }
        }
    }

    private void takePhoto(CallbackContext callbackContext) {
        // A stopped camera means a still is on screen, so this call restarts capture. overlay is
        // cleared so that setOverlay builds a fresh one, and initializeCamera removes the still
        // and reattaches the frame callback.
        if (mCameraView.isStopped()) {
            try {
                layout.removeView(overlay);
                layout.removeView(mCameraView);
                overlay = null;
                initializeCamera();
                callbackContext.success(FaceCodes.SUCCESS_RETAKE);
            } catch (Exception e) {
                callbackContext.error(FaceCodes.ERROR_RETAKE);
            }
        } else {
            if (mCameraView != null) {
                mCameraView.stop();
            }
            // The photo comes from the last frame that onFaceDetected stored, not from a new
            // frame. It goes to captureContext, which execute set to this same call.
            Bitmap bmp = FaceUtils.getPortraitImage(mImageYUV, mCameraView.getOrientation());

            if (bmp != null) {
                setPreviewImage(bmp);

                captureContext.success(FaceUtils.encodeToBase64(bmp, Bitmap.CompressFormat.JPEG, 100));
            } else {

                captureContext.error(FaceCodes.OUT_OF_MEMORY_ERROR);
            }
        }
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // Any single denied permission sends 4005 once on the feedback context and stops checking;
        // all granted starts the camera.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                setCallback(PluginResult.Status.ERROR, FaceCodes.CAMERA_PERMISSION_DENIED);
                return;
            }
        }
        initializeCamera();
    }
}
