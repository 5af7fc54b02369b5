/*
 * Enrolls one face template, keeps it in secure storage under a fixed file name, and scores later
 * camera frames or bitmaps against it. The constructor loads any stored template and starts
 * recognizer initialization on its own thread. Enrollment and bitmap recognition each run on a new
 * thread, wait through awaitInitialization, and post their Bundle to the main thread. Camera
 * frames go through the inherited queue: the worker thread calls processFrame to convert, rotate
 * and match each frame, then isResultAccepted filters the scores against lastScore before any
 * listener sees them.
 */
package com.qualevik.sdk.face.module.analyzer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cognitec.jfrsdk.EnrollmentProcessor;
import com.qualevik.sdk.crypto.SecureStorage;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.face.BitmapTools;
import com.qualevik.sdk.face.EnrollResult;
import com.qualevik.sdk.face.R;
import com.qualevik.sdk.face.YUV;
import com.qualevik.sdk.face.module.AbstractFrameModule;
import com.qualevik.sdk.face.module.FaceEnrollmentModule;
import com.qualevik.sdk.face.rec.Cognitec;

/**
 * Face recognition and enrollment module backed by com.qualevik.sdk.face.rec.Cognitec.
 * Enrollment templates are persisted in secure storage.
 * If the Cognitec class is not available, a dialog reports the missing module.
 */
public class CognitecRecognizer extends AbstractFrameModule implements FaceEnrollmentModule {
    /**
     * Stays null when the class lookup fails; every use either checks for null or depends on
     * initialized, which can then never become true.
     */
    private Cognitec recognizer;
    private Context context;
    /**
     * Applied by BitmapTools.rotate to frames before enrollment or matching, and also passed to
     * match.
     */
    private int rotation;
    private SecureStorage storage;
    private Object scoreLock = new Object();
    /**
     * Score last seen by isResultAccepted; recognizeFrame resets it to zero before each submit.
     */
    private float lastScore = 0;
    /**
     * initialized turns true only if the background initialize call succeeds; initFinished turns
     * true once that attempt ends either way, and initLock guards it for the wait/notify
     * handshake.
     */
    private boolean initialized = false;
    private boolean initFinished = false;
    private final Object initLock = new Object();

    public CognitecRecognizer(Context context, SecureStorage storageToUse, int rotation) {
        this.context = context;
        this.rotation = rotation;
        this.storage = storageToUse;

        // With no storage given, the factory instance for this context is used.
        if (this.storage == null) {
            this.storage = SecureStorageFactory.getStorageInstance(context);
        }

        // The stored template is enrolled before initialization starts, so isEnrolled can be true
        // while initialized is still false.
        if(isCognitecAvailable()) {
            recognizer = new Cognitec();
            enrollStoredTemplate();
            initializeAsync();
        } else {
            showModuleMissingDialog(context);
        }
    }

    @Override
    public void analyzeFrame(YUV frame, ResultListener listener) {
        if(initialized && isEnrolled()) {
            // The queue holds at most 2 frames and only every 10th call offers one (counter values
            // 0, 10, 20…); offers made while the queue is full are dropped.
            enqueue(frame, 2, 10, listener);
        }
    }

    @Override
    public void analyzeBitmap(final Bitmap bitmap, final ResultListener listener) {
        if(initialized && isEnrolled()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bundle result = recognizeFromBitmap(bitmap);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(getModuleName(), result, new YUV(bitmap));
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public void setImageSize(int width, int height) {
        if (recognizer != null) {
            // Limits come from the shorter side: 1280x720 gives 15/720 ≈ 0.021 and 420/720 ≈
            // 0.583, so eye distances between 15 and 420 pixels of that side are allowed.
            if(width > height) {
                recognizer.setMinRelativeEyeDistance(15f / height);
                recognizer.setMaxRelativeEyeDistance(420f / height);
            } else {
                recognizer.setMinRelativeEyeDistance(15f / width);
                recognizer.setMaxRelativeEyeDistance(420f / width);
            }
        }
    }

    public boolean isCognitecAvailable() {
        boolean result = false;
        // A ClassNotFoundException is swallowed, leaving the result false.
        try {
            Class.forName("com.qualevik.sdk.face.rec.Cognitec");
            result = true;
        } catch (ClassNotFoundException e) {}
        return result;
    }

    private void initializeAsync() {
        if(!initialized) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (recognizer != null) {
                        initialized = recognizer.initialize(context);
                    }
                    if (!initialized) {
                        // The dialog posts itself to the main thread, so calling it from this
                        // background thread is fine.
                        showInitFailureDialog();
                    }
                    // Set under initLock after initialized has been written, so a waiter woken by
                    // notifyAll finds the final outcome.
                    synchronized(initLock) {
                        initFinished = true;
                        initLock.notifyAll();
                    }
                }
            }).start();
        }
    }

    private void showInitFailureDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.recognizer_initialize_failed_message)
                        .setTitle(R.string.recognizer_initialize_failed);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    private void enrollStoredTemplate() {
        try {
            if (recognizer != null) {
                // Any exception from reading or enrolling is swallowed, so a missing or unreadable
                // template leaves the recognizer without an enrollment.
                recognizer.enroll(storage.read("face-template.enc"));
            }
        } catch (Exception e) {}
    }

    private synchronized boolean isInitialized() {
        return initialized;
    }

    /** Waits up to 30 seconds for the background initialization to finish. */
    public void awaitInitialization() throws InterruptedException {
        // Once initialization has succeeded this returns at once; after a failure it still enters
        // the lock but skips the wait because initFinished is set. A 30-second timeout returns
        // silently, so callers must recheck initialized.
        if(!initialized) {
            synchronized(initLock) {
                // Returns at once when initialization has finished, else when the init thread
                // notifies, or else after 30000 ms.
                if (!initFinished) {
                    initLock.wait(30000L);
                }
            }
        }
    }

    /** Convenience method; equivalent to calling Cognitec.isEnrolled(). */
    @Override
    public boolean isEnrolled() {
        return recognizer != null && recognizer.isEnrolled();
    }

    /** Whether an enrollment template exists in secure storage. */
    public static boolean hasStoredTemplate(Context context) {
        return SecureStorageFactory.getStorageInstance(context).exists("face-template.enc");
    }

    @Override
    public boolean isReady() {
        return isInitialized();
    }

    @Override
    public void enrollFrame(YUV frame, EnrollCallback callback) {
        // Conversion and rotation happen on the caller's thread; only template extraction and
        // storage run on the new thread.
        Bitmap sourceBitmap = frame.toBitmap();
        Bitmap rotated = BitmapTools.rotate(sourceBitmap, rotation);
        enrollBitmap(rotated, callback);
    }

    @Override
    public void enrollBitmap(final Bitmap bitmap, final EnrollCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                enrollFromBitmap(bitmap, callback);
            }
        }).start();
    }

    // Error codes: -1 no face, -2 multiple faces, -3 eyes not found, -4 poor sample quality
    private void enrollFromBitmap(final Bitmap bitmap, final EnrollCallback callback) {
        // The bundle stays empty when initialization failed, no template came back, or an unlisted
        // exception occurred; the callback receives it anyway.
        final Bundle result = new Bundle();
        try {
            awaitInitialization();
            if(initialized) {
                byte[] template = recognizer.getEnrollTemplate(bitmap);
                if (template != null) {
                    // The template is written to storage before it is enrolled, so a failed write
                    // skips enrollment and leaves the bundle without RESULT_ENROLLED.
                    storage.write("face-template.enc", template);
                    recognizer.enroll(template);
                    result.putBoolean(EnrollResult.RESULT_ENROLLED, true);
                }
            }
        } catch (EnrollmentProcessor.BothEyesNotFound e) {
            result.putInt(EnrollResult.RESULT_ERROR, EnrollResult.ERROR_EYES_NOT_FOUND);
        } catch (EnrollmentProcessor.RightEyeNotFound e) {
            result.putInt(EnrollResult.RESULT_ERROR, EnrollResult.ERROR_EYES_NOT_FOUND);
        } catch (EnrollmentProcessor.LeftEyeNotFound e) {
            result.putInt(EnrollResult.RESULT_ERROR, EnrollResult.ERROR_EYES_NOT_FOUND);
        } catch (EnrollmentProcessor.BadSampleQuality e) {
            result.putInt(EnrollResult.RESULT_ERROR, EnrollResult.ERROR_BAD_QUALITY);
        } catch (EnrollmentProcessor.MultipleFacesFound e) {
            result.putInt(EnrollResult.RESULT_ERROR, EnrollResult.ERROR_MULTIPE_FACES);
        } catch (EnrollmentProcessor.NoFaceFound e) {
            result.putInt(EnrollResult.RESULT_ERROR, EnrollResult.ERROR_FACE_NOT_FOUND);
        } catch (Exception e) {}

        // Posted on every path, success or error, so each enrollBitmap call yields exactly one
        // callback on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result, new YUV(bitmap));
            }
        });
    }

    @Override
    public void recognizeFrame(YUV frame, final RecognitionCallback callback) {
        try {
            // Clearing the previous score lets the first new score that differs by more than 0.01
            // from zero pass isResultAccepted.
            lastScore = 0;
            // The wrapper drops the module name and forwards only the bundle and frame to the
            // recognition callback.
            submit(frame, new ResultListener() {
                @Override
                public void onResult(String moduleName, Bundle result, YUV frame) {
                    callback.onResult(result, frame);
                }
            });
        } catch (Exception e) {}
    }

    @Override
    public void recognizeBitmap(final Bitmap bitmap, final RecognitionCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bundle result = recognizeFromBitmap(bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result, new YUV(bitmap));
                    }
                });
            }
        }).start();
    }

    private Bundle recognizeFromFrame(YUV frame) {
        Bitmap sourceBitmap = frame.toBitmap();
        Bitmap rotated = BitmapTools.rotate(sourceBitmap, rotation);
        return recognizeFromBitmap(rotated);
    }

    private Bundle recognizeFromBitmap(Bitmap bitmap) {
        final Bundle result = new Bundle();
        // When nothing is enrolled an empty Bundle is returned; isResultAccepted then reads its
        // score as 0 and accepts it.
        if (isEnrolled()) {
            try {
                awaitInitialization();
                if(initialized) {
                    result.putFloat("result.face.recognition.score", recognizer.match(bitmap, rotation).score);
                }
            } catch (Exception e) {
                result.putFloat("result.face.recognition.score", 0f);
            }
        }
        return result;
    }

    @Override
    public void clearEnrollment() {
        // Stopping first halts the worker and clears queued frames, so no queued frame is matched
        // while the enrollment is being removed.
        stop();
        context.deleteFile("face-template.enc");
        if (recognizer != null) {
            recognizer.enroll(null);
        }
    }

    @Override
    public String getModuleName() {
        return "Recognizer";
    }

    @Override
    public void onResultDelivered(Bundle result) {
    }

    @Override
    public Bundle processFrame(YUV frame) {
        // Runs on the queue's worker thread, so the conversion, rotation and match here happen off
        // the main thread.
        return recognizeFromFrame(frame);
    }

    /** Accepts a zero score or one that differs noticeably from the previous score. */
    @Override
    public boolean isResultAccepted(Bundle result) {
        float score = result.getFloat("result.face.recognition.score");
        // With lastScore 0.50, a new score of 0.505 (difference 0.005) is rejected while 0.52 is
        // accepted; lastScore is updated in both cases, so slow drift can stay below the threshold
        // at every step.
        boolean isProgress = (score == 0) || (Math.abs(score - lastScore) > 0.01f);
        synchronized(scoreLock) {
            lastScore = score;
        }
        return isProgress;
    }
}
