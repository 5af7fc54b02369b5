/*
 * Stand-in for the face recognition engine's enrollment failures (com.cognitec.jfrsdk), which
 * can't be had here; com.qualevik.sdk.face.rec.Cognitec throws them.
 */
package com.cognitec.jfrsdk;

/**
 * Why a face could not be enrolled.
 */
public class EnrollmentProcessor {

    public static class NoFaceFound extends Exception {
    }

    public static class MultipleFacesFound extends Exception {
    }

    public static class BadSampleQuality extends Exception {
    }

    public static class LeftEyeNotFound extends Exception {
    }

    public static class RightEyeNotFound extends Exception {
    }

    public static class BothEyesNotFound extends Exception {
    }
}
