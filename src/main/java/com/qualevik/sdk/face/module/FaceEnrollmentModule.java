package com.qualevik.sdk.face.module;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.qualevik.sdk.face.YUV;

/**
 * A face module that enrolls a face and then recognizes faces against it.
 */
public interface FaceEnrollmentModule extends FaceModule {

    /** Receives an enrollment result (see {@link com.qualevik.sdk.face.EnrollResult}). */
    interface EnrollCallback {
        void onResult(Bundle result, YUV frame);
    }

    /** Receives a recognition result ("result.face.recognition.score"). */
    interface RecognitionCallback {
        void onResult(Bundle result, YUV frame);
    }

    boolean isEnrolled();

    void enrollFrame(YUV frame, EnrollCallback callback);

    void enrollBitmap(Bitmap bitmap, EnrollCallback callback);

    void recognizeFrame(YUV frame, RecognitionCallback callback);

    void recognizeBitmap(Bitmap bitmap, RecognitionCallback callback);

    void clearEnrollment();
}
