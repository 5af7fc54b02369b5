/*
 * Stand-in for the native face tracker (libraries VisageVision and TrackerWrapper-jni), which
 * can't be had here: a Robolectric shadow that implements TrackerWrapper's native methods. A frame's
 * face is the one that the face analysis stand-in (FaceEngine) finds; its centre and time are kept
 * under a new face handle until freeDaonFace, for the head movement stand-in
 * (ShadowHmdLibWrapper) to follow.
 */
package com.qualevik.stubs;

import android.content.Context;

import com.qualevik.sdk.face.engine.FaceEngine;
import com.qualevik.sdk.face.hmd.TrackerWrapper;
import com.qualevik.sdk.face.hmd.TrackerWrapperTrackingResults;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(TrackerWrapper.class)
public class ShadowTrackerWrapper {

    /** Face handle to {centre x, centre y, time in milliseconds}. */
    static final Map<Long, double[]> faces = new ConcurrentHashMap<>();
    static final AtomicLong handles = new AtomicLong();

    private boolean initialised = false;
    private boolean running = false;
    private int width;
    private int height;
    private boolean tracking = false;
    private boolean lost = false;
    private long lastTime = -1;
    private double lastX;
    private double lastY;

    @Implementation
    protected static int nativeInit() {
        return 0;
    }

    @Implementation
    protected long createNativeInstance() {
        return handles.incrementAndGet();
    }

    @Implementation
    protected void destroyNativeInstance(long instancePointer) {
        initialised = false;
        running = false;
    }

    @Implementation
    protected boolean initialiseNative(long instancePointer, Context context, String dataFolder) {
        initialised = new File(dataFolder).isFile();
        return initialised;
    }

    @Implementation
    protected int[] startNative(long instancePointer, int frameWidth, int frameHeight, int cameraRotation, int flip, boolean useGrayScaleProcessing) {
        width = frameWidth;
        height = frameHeight;
        running = initialised;
        return new int[]{frameWidth, frameHeight};
    }

    @Implementation
    protected void stopNative(long instancePointer) {
        running = false;
    }

    @Implementation
    protected boolean isRunningNative(long instancePointer) {
        return running;
    }

    /**
     * Status 0 while finding a face, 10 while tracking it, 15 when it is found again after a loss;
     * the instability is how far the face moved since the last frame, in pixels.
     */
    @Implementation
    protected TrackerWrapperTrackingResults trackFrameNative(long instancePointer, byte[] frame, long timestamp) {
        TrackerWrapperTrackingResults result = new TrackerWrapperTrackingResults();
        result.timestamp = (int) timestamp;
        result.trackerFps = lastTime < 0 || timestamp <= lastTime ? 0 : 1000f / (timestamp - lastTime);
        lastTime = timestamp;
        FaceEngine face = FaceEngine.analyze(frame, width, height);
        if (!face.faceFound) {
            lost = tracking;
            tracking = false;
            return result;
        }
        double x = face.face.exactCenterX(), y = face.face.exactCenterY();
        result.trackerStatus = lost ? 15 : 10;
        result.trackerInstability = tracking ? (int) Math.hypot(x - lastX, y - lastY) : 0;
        tracking = true;
        lost = false;
        lastX = x;
        lastY = y;
        result.daonFaceHandle = handles.incrementAndGet();
        faces.put(result.daonFaceHandle, new double[]{x, y, timestamp});
        return result;
    }

    @Implementation
    protected void freeDaonFace(long instancePointer, long daonFacePointer) {
        faces.remove(daonFacePointer);
    }
}
