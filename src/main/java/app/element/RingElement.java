/*
 * Renders displayText with RingRenderer between angleStart and angleEnd, using the font settings
 * inherited from FontElement. create builds a default element (30 × 30 unless preferences say
 * otherwise) with a 0 to 360 range and constant content. buildBitmap copies the font and layout
 * fields into the renderer before rendering. nudge resizes in design units with a minimum of 2 on
 * each side.
 */
package app.element;

import android.graphics.PointF;

import app.text.render.RingRenderer;
import app.text.render.TextImageBase;
import app.util.PrefsHelper;
import app.zennovan.XmlFieldAlias;

public class RingElement extends FontElement {

    /**
     * 文本模式
     */
    @XmlFieldAlias(name = "textMode", def = "1", type = "Integer")
    public int textMode = 1;
    /**
     * 是否竖排
     */
    @XmlFieldAlias(name = "vertical", def = "false", type = "Boolean")
    public boolean vertical;
    /**
     * 自动调整
     */
    @XmlFieldAlias(name = "chkAdjust", def = "true", type = "Boolean")
    public boolean checkAdjust = true;
    /**
     * 行距模式
     */
    @XmlFieldAlias(name = "lineSpaceMode", def = "0", type = "Integer")
    public int lineSpaceMode;
    /**
     * 行距
     */
    @XmlFieldAlias(name = "lineSpace", def = "0", type = "Float")
    public float lineSpace;
    /**
     * 段间距
     */
    @XmlFieldAlias(name = "sectionSpace", def = "0", type = "Float")
    public float sectionSpace;
    /**
     * 起始角度
     */
    @XmlFieldAlias(name = "angleStart", def = "0", type = "Integer")
    public int angleStart;
    /**
     * 结束角度
     */
    @XmlFieldAlias(name = "angleEnd", def = "360", type = "Integer")
    public int angleEnd = 360;

    public RingElement(Label label) {
        super(label, ElementType2.RING, "", 0, 0, 1, 1, 1);
    }

    /**
     * 环形字
     * 
     * @param cellSpace
     *            字间距
     * @param lineSpace
     *            行距
     */
    public RingElement(Label label, String content, float left, float top, float breadth, float height, float cellSpace,
            float lineSpace, float scale) {
        super(label, ElementType2.RING, content, left, top, breadth, height, scale);

        this.textMode = 1;

        this.lineSpaceMode = 0;
        this.lineSpace = lineSpace;
        this.cellSpace = cellSpace;
    }

    public static PrintElement create(Label label, String content, int startZOrder) {

        // 长宽
        PrefsHelper prefs = PrefsHelper.getInstance();
        float breadth = prefs.getFloat("ELEMENTRINT_WIDTH", 30f);
        float height = prefs.getFloat("ELEMENTRINT_HEIGHT", 30f);

        PointF point = label.findFreePosition(breadth, height, startZOrder);
        // Passes cellSpace 0 and lineSpace 1, then turns automatic adjustment off and sets
        // horzAlignMode to 3 before the content is evaluated.
        RingElement rt = new RingElement(label, content, point.x, point.y, breadth, height, 0, 1, label.scale);

        rt.checkAdjust = false;
        rt.angleStart = 0;
        rt.angleEnd = 360;
        rt.horzAlignMode = 3;

        // dataType is set to CONSTANT before evaluate(null, 0), so the call runs with the constant
        // source type.
        rt.dataType = TextSourceType.CONSTANT;
        rt.evaluate(null, 0);

        return rt;
    }

    @Override
    public void buildBitmap() {

        super.buildBitmap();

        RingRenderer rt = new RingRenderer(breadth, height, rotation, mirror, elementContext.pageDpi, displayText);

        // Field names differ between the two sides: fontHollow feeds antiAlias, horzAlignMode
        // feeds spacing and cellSpace feeds lineWidth.
        rt.bold = this.fontBold;
        rt.underline = this.fontUnderline;
        rt.antiAlias = this.fontHollow;
        rt.italic = this.fontItalic;
        // The rendered size comes from scaleSize, which takes useSize, fontSize and fontIndex
        // together, not from fontSize alone.
        rt.fontSize = TextImageBase.scaleSize(useSize, fontSize, fontIndex);
        rt.spacing = horzAlignMode;

        rt.textMode = textMode;
        rt.lineWidth = cellSpace;
        rt.lineSpaceMode = lineSpaceMode;
        rt.lineSpace = lineSpace;
        rt.sectionSpace = sectionSpace;
        rt.vertical = vertical;
        rt.checkAdjust = checkAdjust;
        rt.angleStart = angleStart;
        rt.angleEnd = angleEnd;

        // The typeface is resolved on every build, so a changed familyName takes effect on the
        // next render.
        rt.typeface = this.resolveTypeface();
        rt.render();

        sourceBitmap = rt.bitmap;
        renderedBitmap = rt.processedBitmap;
    }

    /**
     * @see app.element.PrintElement#nudge(float, float)
     */
    @Override
    public void nudge(float dLength, float dBreadth) {
        dLength = toDesignUnits(dLength);
        dBreadth = toDesignUnits(dBreadth);

        // The deltas are already in design units here; after the extends, both sides are floored
        // at 2, so a breadth pulled to 1.5 becomes 2.
        extendLength(dLength);
        extendBreadth(dBreadth);

        // 最小尺寸
        if (breadth < 2) {
            breadth = 2;
        }

        if (height < 2) {
            height = 2;
        }
    }
}
// end class
