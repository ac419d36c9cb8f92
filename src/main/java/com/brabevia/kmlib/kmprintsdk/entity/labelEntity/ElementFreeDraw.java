/*
 * Paints a free-hand element by stretching its stored bitmap into the element's box, rotating the
 * result and drawing it at the element's rectangle origin. draw rebuilds the cached normalBmp and
 * rotatedBmp when the base class flags a resize or when no rotated bitmap exists yet.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

/**
 * 绘图元素
 */
public class ElementFreeDraw extends ElementBase {

    @LabelAnnotation(name = "image", type = "IMAGE")
    public Bitmap image;
    @LabelAnnotation(name = "drawtrace")
    public String drawtrace="";

    public ElementFreeDraw(ModelLabel m_owner) {
        super(m_owner, ELEMENTTYPE.FREEDRAW, "", 0, 0, 1, 1, 1);
    }

    public ElementFreeDraw(ModelLabel m_owner, float x, float y, float w, float h, float scale) {
        super(m_owner, ELEMENTTYPE.FREEDRAW, "", x, y, w, h, scale);
    }

    @Override
    public void buildBitmap() {
        // With no image, nothing is built and rotatedBmp keeps its old value. While it is null,
        // draw calls this method on every pass and paints no bitmap.
        if (image == null) {
            return;
        }
        float w = RWidth();
        float h = RHeight();

        // The box is built upright and rotated afterwards, so a vertical element swaps width and
        // height before the bitmap is sized.
        if (isVertical()) {
            float temp = w;
            w = h;
            h = temp;
        }

        // Bitmap.createBitmap rejects a zero size. For example, a 0.4 by 30 box becomes 1 by 30
        // instead of casting to 0 by 30.
        w = (w < 1) ? 1 : w;
        h = (h < 1) ? 1 : h;

        normalBmp = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_4444);
        Rect src = new Rect(0, 0, image.getWidth(), image.getHeight());
        Rect dest = new Rect(0, 0, normalBmp.getWidth(), normalBmp.getHeight());
        Canvas canvas = new Canvas(normalBmp);
        canvas.drawBitmap(image, src, dest, null);
        rotatedBmp = KMBitmap.bmpRotate(normalBmp, Rotation);

        super.buildBitmap();
    }

    @Override
    public void draw(Canvas canvas) {
        if (isresize > 0 || rotatedBmp == null) {
            buildBitmap();
        }
        float left = RectLeft();
        float top = RectTop();

        if (rotatedBmp != null) {
            canvas.drawBitmap(rotatedBmp, left, top, null);
        }

        super.draw(canvas);
    }

    @Override
    public void incSize(float dx, float dy) {
        // No lower bound is applied here, so shrinking can drive the sizes to zero or below. Only
        // the clamp in buildBitmap keeps bitmap creation valid.
        if (!isVertical()) {
            ElementWidth += dx;
            ElementHeight += dy;
        } else {
            ElementWidth += dy;
            ElementHeight += dx;
        }
    }
}
