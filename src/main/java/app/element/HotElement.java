/*
 * A thermal element that OvalImage draws as an oval; both constructors set isPrint = false. create
 * places a new one at a free spot, sized from preferences (20 × 5 by default). nudge resizes it in
 * design units with a minimum size.
 */
package app.element;

import android.graphics.PointF;

import app.text.render.OvalImage;
import app.util.PrefsHelper;
import app.zennovan.XmlFieldAlias;

/**
 * 热敏元素.
 */
public class HotElement extends PrintElement {

    /**
     * 热敏类型
     */
    @XmlFieldAlias(name = "hotType", def = "0", type = "Integer")
    public int hotType;

    public HotElement(Label label) {
        super(label, ElementType2.HOT, "", 0, 0, 1, 1, 1);
        hotType = 0;
        isPrint = false;
    }

    public HotElement(Label label, float left, float top, float breadth, float height, float rate, float scale) {
        super(label, ElementType2.HOT, "", left, top, breadth, height, scale);
        hotType = 0;
        isPrint = false;
    }

    /**
     * Reads the same ELEMENTLINE_* size keys as LineElement.create, then asks the label for a free
     * position at the given sequence.
     */
    public static PrintElement create(Label label, int sequence) {

        // 长宽
        PrefsHelper prefs = PrefsHelper.getInstance();
        float breadth = prefs.getFloat("ELEMENTLINE_WIDTH", 20f);
        float height = prefs.getFloat("ELEMENTLINE_HEIGHT", 5f);

        PointF point = label.findFreePosition(breadth, height, sequence);
        return new HotElement(label, point.x, point.y, breadth, height, 1, label.scale);
    }

    @Override
    public void buildBitmap() {
        // The base step runs first; the oval renderer's bitmaps then overwrite sourceBitmap and
        // renderedBitmap.
        super.buildBitmap();

        OvalImage rt = new OvalImage(breadth, height, rotation, mirror, elementContext.pageDpi);
        rt.renderOval();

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

        // After both extends, breadth is floored at 2 and height at 0.5; for example, a breadth
        // that shrinks to 1.2 becomes 2.
        extendLength(dLength);
        extendBreadth(dBreadth);

        // 最小尺寸
        if (breadth < 2) {
            breadth = 2;
        }

        if (height < 0.5) {
            height = 0.5f;
        }
    }
}
// end class
