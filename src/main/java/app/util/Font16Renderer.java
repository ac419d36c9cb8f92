/*
 * Draws a string as one line of black-on-white pixels 16 high, using two bitmap font files in the
 * app assets. renderText sizes the bitmap first, then fetches each character's glyph bytes through
 * readAsciiGlyph or readHanziGlyph and expands every bit into one pixel of an int array. The array
 * is copied into the bitmap with a single setPixels call. Both readers reopen their asset for each
 * character and reach the glyph by skipping a computed byte count.
 */
package app.util;

import android.graphics.Bitmap;

import com.brabevia.kmlib.kmcommon.view.ContextProvider;

import java.io.IOException;
import java.io.InputStream;

public class Font16Renderer {
    private int hanziHeight = 16;
    private int hanziRowBytes = 2;
    /**
     * 32 bytes per glyph: 16 rows of hanziRowBytes (2) bytes each.
     */
    private int hanziGlyphBytes = 32;
    private int asciiGlyphBytes = 16;
    private int asciiWidth = 8;
    private int asciiHeight = 16;

    private byte[] readHanziGlyph(String str) {
        int HI = 0;
        int LO = 0;
        try {
            // Only the first two bytes of the GB2312 encoding are used; if this throws, HI or LO
            // keeps the 0 it had not yet been given.
            byte[] bytes = str.getBytes("GB2312");
            HI = bytes[0] & 0xFF;
            LO = bytes[1] & 0xFF;
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        long seek = 0;
        // Branches are tried in order, so a pair with HI 0xA8 or 0xA9 and LO of at least 0xA1
        // takes this branch and never the second. Example: HI 0xB0 and LO 0xA1 fail this test and
        // reach the third branch, which gives 0 * 94 + 0 + 1038 = 1038, so the read starts at byte
        // 1038 * 32 = 33216.
        if (HI >= 0xA1 && HI <= 0xA9 && LO >= 0xA1) {
            seek = (HI - 0xA1) * 94 + (LO - 0xA1);
        } else if (HI >= 0xA8 && HI <= 0xA9 && LO < 0xA1) {
            // Low bytes above 0x7F are reduced by one more than the others, so 0x7E becomes 0x3E
            // and 0x80 becomes 0x3F, which are consecutive indexes.
            LO -= (LO > 0x7F) ? 0x41 : 0x40;
            seek = (HI - 0xA8) * 96 + LO + 846;
        } else if (HI >= 0xB0 && HI <= 0xF7 && LO >= 0xA1) {
            seek = (HI - 0xB0) * 94 + (LO - 0xA1) + 1038;
        } else if (HI < 0xA1 && HI >= 0x81) {
            LO -= (LO > 0x7F) ? 0x41 : 0x40;
            seek = (HI - 0x81) * 190 + LO + 1038 + 6768;
        } else if (HI >= 0xAA && LO < 0xA1) {
            LO -= (LO > 0x7F) ? 0x41 : 0x40;
            seek = (HI - 0xAA) * 96 + LO + 1038 + 12848;
        } else {
            seek = 0;
        }

        byte[] buffer = null;
        try {
            // Any exception is swallowed: a failed open leaves buffer null, while a failure after
            // allocation returns a zero-filled buffer.
            InputStream objfs = ContextProvider.current().getResources().getAssets().open("font/HZK16.DOT");
            objfs.skip(seek * hanziGlyphBytes);
            buffer = new byte[hanziGlyphBytes];
            objfs.read(buffer, 0, hanziGlyphBytes);
            objfs.close();
        } catch (Exception e) {
        }
        return buffer;
    }

    public Bitmap renderText(String str) {
        int W = 0;
        for (int i = 0; i < str.length(); i++) {
            // Characters below 0x80 take asciiWidth (8) pixels and every other character takes 16;
            // for example "A中" gives W = 8 + 16 = 24.
            W += (str.charAt(i) < 0x80) ? asciiWidth : hanziHeight;
        }

        Bitmap bmp = Bitmap.createBitmap(W, hanziHeight, Bitmap.Config.ARGB_8888);

        byte[] buffer;
        int x = 0, y = 0;
        // left edge of the current character in the bitmap
        int offset = 0;

        // Row-major pixels with row length W; a pixel at row y and column x of the current glyph
        // sits at index y * W + offset + x.
        int[] mappedBitmap = new int[W * hanziHeight];
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch < 0x80) {
                //asc
                byte[][] temp = new byte[asciiHeight][asciiWidth];
                buffer = readAsciiGlyph(ch);
                int n = 0;
                for (y = 0; y < asciiHeight; y++) {
                    x = 0;
                    // asciiWidth / 8 is 1, so each of the 16 rows uses one byte and n walks the 16
                    // bytes in order.
                    for (int z = 0; z < asciiWidth / 8; z++) {
                        for (int c = 0; c < 8; c++) {
                            // Bit 7 of each byte is the leftmost pixel; set bits become opaque
                            // black and clear bits opaque white.
                            if (((buffer[n] >> (7 - c)) & 1) == 1) {
                                mappedBitmap[y * W + offset + x] = (int) 0xFF000000;
                            } else {
                                mappedBitmap[y * W + offset + x] = (int) 0xFFFFFFFF;
                            }
                            x++;
                        }
                        n++;
                    }
                }
                offset += asciiWidth;
            } else {
                //hanzi
                byte[][] temp = new byte[hanziHeight][hanziHeight];
                buffer = readHanziGlyph(str.substring(i, i + 1));
                int n = 0;
                for (y = 0; y < hanziHeight; y++) {
                    x = 0;
                    // Each row spans hanziRowBytes (2) bytes, giving 16 pixels per row from the
                    // 32-byte glyph.
                    for (int z = 0; z < hanziRowBytes; z++) {
                        for (int c = 0; c < 8; c++) {
                            if (((buffer[n] >> (7 - c)) & 1) == 1) {
                                mappedBitmap[y * W + offset + x] = (int) 0xFF000000;
                            } else {
                                mappedBitmap[y * W + offset + x] = (int) 0xFFFFFFFF;
                            }
                            x++;
                        }
                        n++;
                    }
                }
                //进一个字
                offset += hanziHeight;
            }
        }
        // Stride W matches the row length used when filling mappedBitmap.
        bmp.setPixels(mappedBitmap, 0, W, 0, 0, W, hanziHeight);

        return bmp;
    }

    protected byte[] readAsciiGlyph(char asc) {
        byte[] buffer = null;
        try {
            buffer = new byte[asciiGlyphBytes];
            InputStream objfs = ContextProvider.current().getResources().getAssets().open("font/ASC16.DOT");
            // Each glyph is 16 bytes, one per row, starting at code * 16; for example 'A' (65)
            // starts at byte 1040.
            objfs.skip(asc*16);
            objfs.read(buffer, 0, asciiGlyphBytes);
            objfs.close();
        }catch (IOException ee){
            ee.printStackTrace();
        }
        return buffer;
    }
}
