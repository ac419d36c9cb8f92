/*
 * Prints an Android Bitmap over BLE. Each row is compressed by TaskDataT20; blank rows at the top
 * are only counted, blank rows between content rows become one-line feed commands, and trailing
 * blank rows are dropped. A header from initPrintOrder carries the command count, the leading
 * blank count, the width, the offsets and the total data size. The row commands then go out in
 * packets kept under the BLE packet size, and an end command follows them. A short write on any of
 * these sends, or an IOException, returns false.
 */
package com.brabevia.kmlib.kmprintSync;

import android.graphics.Bitmap;

import com.brabevia.kmlib.kmcommon.bluetooth.TaskDataT20;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMTask;
import com.brabevia.kmlib.kmcommon.device.PrinterBLE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * tclock is shared by every call, and curTotalDataSize holds the byte count of the last print that
 * finished without a write error.
 */
public class KMPrintSyncBLE {
    static long tclock = System.currentTimeMillis();
    public static int curTotalDataSize;

    //BLE打印位图
    public static boolean doBLEprintBitmap(Bitmap bm, int hOffs, int vOffs, int leftWhiteSize) {
        PrinterBLE printBle = PrinterBLE.getInstance();

        Clog.v("BLE打印，开始计时");
        startClock();

        //准备位图的打印数
        int cmdLen = 0;
        // Integer division truncates, so a width of 100 pixels gives 12 bytes.
        int bitmapWidth = bm.getWidth() / 8;    //单位：byte
        int bitmapHeight = bm.getHeight();    //单位：bit
        byte[] pbuf = null;
        byte[] cmd;

        int n = 1;
        ByteArrayOutputStream newbuf = new ByteArrayOutputStream();
        List<byte[]> cmdBuffers = new ArrayList<byte[]>();

        boolean bIsFirst = true;
        int iPrefixBlankCount = 0;//前面有多少行空白
        int iSufixBlankCount = 0; //后面有多少行空白

        try {
            for (int y = 0; y < bitmapHeight; y++) {
                pbuf = TaskDataT20.bitmapRowToBytesArrayCompressed(bm, y);

                //如果全是空行
                if (pbuf.length == 2 && (pbuf[0] == 21)) {
                    if (bIsFirst) {
                        iPrefixBlankCount++;
                    } else {
                        iSufixBlankCount++;
                    }
                } else {
                    //如果前面有空行
                    while (iSufixBlankCount > 0) {
                        newbuf.write(TaskDataT20.ORDER_ONE_LINE);
                        iSufixBlankCount--;
                        cmdBuffers.add(TaskDataT20.ORDER_ONE_LINE);
                    }

                    newbuf.write(pbuf);
                    bIsFirst = false;
                    cmdBuffers.add(pbuf);
                }
            }

            //通知打印机，准备接收数据
            int LH = cmdBuffers.size() % 256;
            int HH = cmdBuffers.size() / 256;
            int LL = iPrefixBlankCount % 256;
            int BUF1 = iPrefixBlankCount / 256;
            int dataSize = newbuf.toByteArray().length;
            // dataSize is split into four bytes, lowest first; for example, 70000 gives 0x70,
            // 0x11, 0x01, 0x00.
            int nWidth_BL = dataSize & 0x000000ff;
            int nWidth_BH = (dataSize >> 8) & 0x000000ff;
            int nWidth_HL = (dataSize >> 16) & 0x000000ff;
            int nWidth_HH = (dataSize >> 24) & 0x000000ff;

            Clog.v(clock() + ":数据生成完毕，开始实际打印");

            // leftWhiteSize goes in the upper bits with the low bit set; for example, 2 gives
            // 0x21.
            cmd = TaskDataT20.initPrintOrder(LH, HH, LL, BUF1, bitmapWidth, (leftWhiteSize << 4) | 1, hOffs, vOffs,
                    nWidth_BL, nWidth_BH, nWidth_HL, nWidth_HH);

            //将下载命令和数据包分开
            if (printBle.write(cmd) < cmd.length) return false;
            cmdLen += cmd.length;
            KMTask.Sleep(PrinterBLE.BLEPRINTDELAY);

            Iterator iter = cmdBuffers.iterator();
            int iCount = 0;
            byte[] packet = new byte[0];
            // Packets are kept 4 bytes under the BLE packet size used.
            int LenMax = PrinterBLE.BLEPCKSIZEUSED - 4;

            while (iter.hasNext()) {
                byte[] b = (byte[]) iter.next();
                // Packing is greedy: when the next command would push the packet past LenMax, the
                // current packet is sent and a new one starts with that command. A single command
                // longer than LenMax still goes out whole.
                if (packet.length + b.length > LenMax) {
                    if (printBle.write(packet) < packet.length) return false;
                    KMTask.Sleep(PrinterBLE.BLEPRINTDELAY);
                    cmdLen += packet.length;
                    n++;
                    packet = new byte[b.length];
                    System.arraycopy(b, 0, packet, 0, b.length);
                } else {
                    byte[] joined = new byte[packet.length + b.length];
                    System.arraycopy(packet, 0, joined, 0, packet.length);
                    System.arraycopy(b, 0, joined, packet.length, b.length);
                    packet = joined;
                }
                iCount++;
            }

            // Sends the last partly filled packet left over from the loop.
            if (printBle.write(packet) < packet.length) return false;
            cmdLen += packet.length;
            n++;
            KMTask.Sleep(PrinterBLE.BLEPRINTDELAY);

            cmd = TaskDataT20.ORDER_END_CMD;
            if (printBle.write(cmd) < cmd.length) return false;
            cmdLen += cmd.length;

            Clog.v(clock() + ":总计：命令数=" + iCount + "，包数=" + (n + 1) + "，总字节数=" + String.valueOf(cmdLen));
            // Counts header, data and end-command bytes, and is set only once every write has
            // succeeded.
            curTotalDataSize = cmdLen;
        } catch (IOException p) {
            Clog.v("错误" + p.getMessage());
            return false;
        } finally {
            // Runs on every exit path, including the early false returns.
            try {
                newbuf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    private static void startClock() {
        tclock = System.currentTimeMillis();
    }

    //返回距上次计时的毫秒数
    private static int clock() {
        // Returns the time since the previous startClock or clock call and resets the mark, so
        // each log line shows the duration of one stage.
        long saved = tclock;
        tclock = System.currentTimeMillis();
        return (int) (tclock - saved);
    }
}
