/*
 * Holds an NV21 frame with its size and converts between it and ARGB bitmaps using fixed-point
 * BT.601 studio-range formulas. The array constructor keeps the array it is given, so later
 * changes to that array show through getData and toBitmap.
 */
package com.qualevik.sdk.face;

import android.graphics.Bitmap;

/**
 * An NV21 frame: a full size luminance plane followed by interleaved V and U samples, one pair for
 * each 2 x 2 block of pixels.
 */
public class YUV {

    private final byte[] data;
    private final int width;
    private final int height;

    public YUV(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    /**
     * Converts an ARGB bitmap (BT.601); each block's colour is taken from its top left pixel.
     */
    public YUV(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // The chroma part holds one V,U pair per 2 x 2 block, with odd sides rounded up: 5 x 3
        // pixels give 15 + 2 * 3 * 2 = 27 bytes.
        data = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // Luma lands in 16 to 235; white (255,255,255) gives ((220 * 255 + 128) >> 8) + 16
                // = 235.
                data[y * width + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Only even rows and columns write chroma, so blocks fill in row order and uv
                // advances twice per block; a width of 5 writes blocks at x = 0, 2 and 4.
                if (y % 2 == 0 && x % 2 == 0) {
                    data[uv++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    data[uv++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Bitmap toBitmap() {
        int[] argb = new int[width * height];
        int uvRow = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The offset of 16 is removed and the luma is scaled by 1192/1024, about 255/219;
                // values below 16 count as black.
                int luma = Math.max(0, (data[y * width + x] & 0xff) - 16) * 1192;
                // Each chroma row serves two pixel rows and holds 2 * ceil(width / 2) bytes. In a
                // 4 x 4 frame, pixel (3,3) reads V at 16 + 1 * 4 + 2 = 22.
                int uv = uvRow + (y / 2) * 2 * ((width + 1) / 2) + (x / 2) * 2;
                int v = (data[uv] & 0xff) - 128, u = (data[uv + 1] & 0xff) - 128;
                // The multipliers are BT.601 factors times 1024, so the shift by 10 brings the
                // values back to the 0 to 255 scale before clamping.
                int r = clamp((luma + 1634 * v) >> 10);
                int g = clamp((luma - 833 * v - 400 * u) >> 10);
                int b = clamp((luma + 2066 * u) >> 10);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Keeps values in 0 to 255 so that the byte casts and colour shifts never wrap.
     */
    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
