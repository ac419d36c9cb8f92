/*
 * Vector-graphic label element: DrawsMetaDraw renders the drawing description held in data into a
 * bitmap sized from the element's rectangle. The bitmap is then rotated and painted at the
 * element's print-pixel position. newElement creates new objects, sizing them from ini settings
 * and placing them at a free spot on the label.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmcommon.draws.DrawsMetaDraw;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;

/**
 * 矢量图形 对象
 */
public class ElementObject extends ElementBase {

    public ElementObject(ModelLabel m_owner) {
        super(m_owner, ELEMENTTYPE.OBJECT, "", 0, 0, 1, 1, 1);
    }

    public ElementObject(ModelLabel m_owner, float x, float y, float w, float h, float scale) {
        super(m_owner, ELEMENTTYPE.OBJECT, "", x, y, w, h, scale);
    }

    @Override
    public void buildBitmap() {
        super.buildBitmap();

        // RWidth and RHeight are converted from view pixels to millimetres before they are passed
        // to DrawsMetaDraw together with the rotation and page DPI.
        float w = ViewPx2MM(RWidth());
        float h = ViewPx2MM(RHeight());

        // 图形
        DrawsMetaDraw  dmd = new DrawsMetaDraw (w,h,Rotation,m_owner.PageDpi,data);
        this.normalBmp = dmd.build();
        // 旋转
        rotatedBmp = KMBitmap.bmpRotate(normalBmp, Rotation);
    }

    @Override
    public void draw(Canvas canvas) {
        if (isresize > 0 || rotatedBmp == null) {// 第一次添加图片上画布 或者 缩放图片时
            buildBitmap();
        }

        int iw = rotatedBmp.getWidth();
        int ih = rotatedBmp.getHeight();
        Rect src = new Rect(0, 0, iw, ih);

        int left = UnitConvert.mm2PrintPX(ElementLeft);
        int top = UnitConvert.mm2PrintPX(ElementTop);

        int w = iw;
        int h = ih;
        RectF dest = new RectF(left, top, left + w, top + h);

        canvas.drawBitmap(rotatedBmp, src, dest, null);
    }

    /**
     * 动画改变大小
     */
    @Override
    public void incSize(float dx, float dy) {
        // The deltas are added without conversion, whereas the line and image elements convert
        // view pixels to millimetres first. A vertical element swaps the axes, and both sides are
        // floored at 10.
        if (!isVertical()) {
            ElementWidth += dx;
            ElementHeight += dy;
        } else {
            ElementWidth += dy;
            ElementHeight += dx;
        }
        if (ElementWidth < 10)
            ElementWidth = 10;
        if (ElementHeight < 10)
            ElementHeight = 10;
    }


    /**
     * 外部得到 新的矢量图形的添加方式
     *
     * @param m_owner
     * @param pos
     */
    public static ElementBase newElement(ModelLabel m_owner, int pos) {

        KMini ini = KMini.getInstance();
        // The defaults are 20 and 5 unless set in the ini. findAvailablePlace and the
        // constructor receive w and h in mm.
        float w = ini.getFloat("ELEMENTOBJECT_WIDTH", 20);
        float h = ini.getFloat("ELEMENTOBJECT_HEIGHT", 5);
        PointF pf = m_owner.findAvailablePlace(w, h, pos);

        return new ElementObject(m_owner, pf.x, pf.y, w, h, m_owner.scale);
    }
}
