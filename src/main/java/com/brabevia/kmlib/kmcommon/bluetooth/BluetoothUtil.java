/*
 * Static byte helpers for building packets: a checksum, a one- or two-byte length field and its
 * decoder, array clearing and copying, and checks on bitmap rows. The length encoder and decoder
 * mirror each other, and spaceoflen gives the encoded size.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import java.util.Arrays;

/**
 * T10/T20数据包用到的字节工具：变长长度、校验、行数据处理
 */
public class BluetoothUtil {

    /**
     * 校验位：从start到end(含)各字节之和取反的低8位
     */
    public static byte calCRC(byte[] data, int start, int end) {
        // Sums the bytes as unsigned values. For example, bytes 0x01 and 0x02 give 3, and ~3 cast
        // to byte is 0xFC.
        int sum = 0;
        for (int i = start; i <= end; i++) {
            sum += data[i] & 0xff;
        }
        return (byte) ~sum;
    }

    /**
     * 长度字段：小于0xC0占1字节，否则2字节(高字节带0xC0标志)，最大0x3FFF
     */
    public static byte[] len2B(int len) {
        // Out-of-range lengths give null, so callers must check the result.
        if (len < 0 || len > 0x3FFF) return null;
        if (len < 0xC0) return new byte[]{(byte) len};
        // 0x123 encodes as 0xC1, 0x23. The 0x3FFF cap keeps the high part within the six free
        // bits.
        return new byte[]{(byte) (0xC0 | (len >> 8)), (byte) (len & 0xff)};
    }

    /**
     * Matches len2B's size for valid lengths, but doesn't check the upper limit.
     */
    public static int spaceoflen(int len) {
        return len < 0xC0 ? 1 : 2;
    }

    /**
     * 读取长度字段，第一个字节小于0xC0时只取它
     */
    public static int toInt(byte b1, byte b2) {
        int v = b1 & 0xff;
        if (v < 0xC0) return v;
        // The inverse of len2B: 0xC1, 0x23 decodes as 0x123.
        return ((v & 0x3F) << 8) | (b2 & 0xff);
    }

    public static byte[] clear(byte[] buf) {
        Arrays.fill(buf, (byte) 0);
        // Fills the array in place and returns the same array for chaining.
        return buf;
    }

    public static int[] clearIntBuf(int[] buf) {
        Arrays.fill(buf, 0);
        return buf;
    }

    public static byte[] copy(byte[] src, byte[] dst, int len) {
        return copy(src, 0, dst, 0, len);
    }

    public static byte[] copy(byte[] src, int srcPos, byte[] dst, int len) {
        return copy(src, srcPos, dst, 0, len);
    }

    public static byte[] copy(byte[] src, int srcPos, byte[] dst, int dstPos, int len) {
        // System.arraycopy throws on bad ranges; the returned array is dst itself.
        System.arraycopy(src, srcPos, dst, dstPos, len);
        return dst;
    }

    /**
     * 一行中要打印的点数
     */
    public static int calcMagicN(byte[] line) {
        int n = 0;
        // Counts set bits, so a byte of 0xF0 adds 4.
        for (byte b : line) n += Integer.bitCount(b & 0xff);
        return n;
    }

    public static boolean same(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    public static boolean isspaceline(byte[] line) {
        // True for an all-zero line and also for an empty one.
        return notspaceposition(line) < 0;
    }

    /**
     * 第一个非空字节的位置，全空时返回-1
     */
    public static int notspaceposition(byte[] line) {
        for (int i = 0; i < line.length; i++) {
            if (line[i] != 0) return i;
        }
        return -1;
    }
}
