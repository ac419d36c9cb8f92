/*
 * Converts a bitmap into run-length row commands and streams them to the BLE printer as one page.
 * Each row goes through PrintTask2.encodeRunLength. Blank rows before the first printed row are
 * only counted, and blank rows between printed rows become EMPTY_LINE commands. The page header
 * goes out first and carries the command count, the leading blank count and the total command
 * bytes. The commands follow, merged into chunk-sized packets, and a PAGE_END marker closes the
 * page, with a maxWaitCount pause after each write.
 */
package app.printer.engine;

import android.graphics.Bitmap;

import app.bluetooth.printer.PrintTask2;
import app.printer.bitmap.PrintCommands;
import app.util.Logger;
import app.util.Stopwatch;
import printer.bluetooth.BlePrinterManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BitmapPrinter {

    /**
     * 功能：打印位图
     * @param bitmap        位图
     * @param density       浓度
     * @param speed         速度
     * @param printdirection 打印方向
     */
    public static boolean printBitmap(Bitmap bitmap, int density, int speed, int printdirection) {
        BlePrinterManager printerManager = BlePrinterManager.getInstance();

        Logger.logPlain("BLE打印，开始计时");
        resetTimer();

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        List<byte[]> listemp = new ArrayList<>();
        int ydot = bitmap.getHeight();
        int xdivide8 = bitmap.getWidth() / 8;
        // Stays true until the first non-blank row, so blank rows are split into leading ones,
        // counted in blank, and interior ones, held in white until the next printed row.
        boolean strar = true;
        int blank = 0;
        int white = 0;

        try {
                // 步骤1：生成所有要发送的命令
                for (int y = 0; y < ydot; y++) {
                    byte[] dataBytes = PrintTask2.encodeRunLength(bitmap, y);

                    // A two-byte encoding that starts with 0x15 is treated as a blank row. For
                    // rows B B D B D B, blank ends at 2 and the commands are D, EMPTY_LINE, D. The
                    // last B is still pending in white when the loop ends, so no command is
                    // emitted for it.
                    if (dataBytes.length == 2 && dataBytes[0] == 0x15) {
                        if (strar) {
                            blank++;
                        } else {
                            white++;
                        }
                    } else {
                        // 行首的空白直接跳过，既不发送也不转换
                        // 后面行空白，转化为空line命令
                        for (int i = 0; i < white; i++) {
                            output.write(PrintCommands.EMPTY_LINE);
                            listemp.add(PrintCommands.EMPTY_LINE);
                        }

                        white = 0;
                        // 数据包，直接发送
                        output.write(dataBytes);
                        listemp.add(dataBytes);
                        strar = false;
                    }
                }
                // 步骤2：发送页头命令
                int allLineNum = listemp.size();
                // The total byte length of all queued commands, which the header reports before
                // any of them are sent.
                int FPSpacket = output.toByteArray().length;
                Logger.logPlain(lapMillis() + ":数据生成完毕，开始实际打印");
                // The direction goes into the upper nibble with the low bit set, so direction 1
                // gives 0x11 (17) and direction 0 gives 1.
                byte[] RIBLinePacket = PrintTask2.buildPageHeader(allLineNum, blank, xdivide8, printdirection << 4 | 1, density, speed, FPSpacket);
                printerManager.writeData(RIBLinePacket);
                int totalByte = RIBLinePacket.length;

                Stopwatch.sleep(BlePrinterManager.maxWaitCount);

                // 按包大小合并发送
                byte[] combinedPacket = new byte[0];
                int totalPacket = 1; // 页头包算一个包
                int totalNum = 0;
                for (byte[] data: listemp) {
                    // Keeps each packet at most chunkSize - 4 bytes. With a chunkSize of 100, a
                    // 90-byte packet plus a 10-byte command (100 > 96) is flushed, and the command
                    // starts the next packet.
                    if (combinedPacket.length + data.length > BlePrinterManager.chunkSize - 4) {
                        // 发送到BLE设备
                        printerManager.writeData(combinedPacket);
                        totalByte += combinedPacket.length;

                        Stopwatch.sleep(BlePrinterManager.maxWaitCount);

                        totalPacket ++;
                        // 新建新包，放入当前数据
                        combinedPacket = new byte[data.length];
                        System.arraycopy(data, 0, combinedPacket, 0, data.length);
                    } else {
                        // 直接合并到包尾部
                        byte[] newPacket = new byte[combinedPacket.length + data.length];
                        System.arraycopy(combinedPacket, 0, newPacket, 0, combinedPacket.length);
                        System.arraycopy(data, 0, newPacket, combinedPacket.length, data.length);
                        combinedPacket = newPacket;
                    }
                    totalNum++;
                }

                // 最后的数据统一发送到BLE设备
                printerManager.writeData(combinedPacket);
                // Counts the final flush. The packet total is the header, plus each flush inside
                // the loop, plus this one, plus PAGE_END.
                totalPacket ++;
                totalByte += combinedPacket.length;

                Stopwatch.sleep(BlePrinterManager.maxWaitCount);

                // 步骤4：发送页尾命令
                printerManager.writeData(PrintCommands.PAGE_END);
                totalPacket ++;
                totalByte += PrintCommands.PAGE_END.length;

                Logger.logPlain(lapMillis() + ":总计：命令数=" + totalNum + "，包数=" + totalPacket + "，总字节数=" + totalByte);
        } catch (IOException e) {
            Logger.logPlain("错误" + e.getMessage());
        } finally {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    // 计时
    static long startTime = System.currentTimeMillis();

    private static void resetTimer() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Returns the milliseconds since the last reset or lap, then moves the mark to now, so
     * successive log lines show per-step durations.
     */
    private static int lapMillis() {
        long last = startTime;
        startTime = System.currentTimeMillis();

        int delta = (int)(startTime - last);
        return delta;
    }
}
