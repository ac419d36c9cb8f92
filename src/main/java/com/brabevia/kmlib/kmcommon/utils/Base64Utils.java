/*
 * Gives kmlib callers their own names for converting bitmaps to and from Base64 text.
 */
package com.brabevia.kmlib.kmcommon.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import app.util.BitmapUtils;

/**
 * The kmlib names of BitmapUtils' Base64 helpers: a bitmap as Base64 text and back.
 */
public class Base64Utils extends BitmapUtils {

    public static String bitmapToBase64(Bitmap bitmap, boolean hasWrap) {
        return toBase64(bitmap, hasWrap);
    }

    public static String bitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat format) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Compresses at quality 100 (PNG ignores quality). NO_WRAP keeps the Base64 text on a
        // single line.
        bitmap.compress(format, 100, bos);
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap stringToBitmap(String base64) {
        return fromBase64(base64);
    }
}
