/*
 * Static helpers that talk to the printer through the PrinterInstance singleton. Most send a short
 * command with sendBytesData(); the queries then read the reply with readBytes() and decode it,
 * assuming the next data read is that reply. The two status polls also publish each raw reply into
 * PrinterInstance's static fields times2, data2 and len2. drawVerticalLine() and
 * onDownImgIntoPrinter() assemble longer commands. The latter packs a bitmap into one bit per
 * pixel against the threshold Utils.g_threshHold.
 */
package com.brabevia.kmlib.kmcommon.device;

import android.graphics.Bitmap;

import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMTask;
import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.brabevia.kmlib.kmprintSync.PrinterInstance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PrintUtils {

    public static final int MAX_WIDTH = 48;

    /**
     * 查询打印机标签长度命令
     */
    public static final byte[] ORDER_QUERY_LEN = {};
    /**
     * 查询本次打印机当前剩余电量
     */
    public static final byte[] ORDER_QUERY_BATTERY = {};

    public static final byte[] ORDER_QUERY_CONNECT_TYPE = {};

    /**
     * 打印浓度
     */
    public static void setPrintDesity(int desitynum) {
        byte[] orders = new byte[]{};
        PrinterInstance.getInstance().sendBytesData(orders);

    }

    /**
     * 打印速度
     */
    public static void setPrintSpeed(int speed) {
        byte[] orders = new byte[]{};
        PrinterInstance.getInstance().sendBytesData(orders);
    }

    /**
     * 打印机品质
     */
    public static void setPrintQulity(int qulitynum) {
        byte[] orders = new byte[]{};
        PrinterInstance.getInstance().sendBytesData(orders);
    }

    /**
     * 打印纸类型
     */
    public static void setPageType(int pagetype) {
        byte[] orders = new byte[]{};
        PrinterInstance.getInstance().sendBytesData(orders);
    }

    /**
     * 获取打印机状态
     */
    public static int getPrinterStatus(int typeTag) {
        // 先发数据再取数据
        byte[] orders = new byte[]{0x10, 0x04,
                (byte) typeTag};
        // Sends 0x10 0x04 followed by typeTag, then polls up to 15 times with a 200 ms pause
        // before each read, about 3 seconds in all.
        PrinterInstance.getInstance().sendBytesData(orders);
        byte[] eprombytes;

        byte[] byteData = new byte[10];
        int times = 15;
        // times2 is reset here and then counts reads. data2 and len2 receive a copy of each raw
        // 10-byte buffer and its length, so other code can see the last reply even when this
        // method returns -1. data2 must hold at least 10 bytes.
        PrinterInstance.times2 = 0;
        while (times > 0) {

            times--;
            {
                KMTask.Sleep(200);
                int len = PrinterInstance.getInstance().readBytes(byteData);
                /**
                 * 为了下面读取方便
                 */
                PrinterInstance.times2++;
                System.arraycopy(byteData, 0, PrinterInstance.data2, 0, byteData.length);

                PrinterInstance.len2 = len;
                // Only a one-byte reply counts. 0xFF and 0 are skipped, so a returned status is
                // never -1 and -1 means no valid reply. The byte is returned signed: 0x12 gives 18
                // and 0x90 gives -112.
                if (len == 1) {
                    if ((byteData[0] == -1) || (byteData[0] == 0)) {
                        continue;
                    }
                    eprombytes = byteData;
                    return eprombytes[0];

                }
            }

        }

        return -1;

    }

    /**
     * 查询打印机打印状态
     *
     * @return
     */
    public static int queryPrintingStatus(int typeTag) {

        // 先发数据再取数据
        byte[] orders = new byte[]{0x10, 0x06,
                (byte) typeTag};
        // Same polling and shared-field updates as getPrinterStatus(), but the command's second
        // byte is 0x06.
        PrinterInstance.getInstance().sendBytesData(orders);
        // 等待
        byte[] eprombytes;

        byte[] byteData = new byte[10];
        int times = 15;
        PrinterInstance.times2 = 0;
        while (times > 0) {

            times--;
            {
                KMTask.Sleep(200);
                int len = PrinterInstance.getInstance().readBytes(byteData);
                /**
                 * 为了下面读取方便
                 */
                PrinterInstance.times2++;
                System.arraycopy(byteData, 0, PrinterInstance.data2, 0, byteData.length);

                PrinterInstance.len2 = len;
                if (len == 1) {
                    if ((byteData[0] == -1) || (byteData[0] == 0)) {
                        continue;
                    }
                    eprombytes = byteData;
                    return eprombytes[0];

                }
            }

        }
        return -1;

    }

    /**
     * Sends 29, 73, prnTag and decodes a single read of up to 100 bytes with the platform default
     * charset, without any delay or retry before reading.
     */
    public static String sendFindPrint(int prnTag) {
        byte[] orders = new byte[]{29, 73,
                (byte) prnTag};
        PrinterInstance.getInstance().sendBytesData(orders);
        byte[] data = new byte[100];
        int len = PrinterInstance.getInstance().readBytes(data);
        return new String(data, 0, len);
    }

    /**
     * Expects exactly a 4-byte reply holding two 16-bit values, low byte first: height then width.
     * Bytes 0x40 0x01 0x80 0x02 give 64+1*256 = 320 and 128+2*256 = 640. Any other length yields
     * {-1, -1}.
     */
    public static int[] queryLen() {

        PrinterInstance.getInstance().sendBytesData(ORDER_QUERY_LEN);
        // 读长度
        byte[] byteData = new byte[10];
        int len = PrinterInstance.getInstance().readBytes(byteData);

        if (len != 4)
            return new int[]{-1, -1};

        // Masking with 0xFF keeps bytes above 0x7F from turning negative.
        int labelHeight = (byteData[0] & 0xFF) + (byteData[1] & 0xFF) * 256;
        int labelWidth = (byteData[2] & 0xFF) + (byteData[3] & 0xFF) * 256;

        return new int[]{labelHeight, labelWidth};
    }

    /**
     * Returns the two reply bytes undecoded, or null unless the read returned exactly 2 bytes.
     */
    public static byte[] queryBattery() {

        PrinterInstance.getInstance().sendBytesData(ORDER_QUERY_BATTERY);
        // 读电量
        byte[] byteData = new byte[10];
        int len = PrinterInstance.getInstance().readBytes(byteData);

        if (len != 2)
            return null;

        byte[] dataBack = new byte[2];
        dataBack[0] = byteData[0];
        dataBack[1] = byteData[1];
        return dataBack;

    }

    /**
     * Returns a bit mask: 1 when the first reply byte is 1, 2 when the second is 1, and 3 for
     * both. A reply that is not exactly 2 bytes long gives 0, which is indistinguishable from
     * neither flag being set.
     */
    public static int queryConnectStatus() {
        int status = 0;

        PrinterInstance.getInstance().sendBytesData(ORDER_QUERY_CONNECT_TYPE);
        // 读连接状态
        byte[] byteData = new byte[10];
        int len = PrinterInstance.getInstance().readBytes(byteData);

        if (len != 2)
            return status;

        // 1: 蓝牙已连接
        if (byteData[0] == 0x1)
            status = (status | 1);

        // 2: USB已连接
        if (byteData[1] == 0x1)
            status = (status | 2);

        return status;
    }

    /**
     * 画竖线
     */
    public static void drawVerticalLine(int nStartX, int nEndX, int nLineWidth) {
        // Equal endpoints or a zero width draw nothing. A negative width also sends nothing
        // because the loop below never runs.
        if (nStartX == nEndX || nLineWidth == 0)
            return;
        // The swap ensures the start coordinate sent is the smaller one.
        if (nStartX > nEndX) {
            int nTemp;
            nTemp = nEndX;
            nEndX = nStartX;
            nStartX = nTemp;
        }

        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        arrayOutputStream.write(27);
        arrayOutputStream.write(39);
        arrayOutputStream.write(0x01);
        arrayOutputStream.write(0x00);
        // Each coordinate is sent low byte then high byte, so 300 becomes 44 and 1.
        // ByteArrayOutputStream keeps only the low 8 bits of each write, so values of 65536 or
        // more lose their upper bits.
        arrayOutputStream.write(nStartX % 256);
        arrayOutputStream.write(nStartX / 256);
        arrayOutputStream.write(nEndX % 256);
        arrayOutputStream.write(nEndX / 256);
        arrayOutputStream.write(0x0d);

        // Thickness comes from repeating the same 9-byte command nLineWidth times.
        for (int i = 0; i < nLineWidth; i++) {
            PrinterInstance.getInstance().sendBytesData(arrayOutputStream.toByteArray());
        }

        // Flushing and closing a ByteArrayOutputStream have no effect, and neither call throws in
        // practice.
        try {
            arrayOutputStream.flush();
            arrayOutputStream.close();
        } catch (IOException e) {

        }
    }

    public static void powerOff() {
        PrinterInstance.getInstance().sendBytesData(new byte[]{});
        byte[] rlst = new byte[10];
        PrinterInstance.getInstance().readBytes(rlst);
    }

    /**
     * 发送 0x1C 0x50 命令
     *
     * @param A
     */
    public static void onPrintDownPrinter(int A) {
        // A is truncated to its low 8 bits.
        byte[] queryCmd = new byte[]{0x1C, 0x50, (byte) A};

        PrinterInstance.getInstance().sendBytesData(queryCmd);
    }

    /**
     * 下载位图到打印机
     *
     * @param needshow
     * @param n
     */
    public static void onDownImgIntoPrinter(Bitmap needshow, int n) {
        int width = needshow.getWidth(); // 得到图片的宽，高
        int height = needshow.getHeight();

        int k = 0;
        // The buffer holds 7 header bytes plus ceil(width/8) bytes per row. For example, width 10
        // and height 3 give 2*3+7 = 13 bytes, exactly what the loop fills.
        byte[] codecontent = new byte[((needshow.getWidth() + 7) / 8) * height + 7];
        int zhi;

        codecontent[k++] = 0x1B;// 下载位图命令
        codecontent[k++] = (byte) 0xFE;

        codecontent[k++] = (byte) n; // 需要保存到的位图区域

        // The header carries the region n, the bytes per row and the height, each 16-bit value as
        // low byte then high byte.
        codecontent[k++] = (byte) (((needshow.getWidth() + 7) / 8) % 256);
        codecontent[k++] = (byte) (((needshow.getWidth() + 7) / 8) / 256);

        codecontent[k++] = (byte) (height % 256);
        codecontent[k++] = (byte) (height / 256);

        zhi = 0;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int grey = KMBitmap.toGray(needshow.getPixel(j, i));
                // A pixel whose gray value is at or below the threshold becomes a set bit, most
                // significant bit first: pixel j lands on bit 7 - j % 8.
                if (grey <= Utils.g_threshHold) {
                    zhi = zhi + (1 << (7 - j % 8));
                }
                // A byte is emitted after every 8th pixel and at the row's last pixel, so each row
                // starts on a fresh byte. With width 10, pixels 8 and 9 fill bits 7 and 6 of the
                // row's second byte and the remaining bits stay zero.
                if (j % 8 == 7 || j == width - 1) {
                    codecontent[k++] = (byte) zhi;
                    zhi = 0;
                }
            }
        }

        // The header and all rows go out in a single sendBytesData() call.
        PrinterInstance.getInstance().sendBytesData(codecontent);
    }

}
