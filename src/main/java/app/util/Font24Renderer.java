/*
 * Draws a string as one line of black-on-white pixels 24 high from two bitmap font files in the
 * assets, in the same way as the 16-pixel renderer but with 12-pixel-wide ASCII cells. renderText
 * sizes the bitmap, fetches each glyph through readAsciiGlyph or readHanziGlyph and turns each bit
 * into a pixel in an int array, then copies that array into the bitmap with setPixels. The ASCII
 * glyphs are read by column and the other glyphs by row, so the two branches walk their bits
 * differently.
 */
package app.util;

import android.graphics.Bitmap;

import com.brabevia.kmlib.kmcommon.view.ContextProvider;

import java.io.IOException;
import java.io.InputStream;

public class Font24Renderer {
    private int hanziHeight = 24;
    private int hanziRowBytes = 3;
    /**
     * 72 bytes per glyph: 24 rows of hanziRowBytes (3) bytes each.
     */
    private int hanziGlyphBytes = 72;
    /**
     * 36 bytes per ASCII glyph: 12 columns of 24 bits is 288 bits.
     */
    private int asciiGlyphBytes = 36;
    private int asciiWidth = 12;
    private int asciiHeight = 24;

    private byte[] readHanziGlyph(String str) {
        int HI = 0;
        int LO = 0;
        try {
            byte[] bytes = str.getBytes("GB2312");
            HI = bytes[0] & 0xFF;
            LO = bytes[1] & 0xFF;
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        long seek = 0;
        // Same byte-pair-to-index mapping as the 16-pixel renderer; for example HI 0xB0 and LO
        // 0xA1 give index 1038, so the read starts at byte 1038 * 72 = 74736.
        if (HI >= 0xA1 && HI <= 0xA9 && LO >= 0xA1) {
            seek = (HI - 0xA1) * 94 + (LO - 0xA1);
        } else if (HI >= 0xA8 && HI <= 0xA9 && LO < 0xA1) {
            // Low bytes above 0x7F are reduced by one more than the others, so 0x7E becomes 0x3E
            // and 0x80 becomes 0x3F.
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
            // On any exception the trace is printed and buffer stays null if the open failed;
            // renderText checks for that null.
            InputStream objfs = ContextProvider.current().getResources().getAssets().open("font/GB1803024x24.bin");
            objfs.skip(seek*hanziGlyphBytes);
            buffer = new byte[hanziGlyphBytes];
            objfs.read(buffer, 0, hanziGlyphBytes);
            objfs.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }

    public Bitmap renderText(String str, int w) {
        w=w/8;
        int W = 0;
        for (int i = 0; i < str.length(); i++) {
            // 12 pixels for each character below 0x80 and 24 for every other one; for example "A中"
            // gives W = 12 + 24 = 36.
            W += (str.charAt(i) < 0x80) ? asciiWidth : hanziHeight;
        }

        Bitmap bmp = Bitmap.createBitmap(W, hanziHeight, Bitmap.Config.ARGB_8888);

        byte[] buffer;
        int x = 0, y = 0;
        // left edge of the current character in the bitmap
        int offset = 0;

        int[] mappedBitmap = new int[W * hanziHeight];
        for (int i = 0; i < str.length(); i++){
            char ch = str.charAt(i);
            if (ch < 0x80) {
                //asc
                byte[][] temp = new byte[asciiHeight][asciiWidth];
                buffer = readAsciiGlyph(ch);
                for(y = 0; y < asciiHeight; y++){
                    for(x = 0; x < asciiWidth; x++){
                        // ASCII glyphs are stored column by column
                        int n = x * asciiHeight + y;
                        // n counts bits from the start of the glyph: x = 1 and y = 0 give n = 24,
                        // which is byte 3, bit 7.
                        if(((buffer[n / 8] >> (7 - n % 8)) & 1) == 1){
                            mappedBitmap[y * W + offset + x] = (int)0xFF000000;
                        } else {
                            mappedBitmap[y * W + offset + x] = (int)0xFFFFFFFF;
                        }
                    }
                }
            } else {
                //hanzi
                byte[][] temp = new byte[hanziHeight][hanziHeight];
                buffer = readHanziGlyph(str.substring(i, i + 1));
                // With no glyph the cell is left untouched; the array starts at 0, so those pixels
                // stay fully transparent instead of white, and the character is logged.
                if(buffer != null){
                    int n = 0;
                    for(y = 0; y < hanziHeight; y++){
                        x = 0;
                        for(int z = 0; z < hanziRowBytes; z++){
                            for(int c = 0; c < 8; c++){
                                // Bit 7 is the leftmost pixel; three bytes cover the 24 pixels of
                                // a row.
                                if(((buffer[n] >> (7 - c)) & 1) == 1){
                                    mappedBitmap[y * W + offset + x] = (int)0xFF000000;
                                } else {
                                    mappedBitmap[y * W + offset + x] = (int)0xFFFFFFFF;
                                }
                                x++;
                            }
                            n++;
                        }
                    }
                }else {
                    Logger.logPlain("无字模："+str);
                }

            }
            // Advanced here for both branches, so a missing glyph still keeps its cell width.
            offset += (ch < 0x80) ? asciiWidth : hanziHeight;
        }
        bmp.setPixels(mappedBitmap, 0, W, 0, 0, W, hanziHeight);

        return bmp;
    }

    /**
     * Codes below 0x20 skip the read and return the zero-filled buffer, which renderText draws as
     * an all-white cell.
     */
    protected byte[] readAsciiGlyph(char asc) {
        byte[] buffer = null;
        try {
            buffer = new byte[asciiGlyphBytes];
            if(asc>=0x20){
                InputStream objfs = ContextProvider.current().getResources().getAssets().open("font/ASCII12x24.bin");
                // The table starts at code 0x20; for example 'A' (65) starts at byte (65 - 32) *
                // 36 = 1188.
                objfs.skip((asc-0x20)*asciiGlyphBytes);
                objfs.read(buffer, 0, asciiGlyphBytes);
                objfs.close();
            }
        }catch (IOException ee){
            ee.printStackTrace();
        }
        return buffer;
    }
}
