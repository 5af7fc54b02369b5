package com.qualevik.sdk.face;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.qualevik.sdk.face.engine.FaceEngine;
import com.qualevik.sdk.face.hmd.HeadMovementDetection;
import com.qualevik.sdk.face.hmd.HmdDefinitions;
import com.qualevik.sdk.face.hmd.HmdLivenessListener;

/**
 * Analyses camera frames: the face and its quality figures, whether the device is upright, and
 * the blink, shake and nod gestures, as the options ask.
 */
public class DaonFace implements SensorEventListener, HmdLivenessListener {

    public static final int OPTION_QUALITY = 1;
    public static final int OPTION_DEVICE_POSITION = 2;
    public static final int OPTION_LIVENESS_BLINK = 4;
    public static final int OPTION_LIVENESS_HMD = 8;

    public interface AnalysisCallback {
        void onAnalysisResult(YUV yuv, Result result);
    }

    private final int options;
    private SensorManager sensorManager = null;
    private HeadMovementDetection hmd = null;
    private boolean hmdStarted = false;
    private float blinkThreshold = 0.5f;
    private boolean eyesClosed = false;
    private volatile boolean upright = true;
    private volatile boolean shake = false;
    private volatile boolean nod = false;

    public DaonFace(Context context, int options) {
        this.options = options;
        if ((options & OPTION_DEVICE_POSITION) != 0) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
        if ((options & OPTION_LIVENESS_HMD) != 0) {
            hmd = new HeadMovementDetection();
            hmd.setListener(this);
            hmd.initialise(context);
        }
    }

    public int getOptions() {
        return options;
    }

    /**
     * Takes "blink.settings.threshold"; with head movement detection, every HmdDefinitions setting.
     */
    public void setConfiguration(Bundle config) {
        blinkThreshold = config.getFloat("blink.settings.threshold", blinkThreshold);
        if (hmd != null) {
            hmd.setConfig(config);
        }
    }

    /**
     * Analyses one NV21 frame of the running CameraView's preview and answers at once. The bytes
     * are copied, so the caller may hand the buffer back to the camera.
     */
    public void analyze(byte[] nv21, AnalysisCallback callback) {
        CameraView view = CameraView.active;
        byte[] frame = nv21.clone();
        if (hmd != null) {
            if (!hmdStarted) {
                hmd.start(view.previewWidth, view.previewHeight, view.getOrientation(), view.isFrontFacing() ? 1 : 0);
                hmdStarted = true;
            }
            hmd.processImage(frame);
        }
        FaceEngine figures = FaceEngine.analyze(frame, view.previewWidth, view.previewHeight);
        boolean blink = false, shaken = false, nodded = false;
        if (figures.faceFound) {
            if ((options & OPTION_LIVENESS_BLINK) != 0) {
                // A blink ends on the frame where the eyes open again.
                if (figures.eyesOpenConfidence < blinkThreshold) {
                    eyesClosed = true;
                } else if (eyesClosed) {
                    eyesClosed = false;
                    blink = true;
                }
            }
            shaken = shake;
            nodded = nod;
            shake = false;
            nod = false;
        }
        Result result = new Result(figures, upright, new Result.LivenessResult(blink, shaken, nodded));
        callback.onAnalysisResult(new YUV(frame, view.previewWidth, view.previewHeight), result);
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if (hmd != null) {
            hmd.stop();
            hmd.destroy();
            hmd = null;
        }
    }

    /**
     * Upright while gravity pulls more along the screen's height than through the screen.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        upright = event.values[1] > Math.abs(event.values[2]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Runs on the head movement thread; the next frame with a face reports the movement.
     */
    @Override
    public void onLivenessUpdate(Bundle result) {
        if (result.getBoolean(HmdDefinitions.R_LIVE_MOTION_DETECTED, false)) {
            int type = result.getInt(HmdDefinitions.R_MOTION_TYPE);
            shake |= type == HmdDefinitions.MotionTypeShake;
            nod |= type == HmdDefinitions.MotionTypeNod;
        }
    }
}
