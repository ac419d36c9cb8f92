package com.brabevia.kmlib.kmcommon.common;

import android.graphics.Bitmap;

import app.util.Font24Renderer;

/**
 * A line of text in the 24x24 dot font (app.util.Font24Renderer).
 */
public class Font24 extends Font24Renderer {

    public Bitmap drawStringLine(String str, int w) {
        return renderText(str, w);
    }
}
