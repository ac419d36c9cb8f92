package com.brabevia.kmlib.kmpresent;

import android.content.Context;

import app.printer.ui.FontCache;

/**
 * 打印用字体：启动时载入字体目录中的字体
 */
public class KMPrintFonts extends FontCache {

    public static void init(Context context) {
        loadFonts(context);
    }
}
