package com.brabevia.kmlib.kmcommon.utils;

import android.graphics.Bitmap;

import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmprintSync.PrinterConstants.LableFontSize;
import com.brabevia.kmlib.kmprintSync.PrinterConstants.PAlign;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Print-wide settings (the grey level at or below which a pixel prints black, the last Bluetooth
 * error text) and the receipt-printer (ESC/POS) image and text-area helpers of PrinterInstance.
 */
public class Utils {
    public static int g_threshHold = 128;
    public static String g_error = "";

    private static final int[] FONT_HEIGHTS = {24, 16, 24, 32, 48, 64, 72, 96};

    private static Bitmap fit(Bitmap bitmap, int maxWidth) {
        if (maxWidth <= 0 || bitmap.getWidth() <= maxWidth) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, maxWidth, bitmap.getHeight() * maxWidth / bitmap.getWidth(), true);
    }

    private static boolean black(Bitmap bmp, int x, int y, int threshold) {
        return x < bmp.getWidth() && y < bmp.getHeight() && KMBitmap.toGray(bmp.getPixel(x, y)) <= threshold;
    }

    /**
     * ESC a (alignment) and GS v 0 (raster image), one bit a dot, high bit on the left.
     */
    public static byte[] bitmap2PrinterBytes(Bitmap bitmap, PAlign align, int maxWidth) {
        Bitmap bmp = fit(bitmap, maxWidth);
        int wBytes = (bmp.getWidth() + 7) / 8, h = bmp.getHeight();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1B);
        out.write(0x61);
        out.write(align == null ? 0 : align.ordinal());
        byte[] head = {0x1D, 0x76, 0x30, 0x00, (byte) wBytes, (byte) (wBytes >> 8), (byte) h, (byte) (h >> 8)};
        out.write(head, 0, head.length);
        for (int y = 0; y < h; y++) {
            for (int xb = 0; xb < wBytes; xb++) {
                int v = 0;
                for (int bit = 0; bit < 8; bit++) {
                    if (black(bmp, xb * 8 + bit, y, g_threshHold)) v |= 0x80 >> bit;
                }
                out.write(v);
            }
        }
        return out.toByteArray();
    }

    /**
     * The printers' compressed raster format is not known here; the plain raster, which every
     * ESC/POS printer reads, is sent instead.
     */
    public static byte[] compressBitmap2PrinterBytes(Bitmap bitmap, PAlign align, int maxWidth) {
        return bitmap2PrinterBytes(bitmap, align, maxWidth);
    }

    /**
     * A colour or grey picture dithered (Floyd-Steinberg) to black and white first.
     */
    public static byte[] convertGreyImg(Bitmap bitmap, PAlign align, int maxWidth, boolean isZip) {
        Bitmap grey = KMBitmap.convertGreyImgByFloyd(fit(bitmap, maxWidth));
        return isZip ? compressBitmap2PrinterBytes(grey, align, maxWidth) : bitmap2PrinterBytes(grey, align, maxWidth);
    }

    /**
     * Dot-matrix (stylus) printers: bands of 24 rows as ESC * 33 (24-dot double density), each
     * column 3 bytes, then ESC J 24 to feed the band. A threshold of 0 means g_threshHold.
     */
    public static byte[] bitmap2PrinterBytes_stylus(Bitmap bitmap, int maxWidth, int threshold) {
        Bitmap bmp = fit(bitmap, maxWidth);
        int t = threshold == 0 ? g_threshHold : threshold, w = bmp.getWidth();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int top = 0; top < bmp.getHeight(); top += 24) {
            byte[] head = {0x1B, 0x2A, 33, (byte) w, (byte) (w >> 8)};
            out.write(head, 0, head.length);
            for (int x = 0; x < w; x++) {
                for (int k = 0; k < 3; k++) {
                    int v = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        if (black(bmp, x, top + k * 8 + bit, t)) v |= 0x80 >> bit;
                    }
                    out.write(v);
                }
            }
            byte[] feed = {0x1B, 0x4A, 24};
            out.write(feed, 0, feed.length);
        }
        return out.toByteArray();
    }

    /**
     * Breaks text into lines that fit areaWidth dots (ASCII half a character cell wide, others a
     * whole cell) at line breaks and where the width runs out, as many lines as areaHeight holds
     * (at least one). Entry i is {width of line i in dots, line i}.
     */
    private static Map<Integer, String[]> wrap(String text, int areaWidth, int areaHeight, int cell, int lineHeight) {
        Map<Integer, String[]> lines = new HashMap<>();
        StringBuilder line = new StringBuilder();
        int width = 0;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            int cw = c < 128 ? cell / 2 : cell;
            if (c == '\n' || width + cw > areaWidth) {
                if (lines.size() > 0 && (lines.size() + 1) * lineHeight > areaHeight) break;
                lines.put(lines.size(), new String[]{String.valueOf(width), line.toString()});
                line.setLength(0);
                width = 0;
                if (c == '\n') continue;
            }
            line.append(c);
            width += cw;
        }
        return lines;
    }

    public static Map<Integer, String[]> dealContent(String text, int areaWidth, int areaHeight, LableFontSize size) {
        int h = FONT_HEIGHTS[size.ordinal()];
        return wrap(text, areaWidth, areaHeight, h, h);
    }

    /**
     * TSPL text: the 24-dot font widened xMul times.
     */
    public static Map<Integer, String[]> dealContentTL(String text, int areaWidth, int areaHeight, int xMul) {
        return wrap(text, areaWidth, areaHeight, 24 * xMul, 24);
    }
}
