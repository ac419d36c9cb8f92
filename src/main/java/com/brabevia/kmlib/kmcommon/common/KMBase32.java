/*
 * Converts bytes to unpadded base-32 text using the alphabet 0-9 then A-V, and converts such text
 * back. encode packs each 5-byte group into eight 5-bit characters, most significant bits first.
 * decode sizes its output from the text length and reverses the same bit layout. It returns null
 * for null input, an impossible length or any character outside the alphabet.
 */
package com.brabevia.kmlib.kmcommon.common;

import java.security.InvalidParameterException;

/**
 * 无法处理未检验的字符
 */
public abstract class KMBase32 {

	public static String encode(byte[] datas) {
		if (datas == null)
			return null;
		// Capacity is an upper bound: 7 bytes reserve ((7+4)/5)*8 = 16 chars, although only 12 are
		// written.
		StringBuilder buffer = new StringBuilder(((datas.length + 4) / 5) * 8);
		int i = 0;
		for (final int l = datas.length; i + 5 <= l; i += 5) {
			// The & 0xFF mask keeps a negative byte's sign extension out of the shifted value.
			// Lines ending in & 0x1F need no mask, because they keep only bits from inside the
			// byte.
			buffer.append(toBase32Char((datas[i] & 0xFF) >>> 3));
			buffer.append(toBase32Char(((datas[i] & 0x07) << 2) | ((datas[i + 1] & 0xFF) >>> 6)));
			buffer.append(toBase32Char((datas[i + 1] >>> 1) & 0x1F));
			buffer.append(toBase32Char(((datas[i + 1] & 0x01) << 4) | ((datas[i + 2] & 0xFF) >>> 4)));
			buffer.append(toBase32Char(((datas[i + 2] & 0x0F) << 1) | ((datas[i + 3] & 0xFF) >>> 7)));
			buffer.append(toBase32Char((datas[i + 3] >>> 2) & 0x1F));
			buffer.append(toBase32Char(((datas[i + 3] & 0x03) << 3) | ((datas[i + 4] & 0xFF) >>> 5)));
			buffer.append(toBase32Char(datas[i + 4] & 0x1F));
		}
		// A tail of 1, 2, 3 or 4 bytes becomes 2, 4, 5 or 7 characters. The last character's
		// unused low bits are zero, and no padding characters are added.
		switch (datas.length - i) {
		case 0:
			break;
		case 1:
			buffer.append(toBase32Char((datas[i] & 0xFF) >>> 3));
			buffer.append(toBase32Char((datas[i] & 0x07) << 2));
			break;
		case 2:
			buffer.append(toBase32Char((datas[i] & 0xFF) >>> 3));
			buffer.append(toBase32Char(((datas[i] & 0x07) << 2) | ((datas[i + 1] & 0xFF) >>> 6)));
			buffer.append(toBase32Char((datas[i + 1] >>> 1) & 0x1F));
			buffer.append(toBase32Char((datas[i + 1] & 0x01) << 4));
			break;
		case 3:
			buffer.append(toBase32Char((datas[i] & 0xFF) >>> 3));
			buffer.append(toBase32Char(((datas[i] & 0x07) << 2) | ((datas[i + 1] & 0xFF) >>> 6)));
			buffer.append(toBase32Char((datas[i + 1] >>> 1) & 0x1F));
			buffer.append(toBase32Char(((datas[i + 1] & 0x01) << 4) | ((datas[i + 2] & 0xFF) >>> 4)));
			buffer.append(toBase32Char((datas[i + 2] & 0x0F) << 1));
			break;
		case 4:
			buffer.append(toBase32Char((datas[i] & 0xFF) >>> 3));
			buffer.append(toBase32Char(((datas[i] & 0x07) << 2) | ((datas[i + 1] & 0xFF) >>> 6)));
			buffer.append(toBase32Char((datas[i + 1] >>> 1) & 0x1F));
			buffer.append(toBase32Char(((datas[i + 1] & 0x01) << 4) | ((datas[i + 2] & 0xFF) >>> 4)));
			buffer.append(toBase32Char(((datas[i + 2] & 0x0F) << 1) | ((datas[i + 3] & 0xFF) >>> 7)));
			buffer.append(toBase32Char((datas[i + 3] >>> 2) & 0x1F));
			buffer.append(toBase32Char((datas[i + 3] & 0x03) << 3));
			break;
		}
		return buffer.toString();
	}

	public static byte[] decode(String text) {
		if (text == null)
			return null;
		// The size inverts that tail table. Length 12 gives 5 + 2 = 7 bytes. Lengths leaving 1, 3
		// or 6 characters cannot come from encode and return null.
		int size = text.length() / 8 * 5;
		switch (text.length() % 8) {
		case 0:
			break;
		case 2:
			size += 1;
			break;
		case 4:
			size += 2;
			break;
		case 5:
			size += 3;
			break;
		case 7:
			size += 4;
			break;
		default:
			return null;
		}
		byte[] datas = new byte[size];
		byte[] chars = new byte[8];
		int i = 0, j = 0;
		try {
			for (final int l = text.length(); i + 8 <= l; i += 8) {
				for (int k = 0; k < chars.length; ++k) {
					chars[k] = toBase32Byte(text.charAt(i + k));
				}
				// Each character holds 0..31, so the shifts need no sign masking, and the byte
				// cast keeps the low eight bits.
				datas[j++] = (byte) ((chars[0] << 3) | (chars[1] >>> 2) & 0x7);
				datas[j++] = (byte) (((chars[1] & 0x3) << 6) | (chars[2] << 1) | ((chars[3] >>> 4) & 0x1));
				datas[j++] = (byte) (((chars[3] & 0xF) << 4) | ((chars[4] >>> 1) & 0xF));
				datas[j++] = (byte) (((chars[4] & 0x1) << 7) | (chars[5] << 2) | ((chars[6] >>> 3) & 0x3));
				datas[j++] = (byte) (((chars[6] & 0x7) << 5) | (chars[7] & 0x1F));
			}
			// Leftover characters load from index 0. Slots past them keep values from the last
			// full group but are never read.
			for (int k = 0; i < text.length(); ++k) {
				chars[k] = toBase32Byte(text.charAt(i++));
			}
			// The final character's surplus low bits are dropped without being checked.
			switch (text.length() % 8) {
			case 0:
				break;
			case 2:
				datas[j++] = (byte) ((chars[0] << 3) | (chars[1] >>> 2) & 0x7);
				break;
			case 4:
				datas[j++] = (byte) ((chars[0] << 3) | (chars[1] >>> 2) & 0x7);
				datas[j++] = (byte) (((chars[1] & 0x3) << 6) | (chars[2] << 1) | ((chars[3] >>> 4) & 0x1));
				break;
			case 5:
				datas[j++] = (byte) ((chars[0] << 3) | (chars[1] >>> 2) & 0x7);
				datas[j++] = (byte) (((chars[1] & 0x3) << 6) | (chars[2] << 1) | ((chars[3] >>> 4) & 0x1));
				datas[j++] = (byte) (((chars[3] & 0xF) << 4) | ((chars[4] >>> 1) & 0xF));
				break;
			case 7:
				datas[j++] = (byte) ((chars[0] << 3) | (chars[1] >>> 2) & 0x7);
				datas[j++] = (byte) (((chars[1] & 0x3) << 6) | (chars[2] << 1) | ((chars[3] >>> 4) & 0x1));
				datas[j++] = (byte) (((chars[3] & 0xF) << 4) | ((chars[4] >>> 1) & 0xF));
				datas[j++] = (byte) (((chars[4] & 0x1) << 7) | (chars[5] << 2) | ((chars[6] >>> 3) & 0x3));
				break;
			}
		} catch (InvalidParameterException e) {
			return null;
		}
		return datas;
	}

	/**
	 * Digits map to 0-9, and letters A-V in either case map to 10-31, so 'v' gives 31.
	 */
	public static byte toBase32Byte(char c) throws InvalidParameterException {
		int ret;
		if (c >= '0' && c <= '9')
			ret = c - '0';
		else if (c >= 'A' && c <= 'V')
			ret = c - 'A' + 0x0A;
		else if (c >= 'a' && c <= 'v')
			ret = c - 'a' + 0x0A;
		else
			throw new InvalidParameterException();
		return (byte) ret;
	}

	public static char toBase32Char(byte c) {
		if (c < 0x0A)
			return (char) (c + '0');
		else if (c < 0x20)
			return (char) (c + 'A' - 0x0A);
		else
			return 'Z';
	}

	/**
	 * Out-of-range values become 'Z', which toBase32Byte rejects. encode only passes values 0..31,
	 * so its output never contains 'Z'.
	 */
	public static char toBase32Char(int c) {
		if (c < 0)
			return 'Z';
		else if (c < 0x0A)
			return (char) (c + '0');
		else if (c < 0x20)
			return (char) (c + 'A' - 0x0A);
		else
			return 'Z';
	}
}
