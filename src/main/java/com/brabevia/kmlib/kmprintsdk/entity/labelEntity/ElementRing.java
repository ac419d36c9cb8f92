/*
 * Renders the element's text along a ring as a bitmap and places it on the label canvas.
 * buildBitmap copies the font and layout fields into a DrawsRing renderer and keeps both its
 * unrotated output and a copy rotated by Rotation. draw rebuilds these bitmaps only when a resize
 * is pending or none is cached, then paints the rotated one at the element's position. incSize
 * resizes from view-pixel deltas, and newRing creates a ring with configured default size at a
 * free spot on the page.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmcommon.draws.DrawsFont;
import com.brabevia.kmlib.kmcommon.draws.DrawsRing;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

public class ElementRing extends ElementFont {

    private static final long serialVersionUID = -6414581828298411241L;

    @LabelAnnotation(name = "textMode", type = "Integer", def = "1")
    public int textMode = 1;
    @LabelAnnotation(name = "vertical", type = "Boolean", def = "false")
    public boolean vertical = false;
    @LabelAnnotation(name = "chkAdjust", type = "Boolean", def = "true")
    public boolean chkAdjust = true;
    @LabelAnnotation(name = "chkManual", type = "Boolean", def = "false")
    public boolean chkManual = false;


    @LabelAnnotation(name = "lineSpaceMode", type = "Integer", def = "0")
    public int lineSpaceMode = 0;



    @LabelAnnotation(name = "lineSpace", type = "Float", def = "0")
    public float lineSpace = 0;
    @LabelAnnotation(name = "sectionSpace", type = "Float", def = "0")
    public float sectionSpace = 0;

    @LabelAnnotation(name = "angleStart", type = "Integer", def = "0")
    public int angleStart = 0;
    @LabelAnnotation(name = "angleEnd", type = "Integer", def = "360")
    public int angleEnd = 360;

    public ElementRing(ModelLabel owner) {
        super(owner, ELEMENTTYPE.RING, "", 0, 0, 1, 1, 1);
    }

    public ElementRing(ModelLabel owner, String content, float left, float top, float width, float height, float cellspace, float linespace, float scale) {

        super(owner, ELEMENTTYPE.RING, content, left, top, width, height, scale);
        lineSpaceMode = 0;
        this.lineSpace = linespace;
        this.cellSpace = cellspace;
    }

    @Override
    public void buildBitmap() {
        // The ring bitmaps assigned below replace whatever normalBmp and rotatedBmp the parent
        // call leaves behind.
        super.buildBitmap();

        DrawsRing dr = new DrawsRing(ElementWidth, ElementHeight, Rotation, m_owner.PageDpi, data);
        dr.fontBold = fontBold;
        dr.fontUnderline = fontUnderline;
        dr.fontHollow = fontHollow;
        dr.fontItalic = fontItalic;
        // fontIndex must be a valid index into DrawsFont.fontSizemm, or the lookup throws.
        dr.fontSize = DrawsFont.fontSizemm[fontIndex];

        dr.horzAlignMode = horzAlignMode;
        dr.textMode = textMode;
        dr.cellSpace = cellSpace;
        dr.lineSpaceMode = lineSpaceMode;
        dr.lineSpace = lineSpace;
        dr.sectionSpace = sectionSpace;
        dr.vertical = vertical;
        dr.chkAdjust = chkAdjust;
        dr.startangle = angleStart;
        dr.endangle = angleEnd;

        // fontType is read only after refreshFont, so the renderer gets the font type as
        // refreshFont leaves it.
        refreshFont();
        dr.drawsFontType = fontType;

        dr.buildBitmap();
        normalBmp = dr.originBmp;
        rotatedBmp = KMBitmap.bmpRotate(normalBmp, this.Rotation);

    }


    @Override
    public void draw(Canvas canvas) {

        if (this.isresize > 0 || this.rotatedBmp == null) {
            buildBitmap();
        }


        int bw = this.rotatedBmp.getWidth();
        int bh = this.rotatedBmp.getHeight();

        int l = UnitConvert.mm2PrintPX(ElementLeft);
        int t = UnitConvert.mm2PrintPX(ElementTop);

        // Source and destination rectangles are the same size, so the bitmap is copied unscaled at
        // the print-pixel position converted from ElementLeft and ElementTop in mm.
        canvas.drawBitmap(this.rotatedBmp, new Rect(0, 0, bw, bh), new RectF(l, t, l + bw, t + bh), null);

        // The parent draw runs after the ring bitmap, so whatever it paints lies on top.
        super.draw(canvas);

    }


    @Override
    public void incSize(float x, float y) {
        // Drag deltas arrive in view pixels and are turned into mm before changing the size.
        float newwidth = ViewPx2MM(x);
        incWidth(newwidth);
        float newheight = ViewPx2MM(y);
        incHeight(newheight);
        // Width and height are held to at least 2 mm, so a result of 1.4 mm becomes 2.
        if (ElementWidth < 2) {
            ElementWidth = 2;

        }
        if (ElementHeight < 2) {
            ElementHeight = 2;
        }
    }


    public static ElementBase newRing(ModelLabel owner, String content, int hAlign) {
        KMini kmini = KMini.getInstance();
        // Missing config keys fall back to a 30 by 30 mm ring.
        float width = kmini.getFloat("ELEMENTRINT_WIDTH", 30.0F);
        float height = kmini.getFloat("ELEMENTRINT_HEIGHT", 30.0F);

        PointF pointf = owner.findAvailablePlace(width, height, hAlign);

        // Cell space starts at 0 and line space at 1.
        ElementRing eb = new ElementRing(owner, content, pointf.x, pointf.y, width, height, 0, 1, owner.scale);
        eb.chkAdjust = false;
        eb.angleStart = 0;
        eb.angleEnd = 360;
        eb.horzAlignMode = 3;
        eb.dataType = CONSTANT_TYPE;
        // With a constant data type, the text to draw is evaluated once from the content here.
        eb.data = eb.eval_preview(null);

        return eb;

    }

}
