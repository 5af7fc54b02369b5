/*
 * Rotates bitmaps by quarter turns and mirrors them left to right by copying their pixels through
 * int arrays. Each result is a new ARGB_8888 bitmap, except that a rotation of no quarter turns
 * returns the source itself.
 */
package com.qualevik.sdk.face;

import android.graphics.Bitmap;

/**
 * Turns and mirrors bitmaps by moving their pixels.
 */
public class BitmapTools {

    /**
     * Turns the bitmap clockwise by a multiple of 90 degrees.
     */
    public static Bitmap rotate(Bitmap source, int degrees) {
        // Any angle, negatives included, reduces to 0 to 3 quarter turns: -90 gives ((-90 % 360) +
        // 360) % 360 = 270, so 3 turns. Angles between multiples of 90 round down, so 100 gives 1
        // turn.
        int turns = ((degrees % 360) + 360) % 360 / 90;
        if (turns == 0) {
            return source;
        }
        int width = source.getWidth(), height = source.getHeight();
        int[] in = new int[width * height], out = new int[width * height];
        source.getPixels(in, 0, width, 0, 0, width, height);
        // Quarter turns swap the sides, so the output row length is the source height unless the
        // turn is a half one.
        int outWidth = turns == 2 ? width : height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // With one turn, (x, y) lands in row x at column height-1-y. Two turns reverse
                // both the row and the column. Three turns put it in row width-1-x at column y.
                int index = turns == 1 ? x * height + (height - 1 - y)
                        : turns == 2 ? (height - 1 - y) * width + (width - 1 - x)
                        : (width - 1 - x) * height + y;
                out[index] = in[y * width + x];
            }
        }
        // The output height is the pixel count over the output width, which is the source width
        // after a quarter turn.
        return Bitmap.createBitmap(out, outWidth, width * height / outWidth, Bitmap.Config.ARGB_8888);
    }

    /**
     * Mirrors the bitmap left to right.
     */
    public static Bitmap mirror(Bitmap source) {
        int width = source.getWidth(), height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            // Only half of each row is walked, so each pair swaps once; the middle pixel of an odd
            // width stays in place.
            for (int x = 0; x < width / 2; x++) {
                int t = pixels[y * width + x];
                pixels[y * width + x] = pixels[y * width + width - 1 - x];
                pixels[y * width + width - 1 - x] = t;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
