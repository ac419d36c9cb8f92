/*
 * Renders a two-dimensional code element onto a preview canvas. drawPreView chooses the value and
 * hands the millimetre size, DPI and every symbol option, including the optional logo, to
 * DrawsBarcode2d. The resulting originBmp is rotated by Rotation when that is non-zero. It is then
 * scaled into the element's box converted to print pixels.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.draws.DrawsBarcode2d;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

/**
 * 二维码
 */
public class KmElementCode2D extends ElementBase {

    /**
     * Starts null and is passed as is to DrawsBarcode2d together with the code value.
     */
    @LabelAnnotation(type = "IMAGE",name = "logo")
    public Bitmap logo;

    @LabelAnnotation(name = "barcodeType", type = "Integer",  def="0")
    public int barcodeType ;//条码类型

    @LabelAnnotation(name = "errorCorrectionLevel", type = "Integer", def="0")
    public int errorCorrectionLevel;//容错等级

    @LabelAnnotation(name = "version", type = "Integer", def="0")
    public int version = 0;//版本

    @LabelAnnotation(name = "backgroundTransparency", type = "Integer",def="0")
    public int backgroundTransparency = 0;//背景透明度

    @LabelAnnotation(name = "margin", type = "Integer", def="0")
    public int margin = 0;//留白

    @LabelAnnotation(name = "autoexpand", type = "Integer", def="0")
    public int autoexpand = 0;//自动扩容


    @LabelAnnotation(name = "encoding", type = "Integer", def="0")
    public int encoding;//编码

    public KmElementCode2D() {
        super(null);
    }

    @Override
    public void drawPreView(Canvas canvas, String codeValue, LabelEntity labelEntity) {

        // TextUtils.isEmpty treats null and "" alike. The stored content fallback is decoded as
        // UTF-8, unlike the ISO-8859-1 used by the one-dimensional barcode element.
        if (TextUtils.isEmpty(codeValue)) {
            if (TextUtils.isEmpty(this.content))
                return;
            codeValue = KMString.byteStringToString(this.content, "UTF-8");
        }

        int ElementLeft = UnitConvert.mm2PrintPX(this.ElementLeft);
        int ElementTop = UnitConvert.mm2PrintPX(this.ElementTop);
        int ElementWidth = UnitConvert.mm2PrintPX(this.ElementWidth);
        int ElementHeight = UnitConvert.mm2PrintPX(this.ElementHeight);
        // Falls back to 203 DPI when m_owner is null, so an element with no owner can still be
        // drawn.
        int dpi = m_owner != null ? m_owner.PageDpi : 203;

        DrawsBarcode2d barcode2d = new DrawsBarcode2d(this.ElementWidth, this.ElementHeight, this.Rotation,
                dpi, codeValue, barcodeType, encoding, version, errorCorrectionLevel, margin, autoexpand, backgroundTransparency, logo);
        barcode2d.buildBitmap();

        // Takes the unrotated bitmap and rotates it here; a Rotation of 0 leaves it untouched.
        Bitmap bmp = barcode2d.originBmp;
        //进入绘制bmp
        if (Rotation != 0) {
            bmp = KMBitmap.bmpRotate(bmp, Rotation);
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The source covers the whole bitmap, so rotated output is scaled to fill the element's
        // unrotated box.
        Rect dst = new Rect(ElementLeft, ElementTop, ElementLeft + ElementWidth, ElementTop + ElementHeight);
        Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        canvas.drawBitmap(bmp, src, dst, paint);
    }

}
