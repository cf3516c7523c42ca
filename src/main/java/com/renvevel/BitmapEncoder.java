/*
 * Converts text and bitmaps into packed printer raster. textToBitmap renders text on white,
 * imageToBytes and scaledBitmapToBytes fit a bitmap's width, and bitmapToBytes thresholds each dot
 * into a bit. imageFileToBytes decodes a file first. All of them read the one static
 * maxImageWidth, so it must match the connected paper before encoding.
 */
package com.renvevel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Turns text and images into printer raster: one row per pixel row, getMaxImageWidth() / 8 bytes
 * a row, bit 7 the leftmost dot, 1 for a dark dot.
 */
public final class BitmapEncoder {
    // Width of a printed line in dots: 384 for 48 mm paper, 576 for 72 mm
    private static int maxImageWidth = 384;

    /**
     * Expected to be a multiple of 8, as 384 and 576 are, since each row is width / 8 whole bytes.
     */
    public static void setMaxImageWidth(int width) {
        maxImageWidth = width;
    }

    public static int getMaxImageWidth() {
        return maxImageWidth;
    }

    /**
     * Draws the text on white, laid out as wide as the max image width
     */
    public static Bitmap textToBitmap(String text, Layout.Alignment alignment, TextPaint textPaint) {
        // Wrapping at maxImageWidth keeps every line on the paper, and the layout's height sets
        // the bitmap's height.
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, maxImageWidth)
                .setAlignment(alignment).build();
        Bitmap bitmap = Bitmap.createBitmap(maxImageWidth, layout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new bitmap is transparent. Filling it white gives each dot full alpha, so only the
        // text's darkness decides what prints.
        canvas.drawColor(Color.WHITE);
        layout.draw(canvas);
        return bitmap;
    }

    /**
     * A dot is dark when it is opaque and darker than mid-grey. Narrower rows are padded with 0,
     * dots past the max image width are dropped, and nothing is scaled.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        int rowBytes = maxImageWidth / 8;
        int width = Math.min(bitmap.getWidth(), maxImageWidth);
        // Zero-filled, so unset dots and the padding past a narrow bitmap stay light.
        byte[] data = new byte[rowBytes * bitmap.getHeight()];
        int[] row = new int[width];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int c = row[x];
                // Grey 0x70 sums to 336 and prints, while 0x90 sums to 432 and doesn't. Dot x = 9
                // sets bit 0x80 >> 1 = 0x40 of byte 1.
                if (Color.alpha(c) >= 128 && Color.red(c) + Color.green(c) + Color.blue(c) < 3 * 128)
                    data[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return data;
    }

    /**
     * Scales the bitmap to the given width, keeping its aspect ratio; 0 means the max image width.
     */
    public static byte[] scaledBitmapToBytes(Bitmap bitmap, int width) {
        if (width == 0)
            width = maxImageWidth;
        // The float cast keeps height × width from overflowing int. A 10×10 bitmap scaled to 40
        // gives height 40, and a 1000×1 bitmap scaled to 384 rounds to 0, which is raised to 1.
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return bitmapToBytes(Bitmap.createScaledBitmap(bitmap, width, height, true));
    }

    /**
     * A bitmap wider than the max image width is scaled down to it; a narrower one stays as it is.
     */
    public static byte[] imageToBytes(Bitmap bitmap) {
        if (bitmap.getWidth() > maxImageWidth)
            return scaledBitmapToBytes(bitmap, maxImageWidth);
        return bitmapToBytes(bitmap);
    }

    /**
     * Returns null when the file can't be decoded
     */
    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static byte[] imageFileToBytes(String path) {
        Bitmap bitmap = loadBitmap(path);
        // An undecodable file gives an empty array, never null.
        return bitmap == null ? new byte[0] : imageToBytes(bitmap);
    }
}
