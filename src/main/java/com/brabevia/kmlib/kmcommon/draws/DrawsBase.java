/*
 * Holds the state shared by drawable elements: the requested area in print pixels, the rotation,
 * the data, and the unrotated and rotated bitmaps. Subclasses override buildBitmap to fill
 * originBmp, and rotate() then derives rotatedBmp from it.
 */
package com.brabevia.kmlib.kmcommon.draws;

import android.graphics.Bitmap;

import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;

public class DrawsBase {

    public Bitmap originBmp;
    public Bitmap rotatedBmp;
    public String data;

    protected float width;
    protected float height;
    protected int rotation;

    public DrawsBase(float bkwidth, float bkheight, int nRotate, float printerdpi) {
        rotation = nRotate;
        // Sets the global print DPI before converting, so these and later millimetre conversions
        // use printerdpi.
        UnitConvert.setCurPrintDPI(printerdpi);
        width = UnitConvert.mm2PrintPX(bkwidth);
        height = UnitConvert.mm2PrintPX(bkheight);
    }

    public void rotate() {
        if (originBmp != null) {
            rotatedBmp = KMBitmap.bmpRotate(originBmp, rotation);
        }
    }

    public void buildBitmap() {

    }

    /**
     * 画出未旋转的图形并返回，由元素自行旋转
     */
    public Bitmap build() {
        return originBmp;
    }
}
