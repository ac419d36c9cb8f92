/*
 * Renders one black geometric shape, either outlined or filled, into a new ARGB bitmap sized from
 * the inherited width and height. The constructor converts the stroke width and corner radius from
 * millimetres to print pixels. build then sets the paint style, which can be a stroke, a solid
 * fill or a tiled bitmap fill, and picks a shape by rectType. Each shape is inset by half the
 * stroke width so the stroke is not clipped at the bitmap edges.
 */
package com.brabevia.kmlib.kmcommon.draws;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;

/**
 * Draw Shape
 */

public class DrawsShape extends DrawsBase {

    /**
     * Texture for filled shapes, applied through a BitmapShader; it has no effect when fillStyle
     * is 0.
     */
    Bitmap bmpFill;
    float rectRound;
    float lineStrokeWidth;
    //1=round rect,2=oval,3=circle,4=triangle,5=fiveAngle,6=hexagon,other=rect
    int rectType;
    /**
     * 0 draws only the outline; any other value fills the shape.
     */
    int fillStyle;

    public DrawsShape(float w, float h, int angle, float scale, int rect, int fill, Bitmap filld, float round, float w2) {
        super(w, h, angle, scale);
        lineStrokeWidth = UnitConvert.mm2PrintPX(w2);
        rectType = rect;
        fillStyle = fill;
        bmpFill = filld;
        rectRound = UnitConvert.mm2PrintPX(round);
    }

    @Override
    public Bitmap build() {
        // Float width and height are truncated to whole pixels; Bitmap.createBitmap throws if
        // either becomes zero or negative.
        Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        if (fillStyle != 0) {
            paint.setStyle(Paint.Style.FILL);
            if (bmpFill != null) {
                // The texture tiles by repetition horizontally and by mirroring vertically.
                BitmapShader shader = new BitmapShader(bmpFill, Shader.TileMode.REPEAT, Shader.TileMode.MIRROR);
                paint.setShader(shader);
            }
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }
        Clog.v("DRAWSHAPE=" + width + "," + height);
        // The stroke is centred on the path, so half of it falls outside; e.g. a 3 px stroke gives
        // ceil(1.5) = 2 px of inset on every side.
        int beyond = (int) Math.ceil(lineStrokeWidth / 2);
        paint.setStrokeWidth(lineStrokeWidth);
        switch (rectType) {
            case 1:// Round Rect
                // The extra -1 keeps the right and bottom edges on the last pixel column and row
                // rather than just past them.
                canvas.drawRoundRect(new RectF(beyond, beyond, width - beyond - 1, height - beyond - 1), rectRound, rectRound, paint);
                break;
            case 2:// oval
                canvas.drawOval(new RectF(beyond, beyond, width - beyond - 1, height - beyond - 1), paint);
                break;
            case 3:// circle
                // The radius comes from the smaller side; e.g. a 100x60 bitmap with inset 2 gives
                // centre (50,30) and radius 28.
                canvas.drawCircle(width / 2, height / 2, Math.min(width, height) / 2 - beyond, paint);
                break;
            case 4:
                // The path helpers receive the inset origin and the inner box size, which is the
                // full size minus twice the inset.
                drawTriAngle(canvas, beyond, beyond, width - beyond - beyond, height - beyond - beyond, paint);
                break;
            case 5:
                drawFiveAngle(canvas, beyond, beyond, width - beyond - beyond, height - beyond - beyond, paint);
                break;
            case 6:
                drawHexagon(canvas, beyond, beyond, width - beyond - beyond, height - beyond - beyond, paint);
                break;
            default:
                canvas.drawRect(new RectF(beyond, beyond, width - beyond - 1, height - beyond - 1), paint);
                break;
        }
        return bitmap;
    }

    /**
     * Triangle
     *
     * @param canvas  画布
     * @param pxLeft  左边距
     * @param pxTop   上边距
     * @param pxWidth 宽度
     * @param pxH     高度
     */
    private void drawTriAngle(Canvas canvas, float pxLeft, float pxTop, float pxWidth, float pxH, Paint cpaint) {

        Path path = new Path();
        // Minus 1 puts the base on the last pixel row of the box.
        float pxBottom = pxTop + pxH - 1;

        path.moveTo(pxLeft, pxBottom);
        path.lineTo(pxLeft + pxWidth - 1, pxBottom);
        // The apex sits at the horizontal centre of the top edge.
        path.lineTo(pxLeft + pxWidth / 2, pxTop);
        path.lineTo(pxLeft, pxBottom);

        canvas.drawPath(path, cpaint);
    }

    /**
     * Five pointed star
     *
     * @param canvas  画布
     * @param pxLeft  左边距
     * @param pxTop   上边距
     * @param pxWidth 宽度
     * @param pxH     高度
     */
    private void drawFiveAngle(Canvas canvas, float pxLeft, float pxTop, float pxWidth, float pxH, Paint cpaint) {
        Path path = new Path();
        //five point angles
        double angle = 270;  //start point
        float centerX = pxLeft + pxWidth / 2;
        float centerY = pxTop + pxH / 2;
        // Six passes draw five star points plus a return to the first point, which closes the
        // path. Steps of 144° visit every second vertex of a pentagon, so the edges cross to form
        // a star. The start angle 270° gives sin = -1, which puts the first point at the top edge
        // because y grows downward.
        for (int i = 0; i <= 5; i++) {
            double arc = Math.toRadians(angle);
            angle += 144;
            // Separate half-height and half-width scales stretch the star to fill a non-square
            // box.
            float y = (float) Math.sin(arc) * (pxH / 2) + centerY;
            float x = (float) Math.cos(arc) * (pxWidth / 2) + centerX;

            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, cpaint);
    }

    /**
     * Returns 12 floats as six (x,y) pairs that start and end at the centre. The pairs below the
     * centre use sin and cos of 18°, and the middle pair is offset by sqrt((2r·sin18°)² - (r/2)²),
     * about 0.363r.
     */
    public float[] fivePoints(float centx, float centy, float r) {
        float points[] = {centx, centy, (float) (centx - r * Math.sin(Math.toRadians(18))), (float) (centy + r * Math.cos(Math.toRadians(18))),
                centx + r / 2, (float) (centy + Math.sqrt(Math.pow((centx + Math.sin(Math.toRadians(18)) * r) - (centx - Math.sin(Math.toRadians(18)) * r), 2) - Math.pow(r / 2, 2))),
                centx - r / 2, (float) (centy + Math.sqrt(Math.pow((centx + Math.sin(Math.toRadians(18)) * r) - (centx - Math.sin(Math.toRadians(18)) * r), 2) - Math.pow(r / 2, 2))),
                (float) (centx + Math.sin(Math.toRadians(18)) * r), (float) (centy + r * Math.cos(Math.toRadians(18))), centx, centy};
        return points;
    }


    /**
     * Hexagon
     *
     * @param canvas  画布
     * @param pxLeft  左边距
     * @param pxTop   上边距
     * @param pxWidth 宽度
     * @param pxH     高度
     */
    private void drawHexagon(Canvas canvas, float pxLeft, float pxTop, float pxWidth, float pxH, Paint cpaint) {
        Path path = new Path();
        float centerX = pxLeft + pxWidth / 2;
        float centerY = pxTop + pxH / 2;
        // Seven passes place vertices at 0°, 60°, … 360°, and the last one lands on the first.
        // Starting at 0° puts a vertex at the right middle, so the hexagon has flat top and bottom
        // edges.
        for (int i = 0; i <= 6; i++) {
            double arc = Math.toRadians(i * 60);
            float y = (float) Math.sin(arc) * (pxH / 2) + centerY;
            float x = (float) Math.cos(arc) * (pxWidth / 2) + centerX;

            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, cpaint);
    }

}
