/*
 * Renders a one-dimensional barcode element onto a preview canvas. drawPreView picks the value to
 * encode and converts the element's millimetre box to print pixels. DrawsBarcode1d then builds a
 * rotated bitmap from the millimetre size, page DPI and text settings. That bitmap is scaled into
 * the box and recycled.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.draws.DrawsBarcode1d;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

/**
 * 一维条码
 */
public class KmElementCode1D extends KmElementFont {

    @LabelAnnotation(name = "barcodeType", type = "Integer", def = "0")
    public int barcodeType = 0;//条码类型
    @LabelAnnotation(name = "textPlace", type = "Integer", def = "-1")
    public int textPlace = -1;//条码字符所占位置

    @LabelAnnotation(name = "textHeight", type = "Float", def = "0")
    public float textHeight = 0;//条码字符高度

    @LabelAnnotation(name = "textOffset", type = "Float", def = "5")
    public float textOffset = 5;//条码字符偏移量

    public int useWidth;

    public int space = UnitConvert.mm2PrintPX(0.5f);

    @Override
    public void drawPreView(Canvas canvas, String codeValue, LabelEntity labelEntity) {

        // An explicit codeValue wins. Otherwise the stored content is decoded as ISO-8859-1, and
        // with neither the method draws nothing.
        if (codeValue == null || "".equals(codeValue)) {
            if (this.content == null || this.content.equals("")) {
                return;
            }
            codeValue = KMString.byteStringToString(this.content, "ISO-8859-1");
        }


        int ElementLeft = UnitConvert.mm2PrintPX(this.ElementLeft);
        int ElementTop = UnitConvert.mm2PrintPX(this.ElementTop);
        int ElementWidth = UnitConvert.mm2PrintPX(this.ElementWidth);
        int ElementHeight = UnitConvert.mm2PrintPX(this.ElementHeight);

        DrawsBarcode1d barcode1d = new DrawsBarcode1d(this.ElementWidth, this.ElementHeight, this.Rotation,
                this.m_owner.PageDpi, codeValue, barcodeType, textPlace, textHeight, textOffset);
        barcode1d.buildBitmap();

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap bmp = barcode1d.rotatedBmp;

        // The bitmap is stretched to the element's unrotated box, whatever pixel size the builder
        // produced.
        canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(ElementLeft, ElementTop, ElementWidth + ElementLeft, ElementHeight + ElementTop),
                paint);

        // It is recycled right after drawing, so barcode1d's rotatedBmp cannot be reused once this
        // method returns.
        if (!bmp.isRecycled()) {
            bmp.recycle();
        }
    }
}
