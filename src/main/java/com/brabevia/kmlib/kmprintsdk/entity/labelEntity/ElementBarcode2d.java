/*
 * Renders a two-dimensional barcode label element, with optional logo, margin, version and
 * error-correction settings, into a bitmap through DrawsBarcode2d. buildBitmap forces the box
 * square when barcodeType is 0, and a null bitmap from the renderer is tolerated everywhere. draw
 * and drawPrint both rebuild lazily when no rotated bitmap exists or a resize is pending. draw
 * only grows the element to the bitmap size, while drawPrint sets the size to exactly the bitmap
 * size. incSize keeps the aspect ratio for type 0, and buildCPCL emits a single fixed command.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmcommon.draws.DrawsBarcode2d;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

import java.util.ArrayList;
import java.util.List;

public class ElementBarcode2d extends ElementBase {
    private static final long serialVersionUID = -4408832763855531282L;

    static final int MINWIDTH = 10;
    static final int MINHEIGHT = 10;

    @LabelAnnotation(name = "barcodeType", type = "Integer", def = "0")
    public int barcodeType = 0;// 码制, 0 时保持正方形

    @LabelAnnotation(name = "encoding", type = "Integer", def = "1")
    public int encoding = 1;// 字符集编码

    @LabelAnnotation(name = "errorCorrectionLevel", type = "Integer", def = "1")
    public int errorCorrectionLevel = 1;// 纠错级别

    @LabelAnnotation(name = "logo", type = "IMAGE")
    public Bitmap logo;// 二维码logo

    @LabelAnnotation(name = "backgroundTransparency", type = "Integer", def = "0")
    public int backgroundTransparency = 0;// 背景透明

    @LabelAnnotation(name = "margin", type = "Integer", def = "0")
    public int margin = 0;// 边距

    @LabelAnnotation(name = "version", type = "Integer", def = "0")
    public int version = 0;// 版本

    @LabelAnnotation(name = "autoexpand", type = "Integer", def = "0")
    public int autoexpand = 0;// 内容自动扩展



	public ElementBarcode2d(ModelLabel owner) {
		super(owner, ELEMENTTYPE.BARCODE2D, "123", 0, 0, 1, 1, 1);
	}

	public ElementBarcode2d(ModelLabel owner, String content, Float ElementLeft,
            Float ElementTop,float ElementWidth,float ElementHeight,float scale) {
		super(owner, ELEMENTTYPE.BARCODE2D, content, ElementLeft, ElementTop, ElementWidth, ElementHeight, scale);
		// Unlike the owner-only constructor, this one renders immediately so the bitmap exists
		// before the first draw.
		buildBitmap();
	}

	@Override
    public void buildBitmap(){
        super.buildBitmap();
        String data = this.data.equals("")?content:this.data;
        // For type 0 the box is squared to its smaller side before rendering, e.g. 30 by 20 mm
        // becomes 20 by 20 mm.
        if(barcodeType == 0 && ElementWidth != ElementHeight){
            float val = Math.min(ElementWidth,ElementHeight);
            ElementWidth=ElementHeight=val;
        }
        DrawsBarcode2d draw = new DrawsBarcode2d(ElementWidth,ElementHeight,Rotation,m_owner.PageDpi,data,
                barcodeType,encoding,version,errorCorrectionLevel,margin,autoexpand,backgroundTransparency,logo);
        draw.buildBitmap();
        // The renderer may leave originBmp null; rotatedBmp is then cleared too, so draw and
        // drawPrint skip painting and retry the build on their next call.
        normalBmp = draw.originBmp;
        if(normalBmp != null){
            rotatedBmp = KMBitmap.bmpRotate(normalBmp,Rotation);
        } else {
            rotatedBmp = null;
        }
    }

	@Override
    public void draw(Canvas canvas) {
        if((rotatedBmp == null) || isresize>0){
            buildBitmap();
        }
        if(rotatedBmp != null) {
            // The element grows to at least the unrotated bitmap's size in millimetres but is
            // never shrunk here.
            float w = UnitConvert.PrintPX2mm(normalBmp.getWidth());
            float h = UnitConvert.PrintPX2mm(normalBmp.getHeight());

            if (ElementWidth < w) {
                ElementWidth = w;
            }
            if (ElementHeight < h) {
                ElementHeight = h;
            }
            int width = rotatedBmp.getWidth();
            int height = rotatedBmp.getHeight();
            int left = UnitConvert.mm2PrintPX(ElementLeft);
            int top = UnitConvert.mm2PrintPX(ElementTop);
            Rect bitR = new Rect(0, 0, width, height);
            RectF viewR = new RectF(left, top, left + width, top + height);
            canvas.drawBitmap(rotatedBmp, bitR, viewR, null);
        }
		super.draw(canvas);
	}

	@Override
	public void drawPrint(Canvas canvas){
        if((isresize>0)||(rotatedBmp==null)){
            buildBitmap();
        }
        if(rotatedBmp != null) {
            canvas.drawBitmap(rotatedBmp, RectLeft(), RectTop(), null);
            // After printing, the element's size is set to the bitmap's size, so a box larger than
            // the rendered code shrinks to fit.
            ElementWidth = UnitConvert.PrintPX2mm(normalBmp.getWidth());
            ElementHeight = UnitConvert.PrintPX2mm(normalBmp.getHeight());
        }
	}

	@Override
    public void incSize(float dx, float dy) {

		dx = ViewPx2MM(dx);
		dy = ViewPx2MM(dy);
        // For type 0 the height change follows the width change by the current ratio: with 40 by
        // 20 mm the ratio is 2, so dx = 4 mm gives dh = 2 mm and dy is ignored; other types apply
        // dx and dy independently.
        float rto = ElementWidth/ElementHeight;//宽高比例
        float dh = dx/rto;
		incWidth(dx);
        if(barcodeType == 0){
            incHeight(dh);
        } else {
            incHeight(dy);
        }

		// Minimum size of 10 by 10 mm is applied after both axes change, which can break the kept
		// ratio when one side hits the floor.
		if(ElementWidth < MINWIDTH) {
            ElementWidth = MINWIDTH;
        }
		if(ElementHeight < MINHEIGHT) {
            ElementHeight = MINHEIGHT;
        }
	}


    public static ElementBarcode2d newBarcode2d(ModelLabel label, String content, int mm10){
        KMini kMini = KMini.getInstance();
        // One stored value, falling back to 20 mm, is used for both sides so a new element starts
        // square.
        float eleSize = kMini.getFloat("ELEMENBARCODE2D_WIDTH",20);

        PointF pt = label.findAvailablePlace(eleSize,eleSize,mm10);
        return new ElementBarcode2d(label,content,pt.x,pt.y,eleSize,eleSize,label.scale);
    }

    @Override
    public List<byte[]> buildCPCL() {
        List<byte[]> data = new ArrayList<>();
        // The same fixed command is returned whatever the element's content, size or position.
        data.add("BARCODE 1,1,2,2".getBytes());
        return data;
    }
}
