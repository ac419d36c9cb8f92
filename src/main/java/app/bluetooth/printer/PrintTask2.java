/*
 * Turns a Bitmap into printer command bytes and pushes them to the printer. Each pixel row is
 * thresholded to one bit per pixel by packRowBits, then encoded either as a plain raster row (lead
 * byte 0x16) or as a run-length row (lead byte 0x18). Leading blank rows are counted rather than
 * sent, and blank rows after the last inked row are dropped. The rows are framed by a 13-byte page
 * header (lead byte 0x17), which must be built after them because it carries their total length,
 * and by PAGE_END. sendRaster writes the result through PrinterInstance, while renderTrimmed
 * decodes raster rows back into a black-and-white preview bitmap.
 */
package app.bluetooth.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import app.screen.DefaultConfig;
import app.printer.bitmap.PrintCommands;
import app.printer.engine.PrinterInstance;
import app.util.BitmapUtils;
import app.util.Logger;
import app.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 打印任务数据包装类
 */
public class PrintTask2 implements Parcelable, Cloneable {

    /**
     * Every print setting starts at -100, so a task made by the private constructor carries that
     * value rather than a real setting until the full constructor fills it.
     */
    private Bitmap bitmap = null;// 图片
    private int density = -100;// 打印浓度
    private int speed = -100;// 打印速度
    private int quality = -100;// 打印质量
    private int gapType = -100;// 纸张间隙类型
    private int gapLength = -100;// 纸张间隙长度
    private int motorMode = -100;// 电机模式
    private int autoPowerOff = -100;// 自动关机时间
    private int language = -100;// 打印机语言
    private int printDirection = -100;// 打印方向
    protected int pages = -100;// 打印张数
    private int threshold = -100;// 打印灰度阀值
    /**
     * Only buildPrintData reads margin, shifting it left by 4 into the header's anchor byte;
     * equals, hashCode and toString ignore it.
     */
    private int margin = 0;

    private PrintTask2(){
        super();
    }

    /**
     * Values are stored as given except density, which is capped at 15; there is no lower bound,
     * so negative values pass through.
     */
    protected PrintTask2(Bitmap bitmap, int density, int printSpeed, int printQuality, int gapType
            , int gaplen, int motorMode, int printersPowerTime, int printerLanguage, int printDirection
            , int pages, int threshold, int margin) {
        this.bitmap = bitmap;
        this.density = density;
        if (this.density > 15) {
            this.density = 15;
        }
        this.speed = printSpeed;
        this.quality = printQuality;
        this.gapType = gapType;
        this.gapLength = gaplen;
        this.motorMode = motorMode;
        this.autoPowerOff = printersPowerTime;
        this.language = printerLanguage;
        this.printDirection = printDirection;
        this.pages = pages;
        this.threshold = threshold;
        this.margin = margin;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<PrintTask2> CREATOR = new Parcelable.Creator<PrintTask2>() {
        @Override
        public PrintTask2 createFromParcel(Parcel source) {
            return null;
        }

        @Override
        public PrintTask2[] newArray(int size) {
            return new PrintTask2[size];
        }
    };

    /**
     * Two tasks are equal when their bitmaps hold the same pixel array (or both are null) and all
     * eleven int settings match.
     */
    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (!(other instanceof PrintTask2)) {
            return false;
        }
        PrintTask2 c = null;
        // Any exception becomes false; for example, when this task has a bitmap and the other has
        // none, reading c.bitmap throws and the catch returns false.
        try {
            c = (PrintTask2) other;
            if (this.bitmap == null) {
                if (c.bitmap != null) {
                    return false;
                }
            } else {
                // The pixels are copied row-major into int arrays so that Arrays.equals can
                // compare content rather than Bitmap identity.
                int[] pixelsSelf = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixelsSelf, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                int[] pixelsOther = new int[c.bitmap.getWidth() * c.bitmap.getHeight()];
                c.bitmap.getPixels(pixelsOther, 0, c.bitmap.getWidth(), 0, 0, c.bitmap.getWidth(), c.bitmap.getHeight());

                if (!Arrays.equals(pixelsSelf, pixelsOther)) {
                    return false;
                }
            }
            if (gapLength != c.gapLength) {
                return false;
            }
            if (gapType != c.gapType) {
                return false;
            }
            if (pages != c.pages) {
                return false;
            }
            if (density != c.density) {
                return false;
            }
            if (quality != c.quality) {
                return false;
            }
            if (motorMode != c.motorMode) {
                return false;
            }
            if (autoPowerOff != c.autoPowerOff) {
                return false;
            }
            if (language != c.language) {
                return false;
            }
            if (printDirection != c.printDirection) {
                return false;
            }
            if (speed != c.speed) {
                return false;
            }
            if (threshold != c.threshold) {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * The hash uses the same int settings equals compares and leaves the bitmap out, so tasks that
     * are equal always hash equal.
     */
    @Override
    public final int hashCode() {
        return Arrays.hashCode(new int[]{gapLength, gapType, pages, density, quality, motorMode,
                autoPowerOff, language, printDirection, speed, threshold});
    }

    /**
     * @return 打印任务数据类的字符串模式。
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TaskData [matBitmap=").append(bitmap).append(", mPrintDensity=").append(density)
                .append(", mPrintSpeed=").append(speed).append(", mPrintQuality=").append(quality)
                .append(", mGapType=").append(gapType).append(", mGapLen=").append(gapLength)
                .append(", mMotorMode=").append(motorMode).append(", mAutoPowerOff=")
                .append(autoPowerOff).append(", mLanguage=").append(language)
                .append(", mPrintDirection=").append(printDirection).append(", mPages=")
                .append(pages).append(", mThreshold=").append(threshold)
                .append("]");

        return sb.toString();
    }

    /**
     * 获取打印数据
     */
    final List<byte[]> buildPrintData(final int width, final int offsetY,
                                      final float widthPixelPerMm, final int densityValue,
                                      final int speedValue, final boolean isDirect) {
        // The rows are collected first and the header is inserted at index 0 afterwards, because
        // it needs the blank-row counts and the byte total.
        List<byte[]> list = new ArrayList<byte[]>();

        int len_total = 0;
        final int height = bitmap.getHeight();
        int blankFront = 0;
        int blankBack = 0;
        int blankFlag = 1;
        byte[] out;
        // For example, a 384-pixel-wide bitmap with widthPixelPerMm 203 gives 384 / 203 * 25.4 =
        // 48.05, rounded up to 49.
        int widthMm = (int) Math.ceil(bitmap.getWidth() / widthPixelPerMm * 25.4F);
        byte[] cmdByte;
        try {
            for (int y = 0; y < height; y++) {
                // 图像数据
                if (isDirect) {
                    out = encodeRasterRow(bitmap, y);
                } else {
                    out = encodeRunLength(bitmap, y);
                }
                // 全空行
                if (out.length == 2 && out[0] == 21) {
                    // A row counts as blank when it is exactly two bytes with first byte 21;
                    // neither encoder returns a two-byte row for inked data. Blanks before the
                    // first inked row only raise blankFront and are never sent.
                    if (blankFlag == 1) {
                        blankFront++; //开始空行
                    } else {
                        blankBack++;// 结尾空行
                    }
                } else {
                    // 图像数据
                    blankFlag = 0;
                    // Blank rows between inked rows are sent as EMPTY_LINE only once another inked
                    // row follows, so trailing blanks stay counted in blankBack and are left out.
                    for (; blankBack > 0; blankBack--) {
                        list.add(PrintCommands.EMPTY_LINE);
                        len_total += PrintCommands.EMPTY_LINE.length;
                    }
                    list.add(out);
                    len_total += out.length;
                }
            }
            // 打印参数
            cmdByte = buildPageHeader(height - blankFront - blankBack, blankFront, widthMm, margin << 4, densityValue, speedValue, len_total);
            // len_total passed to the header covers only the row bytes; the header and PAGE_END
            // are added to it afterwards for the log. If every row is blank, lineCount is 0 and
            // the list holds only the header and PAGE_END.
            list.add(0, cmdByte);
            len_total += cmdByte.length;
            // 打印结束指令
            list.add(PrintCommands.PAGE_END);
            len_total += PrintCommands.PAGE_END.length;
            Logger.logPlain("总输出=" + blankFront + "," + list.size() + "," + blankBack + "," + height + "," + len_total);
        } catch (Exception e) {
        }
        // An exception is swallowed and whatever rows were collected so far are returned, possibly
        // without a header.
        return list;
    }

    /**
     * Example: for a row packing to 00 00 00 00 FF FF 81 00 00, the runs are
     * (00×4),(FF×2),(81×1),(00×2) and the output is 18 84 00 05 FF FF 81 00 00 00.
     */
    public static byte[] encodeRunLength(Bitmap bitmap, int y) {
        int width = bitmap.getWidth();
        // 像素字节：一个字节8个像素点数据,每个bit代表一个像素点，0代表白色，1代表黑色
        byte pixelBits[] = new byte[(width + 7) / 8];
        packRowBits(width, bitmap, y, pixelBits);
        // 从行尾向前查找最后一个非0字节
        int last = pixelBits.length - 1;
        // last is used only to detect an all-white row; the trailing zero bytes are still encoded
        // below, because the run scan goes to the end of pixelBits.
        for (; last >= 0; last--) {
            if (pixelBits[last] != 0) {
                // 当前行有非0的像素值（至少有一个像素值不是0）
                break;
            }
        }
        if (last < 0) {
            // 该行没有黑点，发白数据块
            return PrintCommands.EMPTY_LINE;
        }

        // 统计开头有多少个0字节
        int i = 0;
        // After the check above, at least one byte is non-zero, so i stops before the end of the
        // array.
        for (; i < pixelBits.length; i++) {
            if (pixelBits[i] != 0) {
                break;
            }
        }

        // 压缩
        List<Run> runs = new ArrayList<Run>();
        int begin, end;
        // The leading zero bytes become a single run, so the scan below starts at the first inked
        // byte.
        begin = i;
        begin += 0;
        // 有”n个0“（begin>0）
        if (begin > 0) {
            Run run = new Run();
            run.length = begin;
            run.value = 0;
            runs.add(run);
        }
        // 统计连续相同字节的个数
        for (i = 1 + begin, end = begin; i < pixelBits.length; i++) {
            // end marks where the current run began; when a differing byte appears, the run
            // end..i-1 is closed and a new one starts at i.
            if (pixelBits[end] != pixelBits[i]) {
                Run run = new Run();
                run.value = pixelBits[end];
                run.length = i - end;
                runs.add(run);
                end = i;
            }
        }
        // The loop never closes the last run, so it is added here with length pixelBits.length -
        // end.
        Run run = new Run();
        run.value = pixelBits[end];
        run.length = i - end;
        runs.add(run);

        // 开始位图数据组包：
        List<Byte> bytes = new ArrayList<Byte>();
        bytes.add((byte) 24);// 压缩数据起始位：0x18
        // 从头到尾扫描Runs
        for (i = 0; i < runs.size(); ) {
            int len = runs.get(i).length;
            // Runs longer than 2 become a pair: length with the high bit set, then the repeated
            // byte, so 4 zero bytes encode as 84 00.
            if (len > 2) {
                // 压缩块统计
                bytes.add((byte) (len | 0x80));
                bytes.add(runs.get(i).value);
                i++;
            } else {
                // 未压缩块：统计连续的短块
                int j = i + 1, halfpos = len == 2 ? 1 : 0;
                // Consecutive runs of length 1 or 2 are merged into one literal block, which ends
                // at the next run longer than 2 or at the row's end.
                for (; j < runs.size(); j++) {
                    if (runs.get(j).length > 2) {
                        break;
                    }
                    if (runs.get(j).length == 2) {
                        halfpos++;
                    }
                }
                // The count is the number of literal bytes: one per run plus one more per two-byte
                // run (halfpos), e.g. runs of lengths 2,1,2 give 3 + 2 = 5. A single 0 byte after
                // the last block ends the row.
                bytes.add((byte) (j - i + halfpos));
                for (; i < j; i++) {
                    int nlen = runs.get(i).length;
                    for (int k = 0; k < nlen; k++) {
                        bytes.add(runs.get(i).value);
                    }
                }
            }
        }
        // 追加行结束符
        bytes.add((byte) 0);
        // 组包
        byte buffer[] = new byte[bytes.size()];
        for (i = 0; i < bytes.size(); i++) {
            buffer[i] = bytes.get(i);
        }
        return buffer;
    }

    /**
     * The row is sent uncompressed as 0x16, a byte count, then the packed bytes with trailing zero
     * bytes cut off. For example, a 20-pixel row packing to 80 00 00 becomes 16 01 80.
     */
    public static byte[] encodeRasterRow(Bitmap bitmap, int y) {
        int width = bitmap.getWidth();
        byte pixelBits[] = new byte[(width + 7) / 8];
        packRowBits(width, bitmap, y, pixelBits);

        int i = 0;
        // i finishes on the last non-zero byte, or -1 when the row has no ink, in which case
        // EMPTY_LINE is returned.
        for (i = pixelBits.length - 1; i >= 0; i--) {
            if (pixelBits[i] != 0) {
                break;
            }
        }
        if (i < 0) {
            return PrintCommands.EMPTY_LINE;
        }
        int len = 0 + (i + 1);
        byte[] buffer = new byte[2 + len];
        buffer[0] = 22;// 0x16;
        buffer[1] = (byte) (0 + (i + 1));// 发送数据长度
        for (i = 0; i <= len - 1; i++) {
            buffer[2 + i] = pixelBits[i];
        }
        return buffer;
    }


    /**
     * Builds the 13-byte page header: 0x17, then lineCount and blankBegin as two little-endian
     * bytes each, one byte each for width, anchor, density and speed, and len_total as four
     * little-endian bytes.
     */
    public static byte[] buildPageHeader(int lineCount, int blankBegin, int widthMm,
                                         int anchor, int densityValue, int speedValue, int len_total
    ) {
        // 打印参数
        byte cmdByte[] = new byte[13];
        cmdByte[0] = (byte) 23;// 0x17
        // % 256 and / 256 split the count into low and high bytes, e.g. 300 gives 44 then 1;
        // counts above 65535 keep only the low 8 bits of the quotient.
        cmdByte[1] = (byte) (lineCount % 256);
        cmdByte[2] = (byte) (lineCount / 256);
        cmdByte[3] = (byte) (blankBegin % 256);
        cmdByte[4] = (byte) (blankBegin / 256);
        // These four values are cast to a byte, so only their low 8 bits reach the printer.
        cmdByte[5] = (byte) (widthMm);
        cmdByte[6] = (byte) (anchor);
        cmdByte[7] = (byte) densityValue;
        cmdByte[8] = (byte) speedValue;
        // 打印数据长度
        cmdByte[9] = (byte) (len_total & 0xFF);
        cmdByte[10] = (byte) ((len_total >> 8) & 0xFF);
        cmdByte[11] = (byte) ((len_total >> 16) & 0xFF);
        cmdByte[12] = (byte) ((len_total >> 24) & 0xFF);
        return cmdByte;
    }

    /**
     * One run of identical packed bytes: value repeated length times, used only inside
     * encodeRunLength.
     */
    static class Run {
        public int length;
        public byte value;
    }


    /**
     * 1像素1位，打包扫描行
     */
    private static void packRowBits(int width, Bitmap bitmap, int y, byte[] pixelBits) {
        // Pixel x sets bit 7 - x % 8 of byte x / 8, most significant bit first; e.g. x = 10 sets
        // 0x20 in byte 1. pixelBits needs at least (width + 7) / 8 entries.
        int pixelFlag = 0;
        int writePos = 0;
        int x = 0;
        int bitmapWidth = bitmap.getWidth();
        while (x < width) {
            // Positions past the bitmap's own width stay 0, i.e. white padding.
            if (x < bitmapWidth) {
                int pixel = bitmap.getPixel(x, y);
                // A pixel is inked only if it is not fully transparent and its luminance is at or
                // below DefaultConfig.defaultLimit, so transparent areas print white.
                if (Color.alpha(pixel) > 0 && BitmapUtils.luminanceOfColor(pixel) <= DefaultConfig.defaultLimit) {//有像素
                    pixelFlag |= 1 << (7 - x % 8);
                }
            }
            x++;
            // 每满8个像素或到行尾写入一个字节
            if (x % 8 == 0 || x == width) {
                // A byte is written after every 8 pixels, and once more at the row's end, so a
                // partial last byte keeps zeros in its low bits.
                pixelBits[writePos] = (byte) pixelFlag;
                pixelFlag = 0;
                writePos++;
            }
        }

    }

    /**
     * 缩放位图
     */
    public static Bitmap scaleBitmap(Bitmap source, int width, int height) {
        // width and height count units of 8 pixels, e.g. 48 × 30 gives a 384 × 240 bitmap; the
        // source is stretched to fill it, so its aspect ratio is not kept.
        Bitmap scaleBmp = Bitmap.createBitmap(width * 8, height * 8, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(scaleBmp);
        mCanvas.drawBitmap(
                source,
                new Rect(0, 0, source.getWidth(), source.getHeight()),
                new Rect(0, 0, width * 8, height * 8),
                new Paint()
        );
        return scaleBmp;
    }

    /**
     * Draws rows in the layout encodeRasterRow produces onto a white RGB_565 bitmap, starting
     * topSpace rows down.
     */
    private static Bitmap renderRowsToBitmap(ArrayList<byte[]> pixelRows
            , int bitmapWidth, int bitmapHeight, int topSpace
    ) {
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
        Canvas mCanvas = new Canvas(bitmap);
        Paint mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mCanvas.drawRect(0, 0, (float)bitmap.getWidth(), (float)bitmap.getHeight(), mPaint);
        for (int i = 0, imax = pixelRows.size(), y; i < imax; i++) {
            y = topSpace + i;
            byte[] row = pixelRows.get(i);
            // Blank-marker rows are skipped, leaving them white; in other rows byte 1 holds the
            // byte count and pixel bytes start at index 2.
            if (row.length != 2 || row[0] != 21) {
                int len = row[1] & 0xFF;
                for (int j = 0; j < len; j++) {
                    byte rgb = row[j + 2];
                    for (int k = 0; k < 8; k++) {
                        // Bits are read most significant first, matching packRowBits, so bit k of
                        // byte j is pixel x = j * 8 + k.
                        if ((1 << (7 - k) & rgb) != 0) {
                            int x = j * 8 + k;
                            bitmap.setPixel(x, y, Color.BLACK);
                        }
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * The order is fixed: each extra header command, then the page header, then the raster rows,
     * then PAGE_END, all through the PrinterInstance returned by peekInstance().
     */
    public static void sendRaster(Bitmap bitmap, int widthMm, int height
            , int speed, int densityValue, List<byte[]> headerCmdList
    ) {
        ByteArrayOutputStream array = new ByteArrayOutputStream();
        // This byte width, e.g. 48 for 384 pixels, goes into the header's width byte in place of
        // widthMm.
        int widthBytes = (bitmap.getWidth() + 7) / 8;
        int heightOfData = bitmap.getHeight();
        boolean isFeed = true;
        int topRows = 0, bottomRows = 0;
        try {
            for (int y = 0; y < heightOfData; y++) {
                byte[] line = encodeRasterRow(bitmap, y);
                // 全白行
                if (line.length == 2 && line[0] == 21) {
                    // isFeed stays true until the first inked row, so only blank rows before it
                    // count as topRows; blank rows after it wait in bottomRows.
                    if (isFeed) {
                        topRows++;
                    } else {
                        bottomRows++;
                    }
                } else {
                    // Pending blank rows are written only when an inked row follows them, so blank
                    // rows at the bottom are never sent and pageRows subtracts them.
                    while (bottomRows > 0) {
                        array.write(PrintCommands.EMPTY_LINE);
                        bottomRows--;
                    }
                    array.write(line);
                    isFeed = false;
                }
            }
            // Both a null list and an empty list skip this step; each command is logged as hex
            // before it is written.
            if (headerCmdList != null) {
                if (headerCmdList.size() > 0) {
                    for (int i = 0, len = headerCmdList.size(); i < len; i++) {
                        byte[] data = headerCmdList.get(i);
                        Logger.logPlain("打印指令：" + StringUtils.bytesToHex(data));
                        PrinterInstance.peekInstance().writeBytes(data);
                    }
                }
            }
            int pageRows = heightOfData - topRows - bottomRows;
            byte[] rasterData = array.toByteArray();
            int len = rasterData.length;
            // A density of 0 is sent as 1; len counts only the raster bytes, not the header or
            // PAGE_END.
            byte[] cmdHeader = buildPageHeader(pageRows, topRows, widthBytes, 0, densityValue == 0 ? 1 : densityValue, speed, len);
            PrinterInstance.peekInstance().writeBytes(cmdHeader);
            PrinterInstance.peekInstance().writeBytes(rasterData);
            PrinterInstance.peekInstance().writeBytes(PrintCommands.PAGE_END);
        } catch (IOException e) {
        } finally {
            try {
                array.close();
            } catch (IOException e) {
            }
        }

    }

    /**
     * Scales source to widthBytes*8 by heightOfData*8 pixels, thresholds every row, and redraws
     * the inked rows as a black-and-white preview of the same size; returns null if writing to the
     * byte buffer throws.
     */
    public static Bitmap renderTrimmed(Bitmap source, int widthBytes, int heightOfData
            , int widthMm, int densityValue) {
        Bitmap bitmap = scaleBitmap(source, widthBytes, heightOfData);
        ByteArrayOutputStream array = new ByteArrayOutputStream();
        boolean isFeed = true;
        int topRows = 0, bottomRows = 0;
        int scanTop = 0;
        ArrayList<byte[]> datas = new ArrayList<>();
        int scanBottom = bitmap.getHeight() - 1;
        int widthOfBitmap = bitmap.getWidth() / 8;
        int heightOfBitmap = bitmap.getHeight();
        try {
            for (int y = 0; y < heightOfBitmap; y++) {
                byte[] line = encodeRasterRow(bitmap, y);
                // 全白行
                if (line.length == 2 && line[0] == 21) {
                    // Leading blank rows are counted in topRows and not stored, which is why
                    // rendering starts topRows rows down.
                    if (isFeed) {
                        topRows++;
                        scanTop = y;
                    } else {
                        bottomRows++;
                    }
                } else {
                    // As in sendRaster, blank rows are kept only between inked rows, so blank rows
                    // at the bottom stay white in the output.
                    while (bottomRows > 0) {
                        array.write(PrintCommands.EMPTY_LINE);
                        datas.add(PrintCommands.EMPTY_LINE);
                        bottomRows--;
                    }
                    array.write(line);
                    datas.add(line);
                    isFeed = false;
                }
            }
            // 从底部向上跳过全白行
            while (scanBottom > scanTop) {
                byte[] line = encodeRasterRow(bitmap, scanBottom);
                if (line.length == 2 && line[0] == 21) {
                    scanBottom--;
                } else {
                    break;
                }
            }
            int byteSize = array.toByteArray().length;
            // The output keeps the scaled bitmap's full width and height, so the content stays
            // where it was.
            Bitmap bmp = renderRowsToBitmap(datas, bitmap.getWidth(), bitmap.getHeight(), topRows);
            return bmp;
        } catch (IOException e) {
        } finally {
            try {
                array.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }





}
