/*
 * Stand-in for the face analysis engine behind DaonFace, which can't be had here. It reads a
 * frame's luminance (the Y plane that starts an NV21 frame) and computes each figure from the
 * pixels, so that a frame can be drawn to pass or fail each test:
 * - level: a quarter of the way from the frame's darkest to its brightest pixel; no face unless
 *   the two differ by 10 or more.
 * - face: the pixels brighter than the level, at least 1/50 of the frame; its box is their
 *   bounding box; faces side by side are runs of columns holding face pixels, each at least a
 *   twentieth of the frame wide.
 * - eyes: the pixels at or below the level in the upper half of the face box that have face pixels
 *   left and right of them on their row; the left eye in the box's left half, the right eye in its
 *   right half, each at least 8 pixels. An eye's centre is its centroid.
 * - eye distance: pixels between the eye centres; pose angle: degrees of the eye line from level.
 * - face found confidence: the share of the box that face and eye pixels fill, over pi / 4 (an
 *   ellipse fills that much), at most 1.
 * - eyes found confidence: 1 with both eyes, 0.5 with one, 0 with none.
 * - eyes open confidence: the eyes' mean height over width, at most 1 (a closed eye is a line).
 * - face frontal confidence: 1 - 4 * (eyes' midpoint's distance from the box's centre line) / box
 *   width, at least 0.
 * - exposure: the mean luminance of the face pixels, from video range (16 to 235) to 0 to 255.
 * - uniform lighting confidence: the mean luminance of the face pixels in the box's darker half
 *   over that of its brighter half.
 * - sharpness: the mean of the largest 1% of differences between neighbouring pixels on the rows
 *   of the face box.
 * - grayscale density: the spread of the luminance in the face box (its 98th less its 2nd
 *   percentile).
 * - global score: the product of the confidences (face found, eyes found, eyes open, frontal,
 *   uniform lighting) and of exposure / 64, sharpness / 40, grayscale density / 128 and
 *   1 - |pose angle| / 30, each between 0 and 1.
 */
package com.qualevik.sdk.face.engine;

import android.graphics.Rect;

/**
 * The figures of one frame.
 */
public final class FaceEngine {

    public boolean faceFound;
    public int faceCount;
    public final Rect face = new Rect();
    public float leftEyeX, leftEyeY, rightEyeX, rightEyeY;
    public int eyesFound;
    public float eyeDistance, poseAngle, faceFoundConfidence, eyesFoundConfidence, eyesOpenConfidence,
            faceFrontalConfidence, exposure, uniformLightingConfidence, sharpness, grayscaleDensity, globalScore;

    public static FaceEngine analyze(byte[] nv21, int width, int height) {
        FaceEngine f = new FaceEngine();
        int min = 255, max = 0;
        for (int i = 0; i < width * height; i++) {
            int y = nv21[i] & 0xff;
            min = Math.min(min, y);
            max = Math.max(max, y);
        }
        if (max - min < 10) {
            return f;
        }
        int level = min + (max - min) / 4;
        int count = 0, left = width, top = height, right = -1, bottom = -1;
        int[] columns = new int[width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((nv21[y * width + x] & 0xff) > level) {
                    count++;
                    columns[x]++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (count < width * height / 50) {
            return f;
        }
        for (int x = 0, run = 0; x <= width; x++) {
            if (x < width && columns[x] > 0) {
                run++;
            } else {
                f.faceCount += run >= width / 20 ? 1 : 0;
                run = 0;
            }
        }
        f.faceFound = true;
        f.face.set(left, top, right + 1, bottom + 1);
        int boxWidth = right + 1 - left, boxHeight = bottom + 1 - top, centreX = left + boxWidth / 2;

        // eyes, and the face's luminance by half
        long[] eyeSum = new long[6]; // per eye: x sum, y sum, count
        int[][] eyeBox = {{width, height, -1, -1}, {width, height, -1, -1}};
        long[] halfSum = new long[2], halfCount = new long[2];
        int[] levels = new int[256], diffs = new int[256];
        for (int y = top; y <= bottom; y++) {
            int first = -1, last = -1;
            for (int x = left; x <= right; x++) {
                int v = nv21[y * width + x] & 0xff;
                levels[v]++;
                if (x > left) {
                    diffs[Math.abs(v - (nv21[y * width + x - 1] & 0xff))]++;
                }
                if (v > level) {
                    int half = x < centreX ? 0 : 1;
                    halfSum[half] += v;
                    halfCount[half]++;
                    first = first < 0 ? x : first;
                    last = x;
                }
            }
            if (y >= top + boxHeight / 2) {
                continue;
            }
            for (int x = first + 1; x < last; x++) {
                if ((nv21[y * width + x] & 0xff) <= level) {
                    int eye = x < centreX ? 0 : 1;
                    eyeSum[eye * 3] += x;
                    eyeSum[eye * 3 + 1] += y;
                    eyeSum[eye * 3 + 2]++;
                    int[] box = eyeBox[eye];
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x);
                    box[3] = Math.max(box[3], y);
                }
            }
        }
        float open = 0;
        long eyePixels = 0;
        for (int eye = 0; eye < 2; eye++) {
            if (eyeSum[eye * 3 + 2] >= 8) {
                f.eyesFound++;
                eyePixels += eyeSum[eye * 3 + 2];
                int[] box = eyeBox[eye];
                open += Math.min(1f, (box[3] - box[1] + 1f) / (box[2] - box[0] + 1f));
            }
        }
        if (eyeSum[2] >= 8) {
            f.leftEyeX = (float) eyeSum[0] / eyeSum[2];
            f.leftEyeY = (float) eyeSum[1] / eyeSum[2];
        }
        if (eyeSum[5] >= 8) {
            f.rightEyeX = (float) eyeSum[3] / eyeSum[5];
            f.rightEyeY = (float) eyeSum[4] / eyeSum[5];
        }
        f.eyesFoundConfidence = f.eyesFound / 2f;
        f.eyesOpenConfidence = f.eyesFound == 0 ? 0 : open / f.eyesFound;
        if (f.eyesFound == 2) {
            float dx = f.rightEyeX - f.leftEyeX, dy = f.rightEyeY - f.leftEyeY;
            f.eyeDistance = (float) Math.hypot(dx, dy);
            f.poseAngle = (float) Math.toDegrees(Math.atan2(dy, dx));
            float middle = (f.leftEyeX + f.rightEyeX) / 2;
            f.faceFrontalConfidence = Math.max(0f, 1f - 4f * Math.abs(middle - (left + boxWidth / 2f)) / boxWidth);
        }
        f.faceFoundConfidence = Math.min(1f, (count + eyePixels) / (float) (boxWidth * boxHeight) / (float) (Math.PI / 4));
        f.exposure = ((float) (halfSum[0] + halfSum[1]) / (halfCount[0] + halfCount[1]) - 16) * 255 / 219;
        float leftMean = halfCount[0] == 0 ? 0 : (float) halfSum[0] / halfCount[0];
        float rightMean = halfCount[1] == 0 ? 0 : (float) halfSum[1] / halfCount[1];
        f.uniformLightingConfidence = Math.min(leftMean, rightMean) / Math.max(leftMean, rightMean);
        f.sharpness = topMean(diffs, Math.max(1, boxHeight * (boxWidth - 1) / 100));
        f.grayscaleDensity = percentile(levels, boxWidth * boxHeight, 0.98f) - percentile(levels, boxWidth * boxHeight, 0.02f);
        f.globalScore = f.faceFoundConfidence * f.eyesFoundConfidence * f.eyesOpenConfidence * f.faceFrontalConfidence
                * f.uniformLightingConfidence * unit(f.exposure / 64) * unit(f.sharpness / 40)
                * unit(f.grayscaleDensity / 128) * unit(1 - Math.abs(f.poseAngle) / 30);
        return f;
    }

    private static float unit(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private static float topMean(int[] histogram, int n) {
        long sum = 0;
        int taken = 0;
        for (int v = histogram.length - 1; v >= 0 && taken < n; v--) {
            int take = Math.min(histogram[v], n - taken);
            sum += (long) take * v;
            taken += take;
        }
        return taken == 0 ? 0 : (float) sum / taken;
    }

    private static int percentile(int[] histogram, int total, float share) {
        int seen = 0;
        for (int v = 0; v < histogram.length; v++) {
            seen += histogram[v];
            if (seen >= total * share) {
                return v;
            }
        }
        return histogram.length - 1;
    }
}
