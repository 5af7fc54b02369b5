package com.qualevik.sdk.face.module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.qualevik.sdk.face.R;
import com.qualevik.sdk.face.YUV;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Common functionality for modules designed to analyse frames.
 * Queued frames are processed one at a time in a single background thread,
 * and accepted results are posted to the main thread.
 */
public abstract class AbstractFrameModule implements FaceModule {
    /**
     * Implementations are invoked on the main thread, because the worker posts each accepted
     * result through mainHandler.
     */
    public interface ResultListener {
        void onResult(String moduleName, Bundle result, YUV sourceFrame);
    }

    protected LinkedBlockingQueue<YUV> frameQueue;
    private FrameWorker worker = null;
    /**
     * This counter only advances while frame skipping is on, and it is not reset by reset(). A new
     * skip cycle can therefore start mid-count.
     */
    private int frameCounter = 0;

    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public synchronized void stop() {
        reset();
    }

    /**
     * Computes the result for a queued frame; called on the background worker thread.
     * <p>The default implementation returns no result.</p>
     */
    @Override
    public Bundle processFrame(YUV frame) {
        return null;
    }

    /**
     * Decides whether a result returned by {@code processFrame()} is delivered to the listener.
     * <p>The default implementation accepts every result.</p>
     */
    @Override
    public boolean isResultAccepted(Bundle result) {
        return true;
    }

    /**
     * Shows an alert on the main thread telling that this module could not be found.
     */
    @Override
    public void showModuleMissingDialog(final Context context) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.module_not_found, getModuleName()));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Enqueues the frame with an unbounded queue and without skipping frames.
     * @see #enqueue(YUV, int, int, AbstractFrameModule.ResultListener)
     */
    protected void submit(YUV frame, ResultListener listener) {
        enqueue(frame, 0, 0, listener);
    }

    /**
     * Offers the given frame to the queue consumed by this module's background thread,
     * starting that thread on first use.
     * @param maxNumberOfFrames capacity of the queue created on first use; frames offered while it is full are dropped.
     * Zero or less means no limit.
     * @param numberOfFramesToDrop when positive, only every n-th frame is queued.
     * Zero or less queues every frame.
     * @param listener receives processing results and the source frame
     */
    protected void enqueue(YUV frame, int maxNumberOfFrames, int numberOfFramesToDrop, ResultListener listener) {
        if (worker == null) {
            // Capacity is fixed here on first use. Later maxNumberOfFrames values are ignored
            // until reset() clears the worker.
            frameQueue = (maxNumberOfFrames > 0) ? new LinkedBlockingQueue<YUV>(maxNumberOfFrames) : new LinkedBlockingQueue<YUV>();
            // The worker keeps this listener, so listeners passed on later calls are ignored until
            // reset().
            worker = new FrameWorker(listener);
            worker.thread.start();
        }

        // With numberOfFramesToDrop = 10, counts 0, 10 and 20 are queued and the nine calls in
        // between are skipped.
        if ((numberOfFramesToDrop <= 0) || (frameCounter++ % numberOfFramesToDrop == 0)) {
            // offer() returns false on a full bounded queue, and the frame is then dropped without
            // blocking the caller.
            frameQueue.offer(frame);
        }
    }

    /**
     * Signals the background thread to stop and clears pending frames.
     */
    protected void reset() {
        if (worker != null) {
            // The flag is read between frames, and a worker blocked in take() is interrupted.
            worker.cancel();
            worker = null;
        }

        if (frameQueue != null) {
            frameQueue.clear();
        }
    }

    /**
     * The background worker started by {@code enqueue()}; runs {@code processFrame()} on each queued frame.
     */
    private class FrameWorker implements Runnable {
        private ResultListener listener;
        private volatile boolean stopped = false;
        private final Thread thread = new Thread(this);

        public FrameWorker(ResultListener listener) {
            this.listener = listener;
        }

        public void cancel() {
            stopped = true;
            thread.interrupt();
        }

        @Override
        public void run() {
            try {
                while (!stopped) {
                    // Blocks until a frame arrives; an interrupt ends the loop through the catch
                    // below.
                    final YUV frame = frameQueue.take();
                    final Bundle result = processFrame(frame);
                    // With the default methods a null result is accepted, so listeners may receive
                    // a null Bundle.
                    if (isResultAccepted(result)) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResult(getModuleName(), result, frame);
                            }
                        });
                    }
                }
            } catch (InterruptedException ie) {
                stopped = true;
            }
        }
    }

    /**
     * Analyses a camera frame and reports the result to the listener.
     * @param frame the YUV data source
     * @param listener receives processing results and the source frame
     */
    public abstract void analyzeFrame(YUV frame, ResultListener listener);

    /**
     * Analyses a bitmap and reports the result to the listener.
     * @param bitmap the bitmap to process
     * @param listener receives processing results and the source frame
     */
    public abstract void analyzeBitmap(Bitmap bitmap, ResultListener listener);
}
