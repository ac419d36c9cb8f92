/*
 * Stores a source bitmap and an image type for a positioned drawing element, and on build
 * allocates an ARGB_8888 origin bitmap at the inherited width and height.
 */
package com.brabevia.kmlib.kmcommon.draws;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class DrawsImage extends DrawsBase {
    int m_imagetype;
    Bitmap m_bmpsrc;

    public DrawsImage(float left, float top, int location, float angle, Bitmap bmpsrc, int imagetype) {
        super(left, top, location, angle);
        m_bmpsrc = bmpsrc;
        m_imagetype = imagetype;
    }

    @Override
    public void buildBitmap() {
        super.buildBitmap();

        // Width and height are truncated to int, and Bitmap.createBitmap throws
        // IllegalArgumentException if either ends up zero or negative.
        originBmp = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(originBmp);
        Paint p = new Paint();

    }

}
