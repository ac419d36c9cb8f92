/*
 * Turns Android bitmaps and printer settings into command frames for a thermal printer. Each frame
 * starts with 0xAA, then a command byte, a length field, the payload and a one-byte checksum. Two
 * parallel paths exist. bitmapParseStringArray builds hex-string frames: it thresholds rows, then
 * compressSpace trims blank bytes and compressRepeat merges identical rows, wrapping the result in
 * start, height and end frames. bitmapRowToByteArray and cmdOrder build raw byte frames one row or
 * one command at a time. The caller must send the start frame before any rows and the end frame
 * after them.
 */
package com.brabevia.kmlib.kmwifi.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A frame's checksum is the bitwise complement of the low byte of the sum of every byte after
 * 0xAA. The fixed byte arrays below are frames already complete in that form.
 */
public class T10ProtocolUtils {
    public static int CMD_PRINT_START = 0x20;
    public static int CMD_PRINT_DATA = 0x21;
    public static int CMD_PRINT_LINE = 0x22;
    public static int CMD_PRINT_END = 0x28;
    public static int CMD_PRINT_CHECK = 0x70;
    public static int CMD_PRINT_HEIGHT = 0x26;
    public static int CMD_PRINT_WIDTH = 0x27;
    public static int CMD_PRINT_BUFFER_SIZE = 0x77;
    public static int CMD_PRINT_DENSITY = 0x43; // 浓度
    public static int CMD_PRINT_SPEED = 0x44; // 速度
    public static int CMD_PRINT_GAP = 0x42; // 间隙
    public static int CMD_PRINT_QUALITY = 0x46; // 质量


    /**
     * Widest printable line in bytes, so 48 × 8 = 384 dots. Narrower images get the byte
     * difference as a left offset.
     */
    public static int MAX_WIDTH = 48;

    /**
     * 探测打印机指令码
     */
    public static byte[] PRINT_STATE = new byte[]{
            (byte) 0xAA, (byte) 0x70, (byte) 0x00, (byte) 0x8F
    };

    public static byte[] BUFFER_SIZE_ORDER = new byte[]{
            (byte) 0xAA, (byte) 0x77, (byte) 0x00, (byte) 0x88
    };

    /**
     * Blank-line frame with payload 01: the checksum is 0x22 + 0x01 + 0x01 = 0x24, complemented to
     * 0xDB.
     */
    public static byte[] PRINT_LINE = new byte[]{
            (byte) 0xAA, (byte) 0x22, (byte) 0x01, (byte) 0x01, (byte) 0xDB
    };

    public static byte[] START_TAG = new byte[]{
            (byte) 0xAA, (byte) 0x20, (byte) 0x00, (byte) 0xDF
    };

    public static byte[] END_TAG = new byte[]{
            (byte) 0xAA, (byte) 0x28, (byte) 0x00, (byte) 0xD7
    };

    /**
     * 创建带CRC校验的打印指令
     *
     * @param order          指令
     * @param dataWithoutCRC 打印数据
     * @return 创建指令
     */
    public static String createOrder(int order, String dataWithoutCRC) {
        // The width frame is fixed, and dataWithoutCRC is ignored for it.
        if (order == CMD_PRINT_WIDTH) {
            return "AA270130A7";
        }

        if (order == CMD_PRINT_START) {
            return createStartTag();
        }
        if (order == CMD_PRINT_END) {
            return createEndTag();
        }
        if (order == CMD_PRINT_DATA || order == CMD_PRINT_LINE) {
            if (dataWithoutCRC == null) {
                if (order == CMD_PRINT_DATA) {
                    throw new RuntimeException("设置打印数据的时候不能为空");
                } else if (order == CMD_PRINT_LINE) {
                    throw new RuntimeException("设置打印空行的时候不能为空");
                }
            }
            // dataWithoutCRC is hex text with two characters per byte, so length counts payload
            // bytes. The checksum uses this full count before the length field is split below.
            int length = dataWithoutCRC.length() / 2;
            String crc = calcCRC(order, length, dataWithoutCRC);
            StringBuffer buffer = new StringBuffer();
            // Lengths over 192 are written as one "C0" per 192 removed, then the remainder. For
            // example, 200 bytes give "C008".
            while (length > 192) {
                buffer.append(String.format("C0"));
                length -= 192;
            }
            buffer.append(String.format("%02X", length));
            return String.format("AA%02X%s%s%s", order, buffer.toString(), dataWithoutCRC, crc);
        }
        if (order == CMD_PRINT_QUALITY || order == CMD_PRINT_SPEED || order == CMD_PRINT_DENSITY || order == CMD_PRINT_GAP) {
            if (dataWithoutCRC == null) {
                if (order == CMD_PRINT_GAP) {
                    throw new RuntimeException("设置纸张间隙的时候不能为空");
                } else if (order == CMD_PRINT_QUALITY) {
                    throw new RuntimeException("设置纸张质量的时候不能为空");
                } else if (order == CMD_PRINT_SPEED) {
                    throw new RuntimeException("设置纸张速度的时候不能为空");
                } else if (order == CMD_PRINT_DENSITY) {
                    throw new RuntimeException("设置纸张浓度的时候不能为空");
                }
            }
            int length = dataWithoutCRC.length() / 2;
            String crc = calcCRC(order, length, dataWithoutCRC);
            return String.format("AA%02X%02X%s%s", order, length, dataWithoutCRC, crc);
        }

        // Codes not handled above, such as CMD_PRINT_CHECK or CMD_PRINT_HEIGHT, end here.
        throw new RuntimeException("没有发现当前操作码");
    }

    /**
     * 指定打印高度
     *
     * @param height 要打印的高度
     * @return 设置打印高度的指令
     */
    private static String createHeightTag(int height) {
        String tag = null;
        // Heights under 256 fit in one byte. Larger ones take two bytes with 0xC0 OR-ed into the
        // high byte: 300 = 0x012C becomes "C12C" with length 02.
        if (height < 256) {
            String dpi = String.format("%02X", height);
            tag = "AA2601" + dpi + calcCRC(0x26, 1, dpi);
        } else {
            String dpi = String.format("%02X%02X", 0xC0 | (height >> 8), height & 0xFF);
            tag = "AA2602" + dpi + calcCRC(0x26, 2, dpi);
        }
        Log.i(T10ProtocolUtils.class.getSimpleName(), "高度为：" + height + " 指令为：" + tag);
        return tag;
    }

    /**
     * CRC 校验结果取反
     *
     * @return 校验码的十六进制字符串
     */
    private static String calcCRC(int order, int length, String dataWithoutCRC) {
        char[] dataCharArray = dataWithoutCRC.toCharArray();
        // Same sum as the byte version, built from text. For order 0x26, length 1 and data "64":
        // 0x26 + 1 + 0x64 = 0x8B, complemented to "74".
        int crc = order + length;
        if ((dataCharArray.length & 1) == 1) {
            crc += Integer.valueOf("" + dataCharArray[0]);
        }
        // Each hex pair is parsed as one byte and added.
        for (int i = dataCharArray.length % 2; i < dataCharArray.length; i = i + 2) {
            crc += Integer.valueOf("" + dataCharArray[i] + dataCharArray[i + 1], 16);
        }
        crc = crc ^ 255;
        return String.format("%02X", crc & 255);
    }

    /**
     * 提供打印的位图压缩
     *
     * @param bitmap 打印的位图
     * @return 处理过后的String指令数组
     */
    public static String[] bitmapParseStringArray(Bitmap bitmap) {
        // Each bitmap row becomes one hex string, 8 pixels per byte.
        List<String> list = new ArrayList<>();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            StringBuilder hexStr = new StringBuilder();
            int temp = 0;
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                int gray = toGray(Color.red(pixel), Color.green(pixel), Color.blue(pixel));
                // Gray at or below 192 counts as dark and sets a bit, with the leftmost pixel in
                // the most significant bit. Columns past the last multiple of 8 never reach the
                // append, so they are dropped.
                temp |= (gray <= 192 ? 1 : 0) << (7 - (x % 8));
                if ((x + 1) % 8 == 0) {
                    hexStr.append(String.format("%02X", temp));
                    temp = 0;
                }
            }
            list.add(hexStr.toString());
        }
        // Bytes short of 48 become a left pad. A 320-pixel image has 40 bytes, so spaceCount is 8;
        // images of 48 bytes or wider get 0.
        int max = bitmap.getWidth() / 8 > 48 ? bitmap.getWidth() / 8 : 48;
        int spaceCount = max - (bitmap.getWidth() / 8);
        int height = bitmap.getHeight();
        // The bitmap is recycled here, so callers must not use it after this call.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return compressSpace(list, spaceCount, height);
    }

    /**
     * 压缩位图的空白区域
     *
     * @param list 压缩后的数组内容
     */
    private static String[] compressSpace(List<String> list, int spaceCount, int height) {
        List<String> tempList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            char[] charArray = list.get(i).toCharArray();
            int sLength = 0;
            int eLength = 0;
            // Counts leading '0' hex digits; trailing zeros are counted next, stopping at that
            // prefix.
            for (int j = 0; j < charArray.length; j++) {
                if (charArray[j] == '0') {
                    sLength++;
                } else {
                    break;
                }
            }
            for (int k = charArray.length - 1; k > sLength; k--) {
                if (charArray[k] == '0') {
                    eLength++;
                } else {
                    break;
                }
            }
            // A row with no dark pixel becomes a "spaceLine" marker, which compressRepeat turns
            // into blank-line frames.
            if (sLength == charArray.length) {
                tempList.add("spaceLine");
                continue;
            }
            // Both cut points are moved outward to even character positions so whole bytes are
            // kept. For "0000FF00", sLength 4 and stopIndex 6 keep "FF".
            if (sLength % 2 == 1) {
                sLength -= 1;
            }
            int stopIndex = charArray.length - eLength;
            if (stopIndex % 2 == 1) {
                stopIndex += 1;
            }
            String s = new String(charArray, sLength, stopIndex - sLength);
            // The leading blank bytes plus the pad form the start offset. In the example above, 2
            // + 8 = 10 gives the entry "0AFF".
            int emptySize = (sLength / 2) + spaceCount;
            String retSize = null;
            if (emptySize > 192) {
                retSize = String.format("C0%02X", emptySize - 192);
            } else {
                retSize = String.format("%02X", emptySize);
            }
            tempList.add(retSize + s);
        }
        return compressRepeat(tempList, height);
    }

    /**
     * 压缩重复的打印模块
     *
     * @param tempList 已经被压缩后的内容
     * @param height   打印高度
     * @return 最终得到的打印指令数组, AA20指令开始, AA28指令结束
     */
    private static String[] compressRepeat(List<String> tempList, int height) {
        List<String> retStringArrayList = new ArrayList<>();
        // The frame order is start, height, then one frame per run of identical rows, then end.
        retStringArrayList.add(createStartTag());
        retStringArrayList.add(createHeightTag(height));
        for (int i = 0; i < tempList.size(); ) {
            int count = findCount(tempList, i);
            if (tempList.get(i).equals("spaceLine")) {
                retStringArrayList.add(dealPrintData(CMD_PRINT_LINE, count, null));
            } else {
                retStringArrayList.add(dealPrintData(CMD_PRINT_DATA, count, tempList.get(i)));
            }
            // Skipping by count lets each run produce a single frame.
            i += count;
        }
        retStringArrayList.add(createEndTag());
        return retStringArrayList.toArray(new String[retStringArrayList.size()]);
    }

    /**
     * 查找重复的次数
     *
     * @param tempList 已经被压缩过空格的数组
     * @param i        坐标值
     * @return 返回重复次数
     */
    private static int findCount(List<String> tempList, int i) {
        // Counts consecutive equal entries starting at i, so the result is at least 1.
        int count = 1;
        for (int j = i + 1; j < tempList.size(); j++) {
            if (tempList.get(i).equals(tempList.get(j))) {
                count += 1;
            } else {
                break;
            }
        }
        return count;
    }

    private static String dealPrintData(int type, int nextCount, String netValue) {
        // The frame carries the number of extra repeats, so a single row sends 00.
        int count = nextCount - 1;
        StringBuffer buffer = new StringBuffer();
        if (count < 256) {
            buffer.append(String.format("%02X", count));
        } else {
            // Counts of 256 or more use the same two-byte 0xC0 form as createHeightTag.
            buffer.append(String.format("%02X%02X", 0xC0 | (count >> 8), count & 0xFF));
        }
        // Blank lines send only the count. Data rows send the count followed by the offset and
        // pixel bytes from compressSpace.
        return T10ProtocolUtils.createOrder(type, String.format("%s%s", buffer.toString(), netValue == null ? "" : netValue));
    }

    /**
     * 将位图的一排变为bytes[]
     *
     * @param bitmap   输入的生成位图
     * @param rowCount 行号
     * @return []数据
     */
    public static byte[] bitmapRowToByteArray(Bitmap bitmap, int rowCount) {
        byte[] bytes;
        int pixel;
        int bitWidth = bitmap.getWidth();// 位图的宽度
        int offsets = 0;
        // Rows are cut to 384 dots. Narrower rows record the missing bytes as offsets, e.g. 320
        // pixels give 8.
        if (bitWidth >= T10ProtocolUtils.MAX_WIDTH * 8) {
            offsets = 0;
            bitWidth = T10ProtocolUtils.MAX_WIDTH * 8;
        } else {
            offsets = T10ProtocolUtils.MAX_WIDTH - (bitWidth / 8);
        }
        int t;
        // 按指令分配数组
        byte[] rasBuf = new byte[bitWidth / 8];// 位图一行的数据
        t = 0;
        int Value = 0;
        int j;
        int numberCount = 0;
        for (int i = 0; i < bitWidth; i++) {
            pixel = bitmap.getPixel(i, rowCount);// 当前的位图像素点
            int gray = toGray(Color.red(pixel), Color.green(pixel), Color.blue(pixel));
            Value |= (gray <= 192 ? 1 : 0) << (7 - (numberCount % 8));

            numberCount += 1;
            if (numberCount % 8 == 0) {
                rasBuf[t++] = (byte) Value;
                Value = 0;
            }
        }
        // j finds the last byte with a dark pixel.
        j = rasBuf.length - 1;
        while (j >= 0) {
            if (rasBuf[j] == 0) {
                j--;
            } else {
                break;
            }
        }
        // An all-blank row becomes a one-line blank frame with a repeat argument of 0.
        if (j < 0) {
            return T10ProtocolUtils.cmdOrder(T10ProtocolUtils.CMD_PRINT_LINE);
        }
        t = 0;
        // t finds the first non-blank byte, so only bytes t through j are sent.
        while (t < j) {
            if (rasBuf[t] == 0) {
                t++;
            } else {
                break;
            }
        }
        bytes = printData(rasBuf, offsets, t, j);

        return bytes;
    }

    public static byte[] cmdOrder(int cmdIndex) {
        return cmdOrder(cmdIndex, 0);
    }

    /**
     * c打印指令编号
     *
     * @param cmdIndex  打印指令
     * @param argtument 浓度、速度、间距等
     * @return 指令码
     */
    public static byte[] cmdOrder(int cmdIndex, int argtument) {
        // The start, end and buffer-size commands return the shared static arrays themselves, so
        // changing a returned array changes later results.
        if (cmdIndex == CMD_PRINT_START) {
            return START_TAG;
        } else if (cmdIndex == CMD_PRINT_END) {
            return END_TAG;
        } else if (cmdIndex == CMD_PRINT_CHECK) {
            return new byte[]{
                    (byte) 0xAA, (byte) 0x70, (byte) 0x00, (byte) 0x8F
            };
        } else if (cmdIndex == CMD_PRINT_WIDTH) {
            return new byte[]{
                    (byte) 0xAA, (byte) 0x27, (byte) 0x01, (byte) 0x30, (byte) 0xA7
            };
        } else if (cmdIndex == CMD_PRINT_BUFFER_SIZE) {
            return BUFFER_SIZE_ORDER;
        } else if (cmdIndex == CMD_PRINT_DENSITY) {
            // The checksum is precomputed: 0x43 + 0x01 + arg = 0x44 + arg, and its complement is
            // 0xBB − arg. The other settings follow the same pattern with their own command byte.
            return new byte[]{(byte) 0xAA, (byte) 0x43, (byte) 0x01, (byte) argtument, (byte) (0xBB - argtument)};
        } else if (cmdIndex == CMD_PRINT_SPEED) {
            return new byte[]{(byte) 0xAA, (byte) 0x44, (byte) 0x01, (byte) argtument, (byte) (0xBA - argtument)};
        } else if (cmdIndex == CMD_PRINT_GAP) { // 间距
            return new byte[]{(byte) 0xAA, (byte) 0x42, (byte) 0x01, (byte) argtument, (byte) (0xBC - argtument)};
        } else if (cmdIndex == CMD_PRINT_QUALITY) {
            return new byte[]{(byte) 0xAA, (byte) 0x46, (byte) 0x01, (byte) argtument, (byte) (0xB8 - argtument)};
        } else if (cmdIndex == CMD_PRINT_LINE) {
            return createPrintData(cmdIndex, argtument);
        } else if (cmdIndex == CMD_PRINT_HEIGHT) {
            return createPrintData(cmdIndex, argtument);
        }
        // Unknown command codes give null.
        return null;
    }

    public static byte[] createPrintData(int cmdCode, int argument) {
        // Arguments under 256 take one payload byte. Larger ones take two, with 0xC0 in the high
        // byte.
        byte[] bytes = new byte[argument < 256 ? 5 : 6];
        bytes[0] = (byte) 0xAA;
        bytes[1] = (byte) cmdCode;
        bytes[2] = (byte) (argument < 256 ? 1 : 2);
        if (argument < 256) {
            bytes[3] = (byte) argument;
            // calcCRC sums up to the end of the array, so it runs while the checksum slot is still
            // zero.
            bytes[4] = calcCRC(bytes, 1);
        } else {
            bytes[3] = (byte) (0xC0 | (argument >> 8));
            bytes[4] = (byte) (argument & 0xFF);
            bytes[5] = calcCRC(bytes, 1);
        }
        return bytes;
    }

    private static byte[] printData(byte[] rasBuf, int offset, int startIndex, int lastIndex) {
        int printDataLength = (lastIndex - startIndex) + 1;

        byte[] bytes = new byte[printDataLength + 6]; // 5字节头部 + 数据 + 1字节校验
        bytes[0] = (byte) 0xAA;
        bytes[1] = (byte) 0x21;
        // The length byte counts the repeat byte, the offset byte and the data, but not the
        // checksum. rasBuf holds at most 48 bytes, so this stays within 50.
        bytes[2] = (byte) (bytes.length - 4);
        // The repeat count is zero because each call sends exactly one row.
        bytes[3] = (byte) 0x00;
        // The offset is the left pad plus the blank bytes skipped at the row start.
        bytes[4] = (byte) (offset + startIndex);

        for (int i = 0; i < printDataLength; i++) {
            bytes[i + 5] = rasBuf[i + startIndex];
        }
        bytes[bytes.length - 1] = calcCRC(bytes, 1);
        return bytes;
    }

    /**
     * CRC 校验结果取反
     *
     * @return 校验码
     */
    public static byte calcCRC(byte[] bytes, int begin) {
        int crc = 0;
        for (int i = begin; i < bytes.length; i++) {
            // Bytes are signed, but sign extension does not change the low 8 bits of the sum.
            crc = crc + bytes[i];
        }
        // & binds tighter than ^, so this is crc ^ 255, and the cast keeps the low byte.
        return (byte) (crc ^ 255 & 255);
    }

    private static String createEndTag() {
        return "AA2800D7";
    }

    private static String createStartTag() {
        return "AA2000DF";
    }

    private static int toGray(int r, int g, int b) {
        // The weights sum to 65536, so this is a weighted average in 16-bit fixed point, giving
        // gray from 0 to 255.
        return (r * 19661 + g * 38666 + b * 7209) >> 16 & 0xFF;
    }

}
