/*
 * Opens a camera, sets its previews to NV21, shows them on this view's surface and feeds frames to
 * a buffer-based preview callback. The callback and buffer methods do nothing while no camera is
 * open, so start must come first; stop releases the camera and turns them back into no-ops. start
 * also records the preview size and sets the static active field, from which the frame analyser
 * reads the size, orientation and facing of incoming frames.
 */
package com.qualevik.sdk.face;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the preview of the front camera, or of the first camera when there is no front one, and
 * hands its NV21 frames to a preview callback.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    /** The view whose camera was started last: DaonFace reads its frames' size from it. */
    static CameraView active = null;

    private Camera camera = null;
    private int cameraId = 0;
    private Camera.CameraInfo info = new Camera.CameraInfo();
    int previewWidth;
    int previewHeight;

    public CameraView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void start() {
        // Walks the ids from the highest down and stops at the first front camera; with cameras 0
        // back and 1 front it picks 1. With no front camera, cameraId ends at 0, the last id
        // tried. With no cameras at all, the loop never runs and cameraId keeps its earlier value.
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            cameraId = i;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                break;
            }
        }
        Camera.getCameraInfo(cameraId, info);
        camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        // The size is read back after the format is set, because the camera's own preview size is
        // kept; frame buffers are sized from it.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        // If the surface already exists, surfaceCreated ran earlier while camera was null and did
        // nothing, so the display is attached here before the preview starts.
        if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
            surfaceCreated(getHolder());
        }
        camera.startPreview();
        active = this;
    }

    public void stop() {
        if (camera != null) {
            // The callback is detached before the preview stops and the camera is released.
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public boolean isStopped() {
        return camera == null;
    }

    boolean isFrontFacing() {
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * The clockwise rotation that turns a frame upright.
     */
    public int getOrientation() {
        return info.orientation;
    }

    /**
     * A null callback detaches the current one.
     */
    public void setPreviewFrameCallbackWithBuffer(Camera.PreviewCallback callback) {
        if (camera != null) {
            if (callback != null) {
                // Queues one buffer sized for an NV21 frame at 12 bits per pixel, so 640 x 480
                // gives 460800 bytes. Frames with buffers are delivered only while a buffer is
                // queued, so each buffer must come back through addPreviewFrameBuffer.
                camera.addCallbackBuffer(new byte[previewWidth * previewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8]);
            }
            camera.setPreviewCallbackWithBuffer(callback);
        }
    }

    public void addPreviewFrameBuffer(byte[] buffer) {
        if (camera != null) {
            camera.addCallbackBuffer(buffer);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // This runs from the holder or from start; while no camera is open it does nothing.
            if (camera != null) {
                camera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            Log.e("CameraView", "Preview display: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
