/*
 * ObjectRenderer draws this element from displayText at its breadth and height. create sizes it
 * from preferences and places it at a free position; nudge resizes it with raw deltas.
 */
package app.element;

import android.graphics.PointF;

import app.text.render.ObjectRenderer;
import app.util.PrefsHelper;

public class ObjectElement extends PrintElement {

    public ObjectElement(Label label) {
        super(label, ElementType2.OBJECT, "", 0, 0, 1, 1, 1);

    }

    public ObjectElement(Label label, float left, float top, float breadth, float height, float scale) {
        super(label, ElementType2.OBJECT, "", left, top, breadth, height, scale);

    }

    public static PrintElement create(Label label, int startZOrder) {

        // 长宽
        PrefsHelper prefs = PrefsHelper.getInstance();
        // Millimetres, as the other elements' create methods take them (screen scaling is done when drawn).
        float breadth = prefs.getFloat("ELEMENTOBJECT_WIDTH", 20f);
        // The default height of 5 is below nudge's minimum of 10, so the first resize raises it to
        // 10.
        float height = prefs.getFloat("ELEMENTOBJECT_HEIGHT", 5f);

        PointF point = label.findFreePosition(breadth, height, startZOrder);
        return new ObjectElement(label, point.x, point.y, breadth, height, label.scale);
    }

    @Override
    public void buildBitmap() {

        // The base step runs first; the renderer's bitmaps then replace sourceBitmap and
        // renderedBitmap.
        super.buildBitmap();

        float w = breadth;
        float h = height;

        ObjectRenderer render = new ObjectRenderer(w, h, rotation, mirror, elementContext.pageDpi, displayText);
        render.render();

        sourceBitmap = render.bitmap;
        renderedBitmap = render.processedBitmap;
    }

    /**
     * @see app.element.PrintElement#nudge(float, float)
     */
    @Override
    public void nudge(float dLength, float dBreadth) {
        // Deltas are added without toDesignUnits, unlike in HotElement and LineElement; a vertical
        // element takes dLength on height.
        if (!isVertical()) {
            breadth = breadth + dLength;
            height = height + dBreadth;
        } else {
            breadth = breadth + dBreadth;
            height = height + dLength;
        }

        if (breadth < 10) {
            breadth = 10;
        }

        if (height < 10) {
            height = 10;
        }
    }
}
// end class
