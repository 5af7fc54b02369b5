/*
 * Stand-in for the face recognition engine, which can't be had here. A template is the face that
 * the face analysis stand-in (FaceEngine) finds in a bitmap, cut out along its box, shrunk to a
 * 16 x 16 grid of luminance and stretched to the full 0 to 255 range. match scores a bitmap by
 * how close its grid is to the enrolled one: 1 - the root mean square difference / 255, so 1
 * for the same face and lower as faces differ.
 */
package com.qualevik.sdk.face.rec;

import android.content.Context;
import android.graphics.Bitmap;

import com.cognitec.jfrsdk.EnrollmentProcessor;
import com.qualevik.sdk.face.YUV;
import com.qualevik.sdk.face.engine.FaceEngine;

/**
 * Enrolls one face and matches faces against it.
 */
public class Cognitec {

    private static final int GRID = 16;

    /** A match's outcome. */
    public static class MatchResult {
        public float score;
    }

    private byte[] template = null;
    private float minRelativeEyeDistance = 0f;
    private float maxRelativeEyeDistance = 1f;

    public boolean initialize(Context context) {
        return true;
    }

    public void setMinRelativeEyeDistance(float distance) {
        minRelativeEyeDistance = distance;
    }

    public void setMaxRelativeEyeDistance(float distance) {
        maxRelativeEyeDistance = distance;
    }

    /** A null template clears the enrollment. */
    public void enroll(byte[] template) {
        this.template = template;
    }

    public boolean isEnrolled() {
        return template != null;
    }

    public byte[] getEnrollTemplate(Bitmap bitmap) throws Exception {
        YUV frame = new YUV(bitmap);
        FaceEngine face = FaceEngine.analyze(frame.getData(), frame.getWidth(), frame.getHeight());
        if (!face.faceFound) {
            throw new EnrollmentProcessor.NoFaceFound();
        }
        if (face.faceCount > 1) {
            throw new EnrollmentProcessor.MultipleFacesFound();
        }
        if (face.eyesFound == 0) {
            throw new EnrollmentProcessor.BothEyesNotFound();
        }
        if (face.leftEyeX == 0) {
            throw new EnrollmentProcessor.LeftEyeNotFound();
        }
        if (face.rightEyeX == 0) {
            throw new EnrollmentProcessor.RightEyeNotFound();
        }
        float relative = face.eyeDistance / Math.min(frame.getWidth(), frame.getHeight());
        if (face.globalScore < 0.5f || relative < minRelativeEyeDistance || relative > maxRelativeEyeDistance) {
            throw new EnrollmentProcessor.BadSampleQuality();
        }
        return grid(frame, face);
    }

    public MatchResult match(Bitmap bitmap, int rotation) throws Exception {
        YUV frame = new YUV(bitmap);
        FaceEngine face = FaceEngine.analyze(frame.getData(), frame.getWidth(), frame.getHeight());
        MatchResult result = new MatchResult();
        if (face.faceFound && template != null) {
            byte[] probe = grid(frame, face);
            long squares = 0;
            for (int i = 0; i < probe.length; i++) {
                int difference = (probe[i] & 0xff) - (template[i] & 0xff);
                squares += difference * difference;
            }
            result.score = 1f - (float) Math.sqrt((double) squares / probe.length) / 255f;
        }
        return result;
    }

    private static byte[] grid(YUV frame, FaceEngine face) {
        int[] cells = new int[GRID * GRID];
        int min = Integer.MAX_VALUE, max = 0;
        for (int i = 0; i < cells.length; i++) {
            int x = face.face.left + (i % GRID * 2 + 1) * face.face.width() / (2 * GRID);
            int y = face.face.top + (i / GRID * 2 + 1) * face.face.height() / (2 * GRID);
            cells[i] = frame.getData()[y * frame.getWidth() + x] & 0xff;
            min = Math.min(min, cells[i]);
            max = Math.max(max, cells[i]);
        }
        byte[] grid = new byte[cells.length];
        for (int i = 0; i < cells.length; i++) {
            grid[i] = (byte) (max == min ? 0 : (cells[i] - min) * 255 / (max - min));
        }
        return grid;
    }
}
