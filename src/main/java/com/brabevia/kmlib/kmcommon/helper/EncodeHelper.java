/*
 * Turns a text into a barcode image with ZXing's MultiFormatWriter. A caller builds it with
 * content and picks a format through setBarcodeFormat, which may pad the content or add check
 * digits. It then sets options such as charset, margin, error levels and Data Matrix shape, and
 * calls encode or encodeAsBitmap. Both go through getDataMatrix, which builds hints in
 * setEncodeParam, encodes and drops blank rows above and below, then through getBitmapByBitMatrix,
 * which paints with the static colours and crops to the inked area. Content must be set before
 * setBarcodeFormat or setEncoding(AUTO), since both read it, and the colours are shared by every
 * instance.
 */
package com.brabevia.kmlib.kmcommon.helper;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Locale;

public class EncodeHelper {
    private final static String TAG = "EncodeHelper";
    // 前景
    private static int mPaintColor = Color.BLACK;
    /**
     * Static, like the paint colour, so setBackgroundColor on one instance changes every bitmap
     * that getBitmapByBitMatrix builds afterwards.
     */
    private static int mBackgroundColor = Color.WHITE;

    /**
     * Charset names accepted by setEncoding; AUTO is not a charset but makes setEncoding pick one
     * from the current content.
     */
    public interface EncodeConstans {
        /**
         * 设置二维码的编码格式UTF-8、GBK、ISO8859-1
         */
        String ENCODING_UTF8 = "UTF-8";
        String ENCODING_GBK = "GBK";
        String ENCODING_ISO8859 = "ISO-8859-1";
        String ENCODING_AUTO = "AUTO"; // 根据字符自动设置
    }

    // 纠错等级 - QR
    private ErrorCorrectionLevel mQRcodeErrorLevel = ErrorCorrectionLevel.M;

    // 纠错等级 - PDF417
    private int mPDF417ErrorLevel;
    // Compaction：PDF参数
    private Compaction mPDF471Compaction;

    // 编码边空
    private int mMargin = 0;
    /**
     * Sent as the CHARACTER_SET hint for every format; only the three charset names in
     * EncodeConstans are ever stored here.
     */
    private String mEncoding = "UTF-8";// 编码格式
    /**
     * setBarcodeFormat rewrites this in place by padding, adding check digits or upper-casing, so
     * getContent afterwards returns the adjusted text.
     */
    private String mContent;
    /**
     * Starts as QR_CODE; setBarcodeFormat branches that assign nothing, such as MAXICODE or
     * non-digit EAN input, leave the previous value here.
     */
    private BarcodeFormat mBarcodeFormat = BarcodeFormat.QR_CODE;
    // 数据矩阵条码的特殊设置
    private SymbolShapeHint mSymbolShapeHint = SymbolShapeHint.FORCE_NONE;
    // 数据矩阵条码的最小尺寸类型
    private EMinSizeType mMinSizeType = EMinSizeType.TYPE_MIN;

    /**
     * 构造方法
     *
     * @param content 二维码的内容
     */
    public EncodeHelper(String content) {
        // Unlike setContent this accepts null, but setBarcodeFormat calls mContent.length(), so a
        // null content must be replaced before a format is chosen.
        mContent = content;
    }

    /**
     * 设置二维码的内容
     *
     * @param content
     */
    public void setContent(String content) {
        // A null argument keeps the old content, and any other value ends up stored. Neither the
        // format nor an AUTO-guessed charset is recomputed, so call setBarcodeFormat again if the
        // new text needs padding or a check digit.
        if (content != null) {
            if (mContent == null) {
                mContent = content;
            } else {
                if (!mContent.equals(content)) {
                    mContent = content;
                }
            }
        }
    }

    /**
     * 获取二维码的内容
     *
     * @return
     */
    public String getContent() {
        return mContent;
    }

    /**
     * 设置二维码的编码格式UTF-8、GBK、ISO8859-1
     *
     * @param encoding
     */
    public void setEncoding(String encoding) {
        checkEncoding(encoding);
        // A name equal to the current one changes nothing, so with the default UTF-8, passing
        // UTF-8 does nothing. A null name throws in checkEncoding before this test.
        if (!mEncoding.equals(encoding)) {
            // AUTO looks at the content present now: abc gives ISO-8859-1, while any char above
            // 255, such as 中, gives UTF-8.
            if (encoding.equals(EncodeConstans.ENCODING_AUTO)) {
                mEncoding = guessEncodingByText(mContent);
            } else {
                mEncoding = checkEncoding(encoding);
            }
            Log.i(TAG, "Func : setEncoding() ------ mEncoding = " + mEncoding);
        }
    }

    /**
     * 编码名称校正
     *
     * @param encoding
     * @return
     */
    private String checkEncoding(String encoding) {
        // Matching is exact and case-sensitive, so utf-8 or Big5 both become UTF-8. AUTO also
        // falls to UTF-8 here, which is why setEncoding tests for it first.
        if (encoding.equals(EncodeConstans.ENCODING_GBK) ||
                encoding.equals(EncodeConstans.ENCODING_GBK)||
                encoding.equals(EncodeConstans.ENCODING_ISO8859)||
                encoding.equals(EncodeConstans.ENCODING_UTF8)) {
            return encoding;
        } else {
            return EncodeConstans.ENCODING_UTF8;
        }
    }

    /**
     * 设置背景色，true时背景透明
     *
     * @param bPrintBlack
     */
    public void setBackgroundColor(boolean bPrintBlack) {
        // 0x00FFFFFF has zero alpha, so blank modules come out transparent in the ARGB_8888
        // bitmap; 0xFFFFFFFF is opaque white.
        if (bPrintBlack) {
            mBackgroundColor = 0x00FFFFFF;
        } else {
            mBackgroundColor = 0xFFFFFFFF;
        }
    }

    public ErrorCorrectionLevel getmQRcodeErrorLevel() {
        return this.mQRcodeErrorLevel;
    }

    /**
     * 设置编码的纠错等级
     *
     * @param QRcodeErrorLevel
     */
    public void setmQRcodeErrorLevel(ErrorCorrectionLevel QRcodeErrorLevel) {
        // Used only when the format is QR_CODE, as the ERROR_CORRECTION hint.
        mQRcodeErrorLevel = QRcodeErrorLevel;
    }

    /**
     * 获取PDF417条码的编码
     *
     * @return
     */
    public Compaction getmPDF471Compaction() {
        return mPDF471Compaction;
    }

    /**
     * 设置PDF417条码的编码
     *
     * @param PDF471Compaction
     */
    public void setmPDF471Compaction(Compaction PDF471Compaction) {
        // Read only for PDF_417; if never set it is null and goes into the hint map as null.
        mPDF471Compaction = PDF471Compaction;
    }

    /**
     * 获取编码的纠错等级
     *
     * @return
     */
    public int getmPDF417ErrorLevel() {
        return this.mPDF417ErrorLevel;
    }

    /**
     * 设置编码的纠错等级
     *
     * @param PDF417ErrorLevel
     */
    public void setmPDF417ErrorLevel(int PDF417ErrorLevel) {
        // Put under ERROR_CORRECTION as an int, only for PDF_417; it defaults to 0.
        mPDF417ErrorLevel = PDF417ErrorLevel;
    }


    /**
     * 获取边空
     *
     * @return
     */
    public int getMargin() {
        return mMargin;
    }

    /**
     * 设置边空
     *
     * @param margin
     */
    public void setMargin(int margin) {
        // Sent as the MARGIN hint for every format. getDataMatrix drops blank rows above and
        // below, so only the left and right margin reach its result, and getBitmapByBitMatrix then
        // crops the bitmap to its inked pixels.
        mMargin = margin;
    }


    /**
     * 设置数据矩阵条码的特殊编码格式
     *
     * @param symbolShapeHint
     */
    public void setSymbolShapeHint(SymbolShapeHint symbolShapeHint) {
        // Sent as DATA_MATRIX_SHAPE only when the format is DATA_MATRIX.
        this.mSymbolShapeHint = symbolShapeHint;
    }

    /**
     * 设置数据矩阵条码的最小尺寸类型
     */
    public void setMinSizeType(EMinSizeType eMinSizeType) {
        // With TYPE_AUTO, setEncodeParam adds a square MIN_SIZE hint taken from the requested
        // area; TYPE_MIN adds none.
        this.mMinSizeType = eMinSizeType;
    }

    /**
     * 获取数据矩阵条码的最小尺寸
     *
     * @return
     */
    public BitMatrix getMinDataMatrix() {
        // Asks for a 0 by 0 area, so the symbol is not fitted to any target size; with TYPE_AUTO
        // the MIN_SIZE hint becomes 0 by 0.
        return getDataMatrix(0, 0);
    }

    /**
     * 在固定区域生成条码矩阵，并裁去上下空白行
     * @param imgwidth
     * @param imgHeight
     * @return
     */
    public BitMatrix getDataMatrix(int imgwidth, int imgHeight) {
        // Negative sizes return null without encoding; zero is allowed and passed on to the
        // writer.
        if (imgwidth < 0 || imgHeight < 0) {
            return null;
        }

        BitMatrix bitMatrix = null;
        if (mBarcodeFormat == null) {
            return bitMatrix;
        }

        // Hints are rebuilt from the current fields on each call, so setter changes apply from the
        // next encode.
        HashMap<EncodeHintType, Object> param = setEncodeParam(imgwidth, imgHeight);
        // The writer is created once per instance and reused by later calls.
        if (mWriter == null) {
            mWriter = new MultiFormatWriter();
        }

        BitMatrix result;
        try {
            Log.i("123","mContent:"+mContent);
            // 生成处理后的二维码图,只有空白边距
            bitMatrix = mWriter.encode(mContent, mBarcodeFormat,imgwidth, imgHeight, param);
            // These are the corner points of the set bits. When nothing is set, ZXing returns null
            // here, the index below throws, and the catch returns the untrimmed matrix.
            int[] br = bitMatrix.getBottomRightOnBit();
            int[] tl = bitMatrix.getTopLeftOnBit();
            Log.i(TAG, String.format("result br[0]: %s ,br[1]: %s," +
                    "tl[0]: %s,tl[1]: %s",br[0],br[1],tl[0],tl[1]));
            // Keeps the full width but only the rows from the topmost to the bottommost set bit;
            // e.g. set rows 4 to 36 give a height of 33.
            result = new BitMatrix(bitMatrix.getWidth(),br[1] - tl[1] + 1);
            result.clear();
            // Row tl[1] + y of the encoded matrix goes to row y, so blank rows above and below are
            // dropped.
            for(int y=0;y<result.getHeight();y++){
                for(int x=0;x<result.getWidth();x++){
                    if(bitMatrix.get(x,(tl[1] + y))){
                        result.set(x,y);
                    }
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            // On failure the untrimmed matrix is returned, or null if encode itself threw, for
            // instance on content the format rejects.
            result = bitMatrix;
        }


        return result;
    }

    /**
     * CHARACTER_SET and MARGIN go in for every format. The other hints follow whatever format
     * setBarcodeFormat chose last.
     */
    private HashMap<EncodeHintType, Object> setEncodeParam(int imgwidth, int imgHeight) {
        HashMap<EncodeHintType, Object> param = new HashMap<>();
        param.put(EncodeHintType.CHARACTER_SET, mEncoding);
        param.put(EncodeHintType.MARGIN, mMargin);

        if (mBarcodeFormat == BarcodeFormat.QR_CODE) {
            // 二维码的纠错等级
            param.put(EncodeHintType.ERROR_CORRECTION, mQRcodeErrorLevel);
        } else if (mBarcodeFormat == BarcodeFormat.PDF_417) {
            // 二维码的纠错等级
            param.put(EncodeHintType.ERROR_CORRECTION, mPDF417ErrorLevel);
            // PDF参数
            param.put(EncodeHintType.PDF417_COMPACTION, mPDF471Compaction);
        } else if (mBarcodeFormat == BarcodeFormat.DATA_MATRIX) {
            param.put(EncodeHintType.DATA_MATRIX_SHAPE, mSymbolShapeHint);
            // TYPE_AUTO takes the smaller side, capped at 144, as a square minimum; e.g. 300 by
            // 200 gives 144 by 144 and 100 by 80 gives 80 by 80.
            if (mMinSizeType == EMinSizeType.TYPE_AUTO) {
                int minSize = imgwidth < imgHeight ? imgwidth : imgHeight;
                if (minSize > 144) {
                    minSize = 144;
                }
                param.put(EncodeHintType.MIN_SIZE, new Dimension(minSize, minSize));
            }
        }
        return param;
    }

    /**
     * 生成二维码
     *
     * @param imgwidth
     * @param imgHeight
     * @return
     */
    public Bitmap encode(int imgwidth, int imgHeight) {
        Bitmap bitmap = null;
        // Unlike encodeAsBitmap, this applies no Data Matrix upscaling. The bitmap is the trimmed
        // matrix cropped to its inked pixels, or null when the matrix is null or has no set bits.
        BitMatrix bitMatrix = getDataMatrix(imgwidth, imgHeight);
        if (bitMatrix != null) {
            bitmap = getBitmapByBitMatrix(bitMatrix);
        }
        return bitmap;
    }


    /**
     * 获取二维码bitmap
     *
     * @param imgwidth
     * @param imgHeight
     * @return
     */
    public Bitmap encodeAsBitmap(int imgwidth, int imgHeight) {
        // Returns null when getDataMatrix does, e.g. for a negative size.
        BitMatrix bitMatrix = getDataMatrix(imgwidth, imgHeight);
        if (bitMatrix == null) {
            return null;
        } else {

            // 数据矩阵码特殊处理
            if (mBarcodeFormat == BarcodeFormat.DATA_MATRIX) {
                // Integer factors of how often the trimmed matrix fits the request; e.g. a 22 by
                // 22 matrix on 200 by 200 gives 9 and 9, and the matrix becomes 198 by 198.
                int xScale = imgwidth / bitMatrix.getWidth();
                int yScale = imgHeight / bitMatrix.getHeight();
                // Both factors must exceed 1. A matrix wider or taller than half the request, or a
                // 0 size, leaves a factor of 1 or 0, and the matrix is drawn unscaled.
                if (xScale >1 && yScale > 1) {
                    // The smaller factor is used on both axes so modules stay square.
                    int scale = xScale >= yScale ? yScale : xScale;
                    bitMatrix = enLargeBitmatrix(bitMatrix, scale, scale, mBarcodeFormat);
                }
            }

            return getBitmapByBitMatrix(bitMatrix);
        }

    }

    /**
     * Created lazily in getDataMatrix and kept for the life of the instance.
     */
    private MultiFormatWriter mWriter = null;

    /**
     * Maps set bits to the paint colour and the others to the background while tracking where
     * inked pixels lie. Returns null when no bit is set or when creating the bitmap throws.
     */
    public static Bitmap getBitmapByBitMatrix(BitMatrix bitMatrix) {
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        int[] pixels = new int[width * height];
        int startX = 0;
        int startY = 0;
        int endX = 0;
        int endY = 0;
        boolean hasContent = false;
        for (int y = 0; y < height; y++) {
            // Row-major index y * width + x, matching the stride width given to setPixels below.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? mPaintColor : mBackgroundColor;
                if (pixels[offset + x] == mPaintColor) {
                    if (!hasContent) {
                        startX = x;
                        startY = y;
                        endX = x;
                        endY = y;
                        hasContent = true;
                    } else {
                        if (x > endX) {
                            endX = x;
                        }
                        if (y > endY) {
                            endY = y;
                        }
                    }
                }
            }
        }
        if (!hasContent) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            // The whole matrix is drawn first and a sub-bitmap cut from it; exceptions from either
            // call are swallowed and leave bitmap null.
            Bitmap fullBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            fullBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            // 裁剪到有内容的区域
            bitmap = Bitmap.createBitmap(fullBitmap, startX, startY, (endX - startX) + 1, (endY - startY) + 1);
        } catch (Exception e) {

        }
        return bitmap;
    }

    /**
     * 生成放大的BitMatrix
     *
     * @param org           源BitMatrix数据
     * @param xScale        x放大倍数
     * @param yScale        y放大倍数
     * @param mBarcodeFormat
     * @return
     */
    public static BitMatrix enLargeBitmatrix(BitMatrix org, int xScale, int yScale, BarcodeFormat mBarcodeFormat) {
        // Negative factors become 1, and a 1 by 1 request returns the same object rather than a
        // copy.
        if (xScale < 0) {
            xScale = 1;
        }
        if (yScale < 0) {
            yScale = 1;
        }

        if (xScale == 1 && yScale == 1) {
            return org;
        }

        // QR codes get the smaller factor on both axes, e.g. 3 and 5 become 3 and 3, keeping
        // modules square; other formats may stretch unevenly.
        if (mBarcodeFormat == BarcodeFormat.QR_CODE) {
            int scale = Math.min(xScale, yScale);
            xScale = scale;
            yScale = scale;
        }
        int width = org.getWidth();
        int height = org.getHeight();
        // Each source module becomes an xScale by yScale block; e.g. 21 by 21 at factor 4 gives 84
        // by 84.
        BitMatrix result = new BitMatrix(width * xScale, height * yScale);
        result.clear();

        for (int ry = 0; ry < org.getHeight(); ry++) {
            for (int rx = 0; rx < org.getWidth(); rx++) {
                if (org.get(rx, ry)) {
                    result.setRegion(rx * xScale, ry * yScale, xScale, yScale);
                }
            }
        }
        return result;
    }

    /**
     * 缩小比特矩阵
     *
     * @param org    源BitMatrix数据
     * @param xScale x缩小比例
     * @param yScale y缩小比例
     * @return 缩小后的比特矩阵
     */
    public static BitMatrix shrinkBitMatrix(BitMatrix org, int xScale, int yScale) {
        // Same factor rules as enLargeBitmatrix: negatives become 1, and 1 by 1 returns the input
        // object.
        if (xScale < 0) {
            xScale = 1;
        }
        if (yScale < 0) {
            yScale = 1;
        }

        if (xScale == 1 && yScale == 1) {
            return org;
        }

        int width = org.getWidth();
        int height = org.getHeight();
        // Integer division drops a partial trailing block; e.g. width 85 at factor 4 gives 21.
        BitMatrix result = new BitMatrix(width / xScale, height / yScale);
        result.clear();

        for (int ry = 0; ry < result.getHeight(); ry++) {
            for (int rx = 0; rx < result.getWidth(); rx++) {
                // Each output bit copies only the top-left pixel of its block, not a majority of
                // the block.
                if(org.get(rx*xScale,ry*yScale)){
                    result.set(rx,ry);
                }
            }
        }
        return result;
    }

    /**
     * 以整数类型设置条码格式，默认为BARCODE_1D_AUTO
     *
     * @param barcodeType
     */
    public String setBarcodeFormat(int barcodeType ) {
        // Codes 20 to 30 select the 1D types, and 41 to 43 select QR, Data Matrix and PDF417. Any
        // other value gets 1D auto-detection. The result is the content after the enum overload
        // adjusts it.
        EBarcodeType eBarcodeType = EBarcodeType.BARCODE_1D_AUTO;
        switch (barcodeType) {
            case 20:
                eBarcodeType = EBarcodeType.UPC_A;
                break;
            case 21:
                eBarcodeType = EBarcodeType.UPC_E;
                break;
            case 22:
                eBarcodeType = EBarcodeType.EAN_13;
                break;
            case 23:
                eBarcodeType = EBarcodeType.EAN_8;
                break;
            case 24:
                eBarcodeType = EBarcodeType.CODE_39;
                break;
            case 25:
                eBarcodeType = EBarcodeType.ITF;
                break;
            case 26:
                eBarcodeType = EBarcodeType.CODEBAR;
                break;
            case 27:
                eBarcodeType = EBarcodeType.CODE_93;
                break;
            case 28:
                eBarcodeType = EBarcodeType.CODE_128;
                break;
            case 29:
                eBarcodeType = EBarcodeType.ISBN;
                break;
            case 30:
                eBarcodeType = EBarcodeType.ECODE39;
                break;

            case 42:
                eBarcodeType = EBarcodeType.DATA_MATRIX;
                return setBarcodeFormat(eBarcodeType);
            case 41:
                eBarcodeType = EBarcodeType.QR_CODE;
                return setBarcodeFormat(eBarcodeType);
            case 43:
                eBarcodeType = EBarcodeType.PDF_417;
                return setBarcodeFormat(eBarcodeType);
            default:
                break;
        }
        return setBarcodeFormat(eBarcodeType);
    }

    /**
     * 以枚举类型设置条码格式，并按格式调整内容
     *
     * @param barcodeType
     */
    public String setBarcodeFormat(EBarcodeType barcodeType) {
        // n is the length before any rewriting; a null content throws here.
        int n = mContent.length();
        switch (barcodeType) {
            // All-digit content: 8 digits give EAN-8 and 13 give EAN-13. Other lengths up to 80
            // give ITF when even and Code 39 when odd, and longer ones Code 128; e.g. 1234567
            // gives CODE_39. No check digits are added, and an empty string counts as all digits
            // and gets ITF.
            case BARCODE_1D_AUTO:
                if (checkCharset(mContent,NUM_CHARSET)) {
                    if (mContent.length() == 8) {
                        mBarcodeFormat = BarcodeFormat.EAN_8;
                    } else if (mContent.length() == 13) {
                        mBarcodeFormat = BarcodeFormat.EAN_13;
                    }
                    else if (mContent.length() <= 80) {
                        if((mContent.length() % 2) == 0){
                            mBarcodeFormat = BarcodeFormat.ITF;
                        }else{
                            mBarcodeFormat = BarcodeFormat.CODE_39;
                        }
                    }else{
                        mBarcodeFormat = BarcodeFormat.CODE_128;
                    }
                } else if (checkCharset(mContent, CODEBAR_CHARSET)) {
                    if (mContent.length() > 1 &&
                            checkCharset(mContent.substring(1, mContent.length() - 1), NUM_CHARSET) &&
                            (mContent.startsWith("A") || mContent.startsWith("B") ||
                                    mContent.startsWith("C") || mContent.startsWith("D")) &&
                            (mContent.endsWith("T") || mContent.endsWith("N") ||
                                    mContent.endsWith("*") || mContent.endsWith("E"))) {
                        mBarcodeFormat = BarcodeFormat.CODABAR;
                    } else if (checkCharset(mContent, CODE_39_CHARSET)) {
                            mBarcodeFormat = BarcodeFormat.CODE_39;
                    } else {
                        mBarcodeFormat = BarcodeFormat.CODE_128;
                    }
                }else if (checkCharset(mContent, CODE_39_CHARSET)) {
                    mBarcodeFormat = BarcodeFormat.CODE_39;
                } else {
                    mBarcodeFormat = BarcodeFormat.CODE_128;
                }
                break;
            case CODEBAR:
                // Missing start and stop chars are added, judged on the first and last chars of
                // the original content: 123 becomes A123T. Text not matching the pattern,
                // including an empty string, switches to CODE_128 unchanged.
                if (mContent.matches("[0-9-$:/.+ABCD]+")) {
                    mBarcodeFormat = BarcodeFormat.CODABAR;
                    char c1 = mContent.charAt(0);
                    char c2 = mContent.charAt(mContent.length() - 1);
                    if (c1 != 'A' && c1 != 'B' && c1 != 'C' && c1 != 'D') {
                        mContent = "A" + mContent;
                    }
                    if (c2 != 'T' && c2 != 'N' && c2 != '*' && c2 != 'E') {
                        mContent = mContent + "T";
                    }
                } else {
                    mBarcodeFormat = BarcodeFormat.CODE_128;
                }
                break;
            // Maps to Code 39 without the upper-casing or charset check that the CODE_39 case
            // does.
            case CODE_93:
                mBarcodeFormat = BarcodeFormat.CODE_39;
                break;
            case ECODE39:
            // The content is upper-cased with the default locale before the test, e.g. abc-1
            // becomes ABC-1. It stays upper-cased even when the test fails and CODE_128 is used.
            case CODE_39:
                //库中编码必须是0-9A-Z
                mContent = mContent.toUpperCase(Locale.getDefault());
                //编码必须由0-9A-Z-.$/+%组成，否则用128
                if (mContent.matches("[0-9A-Z-.$/+%]+")) {
                    mBarcodeFormat = BarcodeFormat.CODE_39;
                } else {
                    mBarcodeFormat = BarcodeFormat.CODE_128;
                }
                break;
            case CODE_128:
                mBarcodeFormat = BarcodeFormat.CODE_128;
                break;
            case DATA_MATRIX:
                mBarcodeFormat = BarcodeFormat.DATA_MATRIX;
                break;
            case EAN_13:
            case EAN_8:
                // Content that is empty or not all ASCII digits leaves both the format and the
                // content unchanged.
                if (!isPureDigit(mContent)) {
                    break;
                }
                // 13 or more digits are used as they are, with no truncation or check-digit test.
                if (n >= 13) {
                    mBarcodeFormat = BarcodeFormat.EAN_13;
                } else if (n <= 12 && n > 8) {
                    mBarcodeFormat = BarcodeFormat.EAN_13;
                    mContent = "000000000000".substring(0, 12 - n) + mContent;
                    mContent = modifyEAN_13CheckCode(mContent);
                } else if (n <= 5) {
                    mBarcodeFormat = BarcodeFormat.EAN_13;
                    mContent = "000000000000".substring(0, 12 - n) + mContent;
                    mContent = modifyEAN_13CheckCode(mContent);
                } else {
                    // 6 or 7 digits: EAN-13 pads to 13 as above. EAN-8 appends a check digit to 7
                    // digits, so 1234567 becomes 12345670, and puts a 0 before 6 digits first.
                    if (barcodeType == EBarcodeType.EAN_13) {
                        mBarcodeFormat = BarcodeFormat.EAN_13;
                        mContent = "000000000000".substring(0, 12 - n) + mContent;
                        mContent = modifyEAN_13CheckCode(mContent);
                    } else {
                        mBarcodeFormat = BarcodeFormat.EAN_8;
                        if (n == 7) {
                            mContent = modifyEAN_8CheckCode(mContent);
                        } else if (n == 6) {
                            mContent = "0" + mContent;
                            mContent = modifyEAN_8CheckCode(mContent);
                        }
                    }
                }
                break;
            case UPC_A:
                mBarcodeFormat = BarcodeFormat.UPC_A;
                // 12 or more chars are cut to the first 12. Shorter content is zero-padded to 11
                // with no check digit added, e.g. 12345 becomes 00000012345. Digits are not
                // checked.
                if (mContent.length() >= 12) {
                    mContent = mContent.substring(0, 12);
                } else if (mContent.length() < 12) {
                    mContent = ("000000000000").substring(0, 11 - mContent.length()) + mContent;
                }
                break;
            case UPC_EAN_EXTENSION:
                break;
            case UPC_E:
                mBarcodeFormat = BarcodeFormat.UPC_E;
                // 8 or more chars are cut to 8, and 7 chars starting with 0 or 1 stay. Other
                // 7-char content has its first char replaced by 0, e.g. 5123456 becomes 0123456. 6
                // chars get a leading 0, and 1 to 5 chars are padded to 7, e.g. 123 becomes
                // 0000123.
                if (mContent.length() >= 8) {
                    mContent = mContent.substring(0, 8);
                } else if (mContent.length() == 7) {
                    char num = mContent.charAt(0);
                    if (num == '0' || num == '1') {
                        break;
                    } else {
                        mContent = "0" + mContent.substring(1);
                    }
                } else if (mContent.length() == 6) {
                    mContent = "0" + mContent;
                } else if (mContent.length() < 6) {
                    mContent = ("000000").substring(0, 7 - mContent.length()) + mContent;
                }
                break;
            case ITF:
                // Odd-length digit strings get a leading 0 so the digit count is even, e.g. 12345
                // becomes 012345; non-digits switch to CODE_128.
                if (mContent.matches("[0-9]+")) {
                    mBarcodeFormat = BarcodeFormat.ITF;
                    if ((n & 0x01) == 1) {
                        mContent = "0" + mContent;
                    }
                } else {
                    mBarcodeFormat = BarcodeFormat.CODE_128;
                }
                break;
            // MAXICODE, RSS_14, RSS_EXPANDED and UPC_EAN_EXTENSION leave both format and content
            // as they were.
            case MAXICODE:
                break;
            case ISBN:
                if (mContent.matches("[0-9]+")) {
                    // 13 digits switch to EAN-13 only with a 978 or 979 prefix; up to 10 digits
                    // are padded to an ISBN-10 whose check digit gives way to the EAN-13 one after
                    // 978, so 123 becomes 9780000000125. Other lengths keep the previous format.
                    if(n == 13){
                        String pre = mContent.substring(0,3);
                        if(pre.equals("978") || pre.equals("979"))
                            mBarcodeFormat = BarcodeFormat.EAN_13;
                    }else if(n<=10){
                        mContent = ("0000000000").substring(0, 10 - n) + mContent;
                        mContent = modifyEAN_13CheckCode("978" + mContent.substring(0, 9));
                        mBarcodeFormat = BarcodeFormat.EAN_13;
                    }
                } else {
                    mBarcodeFormat = BarcodeFormat.CODE_128;
                }
                break;
            case QR_CODE:
                mBarcodeFormat = BarcodeFormat.QR_CODE;
                break;
            case PDF_417:
                mBarcodeFormat = BarcodeFormat.PDF_417;
                break;
            case RSS_14:
                break;
            case RSS_EXPANDED:
                break;
            default:
                break;
        }
        // Returns the possibly rewritten content, the same value getContent now gives.
        return mContent ;
    }

    /**
     * 获取条码格式
     *
     * @return
     */
    public BarcodeFormat getmBarcodeFormat() {
        return mBarcodeFormat;
    }

    /**
     * checkCharset tests each char with indexOf, so these strings act as case-sensitive sets;
     * CODE_39_CHARSET includes the space and the asterisk.
     */
    public static final String CODEBAR_CHARSET = "0123456789-$:/.+ABCD";
    public static final String CODE_39_CHARSET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. *$/+%";
    public static final String CODE_93_CHARSET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. *$/+%abcd";
    public static final String NUM_CHARSET = "0123456789";

    /**
     * 根据内容猜测编码：含有大于0xFF的字符时用UTF-8，否则用ISO-8859-1
     * @param seq
     * @return
     */
    public static String guessEncodingByText(CharSequence seq) {
        // An empty sequence gives ISO-8859-1 and null throws; chars from 128 to 255, such as é,
        // still count as ISO-8859-1.
        boolean useUtf8 = false;// 是否包含双字节或多字节Unicode
        for (int i = 0; i < seq.length(); i++) {
            char cl = seq.charAt(i);
            if (cl > 255) {
                useUtf8 = true;
                break;
            }
        }
        return useUtf8 ?EncodeConstans.ENCODING_UTF8:EncodeConstans.ENCODING_ISO8859;
    }

    /**
     * 判断一个string是否全部由数字组成
     * @param str
     * @return
     */
    private static boolean isPureDigit(String str) {
        // Null and the empty string are false. Only ASCII 0 to 9 count, and the loop stops at the
        // first other char, so 12a4 gives count 2, not 4.
        if(str==null||str.equals(""))
            return false;

        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch >= 0x30 && ch <= 0x39) {
                count ++;
            }else
                break;
        }
        return (count == str.length());
    }

    /**
     * 补齐13位格式条码码的校验位
     * @param content
     * @return
     */
    private static String modifyEAN_13CheckCode(String content) {
        // Content of 13 or more chars is returned unchanged; otherwise the first 12 chars must be
        // digits. Even indexes weigh 1 and odd ones 3: for 000123456789 that is 20 + 3 × 25 = 95,
        // giving check digit 5.
        if (content.length() >= 13)
            return content;

        int oddSum = 0;//偶数序号 为1的总和
        for (int i = 0; i < 12; i+=2) {
            oddSum += (content.charAt(i) - 0x30);
        }
        int evenSum = 0;//奇数序号 为3的总和
        for (int i = 1; i < 12; i+=2) {
            evenSum += (content.charAt(i) - 0x30);
        }
        int sum = oddSum + (3*evenSum);
        // The outer % 10 turns a result of 10 into 0 when the sum is already a multiple of 10.
        int checkCode = (10 - (sum % 10)) % 10;
        return  content.substring(0,12)+String.valueOf(checkCode);
    }

    /**
     * 补齐8位格式条码码的校验位
     * @param content
     * @return
     */
    private static String modifyEAN_8CheckCode(String content) {
        // Only 7-char input gets a digit; other lengths come back as they are. Here even indexes
        // weigh 3: 1234567 gives 3 × 16 + 12 = 60 and check digit 0.
        if (content.length() != 7)
            return content;

        int evenSum = 0;
        int oddSum = 0;
        for (int i = 0; i < 7; i+=2) {
            evenSum += content.charAt(i) - 0x30;
        }
        for (int i = 1; i < 7; i+=2) {
            oddSum += content.charAt(i) - 0x30;
        }
        int sum = evenSum*3 + oddSum;
        return content + String.valueOf((10-(sum%10))%10);
    }

    /**
     * 内容符合字符集
     * @param content
     * @param charSet
     * @return
     */
    public static boolean checkCharset(String content,String charSet){
        // Null is false and an empty string is true, since no char fails; the first char missing
        // from charSet ends the scan.
        if(content == null)
            return false;

        for(int i = 0;i<content.length();i++){
            if(charSet.indexOf(content.charAt(i)) == -1){
                return false;
            }
        }
        return true;
    }


}
