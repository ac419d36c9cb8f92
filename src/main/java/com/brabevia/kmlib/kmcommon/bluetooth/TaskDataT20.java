/*
 * Turns a label bitmap into the row-based byte stream for a label printer, then sends it, returns
 * it, or rebuilds a preview image from it. pixelToByteArray thresholds each pixel row into
 * MSB-first bytes. The two row encoders then emit either a 0x16 raw row or a 0x18 run-length row,
 * and any fully blank row becomes the shared ORDER_ONE_LINE marker. buildPageData, printT20Label
 * and printLabel drop the leading blank rows, hold back middle blank rows until the next inked
 * row, and put a 13-byte initPrintOrder header in front. They finish with ORDER_END_CMD, and the
 * print methods send header, rows and end command through the PrinterInstance singleton in that
 * order.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.brabevia.kmlib.kmprintSync.PrinterInstance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 打印任务数据
 */

public class TaskDataT20 implements Parcelable, Cloneable {

    public static final int MAX_WIDTH = 48;
    // util
    static class RepeatCount {
        /**
         * One run found by bitmapRowToBytesArrayCompressed: value repeated count times in a row,
         * one after another.
         */
        public int count;
        public byte value;
    }

    // 打印指令
    public static final byte ORDER_QUERY_LEN[] = {29, 0x28, 0x48, 0x02, 0x00, 0x31, 0x30};
    public static final byte ORDER_QUERY_BATTERY[] = {29,0x28,0x48,0x02,0x00,0x32,0x30};
    public static final byte ORDER_QUERY_CONNECT_TYPE[] = {0x1d, 0x28, 0x48, 0x02, 0x00, 0x33, 0x30};
    /**
     * Returned for a blank row and detected by callers as length 2 with first byte 0x15. Data rows
     * start with 0x16 or 0x18 and are at least 3 bytes long, so that test only matches this
     * marker. The same array instance is returned and added to lists many times, so its contents
     * must never be changed.
     */
    public static final byte ORDER_ONE_LINE[] = {0x15, 0x01};
    /**
     * Appended after the last row by buildPageData, printT20Label and printLabel.
     */
    public static final byte ORDER_END_CMD[] = {0x0c};

    // 打印任务参数
    private Bitmap m_bmp;
    /**
     * Capped at 15 by the full constructor. Values below the cap, including zero and negatives,
     * are kept as given.
     */
    private int mPrintDensity;  // 暗度
    private int mSpeed; // 速度
    private int mPrintQuality;  // 打印质量
    private int mGapType; // 标签类型
    private int mGapLen;
    private int mMotorMode;
    private int mAutoPowerOff; // autooff
    private int mLanguage;
    private int mPrintDirection;
    protected int mPages;
    private int mThreshold; // Threshold

    /**
     * Shifted left by 4 into the header's index byte in buildPageData, so 2 gives 0x20. It is left
     * out of equals, hashCode and toString.
     */
    private int mBufferidx;

    /**
     * Every int setting starts at -100, the bitmap is null and the buffer index is 0.
     */
    private TaskDataT20() {
        super();
        m_bmp = null;
        mPrintDensity = -100;
        mSpeed = -100;
        mPrintQuality = -100;
        mGapType = -100;
        mGapLen = -100;
        mMotorMode = -100;
        mAutoPowerOff = -100;
        mLanguage = -100;
        mPrintDirection = -100;
        mPages = -100;
        mThreshold = -100;
        mBufferidx = 0;
    }

    protected TaskDataT20(Bitmap bitmap, int printDensity, int printSpeed, int printQuality, int gapType, int gapLen,
                        int motorMode, int autoPowerOff, int language, int printDirection, int pages, int Threshold, int buffidx) {
        super();
        this.m_bmp = bitmap;
        this.mPrintDensity = printDensity;
        // 处理暗度参数，最大为15
        if (printDensity > 15) {
            this.mPrintDensity = 15;
        }
        this.mSpeed = printSpeed;
        this.mPrintQuality = printQuality;
        this.mGapType = gapType;
        this.mGapLen = gapLen;
        this.mMotorMode = motorMode;
        this.mAutoPowerOff = autoPowerOff;
        this.mLanguage = language;
        this.mPrintDirection = printDirection;
        this.mPages = pages;
        this.mThreshold = Threshold;
        this.mBufferidx = buffidx;
    }

    /**
     * Object.clone makes a shallow copy, so the copy shares the same Bitmap object. The class
     * implements Cloneable, so the catch path is not expected; if it ran, the method would return
     * null.
     */
    private TaskDataT20 cloneSelf() {
        TaskDataT20 data = null;
        try {
            data = (TaskDataT20) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public final String toString() {
        return "TaskData [matBitmap=" + m_bmp + ", mPrintDensity=" + mPrintDensity + ", mPrintSpeed="
                + mSpeed + ", mPrintQuality=" + mPrintQuality + ", mGapType=" + mGapType + ", mGapLen=" + mGapLen
                + ", mMotorMode=" + mMotorMode + ", mAutoPowerOff=" + mAutoPowerOff + ", mLanguage=" + mLanguage
                + ", mPrintDirection=" + mPrintDirection + ", mPages=" + mPages + ", mThreshold=" + mThreshold + "]";
    }

    @Override
    public final int hashCode() {
        // The bitmap and mBufferidx are not hashed. Objects that equals reports as equal still
        // have the same eleven ints, so their hashes match.
        return Arrays.hashCode(new int[]{mGapLen, mGapType, mPages, mPrintDensity, mPrintQuality, mMotorMode,
                mAutoPowerOff, mLanguage, mPrintDirection, mSpeed, mThreshold});
    }

    @Override
    public final boolean equals(Object data) {
        if (this == data) {
            return true;
        }
        if (data == null) {
            return false;
        }
        if (!(data instanceof TaskDataT20)) {
            return false;
        }
        try {
            TaskDataT20 pdata = (TaskDataT20) data;

            if (m_bmp == null) {
                if (pdata.m_bmp != null) {
                    return false;
                }
            } else {
                // Compares every pixel as an ARGB int. Bitmaps of different sizes give arrays of
                // different lengths, so Arrays.equals returns false; two 10×10 bitmaps each fill
                // 100 ints.
                int srcpixels[] = new int[this.m_bmp.getWidth() * this.m_bmp.getHeight()];
                m_bmp.getPixels(srcpixels, 0, this.m_bmp.getWidth(), 0, 0, m_bmp.getWidth(), m_bmp.getHeight());
                int temppixels[] = new int[pdata.m_bmp.getWidth() * pdata.m_bmp.getHeight()];
                pdata.m_bmp.getPixels(temppixels, 0, pdata.m_bmp.getWidth(), 0, 0, pdata.m_bmp.getWidth(),
                        pdata.m_bmp.getHeight());

                if (!Arrays.equals(srcpixels, temppixels)) {
                    return false;
                }
            }

            if (mGapLen != pdata.mGapLen) {
                return false;
            }
            if (mGapType != pdata.mGapType) {
                return false;
            }
            if (mPages != pdata.mPages) {
                return false;
            }
            if (mPrintDensity != pdata.mPrintDensity) {
                return false;
            }
            if (mPrintQuality != pdata.mPrintQuality) {
                return false;
            }
            if (mMotorMode != pdata.mMotorMode) {
                return false;
            }
            if (mAutoPowerOff != pdata.mAutoPowerOff) {
                return false;
            }
            if (mLanguage != pdata.mLanguage) {
                return false;
            }
            if (mPrintDirection != pdata.mPrintDirection) {
                return false;
            }
            if (mSpeed != pdata.mSpeed) {
                return false;
            }
            if (mThreshold != pdata.mThreshold) {
                return false;
            }
            return true;
        } catch (Exception e) {
            // When this bitmap is set but the other one is null, pdata.m_bmp.getWidth throws, and
            // the result lands here as false.
            return false;
        }
    }


    /**
     * 将一张位图按行转为点阵数据的集合，每字节8个点
     *
     * @param bm          位图
     * @param iBlackLevel 判断为黑点的阀值 0-255
     * @return 每行的点阵数据，位图为null时返回null
     */
    private static List getColorLineList(Bitmap bm, int iBlackLevel) {
        if (null == bm) {
            return null;
        }
        int width = bm.getWidth();
        int height = bm.getHeight();
        int[] tempData = new int[width * height];
        bm.getPixels(tempData, 0, width, 0, 0, width, height);
        // Rounds up, so a 20-pixel row needs 3 bytes and the last byte uses only its top 4 bits.
        int iBytesPerLine = (width + 7) / 8;
        List<byte[]> vistaDataList = new ArrayList<byte[]>(height);  // 一行点阵的数据
        for (int i = 0; i < height; i++) {
            byte[] tempbyt = new byte[iBytesPerLine];
            //初始化为0
            for (int index = 0; index < iBytesPerLine; index++) {
                tempbyt[index] = 0;
            }
            for (int j = 0; j < width; j++) {
                int iIndex = (j + i * width);
                int iColor = tempData[iIndex];
                int iColorRed = Color.red(iColor);
                int iColorGreen = Color.green(iColor);
                int iColorBlue = Color.blue(iColor);
                int iColorRGB = KMBitmap.toGray(iColorRed, iColorGreen, iColorBlue);
                // The threshold is inclusive: gray equal to iBlackLevel counts as black. Pixel j =
                // 10 sets bit 128 >> 2 = 0x20 in byte 1.
                if (iColorRGB <= iBlackLevel) {
                    //把该点对应的点阵的相应位置设1，高位在前
                    tempbyt[j / 8] |= 128 >> (j % 8);
                }
            }
            // Drops trailing zero bytes, so [0x80, 0, 0] becomes [0x80]. An all-zero row keeps its
            // full length because no nonzero byte is found to move iLen.
            int iLen = iBytesPerLine;
            //去除后面的0，整行为0时保持原长度
            for (int iLenIndex = tempbyt.length - 1; iLenIndex >= 0; iLenIndex--) {
                if (tempbyt[iLenIndex] != 0) {
                    iLen = iLenIndex + 1;
                    break;
                }
            }
            //长度变化时只保留有效部分
            if (iLen != iBytesPerLine) {
                byte[] newByte = new byte[iLen];
                for (int iCopyIndex = 0; iCopyIndex < newByte.length; iCopyIndex++) {
                    newByte[iCopyIndex] = tempbyt[iCopyIndex];
                }
                tempbyt = newByte;
            }
            vistaDataList.add(tempbyt);
        }
        return vistaDataList;
    }


    /**
     * 把指定分辨率的Bitmap按行获取点阵数据
     *
     * @param width        打印机分辨率的宽度
     * @param height       打印机分辨率的高度
     * @param dpi          用于计算标签宽度（毫米）的分辨率
     * @param printDensity 暗度，范围1-15
     * @param labelCopyNum 打印份数
     * @param buildyb      true 使用非压缩数据，false 使用压缩数据
     */
    final List<byte[]> buildPageData(int width, int height, float dpi, int printDensity, int labelCopyNum, boolean buildyb) {
        List<byte[]> vistaList = null;
        Bitmap bmp = null;
        vistaList = new ArrayList<>();
        // m_bmp must be non-null here. getHeight is called before the try block, so a null bitmap
        // throws to the caller.
        bmp = m_bmp;
        // 位图高度
        int imgHeight = bmp.getHeight();
        // 当前标签宽度
        int labelWidth = (int) Math.ceil((bmp.getWidth() / dpi) * 25.4f);
        // labelWidth is the width in millimetres, rounded up: 400 px at 200 dpi gives 2.0 × 25.4 =
        // 50.8, which becomes 51.
        Clog.v("标签宽度="+bmp.getWidth()+","+labelWidth+"/"+dpi);

        // 待输出的中间空行
        int validBeginRowCount = 0;
        // 最上方空行
        int topBlankRowCount = 0;
        // 最下方空行
        int bottomBlankRowCount = 0;
        // 当前是否为前面的空行
        boolean isBlankRow = true;
        // 最上方最后一个空行的y轴位置
        int endHeight = 0;
        // 数据总长度
        int length = 0;
        try {
            // First pass, top to bottom. Leading blank rows are only counted. Later blank rows are
            // held back in validBeginRowCount and written only when another inked row follows, so
            // blank rows at the bottom are not written here.
            for (int y = 0; y < imgHeight; y++) {
                byte[] tmp = null;
                // Only this loop honours buildyb. Blank rows come back as ORDER_ONE_LINE from
                // either encoder, so the blank test below works for both.
                if (buildyb) {
                    tmp = bitmapRowToBytesArrayNoCompressed(bmp, y);
                } else {
                    tmp = bitmapRowToBytesArrayCompressed(bmp, y);
                }
                // 如果是空行
                if (tmp.length == 2 && tmp[0] == 0x15) {
                    // 当前处于起始空行
                    if (isBlankRow) {
                        // endHeight ends as the index of the last leading blank row. If row 0 has
                        // ink it stays 0.
                        ++topBlankRowCount;
                        // 最后一个空行的位置
                        endHeight = y;
                    } else {
                        // 当前空行
                        ++validBeginRowCount;
                    }
                } else {
                    // Writes the held-back middle blank rows before this inked row, so the
                    // vertical gaps between inked rows are kept.
                    while (validBeginRowCount > 0) {
                        vistaList.add(ORDER_ONE_LINE);
                        length += ORDER_ONE_LINE.length;
                        validBeginRowCount--;
                    }
                    // 添加打印数据
                    vistaList.add(tmp);
                    length += tmp.length;
                    isBlankRow = false;
                }
            }


            bottomBlankRowCount = 0;
            // Second pass, bottom up, adds one marker for each trailing blank row until it meets
            // an inked row or reaches endHeight. Example: 100 rows with rows 0–9 and 90–99 blank
            // gives topBlankRowCount 10 and endHeight 9; rows 90–99 were held back in the first
            // pass, and here they add 10 markers before row 89 stops the scan.
            for (int y = imgHeight - 1; y > endHeight; y--) {
                // The uncompressed form is used only to test for blankness; a blank row gives the
                // same marker from either encoder.
                byte[] rowData = bitmapRowToBytesArrayNoCompressed(bmp, y);
                if (rowData.length == 2 && rowData[0] == 0x15) {
                    vistaList.add(ORDER_ONE_LINE);
                    length += ORDER_ONE_LINE.length;
                    bottomBlankRowCount++;
                } else {
                    break;
                }
            }
            // The height sent counts every row after the leading blanks, trailing blank rows
            // included, and is split into low and high bytes: 300 gives 44 and 1.
            int validHeight = imgHeight - topBlankRowCount;
            int high1 = validHeight % 256;
            int high2 = (validHeight / 256) % 256;
            int empty1h = topBlankRowCount % 256;
            int empty2h = (topBlankRowCount / 256) % 256;
            Clog.v("总输出行数量="+topBlankRowCount+","+vistaList.size()+","+bottomBlankRowCount+","+imgHeight);
            // The payload length is split into four bytes, low byte first: 70000 gives 0x70, 0x11,
            // 0x01, 0x00. The width field is labelWidth in millimetres, not bytes per row.
            byte[] bytes = initPrintOrder(high1, high2, empty1h, empty2h, labelWidth, (mBufferidx<<4), printDensity, labelCopyNum,
                    length & 0xFF, ((length >> 8) & 0xFF), ((length >> 16) & 0xFF), (length >> 24));
            // The header goes in only after both passes, because it needs the final total length.
            vistaList.add(0, bytes);
            vistaList.add(ORDER_END_CMD);

        } catch (Exception e) {
        }


        // If an exception is thrown inside the try, the list is returned as far as it was built,
        // and it has no header if the failure came before the insert.
        return vistaList;
    }


    /**
     * 位图 b 转非压缩的指令
     *
     * @param b     像素图
     * @param index 第几行
     * @return 0x16 开头的行数据，空白行返回 ORDER_ONE_LINE
     */
    public static byte[] bitmapRowToBytesArrayNoCompressed(Bitmap b, int index) {
        // Integer division drops a partial last byte: a 20-pixel row gives 2 bytes, and pixels
        // 16–19 are not encoded.
        int bytesWidth = b.getWidth() / 8;
        byte[] value = new byte[bytesWidth];
        // 处理每行像素的值
        pixelToByteArray(b.getWidth(), b, index, value);

        // Walks back from the end to find the last nonzero byte. If every byte is zero, iLenIndex
        // falls to -1 and the row counts as blank.
        int iLenIndex = value.length - 1; //初始化为最后一字节，每8为分开
        //去除后面的0
        for (; iLenIndex >= 0; iLenIndex--) {
            if (value[iLenIndex] != 0) {
                break;
            }
        }
        if (iLenIndex < 0) {
            //如果这一行都是空白，单独处理
            return ORDER_ONE_LINE;
        }


        // 整个的数据
        byte[] temp = new byte[2 + iLenIndex + 1];
        int count = 0;
        temp[count++] = 0x16;
        temp[count++] = (byte) (0 + iLenIndex + 1);
        System.arraycopy(value, 0, temp, count, iLenIndex + 1);

        return temp;
    }

    /**
     * 位图 b 的一行转压缩的指令：以 0x18 开头，以 0 结尾；
     * 重复超过2次的字节输出为 (次数|0x80, 值)，
     * 其余连续的字节输出为 (字节个数, 原始字节...)
     *
     * @param b     像素图
     * @param index 第几行
     * @return 压缩后的行数据，空白行返回 ORDER_ONE_LINE
     */
    public static byte[] bitmapRowToBytesArrayCompressed(Bitmap b, int index) {
        // Like the uncompressed form, only whole bytes are kept. Here trailing zero bytes are not
        // trimmed; they become a run in the encoding.
        int bytesWidth = b.getWidth() / 8;
        byte[] value = new byte[bytesWidth];

        // 处理每行像素的值
        pixelToByteArray(b.getWidth(), b, index, value);

        int iLenIndex = value.length - 1; //初始化为最后一字节，每8为分开
        //去除后面的0
        for (; iLenIndex >= 0; iLenIndex--) {
            if (value[iLenIndex] != 0) {
                break;
            }
        }
        if (iLenIndex < 0) {
            //如果这一行都是空白，单独处理
            return ORDER_ONE_LINE;
        }


        // 空白开始数量
        int iBeginEmptyCount = 0;
        //跳过开头的空白字节
        int iPrevIndex = 0;
        // The blank check above ensures a nonzero byte exists, so this stops inside the array and
        // start is a valid index.
        while (value.length > iPrevIndex && value[iPrevIndex] == 0) {
            iPrevIndex++;
        }
        iBeginEmptyCount = iBeginEmptyCount + iPrevIndex;


        //彼此相同的字节个数计数
        int start = iPrevIndex;
        // Splits the rest of the row into runs of equal bytes. A run is recorded when the byte at
        // index1 differs from the byte at start.
        int index1 = iPrevIndex + 1;
        // 重复对象
        List<RepeatCount> objectList = new ArrayList<RepeatCount>();
        if (iBeginEmptyCount > 0) {
            RepeatCount temp = new RepeatCount();
            temp.count = iBeginEmptyCount;
            temp.value = 0;
            objectList.add(temp);
        }
        while (value.length > index1) {
            if (value[start] != value[index1]) {
                RepeatCount temp = new RepeatCount();
                temp.value = value[start];
                temp.count = index1 - start;
                objectList.add(temp);
                start = index1;
            }
            index1++;
        }
        // The loop records a run only when it meets a different byte, so the last run is added
        // here.
        RepeatCount temp = new RepeatCount();
        temp.value = value[start];
        temp.count = index1 - start;
        objectList.add(temp);

        // 整个的数据
        List<Byte> mergeByteList = new ArrayList<Byte>();
        // Worked example for [0, 0, 0, 0xFF, 0xFF, 0x81, 0, 0]: the runs are (0,3), (FF,2),
        // (81,1), (0,2), and the output is 18 83 00 05 FF FF 81 00 00 00.
        mergeByteList.add((byte) 0x18);
        for (int i = 0; i < objectList.size(); ) {
            // A run longer than 2 becomes two bytes: the count with 0x80 set, then the value, so 3
            // zeros give 0x83 0x00.
            if (objectList.get(i).count > 2) {
                mergeByteList.add((byte) (objectList.get(i).count | 0x80));
                mergeByteList.add(objectList.get(i).value);
                i++;
                continue;
            }

            // 连续的短重复段数量
            int iLineCount = 0;
            // 其中重复2次的段数
            int other = 0;
            if (objectList.get(i).count == 2) {
                other++;
            }
            // 查找连续的短重复段
            int index2 = i + 1;
            for (; objectList.size() > index2; index2++) {
                if (objectList.get(index2).count > 2) {
                    break;
                }
                if (objectList.get(index2).count == 2) {
                    other++;
                }
            }
            iLineCount = index2 - i;

            // Runs of length 1 or 2 are joined and written raw. iLineCount + other equals the raw
            // byte count, since each 2-run adds one to both; in the example, 3 + 2 = 5 bytes: FF
            // FF 81 00 00.
            mergeByteList.add((byte) (iLineCount + other));
            for (; i < index2; i++) {
                for (int j = 0; j < objectList.get(i).count; j++) {
                    mergeByteList.add(objectList.get(i).value);
                }
            }
        }
        // A single 0 byte closes the row.
        mergeByteList.add((byte) (0 & 0xFF));
        byte[] temps = new byte[mergeByteList.size()];
        for (int i = 0; i < mergeByteList.size(); i++) {
            temps[i] = mergeByteList.get(i);
        }
        return temps;
    }

    /**
     * @param width 图片宽度
     * @param b     像素图
     * @param index 第几行
     * @param value 存储数据
     */
    private static void pixelToByteArray(int width, Bitmap b, int index, byte[] value) {
        int count = 0;
        int data = 0;
        int temp = 0;
        // 对每像素数值进行处理
        for (int x = 0; x < width; x++) {
            int cl = b.getPixel(x, index);
            // Uses the shared Utils.g_threshHold rather than a parameter. Gray above it is white
            // (bit 0); gray at or below it sets the bit, most significant bit first.
            if (KMBitmap.toGray(cl) > Utils.g_threshHold) {
            } else {
                data = data | (1 << (7 - x % 8));
            }
            ++count;
            // A byte is stored only after each full group of 8 pixels, so a partial last group is
            // dropped. value must hold width / 8 bytes.
            if (count % 8 == 0) {
                value[temp] = (byte) data;
                temp++;
                data = 0;
                count = 0;
            }
        }
    }

    /**
     * 打印标签
     *
     * @param b               Bitmap
     * @param labelWidth      int
     * @param labelHeight     int
     * @param printDensity    加热浓度参数
     * @param printerLableNum 打印份数，0 按 1 处理
     * @param dataBmp         在打印数据之前发送的指令
     */
    public static void printT20Label(Bitmap b, int labelWidth, int labelHeight, int printDensity, int printerLableNum, List<byte[]> dataBmp) {
        // Sends the bitmap as given, without scaling. labelWidth and labelHeight are only logged.
        // The row handling matches buildPageData with uncompressed rows: trailing blank rows are
        // sent as markers and counted in the height.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        List<byte[]> temp = new ArrayList<byte[]>();
        //宽度，字节数
        int iWidthCount = b.getWidth() / 8;
        //高度，像素数量
        int iHeigthCount = b.getHeight();

        Log.d("KKK", "宽度=" + iWidthCount + ",高度=" + iHeigthCount + "TWidth=" + labelWidth + ",THeight=" + labelHeight);

        //移除前面的空行位置
        int iRemoveEmptyInitCount = 0;
        //待输出的中间空行数量
        int iRemoveEmptyLastCount = 0;
        boolean isBlankLineIndex = true;
        int iLastEmptyIndex = 0;

        //移除前面的空行并且记录最后一个空行的位置
        try {
            // Leading blanks are skipped, middle blanks are held back until the next inked row,
            // and iLastEmptyIndex limits the bottom-up scan that follows.
            for (int i = 0; i < iHeigthCount; i++) {
                byte[] newDataByte = bitmapRowToBytesArrayNoCompressed(b, i);
                if (newDataByte.length == 2 && newDataByte[0] == 0x15) {
                    if (isBlankLineIndex) {
                        iRemoveEmptyInitCount++;
                        iLastEmptyIndex = i;
                        continue;
                    }

                    iRemoveEmptyLastCount++;
                    continue;
                }
                while (iRemoveEmptyLastCount > 0) {
                    baos.write(ORDER_ONE_LINE);
                    temp.add(ORDER_ONE_LINE);
                    iRemoveEmptyLastCount--;
                }
                baos.write(newDataByte);
                temp.add(newDataByte);
                isBlankLineIndex = false;
            }

            for (int i = iHeigthCount - 1; i > iLastEmptyIndex; i--) {
                byte[] newDataByte = bitmapRowToBytesArrayNoCompressed(b, i);
                if (newDataByte.length == 2 && newDataByte[0] == 0x15) {
                    baos.write(ORDER_ONE_LINE);
                    temp.add(ORDER_ONE_LINE);
                } else {
                    break;
                }
            }
            // The height counts the rows after the leading blanks. The width field is bytes per
            // row, unlike buildPageData, which sends millimetres.
            int countRValue = iHeigthCount - iRemoveEmptyInitCount;
            int line1 = countRValue % 256;
            int line2 = (countRValue / 256) % 256;
            int iRemoveEmptyCount1 = iRemoveEmptyInitCount % 256;
            int iRemoveEmptyCount2 = (iRemoveEmptyInitCount / 256) % 256;

            // Any commands in dataBmp are sent one by one before the header. A null or empty list
            // sends nothing.
            if (null != dataBmp && dataBmp!=null && dataBmp.size()>0) {
                for (int i = 0; i < dataBmp.size(); i++) {
                    byte[] resultData = dataBmp.get(i);
                    Clog.v("打印指令："+KMString.bytesToHexStr(resultData));
                    PrinterInstance.getInstance().sendBytesData(resultData);
                }
            }
            byte[] datalenArr = baos.toByteArray();
            int bytesTotal = datalenArr.length;
            // Splits the byte total low byte first: 70000 gives 112, 17, 1, 0.
            int high1 = bytesTotal % 256;
            int high2 = (bytesTotal / 256) % 256;
            int high3 = (bytesTotal / 256 / 256) % 256;
            int high4 = (bytesTotal / 256 / 256) / 256;
            int rePrintTimes = printerLableNum;
            // A copy count of 0 is sent as 1. Other values are sent as given.
            if (rePrintTimes == 0) {
                rePrintTimes = 1;
            }
            // The index byte is fixed at 0x00 here.
            byte[] resultData = initPrintOrder(line1, line2, iRemoveEmptyCount1, iRemoveEmptyCount2, iWidthCount, 0x00, printDensity, rePrintTimes, high1, high2, high3, high4);
            PrinterInstance.getInstance().sendBytesData(resultData);
            // The order is header, then row data, then end command.
            PrinterInstance.getInstance().sendBytesData(datalenArr);
            PrinterInstance.getInstance().sendBytesData(ORDER_END_CMD);
        } catch (IOException e) {
        } finally {
            // The bitmap passed in is recycled once the method ends, whether or not it succeeded,
            // so the caller must not use it afterwards.
            if (b != null && !b.isRecycled())
                b.recycle();
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the same rows as printLabel but sends nothing. It returns a bitmap redrawn from those
     * rows, so the encoding can be checked by eye against the input. It returns null if writing to
     * the buffer throws.
     */
    public static Bitmap printT20LabelTest(Bitmap b, int labelWidth, int labelHeight, int printDensity, int printerLableNum) {
        // The input is scaled to labelWidth*8 × labelHeight*8 before encoding. The scaled copy is
        // not recycled.
        b = compressBitmap(b,labelWidth,labelHeight);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ArrayList<byte[]> temp = new ArrayList<byte[]>();
        //宽度，字节数
        int iWidthCount = b.getWidth() / 8;
        //高度，像素数量
        int iHeigthCount = b.getHeight();

        //移除前面的空行位置
        int iRemoveEmptyInitCount = 0;
        //待输出的中间空行数量
        int iRemoveEmptyLastCount = 0;
        boolean isBlankLineIndex = true;
        int iLastEmptyIndex = 0;

        //移除前面的空行并且记录最后一个空行的位置
        try {
            for (int i = 0; i < iHeigthCount; i++) {
                byte[] newDataByte = bitmapRowToBytesArrayNoCompressed(b, i);
                if (newDataByte.length == 2 && newDataByte[0] == 0x15) {
                    if (isBlankLineIndex) {
                        iRemoveEmptyInitCount++;
                        iLastEmptyIndex = i;
                        continue;
                    }

                    iRemoveEmptyLastCount++;
                    continue;
                }
                while (iRemoveEmptyLastCount > 0) {
                    baos.write(ORDER_ONE_LINE);
                    temp.add(ORDER_ONE_LINE);
                    iRemoveEmptyLastCount--;
                }
                baos.write(newDataByte);
                temp.add(newDataByte);
                isBlankLineIndex = false;
            }

            int iLastEmptyCount = 0;
            // Trailing blank rows are only counted. Since they were never flushed, the row list
            // ends at the last inked row.
            for (int i = iHeigthCount - 1; i > iLastEmptyIndex; i--) {
                byte[] newDataByte = bitmapRowToBytesArrayNoCompressed(b, i);
                if (newDataByte.length == 2 && newDataByte[0] == 0x15) {
                    iLastEmptyCount++;
                } else {
                    break;
                }
            }
            int countRValue = iHeigthCount - iRemoveEmptyInitCount - iLastEmptyCount;
            int line1 = countRValue % 256;
            int line2 = (countRValue / 256) % 256;
            int iRemoveEmptyCount1 = iRemoveEmptyInitCount % 256;
            int iRemoveEmptyCount2 = (iRemoveEmptyInitCount / 256) % 256;

            byte[] datalenArr = baos.toByteArray();
            int bytesTotal = datalenArr.length;
            // Leading blank rows are not in temp, so their count offsets the preview's y.
            return dataToBmp(temp,b.getWidth(),b.getHeight(),iRemoveEmptyInitCount);
        } catch (IOException e) {
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 压缩后的数据转Bitmap去测试
     *
     * @param temp 每行的非压缩指令
     * @return 还原出的位图
     */
    private static Bitmap dataToBmp(ArrayList<byte[]> temp,int TWidth, int THeight,int iRemoveEmptyInitCount) {
        // Starts from a white RGB_565 image of the full size and draws black pixels for set bits;
        // everything else stays white.
        Bitmap bitmap = Bitmap.createBitmap(TWidth, THeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), p);
        for (int j = 0; j < temp.size(); j++) { //行
            byte commonLine[] = temp.get(j);
            // Markers draw nothing but still take up a row index, so middle gaps keep their
            // height.
            if(commonLine.length==2&&commonLine[0] == 0x15){
                continue;
            }
            // Byte 1 is the byte count of a 0x16 row. Bit 7 − index of byte col maps to x = col*8
            // + index, so col 1 with 0x20 sets x = 10.
            int dataValue = commonLine[1];
            for (int col = 0; col < dataValue; col++) { //列
                int value = commonLine[col+2];
                for (int index = 0; index < 8; index++) { //每位数值
                    int result = 1<<(7-index);
                    if ((result & value)!=0) { //黑色
                        int xPos = col*8+index;
                        int yPos = iRemoveEmptyInitCount + j;
                        bitmap.setPixel(xPos, yPos, Color.BLACK);
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * 打印标签
     *
     * @param b            Bitmap
     * @param labelWidth   int
     * @param labelHeight  int
     * @param printDensity    加热浓度参数
     * @param labelCopyNum int
     */
    public static void printLabel(Bitmap b, int labelWidth, int labelHeight, int printDensity, int labelCopyNum) {
        //按照标签的宽高对bitmap进行缩放
        b = compressBitmap(b,labelWidth,labelHeight);
        // b now refers to the scaled copy. The finally block recycles that copy, and the caller's
        // original bitmap is left alone.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        List<byte[]> temp = new ArrayList<byte[]>();
        //宽度，字节数
        int iWidthCount = b.getWidth() / 8;
        //高度，像素数量
        int iHeigthCount = b.getHeight();

        //移除前面的空行位置
        int iRemoveEmptyInitCount = 0;
        //待输出的中间空行数量
        int iRemoveEmptyLastCount = 0;
        boolean isBlankLineIndex = true;
        int iLastEmptyIndex = 0;

        //移除前面的空行并且记录最后一个空行的位置
        try {
            for (int i = 0; i < iHeigthCount; i++) {
                byte[]  newDataByte = bitmapRowToBytesArrayNoCompressed(b,i);

                if (newDataByte.length == 2 && newDataByte[0] == 0x15) {
                    if (isBlankLineIndex) {
                        iRemoveEmptyInitCount++;
                        iLastEmptyIndex = i;
                        continue;
                    }

                    iRemoveEmptyLastCount++;
                    continue;
                }
                while (iRemoveEmptyLastCount > 0) {
                    baos.write(ORDER_ONE_LINE);
                    temp.add(ORDER_ONE_LINE);
                    iRemoveEmptyLastCount--;
                }
                baos.write(newDataByte);
                temp.add(newDataByte);
                isBlankLineIndex = false;
            }

            int iLastEmptyCount = 0;
            // Unlike printT20Label, trailing blank rows are only counted here. They are not sent
            // and are left out of the height.
            for (int i = iHeigthCount - 1; i > iLastEmptyIndex; i--) {
                byte[] newDataByte = bitmapRowToBytesArrayNoCompressed(b,i);

                if (newDataByte.length == 2 && newDataByte[0] == 0x15) {
                    iLastEmptyCount++;
                } else {
                    break;
                }
            }
            // Sent height = all rows − leading blanks − trailing blanks. 240 rows with 10 at the
            // top and 20 at the bottom gives 210.
            int countRValue = iHeigthCount - iRemoveEmptyInitCount - iLastEmptyCount;
            int line1 = countRValue % 256;
            int line2 = (countRValue / 256) % 256;
            int iRemoveEmptyCount1 = iRemoveEmptyInitCount % 256;
            int iRemoveEmptyCount2 = (iRemoveEmptyInitCount / 256) % 256;

            int iSendTime = 0x00;
            byte[] datalenArr = baos.toByteArray();
            int bytesTotal = datalenArr.length;
            int high1 = bytesTotal % 256;
            int high2 = (bytesTotal / 256) % 256;
            int high3 = (bytesTotal / 256 / 256) % 256;
            int high4 = (bytesTotal / 256 / 256) / 256;
            // labelCopyNum is sent as given; 0 is not raised to 1 here. The index byte is 0x00.
            byte[] resultData = initPrintOrder(line1, line2, iRemoveEmptyCount1, iRemoveEmptyCount2, iWidthCount, iSendTime, printDensity, labelCopyNum, high1, high2, high3, high4);
            PrinterInstance.getInstance().sendBytesData(resultData);

            PrinterInstance.getInstance().sendBytesData(datalenArr);

            PrinterInstance.getInstance().sendBytesData(ORDER_END_CMD);
        } catch (IOException e) {
        } finally {
            if (b != null && !b.isRecycled())
                b.recycle();
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /*
    压缩图片
     */
    public static Bitmap compressBitmap(Bitmap b,int width ,int height){
        // Width and height are multiplied by 8, so 48 × 30 gives a 384 × 240 ARGB_8888 image. The
        // whole source is stretched to fill it, so the aspect ratio is not kept.
        Bitmap bitmap = Bitmap.createBitmap(width*8,height*8, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        Rect srcRect = new Rect(0, 0, b.getWidth(), b.getHeight());
        Rect dstRect = new Rect(0, 0, width*8, height*8);
        canvas.drawBitmap(b, srcRect, dstRect, paint);
        return bitmap;
    }

    /**
     * 初始化获取打印指令
     *
     * @param line1              有效行数低字节
     * @param line2              有效行数高字节
     * @param iRemoveEmptyCount1 移除的空行数低字节
     * @param iRemoveEmptyCount2 移除的空行数高字节
     * @param iBytesPerLine      每行字节数
     * @param iSendTime          缓存索引
     * @param printDensity       加热浓度参数
     * @param labelCopyNum       打印份数
     * @param high1              数据长度第1字节（低位）
     * @param high2              数据长度第2字节
     * @param high3              数据长度第3字节
     * @param high4              数据长度第4字节（高位）
     * @return 0x17 开头的打印指令
     */
    public static byte[] initPrintOrder(int line1, int line2, int iRemoveEmptyCount1, int iRemoveEmptyCount2, int iBytesPerLine, int iSendTime, int printDensity, int labelCopyNum, int high1, int high2, int high3, int high4) {
        // Builds a fixed 13-byte header: 0x17, then each argument in order. Each argument is cast
        // to byte, so only its low 8 bits are kept; callers split larger values into bytes, low
        // byte first, before calling.
        return new byte[]{0x17, (byte) line1, (byte) line2, (byte) iRemoveEmptyCount1, (byte) iRemoveEmptyCount2, (byte) iBytesPerLine, (byte) iSendTime, (byte) printDensity, (byte) labelCopyNum, (byte) high1, (byte) high2, (byte) high3, (byte) high4};
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // 不写入任何数据
    }

    public static final Creator<TaskDataT20> CREATOR = new Creator<TaskDataT20>() {

        @Override
        public TaskDataT20[] newArray(
                int size) {
            return new TaskDataT20[size];
        }

        @Override
        public TaskDataT20 createFromParcel(
                Parcel source) {
            return null;
        }

    };
}
