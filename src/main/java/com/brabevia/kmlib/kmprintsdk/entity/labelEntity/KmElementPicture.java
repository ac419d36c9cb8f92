/*
 * Draws a picture element whose content holds a Base64-encoded image. drawPreView decodes it with
 * BitmapFactory and rotates it by Rotation when that is non-zero. It swaps the target width and
 * height when isVertical() reports true. It then stretches the image into that box at the
 * element's position in print pixels and recycles the decoded bitmap.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Base64;

import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

/**
 * 图片 只处理Base64字符串图片
 */
public class KmElementPicture extends ElementBase {

    public KmElementPicture() {
        super(null);
    }


    @LabelAnnotation(name = "imageUrlString", type = "String", def = "")
    public String imageUrlString;


    @Override
    public void drawPreView(Canvas canvas, String codeValue, LabelEntity labelEntity) {

        // Null or empty content draws nothing; codeValue is ignored for pictures.
        if (TextUtils.isEmpty(this.content)) {
            return;
        }
        Paint paint = new Paint();

        byte bytes[] = Base64.decode(this.content, Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        //进入绘制bmp
        if (Rotation != 0) {
            if (Rotation != 0)
                bmp = KMBitmap.bmpRotate(bmp, Rotation);
        }

        int ElementWidth = UnitConvert.mm2PrintPX(this.ElementWidth);
        int ElementHeight = UnitConvert.mm2PrintPX(this.ElementHeight);
        // For example, a 20 by 10 mm element with isVertical() true gets a destination box whose
        // width is the pixel value of 10 mm and whose height is that of 20 mm.
        if (isVertical()) {
            int temp = ElementWidth;
            ElementWidth = ElementHeight;
            ElementHeight = temp;
        }
        int ElementLeft = UnitConvert.mm2PrintPX(this.ElementLeft);
        int ElementTop = UnitConvert.mm2PrintPX(this.ElementTop);

        canvas.drawBitmap(
                bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
                new Rect(ElementLeft, ElementTop, ElementWidth + ElementLeft, ElementHeight + ElementTop),
                paint);

        if (!bmp.isRecycled()) {
            bmp.recycle();
        }

    }

    /**
     * Left empty, so resize offsets never change a picture's size through this call.
     */
    @Override
    public void incSize(float offsetX, float offsetY) {
    }
}
