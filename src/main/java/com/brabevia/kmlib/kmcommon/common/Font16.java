package com.brabevia.kmlib.kmcommon.common;

import android.graphics.Bitmap;

import app.util.Font16Renderer;

/**
 * A line of text in the 16x16 dot font (app.util.Font16Renderer).
 */
public class Font16 extends Font16Renderer {

    public Bitmap drawStringLine(String str) {
        return renderText(str);
    }
}
