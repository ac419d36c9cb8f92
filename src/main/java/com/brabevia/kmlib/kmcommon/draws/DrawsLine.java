/*
 * Renders one black stroked line into a new bitmap of the element's width and height. linetype
 * picks a diagonal, a wave made of quadratic curves, a sampled sine curve or a horizontal centre
 * line. linestyle optionally decodes into a dash pattern. The stroke thickness is converted once
 * from millimetres to print pixels in the constructor.
 */
package com.brabevia.kmlib.kmcommon.draws;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import com.brabevia.kmlib.kmcommon.utils.UnitConvert;

public class DrawsLine extends DrawsBase {
    private final int linetype;
    private final int lineWave;
    private final float lineThick;
    private final int lineFormat;
    private final int linestyle;
    private final float fwavelen = 2;  //波长,固定为2,保留参数

    public DrawsLine(float left, float top, int location, float angle,
                     float linelen, int linetype, int lineFormat,
                     int linestyle, int lineWave) {
        super(left, top, location, angle);
        this.lineThick = UnitConvert.mm2PrintPX(linelen);

        this.linetype = linetype;
        this.lineFormat = lineFormat;
        this.linestyle = linestyle;
        this.lineWave = lineWave;

    }

    public Bitmap build() {
        Bitmap bmp = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(lineThick);
        p.setAntiAlias(true);
        p.setColor(Color.BLACK);

        if (lineFormat != 0) {
            // linestyle packs both dash values in tenths of a millimetre: the last two digits give
            // the gap and the digits above them give the dash length. For example, 305 gives a 0.5
            // mm gap and a 0.3 mm dash.
            int iSpace = UnitConvert.mm2PrintPX(linestyle % 100 / 10.0f); //间隔
            int iSizelen = UnitConvert.mm2PrintPX(linestyle / 100 / 10.0f); //线段长度
            // A dash that converts to less than one pixel is replaced by a fixed 4-pixel dash.
            if (iSizelen < 1) iSizelen = 4; //虚线长度小于1,就是点
            p.setPathEffect(new DashPathEffect(new float[]{iSizelen, iSpace}, 0));
        }

        switch (linetype) {
            case 1:  //斜线
                c.drawLine(0, 0, width, height, p);
                break;

            case 2:  //波浪线
                drawWaveLine(c, p);
                break;

            case 3:  //正弦线
                drawSinLine(c, p);
                break;

            default: //直线
                // Case 0 and every unlisted linetype draw the horizontal line through the vertical
                // centre.
                c.drawLine(0, (int) (height / 2), width, (int) (height / 2), p);
                break;
        }

        return bmp;
    }

    /************************************** 绘制贝塞尔波浪形 */
    private void drawWaveLine(Canvas c, Paint p) {
        Path path = new Path();
        path.moveTo(0, height / 2);

        int wavlen = lineWave;
        // Each of the lineWave periods spans width / lineWave pixels; with a lineWave of 0 the
        // loop never runs and the path holds only its starting move.
        float sub = width / wavlen;

        int dx = 0;
        for (int i = 0; i < wavlen; i++) {
            // Each period is two quadratic segments: the first bends toward the top edge and
            // returns to the centre line, the second bends toward the bottom edge. For example,
            // width 100 and lineWave 2 give 50-pixel periods with upper control points at x 12.5
            // and 62.5.
            path.quadTo(dx + sub / 4, 0, dx + sub / 2, height / 2);
            path.moveTo(dx + sub / 2, height / 2);
            path.quadTo(dx + sub / 4 * 3, height, dx + sub, height / 2);
            // dx is truncated to int after each period, so a fractional period such as 33.3 starts
            // the periods at 0, 33 and 66.
            dx = (int) (dx + sub);
        }
        c.drawPath(path, p);
    }

    /************************************** 绘制正弦波 */
    private void drawSinLine(Canvas c, Paint p) {
        Path path = new Path();
        path.moveTo(0, (int) (height / 2));

        for (int i = 0; i <= width; i++) {
            int x = i;
            // The phase rises from 0 at the left edge to lineWave full turns at the right edge,
            // giving lineWave complete sine periods across the width.
            double ydx = Math.sin(i / width * (lineWave * 2 * Math.PI));  //正弦值

            // The amplitude is half the height around the centre line, so y stays between 0 and
            // height.
            int y = (Double.valueOf(height / 2 * ydx + height / 2)).intValue();
            path.lineTo(x, y);
        }
        c.drawPath(path, p);
    }
}
