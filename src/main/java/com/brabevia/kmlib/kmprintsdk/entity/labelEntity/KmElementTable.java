/*
 * Draws a grid element of rowcount by colcount cells. drawPreView converts the millimetre box and
 * stroke width to print pixels. getTable draws evenly spaced lines onto a bitmap of the box size.
 * That bitmap is rotated when Rotation is non-zero, drawn unscaled at the element's origin, and
 * recycled.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextPaint;

import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

/**
 * 表格
 */
public class KmElementTable extends ElementBase {

    public KmElementTable() {
        super(null);
    }


    @LabelAnnotation(name = "strokeWidth", type = "Float", def = "0.5")
    public float strokeWidth = 0.5f;//线宽粗细 单位mm

    @LabelAnnotation(name = "colcount", type = "Integer", def = "0")
    public int colcount;

    @LabelAnnotation(name = "rowcount", type = "Integer", def = "0")
    public int rowcount;


    @Override
    public void drawPreView(Canvas canvas, String codeValue, LabelEntity labelEntity) {

        // A zero count draws nothing, which also keeps getTable from dividing by zero.
        if (colcount == 0 || rowcount == 0)
            return;


        int ElementWidth = UnitConvert.mm2PrintPX(this.ElementWidth);
        int ElementHeight = UnitConvert.mm2PrintPX(this.ElementHeight);
        int ElementLeft = UnitConvert.mm2PrintPX(this.ElementLeft);
        int ElementTop = UnitConvert.mm2PrintPX(this.ElementTop);

        int strokeW = UnitConvert.mm2PrintPX(this.strokeWidth);
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        Bitmap bmp = getTable(ElementWidth, ElementHeight, strokeW);

        //进入绘制bmp
        if (Rotation != 0) {
            bmp = KMBitmap.bmpRotate(bmp, Rotation);
        }

        canvas.drawBitmap(bmp, ElementLeft, ElementTop, textPaint);


        if (!bmp.isRecycled()) {
            bmp.recycle();
        }

    }

    public Bitmap getTable(int width, int height, int strokeW) {
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeW);
        Bitmap resultBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBmp);

        // Cell size is the space left after colcount+1 (or rowcount+1) stroke widths, split
        // evenly. For example, width 100, colcount 4 and stroke 4 give rw = (100-20)/4 = 20.
        float rh = (height - (rowcount + 1) * strokeW) / (float) rowcount;
        float rw = (width - (colcount + 1) * strokeW) / (float) colcount;

        for (int i = 0; i <= colcount; i++) {
            // Each line is centred half a stroke past the start of its slot. With the numbers
            // above, the lines fall at 2, 26, 50, 74 and 98, so the last stroke ends at 100.
            float left = i * (rw + strokeW) + strokeW / 2.0f;
            canvas.drawLine(left, 0, left, height, paint);
        }

        for (int j = 0; j <= rowcount; j++) {
            float top = j * (rh + strokeW) + strokeW / 2.0f;
            canvas.drawLine(0, top, width, top, paint);
        }

        return resultBmp;
    }

    /**
     * Left empty, so this call never resizes a table.
     */
    @Override
    public void incSize(float offsetX, float offsetY) {
    }
}
