/*
 * Defines a two-dimensional barcode element drawn through QrCodeImage and printed with a TSPL QR
 * code command. The full constructor renders at once, so draw can read sourceBitmap straight away
 * and widen breadth and height to fit it. buildBitmap forces types 0 and 3 to a square and caps
 * the rendered size. nudge ties the breadth change to the horizontal drag for type 0 and uses the
 * vertical drag for other types.
 */
package app.element;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import app.screen.ScreenUtil;
import app.printer.tspl.TsplCommands;
import app.text.render.QrCodeImage;
import app.util.PrefsHelper;
import app.zennovan.XmlFieldAlias;

public class BarcodeElement2D extends PrintElement {

    @XmlFieldAlias(def = "0", name = "barcodeType", type = "Integer")
    public int barcodeType = 0;
    @XmlFieldAlias(def = "1", name = "encoding", type = "Integer")
    public int encoding = 1;
    @XmlFieldAlias(def = "1", name = "errorCorrectionLevel", type = "Integer")
    public int errorCorrectionLevel = 1;
    @XmlFieldAlias(def = "0", name = "margin", type = "Integer")
    public int margin = 0;
    @XmlFieldAlias(def = "0", name = "version", type = "Integer")
    public int version = 0;
    @XmlFieldAlias(def = "0", name = "autoexpand", type = "Integer")
    public int autoexpand = 0;
    /**
     * logo is passed to QrCodeImage with the other settings on every render.
     */
    @XmlFieldAlias(name = "logo", type = "IMAGE")
    public Bitmap logo;
    
    /**
     * Unlike the full constructor, this one does not call buildBitmap, so a bitmap must be built
     * before draw.
     */
    public BarcodeElement2D(Label page) {
        super(page, PrintElement.ElementType2.BARCODE2D, "123", 0f, 0f, 1f, 1f, 1f);
    }

    public BarcodeElement2D(Label page, String content, Float top, Float left, float breadth, float height, float scale) {
        super(page, PrintElement.ElementType2.BARCODE2D, content, top, left, breadth, height, scale);
        buildBitmap();
    }

    /**
     * One preferred size, defaulting to 20, is used for both sides, which gives a square element
     * at a free position.
     */
    public static BarcodeElement2D create(Label page, String text, int screenDpi){
        PrefsHelper ph = PrefsHelper.getInstance();
        float d = ph.getFloat("ELEMENBARCODE2D_WIDTH", 20);
        PointF p = page.findFreePosition(d,d,screenDpi);
        BarcodeElement2D be2d = new BarcodeElement2D(page,text,p.x,p.y,d,d,page.scale);
        return be2d;
    }

    @Override
    public void buildBitmap() {
        super.buildBitmap();
        String barcodeText = displayTextOrContent();
        // types 0 and 3 are kept square
        if(barcodeType == 0 || barcodeType == 3){
            if(breadth != height){
                breadth = breadth > height ? height : breadth;
                height = breadth;
            }
        }

        // When breadth exceeds 200, both rendered dimensions become 200; otherwise breadth and
        // height are used as they are. Only the image size is capped, not the fields.
        float w = (breadth > 200f) ? 200f : breadth;
        float h = (breadth > 200f) ? 200f : height;
        QrCodeImage qrCode = new QrCodeImage(w, h, rotation, mirror, elementContext.pageDpi, barcodeText, barcodeType, encoding, version, errorCorrectionLevel, margin, autoexpand, backgroundTransparency, logo);
        qrCode.render();
        sourceBitmap = qrCode.bitmap;
        renderedBitmap = qrCode.processedBitmap;
    }
    
    @Override
    public void onAttribute(TsplCommands cmd, String commandHeader){
        // Position is converted with ScreenUtil.mmToPxRef in the same way as for the 1D element.
        int x = ScreenUtil.mmToPxRef(left);
        int y = ScreenUtil.mmToPxRef(top);

        try {
            cmd.printQrCode(TsplCommands.barcodeKeyword, String.valueOf(x), String.valueOf(y), "1", "6", displayTextOrContent());
        } catch (Exception e) {
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The rendered bitmap size in millimetres sets the minimum for breadth and height, as in
        // the 1D element.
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
        // dy scales the horizontal offset by height over breadth, using the size from before
        // extendLength runs; with breadth 40, height 20 and offsetX 4, dy is 2.
        float dy = offsetX / (breadth/height);
        extendLength(offsetX);
        // Type 0 links the breadth change to the horizontal drag through dy; every other type uses
        // the vertical offset by itself.
        if (barcodeType == 0){
            extendBreadth(dy);
        }else{
            extendBreadth(offsetY);
        }
        // Both sides are held to at least 10 after resizing.
        if(breadth < 10f) breadth = 10;
        if(height < 10f) height = 10;
    }

}
