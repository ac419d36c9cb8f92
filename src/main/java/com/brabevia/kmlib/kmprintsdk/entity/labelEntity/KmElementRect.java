/*
 * Draws a shape element: a rectangle, rounded rectangle, oval or circle. drawPreView converts the
 * millimetre box to print pixels and scales the stroke width by the element's scale before
 * converting it. getFrame returns a shape bitmap of exactly the box size. That bitmap is rotated
 * when Rotation is non-zero, drawn unscaled at the element's origin and recycled.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

/**
 * 矩形
 */
public class KmElementRect extends ElementBase {
    @LabelAnnotation(name = "shapeType", type = "Integer", def = "0")
    public int shapeType = 0;//0=矩形 1=圆角矩形 2=椭圆 3=圆

    @LabelAnnotation(name = "lineStrokeWidth", type = "Float", def = "0.5")
    public float lineStrokeWidth = 0.5f;//线宽粗细 单位mm

    @LabelAnnotation(name = "rectRound", type = "Float", def = "0")
    public float rectRound = 0;//圆角半径 仅圆角矩形使用

    @LabelAnnotation(name = "fillRect", type = "Integer", def = "0")
    public int fillRect = 0;//是否填充

    public KmElementRect() {
        super(null);
    }

    @Override
    public void drawPreView(Canvas canvas, String codeValue, LabelEntity labelEntity) {
        int ElementWidth = UnitConvert.mm2PrintPX(this.ElementWidth);
        int ElementHeight = UnitConvert.mm2PrintPX(this.ElementHeight);
        int ElementLeft = UnitConvert.mm2PrintPX(this.ElementLeft);
        int ElementTop = UnitConvert.mm2PrintPX(this.ElementTop);

        // lineStrokeWidth is in millimetres and is multiplied by scale first, so a scale of 2
        // doubles the pixel stroke.
        int stroke = UnitConvert.mm2PrintPX(lineStrokeWidth * this.scale);
        Bitmap bmp = getFrame(ElementWidth, ElementHeight, stroke);

        if (Rotation != 0) {
            bmp = KMBitmap.bmpRotate(bmp, Rotation);
        }

        Paint paint = new Paint();
        canvas.drawBitmap(bmp, ElementLeft, ElementTop, paint);

        if (!bmp.isRecycled()) {
            bmp.recycle();
        }
    }

    /**
     * Returns a transparent bitmap of the given pixel size holding one shape chosen by shapeType;
     * any other shapeType value leaves it empty. A fillRect of 0 strokes the outline, and any
     * other value fills the shape.
     */
    public Bitmap getFrame(int width, int height, int stroke) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(stroke);
        paint.setStyle(fillRect == 0 ? Paint.Style.STROKE : Paint.Style.FILL);
        Bitmap resultBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(resultBmp);

        float left, top, right, bottom;
        // Insetting by half the stroke, using integer division, keeps the outline inside the
        // bitmap. For example, width 100 and stroke 5 give left 2 and right 98.
        left = top = stroke / 2;
        right = width - stroke / 2;
        bottom = height - stroke / 2;

        RectF rect = new RectF(left, top, right, bottom);

        if (shapeType == 0) {
            resultCanvas.drawRect(rect, paint);
        }
        if (shapeType == 1) {
            resultCanvas.drawRoundRect(rect, rectRound, rectRound, paint);
        }
        if (shapeType == 2) {
            resultCanvas.drawOval(rect, paint);
        }
        if (shapeType == 3) {
            // The shorter side is the diameter, the circle is centred, and there is no stroke
            // inset.
            float min = width > height ? height : width;
            resultCanvas.drawCircle(width / 2f, height / 2f, min / 2f, paint);
        }

        return resultBmp;
    }
}
