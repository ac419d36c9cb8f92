/*
 * Static helpers for building and inspecting print packets: zeroing buffers, copying ranges, a
 * one-byte checksum, a one-or-two-byte length code with its decoder, and tests on raster rows.
 */
package app.bluetooth.printer;

import java.util.Arrays;

/**
 * 打印数据包用到的字节工具：变长长度编码、校验和、行数据统计
 */
public class ByteUtils {

	public static void clear(byte[] data) {
		if (data != null) Arrays.fill(data, (byte) 0);
	}

	public static void clear(int[] data) {
		if (data != null) Arrays.fill(data, 0);
	}

	public static void copy(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}

	public static void copy(byte[] src, int srcPos, byte[] dst, int length) {
		System.arraycopy(src, srcPos, dst, 0, length);
	}

	/**
	 * 校验和：from..to（含）各字节之和取反后的低8位
	 */
	public static byte checksum(byte[] data, int from, int to) {
		int sum = 0;
		// Each byte is masked to 0..255 before adding; 0x01 and 0x02 sum to 3, and ~3 cast to a
		// byte gives 0xFC.
		for (int i = from; i <= to; i++) sum += data[i] & 0xFF;
		return (byte) ~sum;
	}

	/**
	 * 变长编码：小于0xC0用一个字节，否则两个字节 0xC0|高6位, 低8位；超出0x3FFF或为负返回null
	 */
	public static byte[] toBytes(int value) {
		if (value < 0 || value > 0x3FFF) return null;
		if (value < 0xC0) return new byte[]{(byte) value};
		// The two-byte form keeps the top 6 bits in the first byte: 0x1234 gives 0xD2, 0x34. The
		// 0x3FFF limit keeps value >> 8 within those 6 bits.
		return new byte[]{(byte) (0xC0 | (value >> 8)), (byte) value};
	}

	public static int lengthSize(int value) {
		return value < 0xC0 ? 1 : 2;
	}

	public static int toLength(byte first, byte second) {
		int b = first & 0xFF;
		// A first byte below 0xC0 is the whole length and second is ignored; otherwise 0xD2, 0x34
		// decodes back to 0x1234.
		return b < 0xC0 ? b : ((b & 0x3F) << 8) | (second & 0xFF);
	}

	public static int bitCount(byte[] row) {
		int n = 0;
		for (byte b : row) n += Integer.bitCount(b & 0xFF);
		return n;
	}

	public static boolean isSameRow(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	public static boolean isBlank(byte[] row) {
		// An empty row counts as blank, because its 0 leading zeros equal its length of 0.
		return leadingZeros(row) == row.length;
	}

	public static int leadingZeros(byte[] row) {
		int i = 0;
		while (i < row.length && row[i] == 0) i++;
		return i;
	}
}
