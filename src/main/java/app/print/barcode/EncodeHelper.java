/*
 * Turns a text into a ZXing barcode matrix or an Android bitmap. formatContent maps a BarcodeType
 * onto a ZXing BarcodeFormat and rewrites the content to suit it (zero padding, EAN check digits,
 * Codabar start and stop characters), keeping both in fields. It therefore has to run before
 * encoding whenever anything other than the default QR code is wanted. createBitmap calls
 * encodeMatrix, which builds per-format hints, encodes through a lazily made MultiFormatWriter and
 * drops the rows above and below the dark modules. Data Matrix output is then enlarged by a whole
 * factor, and toBitmap crops the result to its dark area.
 */
package app.print.barcode;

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

/**
 * 支持 生成一维码，二维码，PDF417
 */
public class EncodeHelper {
    /**
     * Shared by all instances; toBitmap writes these into the pixel array and then compares pixels
     * against blackColor to find the area to crop.
     */
    private static int whiteColor = Color.WHITE;
    private static int blackColor = Color.BLACK;
    /**
     * Set by the constructor and rewritten by formatContent; encodeMatrix encodes whatever value
     * it holds at that moment.
     */
    private String content;
    /**
     * Created on the first encodeMatrix call and reused by later calls on the same instance.
     */
    private MultiFormatWriter writer;
    /**
     * Sent as the ERROR_CORRECTION hint only while format is QR_CODE.
     */
    private ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.M;
    /**
     * Sent as the MARGIN hint; encodeMatrix then removes blank rows and toBitmap crops blank
     * columns, so in a bitmap from createBitmap this border does not survive.
     */
    private int margin = 0;// 生成的条形码白边的多少
    private String charset = "UTF-8";
    /**
     * Starts as QR_CODE and is replaced by formatContent; when it is null, encodeMatrix returns
     * null.
     */
    private BarcodeFormat format = BarcodeFormat.QR_CODE;
    private SymbolShapeHint dataMatrixShape = SymbolShapeHint.FORCE_NONE;
    /**
     * buildHints only checks for SearchMode.TYPE_AUTO, which adds a Data Matrix minimum size;
     * every other value adds nothing.
     */
    private SearchMode shapeType = SearchMode.TYPE_MIN;
    /**
     * These two values are put into the PDF417 hints exactly as stored.
     */
    private int pdfErrorCorrection;
    private Compaction pdfCompaction;


    public EncodeHelper(String content) {
        this.content = content;
    }

    /**
     * 判断字符串是否满足给定的therange字符集范围
     */
    public static boolean containsOnly(String str, String therange) {
        // A null string gives false, while an empty string gives true because the loop never runs.
        if (str == null) {
            return false;
        }
        // Every character must appear somewhere in therange, so containsOnly("A12T",
        // "0123456789ABCD") is false because of the T.
        for (int i = 0; i < str.length(); i++) {
            if (therange.indexOf(str.charAt(i)) == -1) {// 包含有其他的字符集
                return false;
            }
        }
        return true;
    }

    /**
     * 对矩阵进行放大
     * 对于所有的码，都是放大  无论是xScale 还是yScale QR_CODE中，都会取小的那个。
     */
    public static BitMatrix scaleMatrix(BitMatrix matrix, int xScale, int yScale, BarcodeFormat format) {
        // Only negative factors are replaced by 1; a zero factor passes through unchanged.
        xScale = xScale < 0 ? 1 : xScale;
        yScale = yScale < 0 ? 1 : yScale;
        // With both factors at 1 the same instance is returned, not a copy.
        if (xScale == 1 && yScale == 1) {
            return matrix;
        }
        // QR modules stay square, so factors 3 and 5 both become 3.
        if (format == BarcodeFormat.QR_CODE) {
            xScale = yScale = Math.min(xScale, yScale);
        }
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        // Each source module becomes an xScale by yScale block, so a 21 by 21 matrix scaled by 3
        // becomes 63 by 63.
        BitMatrix newmat = new BitMatrix(matrixWidth * xScale,
                matrixHeight * yScale);
        newmat.clear();
        for (int i = 0; i < matrixHeight; i++) {
            for (int j = 0; j < matrixWidth; j++) {
                // BitMatrix.get takes the column first, so j is x and i is y.
                if (matrix.get(j, i)) {
                    newmat.setRegion(j * xScale, i * yScale, xScale, yScale);
                }
            }
        }
        return newmat;
    }

    /**
     * 把矩阵转换为BitMap，并裁掉四周的空白；没有黑色点时返回null。
     */
    public static Bitmap toBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Row-major ARGB pixels; in the same pass the loop also records the bounds of the dark
        // pixels used for cropping.
        int[] pixels = new int[width * height];
        boolean first = true;
        int minX = 0, minY = 0, maxX = 0, maxY = 0;
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? blackColor : whiteColor;
                if (pixels[offset + x] == blackColor) {
                    if (first) {
                        minY = y;
                        minX = x;
                        first = false;
                    }
                    if (x > maxX) maxX = x;
                    if (y > maxY) maxY = y;
                }
            }
        }
        // A matrix with no set bit, including an empty one, gives null instead of an all-white
        // bitmap.
        if (first) return null;
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            // The second bitmap holds only the cropped rectangle; width and height add 1 because
            // maxX and maxY are inclusive.
            bitmap = Bitmap.createBitmap(bitmap, minX, minY, maxX - minX + 1, maxY - minY + 1);
            return bitmap;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 判断是否全数字
     */
    private static boolean isNumeric(String str) {
        // Null and empty strings count as non-numeric, so formatContent leaves an empty EAN input
        // untouched.
        if (str == null || str.equals("")) {
            return false;
        } else {
            int number = 0;
            for (int i = 0; i < str.length(); i++) {
                char temp = str.charAt(i);
                // Only ASCII 0 to 9 count. Counting stops at the first other character, so "12a4"
                // gives 2, which differs from 4, and the result is false.
                if (temp >= '0' && temp <= '9') {
                    number++;
                } else
                    break;
            }
            return number == str.length() ? true : false;
        }
    }

    private static String addEan13Checksum(String content) {
        // Inputs of 13 or more characters come back unchanged. Shorter inputs need at least 12
        // digits, which every caller in formatContent supplies by padding first.
        if (content.length() >= 13)
            return content;
        int odd = 0, even = 0;
        // Digits at even indexes weigh 1 and those at odd indexes weigh 3. For 400638133393 the
        // sums are 20 and 23, giving 89.
        for (int i = 0; i < 12; i += 2)
            odd += content.charAt(i) - '0';
        for (int i = 1; i < 12; i += 2)
            even += content.charAt(i) - '0';

        // The outer modulo turns 10 into 0. For a sum of 89, (10 - 9) % 10 = 1, so the result is
        // 4006381333931.
        int checksum = (10 - ((odd + even * 3) % 10)) % 10;
        return content.substring(0, 12) + String.valueOf(checksum);
    }

    private static String addEan8Checksum(String content) {
        // Only exactly seven digits get a check digit; any other length is returned as given.
        if (content.length() != 7)
            return content;
        int odd = 0, even = 0;
        // Unlike EAN-13, here the even indexes carry weight 3. For 5512345 that gives 14 * 3 + 11
        // = 53 and check digit 7, so the result is 55123457.
        for (int i = 0; i < 7; i += 2)
            even += content.charAt(i) - '0';
        for (int i = 1; i < 7; i += 2)
            odd += content.charAt(i) - '0';

        int checksum = (10 - ((odd + even * 3) % 10)) % 10;
        return content + String.valueOf(checksum);
    }

    private HashMap<EncodeHintType, Object> buildHints(int width, int height) {
        HashMap<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        // Charset and margin go into every format's hints; the remaining hints depend on format.
        hints.put(EncodeHintType.CHARACTER_SET, charset);
        hints.put(EncodeHintType.MARGIN, margin);
        if (format == BarcodeFormat.QR_CODE) {
            hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
        } else if (format == BarcodeFormat.PDF_417) {
            hints.put(EncodeHintType.ERROR_CORRECTION,
                    pdfErrorCorrection);
            hints.put(EncodeHintType.PDF417_COMPACTION, pdfCompaction);
        } else if (format == BarcodeFormat.DATA_MATRIX) {
            hints.put(EncodeHintType.DATA_MATRIX_SHAPE, dataMatrixShape);
            // The smaller requested side, capped at 144, becomes a square minimum size: 300 by 200
            // gives 144 by 144, and 100 by 120 gives 100 by 100. width and height are local
            // copies, so the caller's values stay the same.
            if (shapeType == SearchMode.TYPE_AUTO) {
                if (width >= height) {
                    if (height > 144)
                        height = 144;
                    hints.put(EncodeHintType.MIN_SIZE, new Dimension(height, height));
                } else {
                    if (width > 144)
                        width = 144;
                    hints.put(EncodeHintType.MIN_SIZE, new Dimension(width, width));
                }
            }
        }
        return hints;
    }

    /**
     * 创建二维码位图
     *
     * @param wantedWidth  所需宽度
     * @param wantedHeight 所需高度
     */
    public Bitmap createBitmap(int wantedWidth, int wantedHeight) {
        BitMatrix matrix = encodeMatrix(wantedWidth, wantedHeight);
        // Null means negative sizes, a null format, or an encoding failure in encodeMatrix.
        if (matrix == null)
            return null;
        // Only Data Matrix is enlarged here, by the largest whole factor that fits both sides.
        // With 200 by 200 wanted and a 24 by 20 matrix, the factors are 8 and 10, so 8 is used and
        // the result is 192 by 160.
        if (format == BarcodeFormat.DATA_MATRIX) {
            int xFactor = wantedWidth / matrix.getWidth();
            int yFactor = wantedHeight / matrix.getHeight();
            // If either factor is 1 or less, the matrix keeps its size.
            if (xFactor > 1 && yFactor > 1) {
                int factor = xFactor < yFactor ? xFactor : yFactor;
                matrix = scaleMatrix(matrix, factor, factor, format);
            }
        }
        return toBitmap(matrix);
    }

    /**
     * 二维码编码
     *
     * @param wantedWidth  所需宽度
     * @param wantedHeight 所需高度
     * @return BitMatrix 编码矩阵
     */
    public BitMatrix encodeMatrix(int wantedWidth, int wantedHeight) {
        // Negative sizes give null, while zero is passed through to the writer.
        if (wantedWidth < 0 || wantedHeight < 0) {
            return null;
        }
        if (format == null)
            return null;// 如果没有编码ID，则返回null

        // Hints depend on format, so formatContent has to run before this for anything but
        // QR_CODE.
        HashMap<EncodeHintType, Object> hints = buildHints(wantedWidth, wantedHeight);

        if (writer == null)
            writer = new MultiFormatWriter();
        BitMatrix initResult = null;
        try {// 裁掉上下没有黑色点的行
            // Logs the full content at info level on every call.
            Log.i("123", "mContent:" + content);
            // Encoding failures are caught below and logged, so callers see null rather than an
            // exception.
            initResult = writer.encode(content, format, wantedWidth, wantedHeight,
                    hints);
            // ZXing returns null here when no bit is set; the resulting exception is caught and
            // the untrimmed matrix is returned.
            int[] br = initResult.getBottomRightOnBit();
            int[] tl = initResult.getTopLeftOnBit();
            Log.i("EncodeHelper", String.format("result br[0]: %s ,br[1]: %s,tl[0]: %s,tl[1]: %s", br[0], br[1], tl[0], tl[1]));

            // Full width is kept but only the rows from the top dark row to the bottom dark row
            // remain, so dark rows 10 to 89 give a height of 80; the horizontal margin stays.
            BitMatrix result = new BitMatrix(initResult.getWidth(), br[1] - tl[1] + 1);
            result.clear();
            for (int i = 0; i < result.getHeight(); i++) {
                for (int j = 0; j < result.getWidth(); j++) {
                    // Row tl[1] + i of the encoded matrix becomes row i of the trimmed one.
                    if (initResult.get(j, tl[1] + i)) {
                        result.set(j, i);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null if encode threw; otherwise the untrimmed matrix, when trimming failed.
        return initResult;
    }

    /**
     * Format a content string into a valid content for a particular BarcodeType
     * format
     *
     * @param formatType format type
     * @return ouput content string
     */
    public String formatContent(BarcodeType formatType) {
        // Taken before any rewriting; the EAN and ITF branches decide on this original length.
        int inputLength = content.length();

        switch (formatType) {
            case QR_CODE:// A QR code
                format = BarcodeFormat.QR_CODE;
                break;
            case DATA_MATRIX:// A data matrix
                format = BarcodeFormat.DATA_MATRIX;
                break;
            case PDF_417:
                format = BarcodeFormat.PDF_417;
                break;
            case UPC_A:
                format = BarcodeFormat.UPC_A;
                // Longer input is cut to 12 characters; shorter input is zero-padded on the left
                // to 11, so "123" becomes "00000000123". Characters are not checked to be digits.
                if (content.length() >= 12)
                    content = content.substring(0, 12);
                else {
                    if (content.length() < 12) {
                        String all_zeros = "000000000000";
                        int diff = 0;
                        diff = 11 - content.length();
                        String zeros_subset = all_zeros.substring(0, diff);
                        content = zeros_subset + content;// Add zeros in the beginning
                    }
                }
                break;
            case UPC_E:
                format = BarcodeFormat.UPC_E;
                // Eight or more characters are cut to 8. Seven keep a leading 0 or 1 (the number
                // system) and otherwise get their first character replaced by 0. Six get a 0
                // prefix. Fewer are zero-padded to 7, e.g. 123 becomes 0000123.
                if (content.length() >= 8) {
                    content = content.substring(0, 8);
                } else if (content.length() == 7) {
                    char firstChar = content.charAt(0);
                    if (firstChar == '0' || firstChar == '1')
                        break;
                    content = "0" + content.substring(1);
                } else if (content.length() == 6) {
                    content = "0" + content;
                } else if (content.length() < 6) {
                    String all_zeros = "000000";
                    int diff = 0;
                    diff = 7 - content.length();
                    String zeros_subset = all_zeros.substring(0, diff);
                    content = zeros_subset + content;// Add zeros in the beginning
                }
                break;
            case EAN_13:
            case EAN_8:
                // Non-numeric input leaves both format and content as they were, which is QR_CODE
                // on a fresh instance.
                if (isNumeric(content)) {
                    if (inputLength >= 13) {
                        format = BarcodeFormat.EAN_13;
                        break;
                    }
                    // Nine to twelve digits are padded to 12 and given a check digit, so 123456789
                    // becomes 0001234567895.
                    if (inputLength <= 12 && inputLength > 8) {
                        format = BarcodeFormat.EAN_13;
                        String zeros = "000000000000";
                        String zeros_subset = zeros.substring(0, 12 - inputLength);
                        content = addEan13Checksum(zeros_subset + content);
                    } else if (inputLength <= 5) {
                        format = BarcodeFormat.EAN_13;
                        String zeros = "000000000000";
                        String zeros_subset = zeros.substring(0, 12 - inputLength);
                        content = addEan13Checksum(zeros_subset + content);
                    } else {
                        // Six to eight digits follow the requested type. For EAN_8, eight digits
                        // stay as given, seven get a check digit, and six get a leading zero
                        // first, so 512345 becomes 05123452.
                        if (formatType == BarcodeType.EAN_13) {
                            format = BarcodeFormat.EAN_13;
                            String zeros = "000000000000";
                            String zeros_subset = zeros.substring(0, 12 - inputLength);
                            content = addEan13Checksum(zeros_subset + content);
                        } else {
                            format = BarcodeFormat.EAN_8;
                            if (inputLength == 8)
                                break;
                            if (inputLength == 7) {
                                content = addEan8Checksum(content);
                            } else if (inputLength == 6) {
                                content = "0" + content;
                                content = addEan8Checksum(content);
                            } else {
                                break;
                            }

                        }
                    }
                }
                break;
            case ITF:
                // Digit-only text becomes ITF, which encodes digits in pairs, so an odd length
                // gets a leading zero: 12345 becomes 012345. Anything else, the empty string
                // included, becomes CODE_128.
                if (content.matches("[0-9]+")) {
                    format = BarcodeFormat.ITF;
                    if ((inputLength & 0x01) == 1) {
                        content = "0" + content;
                    }
                } else {
                    format = BarcodeFormat.CODE_128;
                }
                break;
            case CODE_39:
            case ECODE39:
                // Upper-casing with the default locale happens before the check, so lowercase
                // letters can still qualify for Code 39; a space or any other character outside
                // the set falls back to CODE_128.
                content = content.toUpperCase(Locale.getDefault());
                if (content.matches("[0-9A-Z-.$/+%]+")) {// 0-9A-Z和-.$/+% (6个特殊字符)
                    format = BarcodeFormat.CODE_39;
                } else {
                    format = BarcodeFormat.CODE_128;
                }
                break;
            case CODE_93:
                format = BarcodeFormat.CODE_39;
                break;
            case CODE_128:
                format = BarcodeFormat.CODE_128;
                break;
            case CODEBAR:
                if (content.matches("[0-9-$:/.+ABCD]+")) {// 0-9共10个数字符号，- $ : / . + ,A、B、C、D共4个起/始符
                    format = BarcodeFormat.CODABAR;
                    // The pattern needs at least one character, so both charAt calls have a
                    // character to read. A missing A to D start gets an A, and a missing stop gets
                    // a T, so "1234" becomes "A1234T".
                    char begin = content.charAt(0);
                    char end = content.charAt(content.length() - 1);
                    if (!(begin == 'A' || begin == 'B' || begin == 'C' || begin == 'D')) {
                        content = "A" + content;
                    }
                    if (!(end == 'T' || end == 'N' || end == '*' || end == 'E')) {
                        content = content + "T";
                    }
                } else {
                    format = BarcodeFormat.CODE_128;
                }
                break;
            case ISBN:
                if (content.matches("[0-9]+")) {
                    // A 13-digit ISBN without a 978 or 979 prefix, or one with 11 or 12 digits,
                    // leaves format unchanged. Up to 10 digits are padded to an ISBN-10 whose
                    // check digit gives way to the EAN-13 one after 978, e.g. 123 becomes
                    // 9780000000125 and 0306406152 becomes 9780306406157.
                    if (inputLength == 13) {// 13位须以978或979开头，10位以内补齐后加978
                        String pre = content.substring(0, 3);
                        if (pre.equals("978") || pre.equals("979")) {
                            format = BarcodeFormat.EAN_13;
                        }
                    } else if (inputLength <= 10) {
                        format = BarcodeFormat.EAN_13;
                        String zeros = "0000000000";
                        String zeros_subset = zeros.substring(0, 10 - inputLength);
                        content = zeros_subset + content;
                        content = addEan13Checksum("978" + content.substring(0, 9));
                    }
                } else {
                    // Text with any non-digit becomes CODE_128 and is left unchanged.
                    format = BarcodeFormat.CODE_128;
                }
                break;
            case BARCODE_1D_AUTO:// 一维码自适应：数字、图书、非图书、组合
                if (containsOnly(content, "0123456789")) {// 纯数字，8位：EAN_8，13位：EAN_13，其他按长度：ITF、CODE_39或CODE_128
                    if (content.length() == 8) {
                        format = BarcodeFormat.EAN_8;
                    } else if (content.length() == 13) {
                        format = BarcodeFormat.EAN_13;
                    } else if (content.length() <= 80) {
                        if (content.length() % 2 == 0) {
                            format = BarcodeFormat.ITF;

                        } else {
                            format = BarcodeFormat.CODE_39;
                        }
                    } else {
                        format = BarcodeFormat.CODE_128;
                    }
                } else if (containsOnly(content, "0123456789-$:/.+ABCD")) {// 0-9、- $ : / . +及A、B、C、D
                    // 除首尾字符外为纯数字，首字符为A-D，尾字符为T、N、*、E
                    String strTemp = content.length() > 1 ? content.substring(1, content.length() - 1) : "";
                    if (containsOnly(strTemp, "0123456789")
                            && (content.startsWith("A")
                            || content.startsWith("B")
                            || content.startsWith("C") || content
                            .startsWith("D"))
                            && (content.endsWith("T")
                            || content.endsWith("N")
                            || content.endsWith("*") || content
                            .endsWith("E")))
                        format = BarcodeFormat.CODABAR;
                        // 0-9A-Z和-. *$/+%
                    else if (containsOnly(content,
                            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. *$/+%")) {
                        format = BarcodeFormat.CODE_39;
                    } else {
                        format = BarcodeFormat.CODE_128;
                    }
                } else if (containsOnly(content,
                        "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. *$/+%")) {
                    // Text outside both the digit set and the Codabar set falls through to the
                    // Code 39 set check, and otherwise to CODE_128.
                    format = BarcodeFormat.CODE_39;
                } else {
                    format = BarcodeFormat.CODE_128;
                }
                break;
            // Other BarcodeType values leave format and content unchanged.
            default:
        }
        // The returned text is also what content now holds for the next encodeMatrix or
        // createBitmap call.
        return content;
    }
}
