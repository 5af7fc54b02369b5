package faces;

import android.graphics.Bitmap;

/**
 * Draws a 640 x 480 camera frame with a face as the face analysis stand-in reads it: a bright oval
 * on a darker background with two dark eyes in its upper half.
 */
public class Faces {

    public int dx, dy, width = 130, height = 170, eyeGap = 60, eyeWidth = 15, eyeHeight = 15, tilt, soft;
    public int face = 0xffd2b496, rightFace = 0, background = 0xff282828, eye = 0xff141414;

    public Bitmap draw() {
        int[] pixels = new int[640 * 480];
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                double skin = width == 0 ? 0 : cover(x - 320 - dx, y - 240 - dy, width, height);
                double eyes = Math.max(cover(x - 320 - dx + eyeGap, y - 180 - dy - tilt, eyeWidth, eyeHeight),
                        cover(x - 320 - dx - eyeGap, y - 180 - dy + tilt, eyeWidth, eyeHeight));
                int colour = mix(background, rightFace != 0 && x >= 320 + dx ? rightFace : face, skin);
                pixels[y * 640 + x] = mix(colour, eye, eyes * skin);
            }
        }
        return Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888);
    }

    /** How much of the pixel an oval covers; soft edges ramp over soft pixels. */
    private double cover(double x, double y, double rx, double ry) {
        double inside = (1 - Math.sqrt(x * x / (rx * rx) + y * y / (ry * ry))) * Math.min(rx, ry);
        return soft == 0 ? (inside >= 0 ? 1 : 0) : Math.max(0, Math.min(1, inside / soft + 0.5));
    }

    private static int mix(int from, int to, double share) {
        int result = 0xff000000;
        for (int shift = 0; shift < 24; shift += 8) {
            result |= (int) Math.round(((from >> shift) & 0xff) * (1 - share) + ((to >> shift) & 0xff) * share) << shift;
        }
        return result;
    }
}
