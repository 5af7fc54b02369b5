/*
 * Turns each face-analysis callback into calls to the subclass hooks. Frames without a face go to
 * onFaceNotDetected, and frames the subclass judges poor get a reason code from getReason. Good
 * frames showing a blink, shake or nod may report a movement with the best buffered frame. Other
 * good frames are scored into scoreBuffer and passed to onGoodQualityImage. Every frame with a
 * face then also reaches onFaceDetected. The three static flags are shared by all instances, so
 * each movement is reported once until a still, good frame clears them.
 */
import android.graphics.Rect;

import com.qualevik.sdk.face.DaonFace;
import com.qualevik.sdk.face.QualityResult;
import com.qualevik.sdk.face.Result;
import com.qualevik.sdk.face.ScoreBuffer;
import com.qualevik.sdk.face.YUV;

/**
 * Base callback handler for processing the face analysis result.
 */
public abstract class FaceAnalysisHandler implements DaonFace.AnalysisCallback {

    /**
     * Static, so shared by every handler instance; set when a movement is reported and cleared
     * only by a good frame with no blink, shake or nod, so a blink spanning many frames yields one
     * report.
     */
    private static boolean isBlink = false;
    private static boolean isShake = false;
    private static boolean isNod = false;

    /**
     * Holds good, still frames with their getQualityScore values; getBest supplies the frame sent
     * to onMovementDetected, and the code falls back to the current frame when it returns null.
     */
    private ScoreBuffer<YUV> scoreBuffer;

    /**
     * Its role is compared with VERIFY_SHAKE and VERIFY_NOD on each shake or nod frame;
     * setFaceParameters can replace it between frames.
     */
    private FaceParameters mFaceParameters;

    /**
     * Constructor
     *
     * @param faceParameters {@link FaceParameters}
     */
    public FaceAnalysisHandler(FaceParameters faceParameters) {

        this.scoreBuffer = new ScoreBuffer<YUV>(20, 2000L);
        mFaceParameters = faceParameters;
    }

    /**
     * Checks run in a fixed order and the first failure wins: with the device upright, lighting
     * 0.7, exposure 50, pose 5, frontal 0.9 and eye distance 80, the result is FACE_MOVE_CLOSER
     * even if sharpness is also low. If no check fails, FACE_DEFAULT_ERROR is returned.
     */
    protected int getReason(Result result) {
        return !result.isDeviceUpright() ? FaceCodes.FACE_DEVICE_UPRIGHT
                : (result.getQualityResult().getUniformLightingConfidence() < 0.5f) ? FaceCodes.FACE_IMPROVE_LIGHT
                : (result.getQualityResult().getExposure() < 20) ? FaceCodes.FACE_IMAGE_TOO_DARK
                : !(result.getQualityResult().getPoseAngle() >= -15 && result.getQualityResult().getPoseAngle() <= 15) || (result.getQualityResult().getFaceFrontalConfidence() < 0.5f) ? FaceCodes.FACE_TOWARDS_TO_CAMERA
                : (result.getQualityResult().getEyeDistance() < 90) ? FaceCodes.FACE_MOVE_CLOSER
                : (result.getQualityResult().getEyeDistance() > 200) ? FaceCodes.FACE_TOO_CLOSE
                : (result.getQualityResult().getSharpness() < 20) ? FaceCodes.FACE_BLURRED
                : (result.getQualityResult().getFaceFoundConfidence() < 0.6f) ? FaceCodes.FACE_NOT_DETECTED
                : (result.getQualityResult().getEyesFoundConfidence() < 0.4f) ? FaceCodes.FACE_EYES_FOUND_CONFIDENCE
                : (result.getQualityResult().getEyesOpenConfidence() < 0.6f) ? FaceCodes.FACE_EYES_OPEN_CONFIDENCE
                : (result.getQualityResult().getGrayscaleDensity() < 63) ? FaceCodes.FACE_GRAYSCALE_DENSITY :
                FaceCodes.FACE_DEFAULT_ERROR;
    }

    /**
     * Eye confidences multiply, then the global score is added: eyes found 0.9, open 0.8 and
     * global 0.5 give 0.72 + 0.5 = 1.22.
     */
    protected float getQualityScore(QualityResult qualityResult) {
        return qualityResult.getEyesFoundConfidence() * qualityResult.getEyesOpenConfidence() + qualityResult.getGlobalScore();
    }

    /**
     * Handle the image and results of image analysis.
     *
     * @param yuv The image to analyze, must not be {@code null}
     * @param result The result of the analysis
     */
    @Override
    public void onAnalysisResult(YUV yuv, Result result) {
        if (result.isFaceFound()){

            // Only the subclass decides quality; getReason just picks a code to explain a
            // rejection and never changes the branch.
            boolean isQuality = isQualityImage(result);
            if (!isQuality) {
                onPoorQualityImage(getReason(result));
            } else {
                // Blink is tested first, so a frame flagged for both blink and shake counts only
                // as a blink.
                if (result.getLivenessResult().isBlink()) {
                    // Report the best buffered image once per blink
                    if (!isBlink) {
                        isBlink = true;
                        YUV best = scoreBuffer.getBest();
                        if (best == null) {
                            best = yuv;
                        }
                        onMovementDetected(best);
                    }
                } else if (result.getLivenessResult().isShake()) {
                    // In any other role, a shake frame is neither reported nor buffered, because
                    // the else branch is not reached.
                    if (mFaceParameters.getRole() == FaceParameters.FaceRoleEnum.VERIFY_SHAKE.getValue() && !isShake) {
                        isShake = true;
                        YUV best = scoreBuffer.getBest();
                        if (best == null) {
                            best = yuv;
                        }
                        onMovementDetected(best);
                    }
                } else if (result.getLivenessResult().isNod()) {
                    if (mFaceParameters.getRole() == FaceParameters.FaceRoleEnum.VERIFY_NOD.getValue() && !isNod) {
                        isNod = true;
                        YUV best = scoreBuffer.getBest();
                        if (best == null) {
                            best = yuv;
                        }
                        onMovementDetected(best);
                    }
                } else {
                    // Clearing the flags here re-arms movement reporting, so only a still, good
                    // frame between two movements lets the second one be reported.
                    isBlink = false;
                    isShake = false;
                    isNod = false;
                    scoreBuffer.add(yuv, getQualityScore(result.getQualityResult()));

                    onGoodQualityImage(yuv);
                }
            }
            // Runs for every frame with a face, after the quality or movement hook, with the
            // quality verdict.
            onFaceDetected(yuv, result.getRecognitionResult().getFacePosition(), isQuality);
        }
        else
        {
            onFaceNotDetected();
        }
    }

    public void setFaceParameters(FaceParameters aFaceParameters)
    {
        mFaceParameters = aFaceParameters;
    }

    /**
     * Decides which branch each face frame takes in onAnalysisResult.
     */
    public abstract boolean isQualityImage(Result result);

    public abstract void onFaceDetected(YUV yuv, Rect facePosition, boolean isQuality);

    public abstract void onFaceNotDetected();

    public abstract void onGoodQualityImage(YUV yuv);

    public abstract void onMovementDetected(YUV yuv);

    /**
     * Receives a FaceCodes value chosen by getReason.
     */
    public abstract void onPoorQualityImage(int reason);
}
