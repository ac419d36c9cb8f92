/*
 * Defines a one-dimensional barcode element that renders its text through BarcodeImage for display
 * and sends a TSPL barcode command for printing. create takes a size from saved preferences and a
 * free spot on the page. buildBitmap must run before draw, because draw reads the bitmap it sets
 * and grows breadth and height to fit it. hitTest finds resize handles on the right and bottom
 * edges, and nudge turns a drag into a change along one axis, with minimum sizes applied
 * afterward.
 */
package app.element;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import app.screen.ScreenUtil;
import app.printer.tspl.TsplCommands;
import app.text.render.BarcodeImage;
import app.text.render.TextImageBase;
import app.util.PrefsHelper;
import app.zennovan.XmlFieldAlias;

public class BarcodeElement1D extends FontElement {

    @XmlFieldAlias(def = "4", name = "barcodeType", type = "Integer")
    public int barcodeType = 4;
    @XmlFieldAlias(def = "2", name = "textPlace", type = "Integer")
    public int textPlace = 2;
    /**
     * textHeight is the lower limit for the human-readable text size in buildBitmap; textPlace and
     * textOffset are passed straight to BarcodeImage.
     */
    @XmlFieldAlias(def = "3.0f", name = "textHeight", type = "Float")
    public float textHeight = 3.0f;
    @XmlFieldAlias(def = "0.5f", name = "textOffset", type = "Float")
    public float textOffset = 0.5f;

    /**
     * This constructor leaves content empty and does not set fontIndex or fontSize, unlike the
     * full constructor.
     */
    public BarcodeElement1D(Label page) {
        super(page, PrintElement.ElementType2.BARCODE1D, "", 0f, 0f, 1f, 1f, 1f);
    }

    public BarcodeElement1D(Label page, String content, int barcodeType, float left, float top, float breadth, float height, float scale) {
        super(page, PrintElement.ElementType2.BARCODE1D, content, left, top, breadth, height, scale);
        this.barcodeType = barcodeType;
        this.fontIndex = 17;
        this.fontSize = 9;
    }

    /**
     * Width and height come from saved preferences, defaulting to 36 and 15. The element goes
     * where page.findFreePosition finds room for that size, with barcode type 4 and the page's
     * scale.
     */
    public static BarcodeElement1D create(Label page, String text, int screenDpi){
        PrefsHelper ph = PrefsHelper.getInstance();
        float w = ph.getFloat("ELEMENBARCODE1D_WIDTH", 36f);
        float h = ph.getFloat("ELEMENBARCODE1D_HEIGHT", 15f);
        PointF p = page.findFreePosition(w,h,screenDpi);
        BarcodeElement1D be1d = new BarcodeElement1D(page,text,4,p.x,p.y,w,h,page.scale);
        return be1d;
    }

    @Override
    public int hitTest(PointF pt) {
        // Each handle band reaches dx inside the edge and 2*dx outside it, so a grab just past the
        // edge still counts.
        float dx = toScreen(2);
        float ex = 2*dx;
        // right edge handle
        RectF rectRight = new RectF(getRight() - dx, getTop() - dx, getRight() + ex, getBottom() + dx);
        // The right band is tested first, so a point in the bottom-right corner, where both bands
        // overlap, returns 2.
        if(rectRight.contains(pt.x, pt.y)){
            return 2;
        }

        // bottom edge handle
        RectF rectBottom = new RectF(getLeft() - dx, getBottom() - dx, getRight() + dx, getBottom() + ex);
        if(rectBottom.contains(pt.x, pt.y)){
            return 1;
        }

        // 0 means the point is in neither handle band.
        return 0;
    }

    @Override
    public void buildBitmap() {
        String barcodeText = displayTextOrContent();
        final float fontSize = TextImageBase.scaleSize(useSize, this.fontSize, this.fontIndex);
        // The text size is the larger of the scaled font size and textHeight; a scaled size of 2.5
        // with textHeight 3.0 gives 3.0.
        float hriSz = Math.max(fontSize, textHeight);
        BarcodeImage bi = new BarcodeImage(breadth, height, rotation, mirror, elementContext.pageDpi, barcodeText, barcodeType, textPlace, hriSz, textOffset, backgroundTransparency);
        bi.fontSize = fontSize;
        bi.bold = fontBold;
        bi.italic = fontItalic;
        bi.underline = fontUnderline;
        bi.spacing = horzAlignMode;
        bi.lineWidth = cellSpace;
        bi.textScale = cellScale;
        bi.typeface = resolveTypeface();
        bi.render();
        // sourceBitmap keeps the raw render and renderedBitmap the processed one; draw reads
        // sourceBitmap, so it must be set here first.
        sourceBitmap = bi.bitmap;
        renderedBitmap = bi.processedBitmap;
    }

    @Override
    public void onAttribute(TsplCommands cmd, String commandHeader){
        // left and top are converted with ScreenUtil.mmToPxRef into the integer coordinates passed
        // to the printer command.
        int x = ScreenUtil.mmToPxRef(left);
        int y = ScreenUtil.mmToPxRef(top);
        ScreenUtil.mmToPxRef(TextImageBase.scaleSize(useSize, fontSize, fontIndex));
        String ro = TsplCommands.orientation0;
        // Rotation 1, 2 and 3 select the 90, 180 and 270 degree orientations; any other value
        // keeps orientation0.
        switch (rotation){
            case 1: ro = TsplCommands.orientation90;break;
            case 2: ro = TsplCommands.orientation180;break;
            case 3: ro = TsplCommands.orientation270;break;
            default:
        }

        try {
            cmd.printBarcode(ro, TsplCommands.barcodeType128, "2", "1", "50", String.valueOf(x), String.valueOf(y), true, "7","0","5", displayTextOrContent());
        } catch (Exception e) {
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The bitmap size in millimetres is a lower bound: breadth and height grow to fit it but
        // are never shrunk here.
        final float w = ScreenUtil.pxToMm(sourceBitmap.getWidth());
        final float h = ScreenUtil.pxToMm(sourceBitmap.getHeight());
        if (breadth < w) {
            breadth = w;
        }
        if (height < h) {
            height = h;
        }
    }

    @Override
    public void nudge(float offsetX, float offsetY) {
        offsetX = toDesignUnits(offsetX);
        offsetY = toDesignUnits(offsetY);

        // The axis with the larger movement wins, and a tie goes to extendBreadth; for offsets 5
        // and -3 only extendLength(5) runs.
        if (Math.abs(offsetX) > Math.abs(offsetY)) {
            extendLength(offsetX);
        } else {
            extendBreadth(offsetY);
        }

        // The minimums are applied after the extend call, so a drag never leaves breadth below 20
        // or height below 10.
        if(breadth < 20) breadth = 20;
        if(height < 10) height = 10;
    }

}
