/*
 * Renders a one-dimensional barcode with optional human-readable text into a bitmap measured in
 * print pixels, then rotates it. buildBitmap turns the stored type code into a ZXing format and
 * encodes the data: EAN-13 goes through the EAN13 helper, and other formats go through
 * MultiFormatWriter and are cropped by updateBit. It widens the canvas if the barcode came out
 * wider, and drawtext lays out the bars and text on originBmp according to m_textPlace. barbmp,
 * width and m_textHeight are written in buildBitmap and read by drawtext, so drawtext needs
 * buildBitmap to have filled barbmp and originBmp first. Static tables map the integer type codes
 * to display names and to ZXing formats in both directions.
 */
package com.brabevia.kmlib.kmcommon.draws;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.utils.EAN13;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;
import java.util.Map;

public class DrawsBarcode1d extends DrawsFont {
    /**
     * Blank border, in matrix pixels, that updateBit adds on every side after cropping the encoded
     * matrix to its bars; with 0 the bars touch the bitmap edge.
     */
    public int margin = 0;
    /**
     * Encoded barcode image; drawtext crops and stretches it into originBmp.
     */
    private Bitmap barbmp;
    private int m_barcodeType;
    private int m_textPlace;
    /**
     * Height of the text band in print pixels, converted from millimetres in the constructor and
     * possibly raised in buildBitmap and drawtext.
     */
    private int m_textHeight;
    private int m_textOffset;

    public DrawsBarcode1d(float width, float height, int nRotate, float printerdpi, String data,
                          int barcodeType, int textPlace, float textheight, float textoffset) {
        super(width, height, nRotate, printerdpi);
        this.data = data;
        m_barcodeType = barcodeType;
        m_textPlace = textPlace;
        // super() has already set the current print DPI, so these millimetre conversions use
        // printerdpi.
        m_textHeight = UnitConvert.mm2PrintPX(textheight);
        m_textOffset = UnitConvert.mm2PrintPX(textoffset);
    }

    /**
     * Steps run in a fixed order: encode into barbmp, size originBmp from the possibly widened
     * width, draw into it, then rotate. rotate() must come last because it reads originBmp.
     */
    @Override
    public void buildBitmap() {
        super.buildBitmap();
        BarcodeFormat format = Int2BarcodeFormat(m_barcodeType);
        // Null or empty data is replaced by a placeholder digit string, so both the encoder and
        // the text layout always get input.
        if (TextUtils.isEmpty(data)) data = "1234567890";
        int fsx = UnitConvert.mm2PrintPX(fontSize);
        // Keeps the text band taller than the font size in pixels. For example, a font of 40 px
        // and a band of 30 px give a band of 41 px. The field itself is changed, so a later
        // rebuild starts from the raised value.
        if (m_textHeight <= fsx) m_textHeight = fsx + 1;
        // The barcode is encoded at the full element height, and drawtext later cuts the text band
        // out of it.
        barbmp = create1DImage(format, data, (int) width, (int) height, m_textHeight, fsx); //生成条码
        // The encoder can return a bitmap wider than requested, and the canvas grows to fit it so
        // the bars are not squeezed. The height is not grown.
        if (barbmp != null && width < barbmp.getWidth())
            width = barbmp.getWidth();
        originBmp = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_4444);
        if (barbmp != null) drawtext(m_textHeight, m_textOffset); //画条码和文字
        rotate(); //然后旋转
    }


    /**
     * Clamps the requested size to at least 100 by 50 px before encoding. EAN-13 input may carry
     * an add-on as "addon;code" or "addon\ncode". For example, "12345;6901234567892" gives the
     * add-on "12345" and the code "6901234567892". For other formats, any encoder exception
     * produces a bitmap of the clamped size holding a centred message at y = 30 instead of null.
     */
    private Bitmap create1DImage(BarcodeFormat barcodeFormat, String text, int width, int height, int cellheight, int textapx) {
        if (width < 100) width = 100;
        if (height < 50) height = 50;
        if (barcodeFormat == BarcodeFormat.EAN_13) {
            EAN13 ean = new EAN13();
            String addon = "";
            // Splits on ';' or newline. Only the first two parts are used, and input without a
            // separator is treated entirely as the code with an empty add-on.
            String[] es = text.split("[;\n]");
            if (es.length > 1) {
                text = es[1];
                addon = es[0];
            }
            // A text height of 0 is passed to the helper as 3.
            ean.setData(text, addon, cellheight == 0 ? 3 : cellheight, textapx);//填充条码的值和附加码的值
            return ean.getBitmap(width, height);//生成条形码的图片
        }
        try {
            Map<EncodeHintType, Object> hints = new Hashtable();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // The UTF-8 hint lets non-ASCII text reach formats that accept it. A format
            // MultiFormatWriter cannot write, or content invalid for the format, throws and lands
            // in the catch below.
            BitMatrix bitMatrix = new MultiFormatWriter().encode(text, barcodeFormat, width, height, hints);
            bitMatrix = updateBit(bitMatrix, margin);
            return toBufferedImage(bitMatrix);
        } catch (Exception w) {
            Clog.v("报错：" + w.getMessage());
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            String text0 = "无法生成";
            Paint p = mkTextPaint();
            float lw = p.measureText(text0);
            c.drawText(text0, (width - lw) / 2, 30, p);
            return bmp;
        }
    }

    /**
     * Converts the matrix row-major, index y * width + x: set modules become opaque black and
     * unset ones fully transparent (0), so the background shows through when drawn.
     */
    private Bitmap toBufferedImage(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : 0;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }


    /**
     * Crops the matrix to its enclosing rectangle {left, top, width, height} and pads it by margin
     * on all sides. For example, rec = {20, 0, 200, 50} with margin 5 gives a 210 by 60 matrix,
     * and source pixel (20, 0) lands at (5, 5). A matrix with no set bits yields a null rectangle
     * and is returned unchanged.
     */
    private BitMatrix updateBit(BitMatrix matrix, int margin) {
        int tempM = margin * 2;
        int[] rec = matrix.getEnclosingRectangle();
        if (rec != null) {
            int resWidth = rec[2] + tempM;
            int resHeight = rec[3] + tempM;
            BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
            resMatrix.clear();
            for (int i = margin; i < resWidth - margin; i++) {
                for (int j = margin; j < resHeight - margin; j++) {
                    if (matrix.get(i - margin + rec[0], j - margin + rec[1])) {
                        resMatrix.set(i, j);
                    }
                }
            }
            return resMatrix;
        }
        return matrix;
    }


    /**
     * cellvalueheight is first raised to the font's full line height (bottom minus top). Place 1
     * puts the text band on top: bars are taken from barcode rows bposy to bh and stretched down
     * to the canvas bottom. Place 2 draws the top readh rows unscaled and puts the text under them
     * after textoffset. Place 0 and any other value stretch the whole barcode over the full height
     * with no text. The text baseline is centred in the band; for example, a 50 px band, 40 px
     * line and ascent of -32 give baseline 5 + 32 = 37.
     */
    public void drawtext(int cellvalueheight, int textoffset) {
        Paint p = mkTextPaint();
        Paint.FontMetrics fm = p.getFontMetrics();
        float ttxt_height = fm.bottom - fm.top;
        float ttxt_width = p.measureText(data);
        if (cellvalueheight < ttxt_height)
            cellvalueheight = (int) ttxt_height;
        float txtasty = p.ascent();
        Canvas c = new Canvas(originBmp);
        // Text and bars are centred horizontally. Text wider than the canvas gets a negative x and
        // is clipped on both sides.
        float txtposx = (width - ttxt_width) / 2;
        int bwidth = barbmp.getWidth();
        int bh = barbmp.getHeight();
        int bposx = (int) ((width - bwidth) / 2);
        int bposy;
        switch(m_textPlace) {
            case 1:
                bposy = cellvalueheight + textoffset;
                RectF rf1 = new RectF(bposx, bposy, bposx + bwidth, height);
                Rect rs1 = new Rect(0, bposy, bwidth, bh);
                c.drawBitmap(barbmp, rs1, rf1, null);
                c.drawText(data, txtposx, (cellvalueheight - ttxt_height) / 2 - txtasty, p);
                break;
            case 2:
                // Rows left for the bars once the text band and gap are taken from the bottom of
                // the canvas.
                int readh = (int) (height - cellvalueheight - textoffset);
                RectF rf2 = new RectF(bposx, 0, bposx + bwidth, readh);
                Rect rs2 = new Rect(0, 0, bwidth, readh);
                c.drawBitmap(barbmp, rs2,rf2, null);
                c.drawText(data, txtposx, textoffset + readh + (cellvalueheight - ttxt_height) / 2 - txtasty, p);
                break;
            case 0://只画条码，不画文字
            default:
                RectF rf0 = new RectF(bposx, 0, bposx + bwidth,  height );
                Rect rs0 = new Rect(0, 0, bwidth, bh);
                c.drawBitmap(barbmp, rs0, rf0 ,null);
                break;
        }
    }

    /**
     * Applies the DrawsFont style first, then sets the size from fontSize in millimetres converted
     * to print pixels, so the size is not overridden by setFont.
     */
    private Paint mkTextPaint() {
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        setFont(p);
        p.setAntiAlias(true);
        p.setTextSize(UnitConvert.mm2PrintPX(fontSize));
        return p;
    }


    /**
     * Bundles a ZXing format with its integer code and display name.
     */
    static class BarcodeFormatBean {
        public int type;
        public String name;
        public BarcodeFormat format;

        public BarcodeFormatBean(BarcodeFormat format, int type, String name) {
            this.format = format;
            this.type = type;
            this.name = name;
        }
    }

    /**
     * names[i] is the label for code vals[i]. Codes 12 and 13 are accepted by Int2BarcodeFormat
     * but have no entry here.
     */
    private static String[] names = {"自动", "CodaBar", "Code 39", "Code_93", "Code128", "EAN8", "EAN13", "ITF", "UPC_A", "UPC_E"};
    private static int[] vals = {0, 1, 2, 3, 4, 6, 7, 8, 14, 15};

    /**
     * Linear search over vals; any code not listed returns the fallback label.
     */
    public static String barcodeTypeName(int type) {
        for (int i = 0; i < vals.length; i++) {
            if (vals[i] == type) return names[i];
        }
        return "未知";
    }

    /**
     * Returns the static array itself, so a caller that writes into it changes the table for every
     * user.
     */
    public static String[] barcodetypenames() {
        return names;
    }

    public static int[] barcodetypes() {
        return vals;
    }

    /**
     * Codes 0 and 4 and any unlisted code all give CODE_128.
     */
    public static BarcodeFormat Int2BarcodeFormat(int val) {
        BarcodeFormat barcodeFormat = BarcodeFormat.CODE_128;
        switch (val) {
            case 0:
                barcodeFormat = BarcodeFormat.CODE_128;
                break;
            case 1:
                barcodeFormat = BarcodeFormat.CODABAR;
                break;
            case 2:
                barcodeFormat = BarcodeFormat.CODE_39;
                break;
            case 3:
                barcodeFormat = BarcodeFormat.CODE_93;
                break;
            case 4:
                barcodeFormat = BarcodeFormat.CODE_128;
                break;
            case 6:
                barcodeFormat = BarcodeFormat.EAN_8;
                break;
            case 7:
                barcodeFormat = BarcodeFormat.EAN_13;
                break;
            case 8:
                barcodeFormat = BarcodeFormat.ITF;
                break;
            case 12:
                barcodeFormat = BarcodeFormat.RSS_14;
                break;
            case 13:
                barcodeFormat = BarcodeFormat.RSS_EXPANDED;
                break;
            case 14:
                barcodeFormat = BarcodeFormat.UPC_A;
                break;
            case 15:
                barcodeFormat = BarcodeFormat.UPC_E;
                break;
        }
        return barcodeFormat;
    }

    /**
     * Reverse of Int2BarcodeFormat, except that CODE_128 gives 4, so code 0 does not round-trip.
     * Formats not listed, such as QR_CODE, give 0, and a null argument makes the enum switch throw
     * NullPointerException.
     */
    static int BarcodeFormat2Int(BarcodeFormat val) {
        int barcodeType = 0;
        switch (val) {
            case CODE_39:
                barcodeType = 2;
                break;
            case CODE_93:
                barcodeType = 3;
                break;
            case CODE_128:
                barcodeType = 4;
                break;
            case EAN_13:
                barcodeType = 7;
                break;
            case EAN_8:
                barcodeType = 6;
                break;
            case UPC_A:
                barcodeType = 14;
                break;
            case UPC_E:
                barcodeType = 15;
                break;
            case ITF:
                barcodeType = 8;
                break;
            case RSS_14:
                barcodeType = 12;
                break;
            case RSS_EXPANDED:
                barcodeType = 13;
                break;
            case CODABAR:
                barcodeType = 1;
                break;
        }
        return barcodeType;
    }

}
