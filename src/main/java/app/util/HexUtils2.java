package app.util;

/**
 * hex工具类的扩展
 */
public final class HexUtils2 {
    /**
     * 把字节转为无符号整数
     */
    public static int toUnsigned(byte b) {
        // For example, (byte) 0x80 gives 128 instead of -128.
        return 0xff & b;
    }

    /**
     * 把两个字节组合成一个无符号16位整数,b1放在高位,b0放在低位
     */
    public static int combineBytes(byte b1, byte b0) {
        // For example, 0x12 and 0x34 give 0x1234. The result always lies within 0..65535.
        int n = 0;
        n |= (0xff & b1) << 8;
        n |= (0xff & b0) << 0;
        return n;
    }

    public int value = 0;

    public HexUtils2(int value) {
        this.value = value;
    }

    public static String toHexString(byte v) {
        return toHexString(v, false);
    }

    public static String toHexString(byte v, boolean upper) {
        return toHexString(v, upper, HexUtils.HexSeparator.None);
    }

    public static String toHexString(byte v, boolean upper, HexUtils.HexSeparator separator) {
        return toHexString(0xff & (int) v, upper, separator);
    }

    public static String toHexString(int v, boolean upper) {
        return toHexString(v, upper, HexUtils.HexSeparator.None);
    }

    public static String toHexString(int v, boolean upper, HexUtils.HexSeparator separator) {
        String prefix = "";
        // 按分隔符的序号决定前缀
        switch (separator.ordinal()) {
            case 1:
                prefix += " ";
                break;
            case 2:
                prefix += "0x";
                break;
        }
        // Pads to at least two digits. Larger ints print more digits: 0x1A3 in upper case gives
        // 1A3.
        String format = prefix + "%02";
        if (upper) {
            format += 'X';
        } else {
            format += 'x';
        }
        return String.format(format, v);
    }
}
