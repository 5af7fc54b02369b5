package com.qualevik.sdk.face;

import com.qualevik.sdk.face.engine.FaceEngine;

/**
 * The quality figures of the face in a frame. Confidences run from 0 to 1, the eye distance is in
 * pixels, the pose angle in degrees and exposure, sharpness and grayscale density in luminance
 * steps (0 to 255).
 */
public class QualityResult {

    private final FaceEngine figures;

    QualityResult(FaceEngine figures) {
        this.figures = figures;
    }

    public float getGlobalScore() {
        return figures.globalScore;
    }

    public float getEyeDistance() {
        return figures.eyeDistance;
    }

    public float getUniformLightingConfidence() {
        return figures.uniformLightingConfidence;
    }

    public float getExposure() {
        return figures.exposure;
    }

    public float getPoseAngle() {
        return figures.poseAngle;
    }

    public float getFaceFrontalConfidence() {
        return figures.faceFrontalConfidence;
    }

    public float getSharpness() {
        return figures.sharpness;
    }

    public float getFaceFoundConfidence() {
        return figures.faceFoundConfidence;
    }

    public float getEyesFoundConfidence() {
        return figures.eyesFoundConfidence;
    }

    public float getEyesOpenConfidence() {
        return figures.eyesOpenConfidence;
    }

    public float getGrayscaleDensity() {
        return figures.grayscaleDensity;
    }
}
