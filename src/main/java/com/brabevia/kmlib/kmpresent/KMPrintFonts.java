/*
 * Static front for FontCache: init calls loadFonts with a context, and getFont and setFont look up
 * a Typeface by name.
 */
package com.brabevia.kmlib.kmpresent;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

import app.printer.ui.FontCache;

/**
 * 打印用字体：启动时载入字体目录中的字体，按名称取用
 */
public class KMPrintFonts extends FontCache {

    public static void init(Context context) {
        loadFonts(context);
    }

    public static Typeface getFont(String name) {
        return getTypeface(name);
    }

    public static void setFont(Paint paint, String name) {
        Typeface tf = getTypeface(name);
        // A null lookup leaves the paint's typeface as it was.
        if (tf != null) paint.setTypeface(tf);
    }
}
