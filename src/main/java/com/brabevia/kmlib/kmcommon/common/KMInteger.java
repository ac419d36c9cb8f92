/*
 * Holds an int in a public field and offers static helpers that write a byte or int as zero-padded
 * hex and join two bytes into one unsigned 16-bit value; every hex overload ends in the
 * three-argument int version.
 */
package com.brabevia.kmlib.kmcommon.common;

public final class KMInteger {
	public int value = 0;

	/**
	 * @brief 缺省的构造函数，不添加注释
	 */
	public KMInteger() {
		this.value = 0;
	}

	/**
	 * @brief 指定值的构造函数，不添加注释
	 */
	public KMInteger(int nValue) {
		this.value = nValue;
	}

	public static String toHexString(byte bValue) {
		return toHexString(bValue, false);
	}

	public static String toHexString(byte bApplyUpper, boolean bforce) {
		return toHexString(bApplyUpper, bforce, KMArrays.HexSeperator.None);
	}

	public static String toHexString(byte bApplyUpper, boolean bforce,
			KMArrays.HexSeperator eSeperator) {
		// Masking widens the byte as unsigned, so -1 prints as ff, not ffffffff.
		return toHexString(bApplyUpper & 0xFF, bforce, eSeperator);
	}

	public static String toHexString(int bValue) {
		return toHexString(bValue, false);
	}

	public static String toHexString(int bValue, boolean bforce) {
		return toHexString(bValue, bforce, KMArrays.HexSeperator.None);
	}

	public static String toHexString(int bValue, boolean bforce,
			KMArrays.HexSeperator eSeperator) {
		String seperator = "";
		// the third separator kind prefixes a space, the fourth a "0x"
		switch (eSeperator.ordinal()) {
		case 2:
			seperator = " ";
			break;
		case 3:
			seperator = "0x";
			break;
		}
		// Pads to at least two digits; bforce picks upper case.
		return String.format(seperator + "%02" + (bforce ? "X" : "x"), bValue);
	}

	/**
	 * @brief 合并两个字节的数据为整数
	 * @param[in] bHigh - 高字节
	 * @param[in] bLow - 低字节
	 * @retval 返回合并结果
	 */
	public static int combineToInteger(byte bHigh, byte bLow) {
		// Masking both bytes avoids sign extension: high 0x12 and low 0xF4 give 0x12F4, i.e. 4852.
		return toInteger(bHigh) << 8 | toInteger(bLow);
	}

	public static int toInteger(byte b) {
		return b & 0xFF;
	}
}
