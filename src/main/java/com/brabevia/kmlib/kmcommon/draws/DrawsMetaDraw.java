/*
 * Turns SVG path data measured in millimetres into a bitmap of the element's size. The path is
 * scaled to print pixels and stroked in black. When the data is empty or fails to parse, the
 * bitmap is left transparent.
 */
package com.brabevia.kmlib.kmcommon.draws;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;

import androidx.core.graphics.PathParser;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;

/**
 * 矢量图形：data为SVG路径数据(单位mm)，以黑色线条画在元素大小的透明图上
 */
public class DrawsMetaDraw extends DrawsBase {

    public DrawsMetaDraw(float w, float h, int angle, float dpi, String data) {
        super(w, h, angle, dpi);
        this.data = data;
    }

    @Override
    public Bitmap build() {
        // Truncates to whole pixels and keeps at least 1×1, since createBitmap rejects a zero
        // size.
        originBmp = Bitmap.createBitmap(Math.max(1, (int) width), Math.max(1, (int) height), Bitmap.Config.ARGB_8888);
        if (!TextUtils.isEmpty(data)) {
            try {
                Path path = PathParser.createPathFromPathData(data);
                // The scale is taken over 1000 mm because mm2PrintPX returns an int, and one
                // millimetre alone would round away the fraction.
                float scale = UnitConvert.mm2PrintPX(1000) / 1000f;
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                path.transform(matrix);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                // The line width is a quarter of a millimetre in print pixels.
                paint.setStrokeWidth(scale / 4);
                paint.setColor(Color.BLACK);
                new Canvas(originBmp).drawPath(path, paint);
            } catch (RuntimeException e) {
                Clog.v("矢量图形数据有误：" + e.getMessage());
            }
        }
        return originBmp;
    }
}
