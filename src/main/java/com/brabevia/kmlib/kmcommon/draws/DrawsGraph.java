/*
 * Produces a blank ARGB_8888 bitmap of the element's pixel size and returns it directly from
 * build, without setting originBmp or rotatedBmp.
 */
package com.brabevia.kmlib.kmcommon.draws;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class DrawsGraph extends DrawsBase {

    public DrawsGraph(float bkwidth, float bkheight, int nRotate, float printerdpi) {
        super(bkwidth, bkheight, nRotate, printerdpi);
    }

    public Bitmap build() {
        Bitmap bmp = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(Color.BLACK);
        return bmp;
    }

}
