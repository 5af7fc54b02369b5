/**
 * Mutable holder of four analysis thresholds with getter and setter pairs and no validation, so
 * any value, including a negative one, is stored as given. The float thresholds start at 0 and the
 * eye distance at 90, the same minimum getReason uses before FACE_MOVE_CLOSER.
 */
public class FaceConfig {

    private float qualityThreshold = 0f;
    private float blinkThreshold = 0f;
    private float hmdThreshold = 0f;
    private int eyeDistanceThreshold = 90;

    public float getQualityThreshold() {
        return qualityThreshold;
    }

    public void setQualityThreshold(float qualityThreshold) {
        this.qualityThreshold = qualityThreshold;
    }

    public float getBlinkThreshold() {
        return blinkThreshold;
    }

    public void setBlinkThreshold(float blinkThreshold) {
        this.blinkThreshold = blinkThreshold;
    }

    public float getHmdThreshold() {
        return hmdThreshold;
    }

    public void setHmdThreshold(float hmdThreshold) {
        this.hmdThreshold = hmdThreshold;
    }

    public int getEyeDistanceThreshold() {
        return eyeDistanceThreshold;
    }

    public void setEyeDistanceThreshold(int eyeDistanceThreshold) {
        this.eyeDistanceThreshold = eyeDistanceThreshold;
    }
}
