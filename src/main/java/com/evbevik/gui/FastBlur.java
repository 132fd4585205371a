package com.evbevik.gui;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap with a box blur run twice in each direction, which comes close to a gaussian.
 */
public class FastBlur {

    /**
     * Returns a blurred bitmap of the same size: the given one when it may be reused (it must then
     * be mutable), else a copy.
     */
    public static Bitmap doBlur(Bitmap src, int radius, boolean canReuseInBitmap) {
        // The copy is mutable ARGB_8888 because setPixels needs a mutable bitmap.
        Bitmap bitmap = canReuseInBitmap ? src : src.copy(Bitmap.Config.ARGB_8888, true);
        // A radius below 1 returns the copy, or the source itself, unchanged.
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Two int buffers take 8 bytes per pixel, so 1000x1000 needs 8 MB.
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each pass goes pixels to tmp horizontally, then tmp to pixels vertically, so the result
        // ends in pixels.
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, tmp, w, h, radius, true);
            boxBlur(tmp, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    // Each output pixel is the mean of the pixels within radius along one row or column.
    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        int lineStep = horizontal ? w : 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                // At the edges the window is clipped and fewer pixels are averaged: with radius 2,
                // i = 0 averages indices 0..2, so n is 3.
                int from = Math.max(0, i - radius);
                int to = Math.min(length - 1, i + radius);
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = from; k <= to; k++) {
                    int p = in[start + k * step];
                    // The unsigned shift keeps alpha from sign-extending.
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                }
                int n = to - from + 1;
                // Integer division rounds each channel down.
                out[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
