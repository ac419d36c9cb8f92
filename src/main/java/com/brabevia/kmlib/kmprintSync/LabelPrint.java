/*
 * Formats label-printer command lines: each public method passes its arguments, in the order the
 * command expects, to line, which joins them with single spaces and ends with CRLF. Only the
 * arguments are written; no command keyword is added here. Rotations become 0, 90, 180 or 270
 * degrees from the PRotate ordinal. bitmap2PrinterBytes packs a bitmap into one bit per dot, and
 * bmp2str renders those bytes as uppercase hex.
 */
package com.brabevia.kmlib.kmprintSync;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.brabevia.kmlib.kmprintSync.PrinterConstants.LableFontSize;
import com.brabevia.kmlib.kmprintSync.PrinterConstants.PRotate;

/**
 * 标签指令行：参数以空格分隔，每条以回车换行结束
 */
public class LabelPrint {

    /**
     * Each argument goes through StringBuilder.append, so ints are written in decimal and a null
     * as "null". Example: line(400, 240, 0) gives "400 240 0\r\n".
     */
    private static String line(Object... args) {
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(arg);
        }
        return sb.append("\r\n").toString();
    }

    /**
     * A null direction counts as 0 degrees. This relies on PRotate's declaration order: Rotate_270
     * has ordinal 3, giving 270.
     */
    private static int angle(PRotate direction) {
        return direction == null ? 0 : direction.ordinal() * 90;
    }

    /**
     * 字体序号和放大倍数
     */
    public static class FontSize {
        private int font = 0;
        private int size = 0;

        /**
         * font is the LableFontSize ordinal, or 0 for null. size is 1 only for ordinals above 4,
         * that is Size_64, Size_72 and Size_96.
         */
        public void getFontAndSize(LableFontSize lableFontSize) {
            font = lableFontSize == null ? 0 : lableFontSize.ordinal();
            size = font > 4 ? 1 : 0;
        }

        public int getFont() {
            return font;
        }

        public int getSize() {
            return size;
        }
    }

    public static String label_set_page(int width, int height, int rotate) {
        return line(width, height, rotate);
    }

    public static String label_put_lines(int lineWidth, int startX, int startY, int xLength, int yLength, boolean dotted) {
        // Writes the start point, then the lengths, then the line width, then 1 for dotted or 0
        // for solid, which is not the parameter order.
        return line(startX, startY, xLength, yLength, lineWidth, dotted ? 1 : 0);
    }

    public static String label_put_box(int lineWidth, int xStart, int yStart, int width, int height) {
        // The box is given by its corner and size, with the line width last; label_put_boxTSPL
        // writes the opposite corner instead.
        return line(xStart, yStart, width, height, lineWidth);
    }

    public static String label_put_text(int xStart, int yStart, String content, int font, int size, PRotate direction, int width, int model, int height) {
        // Writes the angle first, then font, size, position, width, height and model; the content
        // goes last and is not quoted.
        return line(angle(direction), font, size, xStart, yStart, width, height, model, content);
    }

    public static String label_put_barcode(int xStart, int yStart, String content, String type, int rotate, int width, int height) {
        // The type string comes first, and rotate is written exactly as given rather than
        // converted through angle.
        return line(type, rotate, width, height, xStart, yStart, content);
    }

    public static String label_print(PRotate direction, int number) {
        // Example: Rotate_90 with number 2 gives "90 2\r\n".
        return line(angle(direction), number);
    }

    public static String label_set_pageTSPL(int width, int height) {
        return line(width, height);
    }

    public static String label_put_linesTSPL(int startY, int startX, int xWidth, int length) {
        // The parameters arrive Y first but are written X first.
        return line(startX, startY, xWidth, length);
    }

    public static String label_put_boxTSPL(int lineWidth, int xStart, int yStart, int width, int height) {
        // Converts the size into the far corner: a box at (10, 20) of 100 by 50 with line width 2
        // gives "10 20 110 70 2\r\n".
        return line(xStart, yStart, xStart + width, yStart + height, lineWidth);
    }

    public static String label_put_circleTSPL(int xStart, int yStart, int radius, int lineWidth) {
        return line(xStart, yStart, radius, lineWidth);
    }

    public static String label_put_textTSPL(int xStart, int yStart, boolean rev, int xMul, int yMul, PRotate direction, String content) {
        // rev is written as 1 or 0, and the rotation as degrees from angle.
        return line(xStart, yStart, angle(direction), xMul, yMul, rev ? 1 : 0, content);
    }

    public static String label_put_drawBarcodeTSPL(int xStart, int yStart, String type, int height, int readable, int rotate, int narrow, int wide, String content) {
        return line(xStart, yStart, type, height, readable, rotate, narrow, wide, content);
    }

    public static String label_put_drawQrcodeTSPL(int xStart, int yStart, String ecc, int cellWidth, int rotate, String content) {
        return line(xStart, yStart, ecc, cellWidth, rotate, content);
    }

    public static String label_put_drawDataMatrixTSPL(int xStart, int yStart, int width, int height, String content) {
        return line(xStart, yStart, width, height, content);
    }

    public static String label_put_drawPDF417TSPL(int xStart, int yStart, int width, int height, PRotate direction, String content) {
        return line(xStart, yStart, width, height, angle(direction), content);
    }

    public static String label_put_drawGraphicTSPL(int xStart, int yStart, int widthBytes, int height, int mode) {
        // widthBytes and height describe the same grid that bitmap2PrinterBytes fills for those
        // values.
        return line(xStart, yStart, widthBytes, height, mode);
    }

    public static String label_printTSPL(int printNumber, int copyNumber) {
        return line(printNumber, copyNumber);
    }

    /**
     * 位图的点阵字节：每行widthBytes字节，高位在左，黑点为1
     */
    public static byte[] bitmap2PrinterBytes(Bitmap bitmap, int widthBytes, int height, int mode) {
        // The array always covers the full widthBytes by height grid, even when the bitmap is
        // smaller; dots outside the bitmap stay 0. mode plays no part in the packing.
        byte[] data = new byte[widthBytes * height];
        // Columns beyond widthBytes * 8 are cut off.
        int w = Math.min(bitmap.getWidth(), widthBytes * 8);
        for (int y = 0; y < height && y < bitmap.getHeight(); y++) {
            for (int x = 0; x < w; x++) {
                int c = bitmap.getPixel(x, y);
                // A dot is set when the pixel is not fully transparent and its RGB average is
                // below 128. For example, (100, 120, 140) averages 120 and prints, while fully
                // transparent black does not.
                if (Color.alpha(c) > 0 && (Color.red(c) + Color.green(c) + Color.blue(c)) / 3 < 128)
                    data[y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return data;
    }

    /**
     * 位图的点阵数据，以十六进制文本表示
     */
    public static String bmp2str(Bitmap bitmap) {
        // The width is rounded up to whole bytes: a 10-pixel-wide bitmap uses 2 bytes per row, and
        // the last 6 bits of each row stay 0.
        byte[] data = bitmap2PrinterBytes(bitmap, (bitmap.getWidth() + 7) / 8, bitmap.getHeight(), 0);
        StringBuilder sb = new StringBuilder();
        // Two uppercase hex digits per byte, with rows back to back and no separator; a byte
        // holding 0xA0 appears as "A0".
        for (byte b : data) sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }
}
