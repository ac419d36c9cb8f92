/*
 * Renders a one-dimensional barcode label element into a bitmap through DrawsBarcode1d, passing
 * the element's font settings so the human-readable text under or over the bars is styled like a
 * font element. draw rebuilds the bitmap lazily when it is missing or a resize is pending, grows
 * the element to fit the result and paints the rotated bitmap at the element's position.
 * atZoomRect reports which edge handle a touch hits, and incSize turns the drag into a one-axis
 * change clamped to a minimum. newBarcode1d is the factory that picks a default size and a free
 * spot on the label.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmcommon.draws.DrawsBarcode1d;
import com.brabevia.kmlib.kmcommon.draws.DrawsFont;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

public class ElementBarcode1d extends ElementFont {
    /**
     * Minimum width and height in millimetres enforced by incSize after every drag.
     */
    static final int MINWIDTH = 20;
    static final int MINHEIGHT = 10;

    @LabelAnnotation(name = "barcodeType", type = "Integer", def = "4")
    public int barcodeType = 4;// 码制

    @LabelAnnotation(name = "textPlace", type = "Integer", def = "2")
    public int textPlace = 2;// 文本位置

    @LabelAnnotation(name = "textHeight", type = "Float", def = "3.0f")
    public float textHeight = 3;// 文本高度
    @LabelAnnotation(name = "textOffset", type = "Float", def = "0.5f")
    public float textOffset = 0.5f;

	public ElementBarcode1d(ModelLabel owner) {
		super(owner, ELEMENTTYPE.BARCODE1D, "", 0, 0, 1, 1, 1);
	}

	public ElementBarcode1d(ModelLabel owner, String content, int barcodeType, float ElementLeft, float ElementTop, float ElementWidth, float ElementHeight, float scale) {
		super(owner, ELEMENTTYPE.BARCODE1D, content, ElementLeft, ElementTop, ElementWidth, ElementHeight, scale);
		this.barcodeType = barcodeType;
        this.fontIndex = 17;
        this.fontSize = 9f;
	}

    @Override
    public void buildBitmap(){
        super.buildBitmap();
        // A non-empty data value takes precedence over content as the text encoded in the bars.
        String data = this.data.equals("")?content:this.data;
        DrawsBarcode1d draw = new DrawsBarcode1d(ElementWidth,ElementHeight,Rotation,m_owner.PageDpi,data,barcodeType,textPlace,textHeight,textOffset);
        draw.familyName = this.familyName;
        // The stored fontSize is overwritten from the size table on every build, so the 9f set in
        // the constructor only lasts until the first build and fontIndex is what really chooses
        // the size.
        this.fontSize = DrawsFont.fontSizemm[this.fontIndex];//字体尺寸使用
        draw.fontSize = DrawsFont.fontSizemm[this.fontIndex];//字体尺寸使用
        draw.fontBold = this.fontBold;//字体加粗
        draw.fontItalic = this.fontItalic;//斜体
        draw.fontUnderline = this.fontUnderline;//下划线
        draw.horzAlignMode = this.horzAlignMode;
        draw.cellSpace = this.cellSpace;
        draw.cellScale = this.cellScale;
        // refreshFont runs before drawsFontType is read so the renderer gets the font type that
        // matches the settings copied above.
        refreshFont();
        draw.drawsFontType = this.fontType;
        draw.buildBitmap();
        normalBmp = KMBitmap.toScale(draw.originBmp,1f);
        rotatedBmp = KMBitmap.bmpRotate(normalBmp,Rotation);
    }

    @Override
    public void draw(Canvas canvas) {
        // Only normalBmp is tested, but buildBitmap sets normalBmp and rotatedBmp together, so
        // rotatedBmp is ready for use below.
        if((normalBmp == null)|| isresize>0){
            buildBitmap();
        }

        float w = UnitConvert.PrintPX2mm(normalBmp.getWidth());
        float h = UnitConvert.PrintPX2mm(normalBmp.getHeight());

        // The element only ever grows to the rendered size here; a larger user-set box is kept.
        if(ElementWidth < w){
            ElementWidth = w;
        }
        if(ElementHeight < h){
            ElementHeight = h;
        }

        int width = rotatedBmp.getWidth();
        int height = rotatedBmp.getHeight();
        int left = UnitConvert.mm2PrintPX(ElementLeft);
        int top = UnitConvert.mm2PrintPX(ElementTop);
        Rect bitR = new Rect(0, 0, width, height);
        // The destination rectangle has the bitmap's own pixel size, so the bitmap is drawn
        // unscaled at the element's top-left corner.
        RectF viewR = new RectF(left, top, left + width, top + height);
        canvas.drawBitmap(rotatedBmp, bitR, viewR, null);

        super.draw(canvas);
    }


    @Override
    public int atZoomRect(PointF pt) {
        // The handle bands are 2 mm wide in view pixels; the right band is tested first, so a
        // touch in the bottom-right corner where both overlap counts as the right edge (2) rather
        // than the bottom (1).
        float zoomsize = MM2ViewPx(2);
        RectF rF3 = new RectF(RectRight()-zoomsize, RectTop()-zoomsize, RectRight()+zoomsize*2, RectBottom()+zoomsize);
        RectF rF2 = new RectF(RectLeft()-zoomsize,  RectBottom()-zoomsize, RectRight()+zoomsize, RectBottom()+zoomsize*2);
        if (rF3.contains(pt.x, pt.y)) return 2;//右边
        else if (rF2.contains(pt.x, pt.y)) return 1;//下边
        return 0;
    }

    @Override
    public void incSize(float dx, float dy) {

        dx = ViewPx2MM(dx);
        dy = ViewPx2MM(dy);

        // Only the dominant axis is applied: a drag of dx = 3 mm, dy = -1 mm changes only the
        // width by 3 mm, and equal magnitudes go to the height.
        if(Math.abs(dx) > Math.abs(dy)) {
            incWidth(dx);
        } else {
            incHeight(dy);
        }

        if(ElementWidth < MINWIDTH) {
            ElementWidth = MINWIDTH;
        }
        if(ElementHeight < MINHEIGHT) {
            ElementHeight = MINHEIGHT;
        }
    }

    /**
     * Default size comes from stored settings, falling back to 36 by 15 mm; the element is created
     * with barcode type 4 at the first free place that findAvailablePlace returns for that size
     * and mm10.
     */
    public static ElementBarcode1d newBarcode1d(ModelLabel label, String content, int mm10){
        KMini kMini = KMini.getInstance();
        float eleWidth = kMini.getFloat("ELEMENBARCODE1D_WIDTH",36);
        float eleHeight = kMini.getFloat("ELEMENBARCODE1D_HEIGHT",15);

        PointF pt = label.findAvailablePlace(eleWidth,eleHeight,mm10);
        return new ElementBarcode1d(label,content,4,pt.x,pt.y,eleWidth,eleHeight,label.scale);
    }
}
