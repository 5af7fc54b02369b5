/*
 * Stand-in for the native head movement library (DaonHmd-jni), which can't be had here: a
 * Robolectric shadow that implements HmdLibWrapper's native methods. It follows the face centres
 * that the tracker stand-in (ShadowTrackerWrapper) keeps: within the shake time limit, a movement
 * to the left and to the right of where the face started (either order), wider than the distance
 * cutoff in all and back to within half the cutoff of the start, is a shake (2); the same up and
 * down within the nod time limit is a nod (3); else none (1). The cutoff is in pixels of the
 * processing size, a tenth of its width when it is -1. The confidence is width / (width + cutoff):
 * it grows with the movement. A reported movement is forgotten.
 */
package com.qualevik.stubs;

import com.qualevik.sdk.face.hmd.HmdLibWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(HmdLibWrapper.class)
public class ShadowHmdLibWrapper {

    private final List<double[]> track = new ArrayList<>();
    private int distanceCutoff;
    private int nodTimeLimit;
    private int shakeTimeLimit;

    @Implementation
    protected long createNative(String modelFileName1, String modelFileName1_pre,
                                String modelFileName2, String modelFileName2_pre,
                                String modelFileName3, String modelFileName3_pre,
                                String modelFileName4, String modelFileName4_pre,
                                float antiSpoofingWeight,
                                int useDistanceCutoff, int filterTimeLimitNods, int filterTimeLimitShakes) {
        distanceCutoff = useDistanceCutoff;
        nodTimeLimit = filterTimeLimitNods;
        shakeTimeLimit = filterTimeLimitShakes;
        return ShadowTrackerWrapper.handles.incrementAndGet();
    }

    @Implementation
    protected void destroyNative(long handle) {
        track.clear();
    }

    @Implementation
    protected void resetNative(long handle) {
        track.clear();
    }

    /**
     * Answers {state, face index, motion type, confidence, aux score}.
     */
    @Implementation
    protected float[] processImageNative(long handle, long faceHandleInTracker, int width, int height) {
        double[] face = ShadowTrackerWrapper.faces.get(faceHandleInTracker);
        if (face == null) {
            return new float[]{1, -1, 1, 0, 0};
        }
        track.add(face);
        track.removeIf(point -> point[2] < face[2] - Math.max(shakeTimeLimit, nodTimeLimit));
        double cutoff = distanceCutoff > 0 ? distanceCutoff : width / 10.0;
        double shake = width(0, shakeTimeLimit, cutoff), nod = width(1, nodTimeLimit, cutoff);
        if (shake > 0 || nod > 0) {
            track.clear();
            double moved = Math.max(shake, nod);
            return new float[]{1, 0, shake > nod ? 2 : 3, (float) (moved / (moved + cutoff)), 0};
        }
        return new float[]{1, 0, 1, 0, 0};
    }

    /**
     * The width of a movement there and back along the axis (0 across, 1 up and down) within the
     * time limit, or 0 when there is none; across the other axis the face must move less.
     */
    private double width(int axis, int timeLimit, double cutoff) {
        double now = track.get(track.size() - 1)[2];
        double[] start = null;
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, otherMin = Double.MAX_VALUE, otherMax = -Double.MAX_VALUE;
        for (double[] point : track) {
            if (point[2] >= now - timeLimit) {
                start = start == null ? point : start;
                min = Math.min(min, point[axis]);
                max = Math.max(max, point[axis]);
                otherMin = Math.min(otherMin, point[1 - axis]);
                otherMax = Math.max(otherMax, point[1 - axis]);
            }
        }
        double last = track.get(track.size() - 1)[axis];
        boolean both = start[axis] - min >= cutoff / 2 && max - start[axis] >= cutoff / 2;
        boolean back = Math.abs(last - start[axis]) < cutoff / 2;
        double span = max - min;
        return both && back && span > cutoff && span > otherMax - otherMin ? span : 0;
    }
}
