/*
 * Holds one native face tracker for the process as a lazily made singleton, keeping its pointer in
 * nativeInstance, where 0 means none. Each instance method passes that pointer to its native
 * counterpart and returns false, null or nothing when it is 0. destroy frees it and clears the
 * singleton so the next getInstance builds a new tracker. The face-collection methods take their
 * own container handles and do not use the tracker pointer.
 */
package com.qualevik.sdk.face.hmd;

import android.content.Context;

public class TrackerWrapper {
    private static TrackerWrapper instance = null;
    private long nativeInstance = 0;

    /**
     * Returns the same object until destroy clears the static field.
     */
    public static TrackerWrapper getInstance() {
        if (instance == null) {
            instance = new TrackerWrapper();
        }
        return instance;
    }

    public void destroy() {
        if (nativeInstance != 0) {
            destroyNativeInstance(nativeInstance);
            nativeInstance = 0;
        }
        instance = null;
    }

    private TrackerWrapper() {
        if (nativeInstance != 0) {
            destroyNativeInstance(nativeInstance);
            nativeInstance = 0;
        }
        nativeInstance = createNativeInstance();
    }

    public boolean initialise(Context context, String configFilePath) {
        if (nativeInstance != 0) {
            return initialiseNative(nativeInstance, context, configFilePath);
        }
        return false;
    }

    /**
     * Returns null without a native tracker; otherwise HeadMovementDetection reads the first two
     * values as the processing width and height.
     */
    public int[] start(int frameWidth, int frameHeight, int cameraRotation, int flip, boolean useGrayScaleProcessing) {
        if (nativeInstance != 0) {
            return startNative(nativeInstance, frameWidth, frameHeight, cameraRotation, flip, useGrayScaleProcessing);
        }
        return null;
    }

    public void stop() {
        if (nativeInstance != 0) {
            stopNative(nativeInstance);
        }
    }

    public boolean isRunning() {
        if (nativeInstance != 0) {
            return isRunningNative(nativeInstance);
        }
        return false;
    }

    /**
     * Returns null without a native tracker; the results carry a face handle that is later freed
     * through releaseDaonFace.
     */
    public TrackerWrapperTrackingResults trackFrame(byte[] frame, long timestamp) {
        if (nativeInstance != 0) {
            return trackFrameNative(nativeInstance, frame, timestamp);
        }
        return null;
    }

    public void releaseDaonFace(long daonFaceHandle) {
        if (nativeInstance != 0) {
            freeDaonFace(nativeInstance, daonFaceHandle);
        }
    }


    public long createDaonFacesCollection(int width, int height) {
        return createDaonFaceCollectionNative(width, height);
    }

    public void addDaonFaceToCollection(long container, long daonFace) {
        addFaceToCollectionNative(container, daonFace);
    }

    public byte[] getDaonFacesCollectionBytes(long container) {
        return getDaonFaceCollectionBytesNative(container);
    }

    public void destroyDaonFacesCollection(long container) {
        destroyDaonFaceCollectionNative(container);
    }


    private native long createNativeInstance();

    private native void destroyNativeInstance(long instancePointer);

    private native boolean initialiseNative(long instancePointer, Context context, String dataFolder);

    private native int[] startNative(long instancePointer, int frameWidth, int frameHeight, int cameraRotation, int flip, boolean useGrayScaleProcessing);

    private native void stopNative(long instancePointer);

    private native boolean isRunningNative(long instancePointer);

    private native TrackerWrapperTrackingResults trackFrameNative(long instancePointer, byte[] frame, long timestamp);

    private native void freeDaonFace(long instancePointer, long daonFacePointer);


    private native long createDaonFaceCollectionNative(int width, int height);

    private native void addFaceToCollectionNative(long container, long daonFacePointer);

    private native byte[] getDaonFaceCollectionBytesNative(long container);

    private native void destroyDaonFaceCollectionNative(long container);

    private static native int nativeInit();

    static {
        // Both libraries load before nativeInit runs, once at class load and ahead of any instance
        // being created.
        System.loadLibrary("VisageVision");
        System.loadLibrary("TrackerWrapper-jni");

        nativeInit();
    }
}
