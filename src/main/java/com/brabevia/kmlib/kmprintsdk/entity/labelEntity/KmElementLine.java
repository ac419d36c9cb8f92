/*
 * Renders a line element onto a preview canvas. DrawsLine builds a bitmap from the millimetre
 * size, rotation, page DPI, stroke width, and the line type, format, style and wave settings. The
 * bitmap is rotated by Rotation when that is non-zero, drawn unscaled at the element's top-left in
 * print pixels, then recycled.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.draws.DrawsLine;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

/**
 * 线条
 */
public class KmElementLine extends ElementBase {
    @LabelAnnotation(name = "lineType", type = "Integer",  def="0")
    public int lineType = 0;//线型

    @LabelAnnotation(name = "lineStrokeWidth", type = "Float", def="1")
    public float lineStrokeWidth = 1;//线宽粗细

    @LabelAnnotation(name = "lineFormat", type = "Integer", def="0")
    public int lineFormat = 0;//线条格式

    @LabelAnnotation(name = "lineStyle", type = "Integer", def="0")
    public int lineStyle = 0;//线条样式

    @LabelAnnotation(name = "linewave", type = "Integer",def="3")
    public int lineWave = 3;// 波浪大小

    public KmElementLine() {
        super(null);
    }


    @Override
    public void drawPreView(Canvas canvas, String codeValue, LabelEntity labelEntity) {
        // Only the position is converted to print pixels; the bitmap keeps whatever pixel size
        // DrawsLine gives it.
        int ElementLeft = UnitConvert.mm2PrintPX(this.ElementLeft);
        int ElementTop = UnitConvert.mm2PrintPX(this.ElementTop);

        // Width and height are passed in millimetres, followed by the line stroke width.
        // m_owner must be non-null.
        DrawsLine line = new DrawsLine(this.ElementWidth, this.ElementHeight, this.Rotation, this.m_owner.PageDpi, this.lineStrokeWidth,
                this.lineFormat, this.lineType, this.lineStyle, this.lineWave);
        Bitmap bmp = line.build();
        //进入绘制bmp
        if (Rotation != 0) {
            bmp = KMBitmap.bmpRotate(bmp, Rotation);
        }
        Paint paint = new Paint();
        // The bitmap is drawn with its top-left at the element origin and no scaling, so a rotated
        // bitmap extends from that corner.
        canvas.drawBitmap(bmp, ElementLeft, ElementTop, paint);
        if (!bmp.isRecycled()) {
            bmp.recycle();
        }
    }
}
