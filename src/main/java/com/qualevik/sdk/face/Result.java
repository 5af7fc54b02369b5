/*
 * Wraps one frame's engine figures, the device's upright flag and the gestures found, and gives
 * them out as face-found, quality, liveness and face-position views. Each call to getQualityResult
 * or getRecognitionResult builds a new object over the same figures.
 */
package com.qualevik.sdk.face;

import android.graphics.Rect;

import com.qualevik.sdk.face.engine.FaceEngine;

/**
 * What DaonFace found in one frame.
 */
public class Result {

    private final FaceEngine figures;
    private final boolean deviceUpright;
    private final LivenessResult liveness;

    /**
     * Package-private, so results are built only inside this package.
     */
    Result(FaceEngine figures, boolean deviceUpright, LivenessResult liveness) {
        this.figures = figures;
        this.deviceUpright = deviceUpright;
        this.liveness = liveness;
    }

    public boolean isFaceFound() {
        return figures.faceFound;
    }

    public boolean isDeviceUpright() {
        return deviceUpright;
    }

    public QualityResult getQualityResult() {
        return new QualityResult(figures);
    }

    public LivenessResult getLivenessResult() {
        return liveness;
    }

    /**
     * The rectangle is the engine's face field passed by reference, and it is returned even when
     * isFaceFound is false.
     */
    public RecognitionResult getRecognitionResult() {
        return new RecognitionResult(figures.face);
    }

    /**
     * The gestures that this frame completes.
     */
    public static class LivenessResult {
        /**
         * Each flag is true only for the frame on which the analyser reports that gesture as
         * complete.
         */
        private final boolean blink, shake, nod;

        LivenessResult(boolean blink, boolean shake, boolean nod) {
            this.blink = blink;
            this.shake = shake;
            this.nod = nod;
        }

        public boolean isBlink() {
            return blink;
        }

        public boolean isShake() {
            return shake;
        }

        public boolean isNod() {
            return nod;
        }
    }

    /**
     * Where the face is in the frame.
     */
    public static class RecognitionResult {
        private final Rect facePosition;

        RecognitionResult(Rect facePosition) {
            this.facePosition = facePosition;
        }

        public Rect getFacePosition() {
            return facePosition;
        }
    }
}
