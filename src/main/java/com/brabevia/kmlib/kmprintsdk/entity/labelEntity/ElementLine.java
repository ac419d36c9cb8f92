/*
 * Line label element: DrawsLine builds its bitmap from the element's millimetre size, rotation,
 * page DPI and line attributes, and the result is rotated and painted at the element's print-pixel
 * position. newLine reads the default width and height from the ini settings, falling back to 20
 * and 5, finds a free place on the label and uses a stroke width of 1. Resizing converts
 * view-pixel deltas to millimetres and enforces a minimum size of 2 by 0.5.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmcommon.draws.DrawsLine;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * 直线元素 ...
 */
public class ElementLine extends ElementBase {

    @LabelAnnotation(name = "lineType", type = "Integer",def="0")
    public int lineType = 0;

    @LabelAnnotation(name = "lineFormat", type = "Integer",def="0")
    public int lineFormat = 0;

    @LabelAnnotation(name = "lineStyle", type = "Integer",def="505")
    public int lineStyle = 505;

    @LabelAnnotation(name = "lineStrokeWidth", type = "Float",def="1")
    public float lineStrokeWidth = 1f; //线宽，默认：1

    @LabelAnnotation(name = "linewave", type = "Integer",def="3")
    public int lineWave = 3;

    public ElementLine(ModelLabel m_owner) {
        super(m_owner, ELEMENTTYPE.LINE, "", 0, 0, 1, 1, 1);
    }

    public ElementLine(ModelLabel m_owner, float x, float y, float w, float h, float w1,
                       float scale) {
        super(m_owner, ELEMENTTYPE.LINE, "", x, y, w, h, scale);

        // The stroke width comes from its own argument, separate from the box size.
        this.lineStrokeWidth = w1;

    }

    /**
     * 外部得到 新的直线的添加方式
     *
     * @param m_owner
     * @param pos
     */
    public static ElementBase newLine(ModelLabel m_owner, int pos) {

        float vw, vh;

        KMini kmini = KMini.getInstance();
        vw = kmini.getFloat("ELEMENTLINE_WIDTH", 20);
        vh = kmini.getFloat("ELEMENTLINE_HEIGHT", 5);

        PointF pf = m_owner.findAvailablePlace(vw, vh, pos);

        float ptStrokeWidth = 1f;
        ElementBase eb = new ElementLine(m_owner, pf.x, pf.y, vw, vh, ptStrokeWidth,
                m_owner.scale);

        return eb;
    }

    @Override
    public void buildBitmap() {
        // The base step runs first, so the bitmaps assigned below replace anything it may have set
        // in normalBmp or rotatedBmp.
        super.buildBitmap();

        //图形
        DrawsLine dl = new DrawsLine(ElementWidth, ElementHeight, Rotation, m_owner.PageDpi,
                lineStrokeWidth, lineType, lineFormat, lineStyle,lineWave);
        this.normalBmp = dl.build();
        // 旋转
        rotatedBmp = KMBitmap.bmpRotate(normalBmp, Rotation);
    }

    @Override
    public void draw(Canvas canvas) {
        if (isresize > 0 || rotatedBmp == null) {// 第一次添加图片上画布 或者 缩放图片时
            buildBitmap();
        }
        // No scaling happens here: the destination rectangle has the bitmap's own width and
        // height, placed at the millimetre position converted to print pixels.
        int iw = rotatedBmp.getWidth();
        int ih = rotatedBmp.getHeight();
        Rect src = new Rect(0, 0, iw, ih);

        int left = UnitConvert.mm2PrintPX(ElementLeft);
        int top = UnitConvert.mm2PrintPX(ElementTop);

        int w = iw;
        int h = ih;

        RectF dest = new RectF(left, top, left + w, top + h);

        canvas.drawBitmap(rotatedBmp, src, dest, null);

        super.draw(canvas);
    }

    @Override
    public void incSize(float dx, float dy) {
        dx = ViewPx2MM(dx);
        dy = ViewPx2MM(dy);
        incWidth(dx);
        incHeight(dy);

        // These floors apply after the increment, in millimetres. For example, shrinking a 3 mm
        // wide line by 10 mm stops at a width of 2.
        if (ElementWidth < 2)
            ElementWidth = 2;
        if (ElementHeight < 0.5)
            ElementHeight = 0.5f;
    }

    @Override
    public List<byte[]> buildCPCL() {
        List<byte[]> arr = new ArrayList<>();
        String fmtString = "LINE 1,1,2,2";
        arr.add(fmtString.getBytes());
        return arr;
    }

}
