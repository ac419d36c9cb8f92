/*
 * A straight-line element. LineRenderer draws it for the screen from the stroke, type, format,
 * style and wave settings, and onAttribute writes it as a TSPL line command. create places a
 * default-sized line at a free position, and nudge resizes it in design units with a minimum size.
 */
package app.element;

import android.graphics.PointF;

import app.printer.tspl.TsplCommands;
import app.text.render.LineRenderer;
import app.util.PrefsHelper;
import app.zennovan.XmlFieldAlias;
import app.screen.ScreenUtil;

import java.util.List;

/**
 * 直线元素.
 */
public class LineElement extends PrintElement {

    @XmlFieldAlias(name = "lineType", def = "0", type = "Integer")
    public int lineType;
    @XmlFieldAlias(name = "lineFormat", def = "0", type = "Integer")
    public int lineFormat;
    @XmlFieldAlias(name = "lineStyle", def = "0.5,0.5")
    public String lineStyle;
    @XmlFieldAlias(name = "lineStrokeWidth", def = "1", type = "Float")
    public float lineStrokeWidth;
    @XmlFieldAlias(name = "lineWaveSize", def = "2", type = "Float")
    public float lineWaveSize;

    public List<PointF> points;

    public LineElement(Label label) {
        super(label, ElementType2.LINE, "", 0, 0, 1, 1, 1);

        lineType = 0;
        lineFormat = 0;
        lineStyle = "0.5,0.5";
        lineStrokeWidth = 1;
        lineWaveSize = 2;
    }

    /**
     * Unlike the label-only constructor, this one takes the stroke width from the caller; create
     * passes 1.
     */
    public LineElement(Label label, float left, float top, float breadth, float height, float strokeWidth, float scale) {
        super(label, ElementType2.LINE, "", left, top, breadth, height, scale);
        this.lineType = 0;
        this.lineFormat = 0;
        this.lineStyle = "0.5,0.5";
        this.lineWaveSize = 2;

        this.lineStrokeWidth = strokeWidth;

    }

    public static PrintElement create(Label label, int startZOrder) {

        // 长宽
        PrefsHelper prefs = PrefsHelper.getInstance();
        float breadth = prefs.getFloat("ELEMENTLINE_WIDTH", 20f);
        float height = prefs.getFloat("ELEMENTLINE_HEIGHT", 5f);

        PointF point = label.findFreePosition(breadth, height, startZOrder);
        return new LineElement(label, point.x, point.y, breadth, height, 1, label.scale);
    }

    @Override
    public void buildBitmap() {

        // The base step runs before the renderer, whose bitmaps then replace sourceBitmap and
        // renderedBitmap.
        super.buildBitmap();

        LineRenderer render = new LineRenderer(breadth, height, rotation, mirror, elementContext.pageDpi, lineStrokeWidth, lineType,
                lineFormat, lineStyle, lineWaveSize);
        render.render();

        sourceBitmap = render.bitmap;
        renderedBitmap = render.processedBitmap;
    }

    @Override
    public void onAttribute(TsplCommands cmd, String verbStr) {

        // Position, breadth and stroke width go from millimetres to printer pixels. The command
        // runs from (left, top) to (left + breadth, top), so height, rotation and the style fields
        // do not enter it.
        int left = ScreenUtil.mmToPxRef(this.left);
        int top = ScreenUtil.mmToPxRef(this.top);
        int breadth = ScreenUtil.mmToPxRef(this.breadth);

        // Any exception from the command is caught and ignored, so a failed line is simply left
        // out.
        try {
            cmd.printLine(String.valueOf(left), String.valueOf(top), String.valueOf(left + breadth),// X_end
                    String.valueOf(top), String.valueOf(ScreenUtil.mmToPxRef(lineStrokeWidth)));
        } catch (Exception e) {
            // 不做处理
        }
    }

    @Override
    public void nudge(float dLength, float dBreadth) {
        dLength = toDesignUnits(dLength);
        dBreadth = toDesignUnits(dBreadth);

        extendLength(dLength);
        extendBreadth(dBreadth);

        // Same minimums as HotElement: breadth at least 2 and height at least 0.5 after the
        // extend.
        if (breadth < 2) {
            breadth = 2;
        }

        if (height < 0.5) {
            height = 0.5f;
        }
    }

}
// end class
