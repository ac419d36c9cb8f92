/*
 * Renders a two-dimensional code (QR, Data Matrix, PDF417, or Micro QR through Okapi) centred on a
 * canvas at least as large as the requested area, then rotates it. buildBitmap maps the integer
 * settings for type, charset and error correction to library values and calls create2DImage.
 * create2DImage encodes to a BitMatrix, paints black modules on a white or transparent background,
 * and can crop the leading blank border and stretch the symbol to the requested size. For QR codes
 * an optional logo is painted over the centre, larger for stronger error correction.
 */
package com.brabevia.kmlib.kmcommon.draws;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import uk.org.okapibarcode.backend.MicroQrCode;
import uk.org.okapibarcode.graphics.Rectangle;

import java.util.Hashtable;
import java.util.Map;

public class DrawsBarcode2d extends DrawsBase {
    /**
     * When nonzero, create2DImage crops the blank border and stretches the symbol to the requested
     * size.
     */
    private int autoexpand;
    /**
     * 1 makes unset modules transparent; any other value paints them white.
     */
    private int bktransparent;

    private int barcodeType;
    private int encoding;
    /**
     * QR version hint, passed to the encoder only when greater than 0.
     */
    private int version;
    private Bitmap logoBmp;
    /**
     * 0, 1 and 2 select L, M and Q; any other value selects H.
     */
    private int errorCorrectionLevel;
    /**
     * Used as the ZXing quiet-zone hint for QR and as the inset of the destination rectangle when
     * stretching.
     */
    private int margin;

    public DrawsBarcode2d(float bkwidth, float bkheight, int nRotate, float printerdpi, String data,
                          int barcode2dType, int encoding, int version, int corrvl, int margin, int autoexpand,
                          int bktransparent, Bitmap logoBmp) {
        super(bkwidth, bkheight, nRotate, printerdpi);
        this.barcodeType = barcode2dType;
        this.data = data;
        this.encoding = encoding;
        this.version = version;
        this.errorCorrectionLevel = corrvl;
        this.margin = margin;
        this.autoexpand = autoexpand;
        this.bktransparent = bktransparent;
        this.logoBmp = logoBmp;
    }

    /**
     * Parallel to vals. Codes 0 and 1 both end up as UTF-8 in buildBitmap.
     */
    private static String[] names = {"自动", "UTF-8", "GBK", "ISO-8859-1"};
    private static int[] vals = {0, 1, 2, 3};

    public static String[] encodenames() {
        return names;
    }

    public static int[] encodevals() {
        return vals;
    }

    @Override
    public void buildBitmap() {
        super.buildBitmap();
        // Type 0 and any unlisted type give QR_CODE, while type 3 gives null, which create2DImage
        // treats as Micro QR.
        BarcodeFormat format = BarcodeFormat.QR_CODE;
        switch (barcodeType) {
            case 0:
                format = BarcodeFormat.QR_CODE;
                break;
            case 1:
                format = BarcodeFormat.DATA_MATRIX;
                break;
            case 2:
                format = BarcodeFormat.PDF_417;
                break;
            case 3:
                format = null; //微型二维码，ZXing的格式中没有
                break;
        }
        // encoding 2 selects gbk, 3 selects iso-8859-1, and anything else utf-8.
        String cs = "utf-8";
        switch (encoding) {
            case 2:
                cs = "gbk";
                break;
            case 3:
                cs = "iso-8859-1";
                break;
        }
        ErrorCorrectionLevel cd = ErrorCorrectionLevel.H;
        switch (errorCorrectionLevel) {
            case 0:
                cd = ErrorCorrectionLevel.L;
                break;
            case 1:
                cd = ErrorCorrectionLevel.M;
                break;
            case 2:
                cd = ErrorCorrectionLevel.Q;
                break;
        }
        Bitmap qrcode = create2DImage(data, (int) width, (int) height, format, cs, margin, autoexpand, version, cd);
        if (qrcode != null) {
            int qrc_w = qrcode.getWidth();
            int qrc_h = qrcode.getHeight();
            // The logo rectangle is a centred square whose side depends on the error-correction
            // code, and both axes are computed from qrc_w. For example, qrc_w = 200 at level M
            // gives 84..116 (32 px), and at H gives 70..130 (60 px). The logo is scaled from its
            // full size and painted into the code bitmap itself.
            if (barcodeType == 0 && logoBmp != null) {
                //如果是二维码,再加logo，如果是其它二维码，在制版这里不考虑logo
                Rect r0 = new Rect(0, 0, logoBmp.getWidth(), logoBmp.getHeight());
                Rect r;
                switch (errorCorrectionLevel) {
                    case 0://L
                        r = new Rect((int) (qrc_w * 0.46), (int) (qrc_w * 0.46), (int) (qrc_w * 0.54), (int) (qrc_w * 0.54));
                        break;
                    case 1://M
                        r = new Rect((int) (qrc_w * 0.42), (int) (qrc_w * 0.42), (int) (qrc_w * 0.58), (int) (qrc_w * 0.58));
                        break;
                    case 2://Q
                        r = new Rect((int) (qrc_w * 0.37), (int) (qrc_w * 0.37), (int) (qrc_w * 0.63), (int) (qrc_w * 0.63));
                        break;
                    case 3://H
                        r = new Rect((int) (qrc_w * 0.35), (int) (qrc_w * 0.35), (int) (qrc_w * 0.65), (int) (qrc_w * 0.65));
                        break;
                    default:
                        r = new Rect((int) (qrc_w * 0.46), (int) (qrc_w * 0.46), (int) (qrc_w * 0.54), (int) (qrc_w * 0.54));
                        break;
                }
                Canvas c = new Canvas(qrcode);
                c.drawBitmap(logoBmp, r0, r, null);
            }
            // The canvas grows to the code size if needed, and the code is then centred. For
            // example, width 300 and qrc_w 260 give x = 20.
            if (width < qrc_w) width = qrc_w;
            if (height < qrc_h) height = qrc_h;
            originBmp = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(originBmp);
            float x = (width - qrc_w) / 2;
            float y = (height - qrc_h) / 2;
            c.drawBitmap(qrcode, (int) x, (int) y, null);
        } else
            originBmp = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        rotatedBmp = KMBitmap.bmpRotate(originBmp, rotation);
    }


    /**
     * Returns null for a format other than QR, Data Matrix, PDF417 or null (Micro QR), for null or
     * empty data, and after any encoder exception, which is also reported by toast.
     */
    private Bitmap create2DImage(String data, int width, int height, BarcodeFormat codeFormat, String encoding, int margin,
                                 int autoexpand, int version, ErrorCorrectionLevel levels) {
        if (codeFormat != BarcodeFormat.QR_CODE && codeFormat != BarcodeFormat.DATA_MATRIX &&
                codeFormat != BarcodeFormat.PDF_417 && codeFormat != null) return null;
        try {
            if (data == null || "".equals(data) || data.length() < 1) return null;
            Map<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            BitMatrix bitMatrix;
            // Micro QR is built by Okapi with a fixed preferred version and ignores the charset,
            // error-correction and margin settings. unit is the whole-number scale that fits the
            // symbol into the smaller requested side, at least 1. For example, a 100 px side and a
            // 15-module symbol give unit 6 and a 90 by 90 matrix.
            if (codeFormat == null) {
                //微型二维码需要自定义版本，其它二维码应该自动计算出版本
                MicroQrCode mini = new MicroQrCode();
                mini.setPreferredVersion(0x3);
                mini.setContent(data);
                int unit = Math.max(1, Math.min(width, height) / mini.getWidth());
                bitMatrix = new BitMatrix(mini.getWidth() * unit, mini.getHeight() * unit);
                for (Rectangle r : mini.getRectangles())
                    bitMatrix.setRegion((int) r.x * unit, (int) r.y * unit, (int) r.width * unit, (int) r.height * unit);
            } else switch (codeFormat) {
                // Only QR_CODE reaches this branch; Data Matrix and PDF417 below receive an empty
                // hints map.
                default:
                    hints.put(EncodeHintType.ERROR_CORRECTION, levels);
                    hints.put(EncodeHintType.CHARACTER_SET, encoding);
                    hints.put(EncodeHintType.MARGIN, margin);
                    if (version > 0)
                        hints.put(EncodeHintType.QR_VERSION, version);
                    bitMatrix = new QRCodeWriter().encode(data, codeFormat, width, height, hints);
                    break;
                case DATA_MATRIX:
                    bitMatrix = new DataMatrixWriter().encode(data, BarcodeFormat.DATA_MATRIX, width, height, hints);
                    break;
                case PDF_417:
                    bitMatrix = new PDF417Writer().encode(data, BarcodeFormat.PDF_417, width, height, hints);
                    break;
            }
            int w = bitMatrix.getWidth();
            int h = bitMatrix.getHeight();
            int[] pixels = new int[w * h]; //通过像素数组生成bitmap
            // sx and sy record the first set pixel in a row-major scan, the leftmost dark pixel of
            // the topmost dark row. These values set the border to crop.
            boolean hasdata = false;
            int sy, sx;
            sx = sy = 0;
            int tcv = bktransparent == 1 ? 0x00000000 : 0xffffffff;
            for (int i = 0; i < h; i++) {
                for (int j = 0; j < w; j++) {
                    if (bitMatrix.get(j, i)) {
                        pixels[i * w + j] = 0xff000000;
                        if (!hasdata) {
                            sy = i;
                            sx = j;
                            hasdata = true;
                        }
                    } else {
                        pixels[i * w + j] = tcv;
                    }
                }
            }
            Bitmap src = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            src.setPixels(pixels, 0, w, 0, 0, w, h);
            // Stretching runs when the symbol is smaller than requested or has a left border. srcR
            // removes sx columns from both left and right and sy rows from top and bottom, and the
            // result fills the canvas inset by margin. For example, width 200 and margin 4 give x
            // = 4..196.
            if (autoexpand != 0 && (w < width || h < height || sx > 0)) {
                //需要切边和拉伸
                Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(dst);
                Rect srcR = new Rect(sx, sy, w - sx, h - sy);
                Rect dstR = new Rect(margin, margin, width - margin, height - margin);
                canvas.drawBitmap(src, srcR, dstR, null);
                return dst;
            }
            return src;

        } catch (Exception e) {
            KMToast.show("生成编码有误：" + e.getMessage());
            return null;
        }
    }
}
