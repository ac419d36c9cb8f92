/*
 * Copies byte ranges between arrays and formats bytes as hex text. Every range formatter ends in
 * the per-byte toHexString chain, which masks a byte to 0..255 and applies a %02x or %02X format.
 * The HexSeparator value decides what goes between or before the digits.
 */
package app.util;

public final class HexUtils {

    public static void copyInto(byte[] wholeBytes, int i, byte[] subBytes){
        if(subBytes != null && subBytes.length > 0){
            copyRange(wholeBytes, i, subBytes, 0, subBytes.length);
        }
    }

    /**
     * Copies bBytes[j..k) into aBytes starting at i, so k is an exclusive end index, not a count;
     * a same-array copy to the same offset does nothing.
     */
    public static void copyRange(byte[] aBytes, int i, byte[] bBytes, int j, int k){
        if(aBytes == bBytes){
            if(i == j)
                return;
            // overlapping copy to a higher offset: copy backwards
            if(i > j){
                // l begins at the target of the last byte: with i=2, j=0, k=3 it is 4, so bytes
                // 2,1,0 land at 4,3,2 before any unread source byte is overwritten.
                int l = (i + k) - j - 1;
                for(int i1 = k - 1; i1 >= j; i1--)
                    aBytes[l--] = bBytes[i1];

                return;
            }
        }
        for(int j1 = j; j1 < k; j1++)
            aBytes[i++] = bBytes[j1];

    }

    public static enum HexSeparator {
        None,
        Space,
        WithOx
    }

    public static String toHexRange(byte[] bytes, int start, int end){
        return bytes != null ? toHexRangeSeparated(bytes, start, end, HexSeparator.WithOx) : null;
    }

    public static String toHexRangeSeparated(byte[] bytes, int start, int end, HexSeparator separator){
        if(bytes == null)
            return null;
        // A negative end means the array length; start >= end yields an empty string.
        if(end < 0)
            end = bytes.length;
        if(start >= end)
            return "";
        // Only bytes after the first get a separator, so {0x0A, 0xFF} gives "0x0a, 0xff" with
        // WithOx, "0a ff" with Space and "0aff" with None.
        String res = "" + (separator != HexSeparator.WithOx ? "" : "0x") + toHexString(bytes[start]);
        for(int i = start + 1; i < end; i++){
            switch(separator){
                case Space:
                    res = res + " ";
                    break;
                case WithOx:
                    res = res + ", " + "0x";
                    break;
                default:
                    break;
            }
            res = res + toHexString(bytes[i]);
        }
        return res;
    }

    public static String toHexSeparated(byte[] bytes, HexSeparator separator){
        return bytes != null ? toHexRangeSeparated(bytes, 0, bytes.length, separator) : null;
    }

    public static String bytesToHex(byte[] bytes, int len){
        // A negative len formats the whole array through the end < 0 rule.
        return toHexRangeSeparated(bytes, 0, len, HexSeparator.None);
    }

    public static String toDisplayString(byte[] bytes){
        return toHexSeparated(bytes, HexSeparator.Space);
    }

    /**
     * 把字节转为无符号整数
     */
    public static int toUnsigned(byte b) {
        return 0xff & b;
    }

    /**
     * 把两个字节组合成一个无符号16位整数,b1放在高位,b0放在低位
     */
    public static int combineBytes(byte b1, byte b0) {
        int n = 0;
        // Masking before the shift keeps a negative byte from setting higher bits: b1=0x12,
        // b0=(byte)0xAB gives 0x12AB, which is 4779.
        n |= (0xff & b1) << 8;
        n |= (0xff & b0) << 0;
        return n;
    }

    public int value = 0;

    public HexUtils(int value) {
        this.value = value;
    }

    public static String toHexString(byte v) {
        return toHexString(v, false);
    }

    public static String toHexString(byte v, boolean upper) {
        return toHexString(v, upper, HexSeparator.None);
    }

    public static String toHexString(byte v, boolean upper, HexSeparator separator) {
        // The mask keeps a negative byte at two digits, so -1 prints as "ff", not "ffffffff".
        return toHexString(0xff & (int) v, upper, separator);
    }

    public static String toHexString(int v, boolean upper) {
        return toHexString(v, upper, HexSeparator.None);
    }

    public static String toHexString(int v, boolean upper, HexSeparator separator) {
        String prefix = "";
        // 按分隔符决定前缀
        switch (separator) {
            case Space:
                prefix += " ";
                break;
            case WithOx:
                prefix += "0x";
                break;
        }
        // %02 pads to at least two digits, so 5 gives "05", while values above 0xff print longer.
        String format = prefix + "%02";
        if (upper) {
            format += 'X';
        } else {
            format += 'x';
        }
        return String.format(format, v);
    }
}
