/*
 * Static string helpers used across the app: number parsing that falls back to zero, hex and byte
 * conversions, joining and splitting on '|', ';' and ',', date and time formatting, regex checks,
 * masking, and random or time-based IDs. Most methods stand alone, but a few chains matter:
 * hexToBytes feeds hexCharsToBytes and hexDigitValue, deduplicateList goes through
 * splitPipeSemicolon and splitByChars, the bytesToUtf8 methods end in bytesToString, and
 * rotateDigits and formatPattern feed rotateCharacters, which hands its result to formatWithMask.
 * Every method that formats the current date or time goes through formatNow, which fixes the zone
 * to GMT+8. The methods that format a given timestamp set no zone, so they use the default time
 * zone. The only shared state is the alphabet table, filled once in the static initializer and
 * read by getBeautifiedCustomID.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    /**
     * Lookup table of 62 one-character strings: lowercase letters at indexes 0–25, digits at 26–35
     * and uppercase letters at 36–61. getBeautifiedCustomID indexes it with a value reduced modulo
     * 62, so the table must keep exactly 62 entries.
     */
    private static String[] alphabet;

    static {
        Logger.getLogger("KMString");
        alphabet = new String[]{"a","b","c","d","e","f","g","h","i","j","k","l","m","n","o","p","q","r","s","t","u","v","w","x","y","z","0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
    }

    /**
     * deduplicateList uses this as its case-folding key. Null and empty input both become ""
     * through toUpperSafe, and the default locale decides the case mapping, so the same input can
     * give different keys under different locales.
     */
    public static String toUpperKey(String key) {
        return toUpperSafe(key);
    }

    /**
     * Hash of s consistent with equalsIgnoreCase; 0 for null.
     */
    public static int hashIgnoreCase(String s) {
        if (s == null)
            return 0;
        // Starts at 1 and folds in each code point with the usual 31 multiplier; "aB" gives
        // 31*(31*1+97)+98 = 4066.
        int h = 1;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            // Upper-casing and then lower-casing collapses both cases to one value, so 'A' and 'a'
            // both add 97.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
            // Stepping by charCount keeps a surrogate pair together as one code point instead of
            // two chars.
            i += Character.charCount(cp);
        }
        return h;
    }

    /**
     * True when s matches glob, each '*' standing for any run of characters, case ignored; false
     * for a null s.
     */
    public static boolean matchesGlobIgnoreCase(String glob, String s) {
        // Quoting the whole glob in \Q...\E and then replacing each '*' with \E.*\Q closes the
        // literal run, inserts a wildcard and reopens the run, so "a*c" becomes \Qa\E.*\Qc\E and
        // matches "ABC". matches() requires the whole string to fit. Without UNICODE_CASE, only
        // ASCII letters compare case-insensitively. A new Pattern is compiled on every call.
        return s != null && Pattern.compile(Pattern.quote(glob).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE).matcher(s).matches();
    }

    public static String removeWhitespace(String s) {
        // Null gives "" rather than null. Only space, tab, CR and LF are removed, so other
        // whitespace such as a form feed stays.
        if (s == null) return "";
        return Pattern.compile(" |\t|\r|\n").matcher(s).replaceAll("");
    }

    /**
     * Removes every single quote, square bracket, percent sign, ampersand and parenthesis, so
     * "O'Brien (x)" becomes "OBrien x". Double quotes and all other characters pass through, and a
     * null argument throws NullPointerException.
     */
    public static String deleteForbidQuotes(String qStr) {
        return qStr.replace("'",
                "").replace("[",
                "").replace("]",
                "").replace("%",
                "").replace("&",
                "").replace("(", "").replace(")", "");
    }

    /**
     * Any failure, including a null or unparsable s, is swallowed and yields 0.0f.
     */
    public static float parseFloatSafe(String s) {
        float res = 0.0f;
        try {
            // Drops everything from the first 'm' onward, so "12.5mm" parses as 12.5, while "m5"
            // becomes empty and yields 0.
            if(s.contains("m")){
                int m_index = s.indexOf("m");
                s = s.substring(0, m_index);
            }
            if (!TextUtils.isEmpty(s))
                res = Float.parseFloat(s);
        } catch (Exception ee) {
        }
        return res;
    }

    /**
     * Null, empty, non-numeric and out-of-range input all give 0, so a result of 0 cannot be told
     * apart from a failure; "2147483648" overflows int and returns 0.
     */
    public static int parseIntSafe(String s) {
        int res = 0;
        try {
            if (!TextUtils.isEmpty(s))
                res = Integer.parseInt(s);
        } catch (Exception ee) {
        }
        return res;
    }

    /**
     * Same contract as parseIntSafe over the long range. Surrounding spaces make parseLong fail,
     * so " 7" gives 0.
     */
    public static long parseLongSafe(String s) {
        long res = 0L;
        try {
            if (!TextUtils.isEmpty(s))
                res = Long.parseLong(s);
        } catch (Exception ee) {
        }
        return res;
    }

    /**
     * Convert string as uppercase
     *
     * @param s string
     * @return uppercased string result
     */
    public static String toUpperSafe(String s) {
        // Null and empty input both map to "", never to null.
        return TextUtils.isEmpty(s) ? "" : s.toUpperCase(Locale.getDefault());
    }

    /**
     * Truncate string to max length
     *
     * @param s string
     * @param maxlen max length
     * @return string with max len
     */
    public static String ellipsize(String s, int maxlen) {
        // The comparison is strict: a string exactly maxlen long is still cut and gains "...", so
        // "abc" with maxlen 3 becomes "abc...". A negative maxlen or a null s throws.
        return s.length() < maxlen ? s : s.substring(0, maxlen) + "...";
    }

    /**
     * Ellipsize for dash
     */
    public static String truncateDashed(String srcStr, int deep) {
        // String.split drops trailing empty pieces, so "a-b-" counts as two parts.
        String[] dashPart = srcStr.split("-");
        // With fewer than deep parts the input comes back unchanged. With exactly deep parts it is
        // rebuilt and still gains "...": "a-b-c" gives "a-b..." with deep 2 and "a-b-c..." with
        // deep 3.
        if (dashPart.length < deep) {
            return srcStr;
        }
        StringBuilder beSrink = new StringBuilder();
        for (int i = 0; i < deep; ++i) {
            if (i > 0) {
                beSrink.append("-");
            }
            beSrink.append(dashPart[i]);
        }
        beSrink.append("...");
        return beSrink.toString();
    }

    /**
     * Return list delimited string
     * @param list list of int
     * @return joined string by "|"
     */
    public static String joinIntegers(List<Integer> list) {
        // The counter only decides whether a '|' goes before the element, so [1, 2] gives "1|2". A
        // null element appends as "null", and a null list throws.
        int i = 0;
        StringBuilder s = new StringBuilder();
        for (Integer elem : list) {
            if (i > 0)
                s.append('|');
            s.append(elem);
            i++;
        }
        return s.toString();
    }

    /**
     * Return list delimite string
     * @param list list of float
     * @return joined string by "|"
     */
    public static String joinFloats(List<Float> list) {
        // Elements print through Float.toString, so [1.5, 2.0] gives "1.5|2.0".
        int i = 0;
        StringBuilder s = new StringBuilder();
        for (Float elem : list) {
            if (i > 0)
                s.append('|');
            s.append(elem);
            i++;
        }
        return s.toString();
    }

    /**
     * Return list delimite string
     * @param list list of string
     * @return joined string by "|"
     */
    public static String joinStrings(List<String> list) {
        // Empty strings still take a slot, so ["a", "", "b"] gives "a||b"; an empty list gives "".
        int i = 0;
        StringBuilder s = new StringBuilder();
        for (String elem : list) {
            if (i > 0)
                s.append('|');
            s.append(elem);
            i++;
        }
        return s.toString();
    }

    /**
     * Unlike the '|' joins, every element is followed by ';', the last one included, so ["a",
     * null] gives "a;;". A null or empty list gives "".
     */
    public static String joinWithSemicolon(List<String> list) {
        StringBuilder s = new StringBuilder();
        if (list != null && list.size() > 0) {
            for (int i = 0;i<list.size();i++) {
                String elem = list.get(i);
                // Null becomes an empty slot here instead of the text "null".
                if (TextUtils.isEmpty(elem))
                    elem = "";
                s.append(elem);
                s.append(";");
            }
        }
        return s.toString();
    }

    /**
     * Hex to Bytes
     *
     * @param _hex Hex char string
     * @return Decoded bytes array
     */
    public static byte[] hexToBytes(String _hex) {
        // Null input is logged and gives an empty array. Anything else goes to hexCharsToBytes,
        // which throws on an odd length or a non-hex character.
        if (_hex == null) {
            Logger.logPlain("this data is null.");
            return new byte[]{};
        }
        return hexCharsToBytes(_hex.toCharArray());
    }

    public static String[] splitByChars(String source, CharSequence split) {
        // A null source returns null rather than an empty array.
        if (source == null)
            return null;
        // An empty split returns the whole source as the only element.
        if (TextUtils.isEmpty(split))
            return new String[]{source};
        StringBuilder sb = new StringBuilder();
        // Every char of split is prefixed with '|', and the first '|' is dropped afterwards, so
        // "ab" becomes the class [a|b]. Inside brackets '|' is a literal, so once split has two or
        // more characters, '|' also separates pieces.
        for (int j = 0; j < split.length(); ++j) {
            sb.append("|");
            sb.append(split.charAt(j));
        }
        String replexp = sb.substring(1);
        return source.split("[" + replexp + "]");
    }

    public static String byteToHex(byte b) {
        // Masking with 0xFF turns a negative byte into 0..255 before formatting, so (byte) -1
        // gives "FF" and 10 gives "0A".
        String hex = Integer.toHexString(b & 0xFF);
        return "" + (hex.length() == 1 ? "0" + hex : hex).toUpperCase();
    }

    /**
     * Writes two uppercase digits per byte with no separator, so {0x0A, -1} gives "0AFF". A null
     * array throws.
     */
    public static String bytesToHex(byte[] _bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : _bytes) {
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() < 2) {
                hex = "0" + hex;
            }
            sb.append(hex.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Null or empty arrays give null. len, not the array length, sets how many bytes are written,
     * so a len above the length throws. Digits stay lowercase and each byte is followed by a
     * space: {0x0A, -1} with len 2 gives "0a ff ".
     */
    public static String bytesToHexSpaced(byte[] _bytes, int len) {
        StringBuilder sb = new StringBuilder();
        if (null == _bytes || _bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < len; ++i) {
            String hex = Integer.toHexString(_bytes[i] & 0xFF);
            if (hex.length() < 2)
                sb.append(0);
            sb.append(hex);
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Bytes below 0x20 are written as a backslash plus unpadded lowercase hex, so 0x0A becomes \a
     * and 0x1F becomes \1f. Every other byte is cast straight to char.
     */
    public static String bytesToEscapedString(byte[] _bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : _bytes) {
            // Casting a negative byte to char sign-extends it to 0xFF80 or above, so bytes
            // 0x80..0xFF skip this branch and are appended as those high chars.
            if ((char) b < 0x20) {
                String hex = Integer.toHexString(b & 0xFF);
                sb.append("\\");
                sb.append(hex);
            } else {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    /**
     * Produces the same uppercase output as bytesToHex, but over the first len bytes only. A len
     * of 0 gives "", and a len beyond the array throws.
     */
    public static String bytesToHexN(byte[] _bytes, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; ++i) {
            String hex = Integer.toHexString(_bytes[i] & 0xFF);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            sb.append(hex.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Reads comma-separated hex values, one byte each, and decodes them in the named charset, so
     * "48,69" in UTF-8 gives "Hi". This is the reverse of the layout bytesToHexCsv writes.
     */
    public static String decodeHexString(String _hex, String encoding) {
        if (_hex == null) {
            return null;
        }
        // Spaces, tabs and line breaks are stripped first, so "48, 69" also works and blank input
        // returns "".
        String removeWhitSpace = StringUtils.removeWhitespace(_hex);
        if (removeWhitSpace.equals("")) {
            return "";
        }
        try {
            String[] sp = removeWhitSpace.split(",");
            byte[] bs = new byte[sp.length];
            for (int i = 0; i < sp.length; i++) {
                String st = sp[i];
                // Radix-16 parsing accepts values above 0xFF, and the cast keeps only the low
                // byte, so "1FF" stores 0xFF. A non-hex piece throws NumberFormatException, which
                // is not caught here.
                int t = Integer.parseInt(st, 16);
                bs[i] = (byte) t;
            }
            return new String(bs, encoding);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static String md5Hex(String source) {
        // Null or empty input gives null rather than the digest of an empty string.
        if (TextUtils.isEmpty(source))
            return null;
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            return null;
        }
        // Hashes the UTF-8 bytes. The 16-byte digest becomes 32 lowercase hex characters, and each
        // byte below 0x10 is left-padded with '0'.
        byte[] digest_bytes = digest.digest(source.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(digest_bytes.length * 2);
        for (byte digest_byte : digest_bytes) {
            int bi = digest_byte & 0xFF;
            if (bi < 0x10)
                sb.append("0");
            sb.append(Integer.toHexString(bi));
        }
        return sb.toString();
    }

    public static boolean isNonAscii(char c) {
        // Values 0..127 count as ASCII. Each UTF-16 char is checked alone, so both halves of a
        // surrogate pair are non-ASCII.
        return (c > 127);
    }

    /**
     * An empty string returns true; null throws.
     */
    public static boolean isAsciiOnly(String s) {
        for (char c : s.toCharArray()) {
            if (isNonAscii(c))
                return false;
        }
        return true;
    }

    /**
     * Splits on '|' and ';', trims each piece, drops empty ones and keeps the first spelling of
     * each value under toUpperKey, so "a|B;A| b" gives [a, B]. Null input gives an empty list.
     */
    public static ArrayList<String> deduplicateList(String arrStr) {
        ArrayList<String> lst = new ArrayList<String>();
        if (arrStr == null)
            return lst;
        String[] isArr = StringUtils.splitPipeSemicolon(arrStr);
        if (isArr != null && isArr.length > 0) {
            // The keys record the upper-cased forms already seen, while lst keeps the original
            // order of first appearance.
            HashMap<String, String> hs = new HashMap<String, String>();
            for (String elem : isArr) {
                elem = elem.trim();
                if (TextUtils.isEmpty(elem))
                    continue;
                String k = StringUtils.toUpperKey(elem);
                if (hs.containsKey(k))
                    continue;
                hs.put(k, elem);
                lst.add(elem);
            }
        }
        return lst;
    }

    public static String bytesToString(byte[] bytes, int offset, int length, String charsetName) {
        // Returns null for a null array or a range that falls outside it.
        if (bytes == null || offset < 0 || length < 0 || offset + length > bytes.length)
            return null;
        int arraySize = length;
        // Stops at the first zero byte inside the range, reading the data as NUL-terminated:
        // {0x41, 0x42, 0, 0x43} with offset 0 and length 4 decodes only "AB".
        for (int i = 0; i < length; ++i) {
            if (bytes[offset+i] != 0)
                continue;
            arraySize = i;  //end if zero
            break;
        }
        String kd = null;
        try {
            // An unknown charset throws here; the Throwable is only printed, so the method returns
            // null.
            kd = new String(bytes, offset, arraySize, charsetName);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return kd;
    }

    public static String bytesToUtf8Range(byte[] bytes, int offset, int length) {
        return StringUtils.bytesToString(bytes, offset, length, "UTF-8");
    }

    public static String bytesToUtf8(byte[] bytes) {
        // The null check comes first because bytes.length is read before bytesToString could
        // reject the array.
        if (bytes == null)
            return null;
        return StringUtils.bytesToUtf8Range(bytes, 0, bytes.length);
    }

    /**
     * Counts the digits after the point in Float.toString, ignoring trailing zeros: 2.5f prints
     * "2.5" and gives 1, and 3.0f prints "3.0" and gives 0.
     */
    public static int decimalPlaces(float num) {
        int decimalPlaces = 0;
        String str=String.valueOf(num);
        int i=str.indexOf('.');
        if (i < 0) {
            return 0;
        }
        int len =str.length();
        // The loop pre-decrements len, so it stops on the last non-zero digit or on the point
        // itself, where the difference is 0.
        while(--len > i && str.charAt(len) == '0')
            ;
        decimalPlaces=len-i;

        return decimalPlaces;
    }

    /**
     * Encodes text in the given charset and writes each byte as two uppercase hex digits,
     * comma-separated, so "Hi" in UTF-8 gives "48,69". Any exception, such as a null text, is
     * swallowed and returns what was built so far.
     */
    public static String bytesToHexCsv(String text, Charset encoding) {
        StringBuilder sb = new StringBuilder();
        try {
            byte[] bytes = text.getBytes(encoding);
            for (int i = 0;i<bytes.length;i++) {
                String fmt = String.format("%s%02X"
                        , i == 0 ? "" : ",", bytes[i] & 0xFF);
                sb.append(fmt);
            }
        } catch (Exception ex) {
        }
        return sb.toString();
    }

    public static String formatDateTimeMillis(long tm) {
        // No zone is set here, so epoch milliseconds are formatted in the default time zone,
        // unlike formatNow, which fixes GMT+8. A new SimpleDateFormat is built per call because
        // instances of that class are not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return sdf.format(new Date(tm));
    }

    public static String currentTimeMillisString() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * True only for what Integer.parseInt accepts: an optional sign and decimal digits within int
     * range. Null, "", "1.0" and "2147483648" all give false.
     */
    public static boolean isInteger(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String formatDateTimeString(String tm_str) {
        // Unparsable text becomes 0 through parseLongSafe, so bad input formats the epoch instant
        // instead of failing.
        long tm = StringUtils.parseLongSafe(tm_str);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return sdf.format(new Date(tm));
    }

    public static String formatChineseDateTimeMillis(String tm_str) {
        // The CJK characters between fields need no quoting, because SimpleDateFormat reserves
        // only ASCII letters as pattern letters. As in formatDateTimeString, bad input formats
        // epoch millisecond 0.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒", Locale.CHINA);
        long tm = StringUtils.parseLongSafe(tm_str);
        return sdf.format(new Date(tm));
    }

    //format a date as yyyy-MM-dd
    public static String formatDateOnly(java.util.Date dt) {
        // Null gives "" instead of throwing. The default time zone decides which day is printed.
        if (dt == null)
            return "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        return sdf.format(dt);
    }

    public static String formatFloat(Float fnum, int afterdot) {
        StringBuilder sb = new StringBuilder();
        // afterdot 2 builds "##0.00", so 3.14159f prints "3.14". Zero or a negative afterdot keeps
        // "##0" and rounds to a whole number.
        String m = "##0";
        if (afterdot > 0) {
            sb.append(m);
            sb.append(".");
            for (int i = 0; i < afterdot;++i) {
                sb.append("0");
            }
            m = sb.toString();
        }
        // The float widens to double, and BigDecimal keeps that exact binary value, which
        // DecimalFormat rounds HALF_EVEN. A null fnum throws.
        BigDecimal mBigDecimal = new BigDecimal(fnum.floatValue());
        DecimalFormat df = new DecimalFormat(m);

        return df.format(mBigDecimal);
    }

    public static String formatOneDecimal(double fnum) {
        // Uses one fixed decimal place and at least one integer digit. 0.05 prints "0.1" because
        // its exact double value lies just above 0.05. The decimal separator follows the default
        // locale.
        BigDecimal mBigDecimal = new BigDecimal(fnum);
        DecimalFormat df = new DecimalFormat("##0.0");
        return df.format(mBigDecimal);
    }

    public static String formatTwoDecimals(double fnum) {
        // The exact double for 2.675 lies just below it, so this prints "2.67", not "2.68".
        BigDecimal mBigDecimal = new BigDecimal(fnum);
        DecimalFormat df = new DecimalFormat("##0.00");
        return df.format(mBigDecimal);
    }

    public static String formatFourDecimals(double fnum) {
        // Uses four fixed places, so 1 prints "1.0000".
        BigDecimal mBigDecimal = new BigDecimal(fnum);
        DecimalFormat df = new DecimalFormat("##0.0000");
        return df.format(mBigDecimal);
    }

    public static byte[] hexCharsToBytes(char[] _hex) {
        int codeLenth = _hex.length;
        // Odd lengths are rejected up front because each byte needs a high and a low digit, so
        // "ABC" throws. A null array throws as well.
        if ((codeLenth & 0x01) != 0) {
            throw new RuntimeException("Odd number of characters.");
        }

        byte bytes[] = new byte[codeLenth >> 1];
        int index = 0;
        int i = 0;
        while (i < codeLenth) {
            // The index is passed only for the error message, so "0G" fails reporting index 1.
            int h = hexDigitValue(_hex[i], i);
            i++;
            int l = hexDigitValue(_hex[i], i);
            i++;
            // Combines the high digit shifted left by four with the low digit: "7F" gives 7<<4|15
            // = 127, and "FF" gives 255, stored as byte -1.
            bytes[index ] = (byte) (((h << 4) | l) & 0xFF);
            index++;
        }
        return bytes;
    }

    private static int hexDigitValue(char c, int position) {
        // Character.digit accepts both letter cases and returns -1 for anything that is not a hex
        // digit, which is turned into an exception here.
        int result = Character.digit(c, 16);
        if (result == -1) throw new RuntimeException("Illegal hexadecimal character " + c + " at index " + position);
        return result;
    }

    public static String unescapeUnicode(String input) {
        int length = input.length();
        StringBuilder builder = new StringBuilder(length);
        int i = 0;

        // Walks the input once; any character other than a backslash is copied as it is.
        while (i < length) {
            int c = input.charAt(i++);

            if (c != '\\') {
                builder.append((char)c);
                continue;
            }

            c = input.charAt(i++);
            switch (c) {
                case 'u':
                    int value = 0;

                    for (int j = 0; j < 4; j++) {
                        c = input.charAt(i++);

                        switch (c) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4) + c - '0';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + 10 + c - 'a';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + c - 'A';
                                break;
                            default:
                                throw new IllegalArgumentException("Malformed   \\uxxxx   encoding.");
                        }
                    }

                    builder.append((char)value);
                    break;
                case 't':
                    c = '\t';
                    builder.append((char) c); //replace tab
                    break;
                case 'r':
                    c = '\r';
                    builder.append((char) c); //replace carriage return
                    break;
                case 'n':
                    c = '\n';
                    builder.append((char) c); //replace line breaker
                    break;
                case 'f':
                    c = '\f';
                    builder.append((char) c); //replace form feed
                    break;
                // Any other escaped character, quotes and a second backslash included, is kept
                // without its backslash, so \\ becomes \ and \b becomes b.
                default:
                    builder.append((char) c);
                    break;
            }
        }

        return builder.toString();
    }

    public static String currentDateTimeString() {
        return StringUtils.formatNow(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA));
    }

    public static String chineseDateTimeString() {
        return StringUtils.formatNow(new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒", Locale.CHINA));
    }

    public static String currentDateString() {
        return formatNow(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA));
    }

    private static String formatNow(SimpleDateFormat simpleDateFormat) {
        // Every caller passes a fresh formatter. Fixing GMT+8 makes the result independent of the
        // device zone: at 00:30 UTC, currentDateTimeString shows 08:30.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return simpleDateFormat.format(new Date());
    }

    public static String currentTimeString() {
        return StringUtils.formatNow(new SimpleDateFormat("HH:mm:ss", Locale.CHINA));
    }

    public static String formatRFCFromTimeStampSeconds(String timestamp_string) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        // Null or empty input returns a fixed placeholder text instead of a date.
        if (timestamp_string == null || timestamp_string.equals("")) {
            return "很久以前";
        }
        String timestampString = timestamp_string;
        // Input is in seconds and is scaled to milliseconds, then formatted in the default zone.
        // Non-numeric text throws NumberFormatException here, unlike formatDateTimeString, which
        // falls back to 0.
        long timestamp = Long.parseLong(timestampString) * 1000L;
        return simpleDateFormat.format(new Date(timestamp));
    }

    public static String getResourceString(Context context, int resid) {
        // A missing resource ID is printed and turned into "". A null context still throws.
        try {
            return context.getResources().getString(resid);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String randomUuid() {
        // Removing the four dashes from a random UUID leaves 32 hex characters, which are then
        // upper-cased.
        String s = UUID.randomUUID().toString();
        s = s.replace("-","");
        return s.toUpperCase();
    }

    public static boolean isNullOrEmpty(String str) {
        // A string of only spaces counts as non-empty.
        return (str == null ||str.length() <= 0);
    }

    public static String currentChineseDateString() {
        return StringUtils.formatNow(new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA));
    }

    public static String currentChineseMonthDateString() {
        return StringUtils.formatNow(new SimpleDateFormat("MM月dd日", Locale.CHINA));
    }

    public static String readFileToString(String file) {
        File _file = new File(file);
        StringBuilder sb = new StringBuilder();
        Reader rd = null;
        int chr;
        try {
            // Reads the file as UTF-8 one char at a time and drops every '\r', so CRLF line ends
            // come back as '\n'. Any failure is logged and the text read so far is returned, which
            // is "" for a missing file.
            rd = new InputStreamReader(new FileInputStream(_file), StandardCharsets.UTF_8);
            while ((chr = rd.read()) != -1) {
                char c = (char) chr;
                if (c == '\r')
                        continue;
                sb.append(c);
            }
        } catch (Exception ex) {
            Logger.logFormatted("KMFile.readFileToString(%s) failed for %s", file, ex.toString());
        } finally {
            // Closing in finally releases the file even after a read error. rd is still null if
            // opening the stream failed.
            if (rd != null) {
                try {
                    rd.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    public static boolean isMobileNumber(String mobiles) {
        // A null argument throws on trim.
        String mobilesNew = mobiles.trim();
        if (TextUtils.isEmpty(mobilesNew)){
            return false;
        }
        if (mobilesNew.length() != 11){
            return false;
        }
        // The first three characters must fit one of the prefix alternatives and the rest must be
        // eight digits. The length check above already limits the input to exactly 11 characters.
        Pattern p = Pattern.compile("^((13[0-9])|(14[579])|(15[^4])|(18[0-9])|(17[0135678]))\\d{8}$");
        Matcher m = p.matcher(mobilesNew);
        if (m.matches()){
            return true;
        } else{
            return false;
        }
    }

    public static boolean isEmail(String strEmail) {
        String strPattern = "^([-_]?[a-zA-Z0-9])*@([-_]?[a-zA-Z0-9])+[.][A-Za-z]{2,3}([.][A-Za-z]{2})?$";
        Pattern p = Pattern.compile(strPattern);
        Matcher m = p.matcher(strEmail);
        return m.matches();
    }

    public static String[] splitPipeSemicolon(String str) {
        // The Java literal holds a backslash, a pipe and a semicolon. splitByChars turns them into
        // one bracket class, so the string splits on '|' and ';': "a|b;c" gives [a, b, c].
        return splitByChars(str, "\\|;");
    }

    public static String[] splitByChar(String str, char c) {
        if (str == null) {
            return null;
        }
        // c goes inside brackets, so '.' and '|' split literally. Inner empty pieces are kept but
        // trailing ones are dropped: "a,,b," with ',' gives [a, , b].
        return str.split("[" + c + "]");
    }

    public static String getTimeString() {
        return StringUtils.formatNow(new SimpleDateFormat("HH:mm:ss", Locale.CHINA));
    }

    public static String getCNTimeString() {
        return StringUtils.formatNow(new SimpleDateFormat("HH时mm分ss秒", Locale.CHINA));
    }

    public static String getDateString() {
        return StringUtils.formatNow(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA));
    }

    public static String formatMobileStr(String maskType, String srcStr) {
        String finalStr = "";
        // Only the exact key "mobilemask" masks; any other type returns srcStr as is. A null
        // maskType throws, because a switch on a String calls hashCode.
        switch (maskType) {
            case "mobilemask":
                finalStr = maskMiddle(srcStr);
                break;
            default:
                finalStr = srcStr;
                break;
        }
        return finalStr;
    }

    public static String maskMiddle(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length();++i) {
            // Keeps the first three and the last four characters and stars the rest, so
            // "abcdefghijk" gives "abc****hijk". Strings of seven or fewer characters come back
            // unchanged.
            if (i > 2 && i < s.length() - 4) {
                sb.append("*");   
            } else {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    // Replaces every digit by '#' in the pattern and steps the digits by one
    public static String rotateDigits(String source) {
        int sl = source.length();
        StringBuilder pattern = new StringBuilder();
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < sl; ++i) {
            char c = source.charAt(i);
            if (Character.isDigit(c)) {
                pattern.append("#");
                digits.append(c);
            } else {
                pattern.append(c);
            }
        }
        // Passing the '#' pattern and the digits alone makes the digits count up as one number:
        // "a19" gives pattern "a##" and digits "19", and the result is "a20". A carry past the
        // leftmost digit is dropped, so "99" gives "00".
        return rotateCharacters(pattern.toString(), digits.toString(), 1);
    }

    public static String formatPattern(String pattern, String source,
                                       int weekOfNow) {
        if (TextUtils.isEmpty(pattern)) {
            // An empty or null pattern becomes ten '#' placeholders.
            pattern = "##########";
        }
        StringBuilder formatString = new StringBuilder();
        int i = 0;
        int pl = pattern.length();
        for (; i < pl; ++i) {
            // Each placeholder at position i takes source.charAt(i), the character at that same
            // index. Positions past the end of source add a '0' at the front instead.
            if (pattern.charAt(i) == '#' || pattern.charAt(i) == '@') {
                if (i < source.length()) {
                    formatString.append(source.charAt(i));
                } else {
                    formatString.insert(0, "0");
                }
            }
        }
        // Source characters beyond the pattern length are appended; formatWithMask later keeps
        // only the rightmost placeholder-count characters.
        for (; i < source.length(); ++i) {
            formatString.append(source.charAt(i));
        }
        // formatPattern("##-##", "12", 1) pads to "0012", steps it to "0013" and lays it back into
        // the pattern as "00-13".
        return rotateCharacters(pattern, formatString.toString(), weekOfNow);
    }

    public static String formatWithMask(String pattern, String source) {
        if (TextUtils.isEmpty(pattern)) {
            // An empty or null pattern becomes eight '#' placeholders, so the result is source
            // padded or cut to eight characters. A null source throws.
            pattern = "########";
        }
        StringBuilder formatString = new StringBuilder();
        int i = 0, si;
        int pl = pattern.length();
        int glyph_length = 0;
        for (; i < pl; ++i) {
            if (pattern.charAt(i) == '#' || pattern.charAt(i) == '@')
                glyph_length ++;
        }
        int vl = source.length();
        // Short input is left-padded with '0'; long input keeps only its rightmost characters.
        // With "###-##", "12" becomes "00012" and then "000-12", and "1234567" keeps "34567" and
        // becomes "345-67".
        if (vl < glyph_length) {
            StringBuilder shl = new StringBuilder(source);
            while (shl.length() < glyph_length) {
                shl.insert(0, "0");
            }
            source = shl.toString();
        } else if (vl > glyph_length) {
            source = source.substring(vl - glyph_length, vl);
        }
        i = 0;
        si = 0;
        // si advances only on placeholders, so the fitted source fills them in order while every
        // other pattern character is copied as a literal.
        for (; i < pl; ++i) {
            if (pattern.charAt(i) == '#' || pattern.charAt(i) == '@') {
                formatString.append(source.charAt(si));
                ++si;
            }
            else {
                formatString.append(pattern.charAt(i));
            }
        }
        return formatString.toString();
    }

    // Steps the '#' (digit) and '@' (uppercase) positions forward weekOfNow times, or back once if negative
    public static String rotateCharacters(String pattern, String source, int weekOfNow) {
        // Works on reversed copies, so index 0 is the rightmost character and a carry moves
        // leftward through the string.
        StringBuilder reverseOrigin = new StringBuilder(source);
        reverseOrigin = reverseOrigin.reverse();
        // Bytes are indexed as characters, so positions line up with the pattern only when the
        // source is single-byte ASCII.
        byte[] srcText = reverseOrigin.toString().getBytes(StandardCharsets.UTF_8);
        StringBuilder reversePattern =  new StringBuilder();
        // With no pattern, one is derived from the source: each ASCII digit becomes '#', each
        // uppercase letter '@', and anything else stays as it is, so "A9" yields the reversed
        // pattern "#@".
        if (!TextUtils.isEmpty(pattern)) {
            reversePattern = new StringBuilder(pattern).reverse();
        } else {
            //### by default, reserve # as 0-9
            for (byte b: srcText) {
                if (b >= 0x30 && b <= 0x39) {
                    reversePattern.append("#");
                } else if (b >= 0x41 && b <= 0x5A) {
                    reversePattern.append("@");
                } else {
                    reversePattern.append((char) b);
                }
            }
        }
        pattern = reversePattern.toString();
        byte[] patternb = pattern.getBytes(StandardCharsets.UTF_8);
        int pl = pattern.length();
        boolean needIt = true;
        int si = 0;
        // Each pass adds one to the lowest placeholder. A digit past '9' wraps to '0' and a letter
        // past 'Z' wraps to 'A', and the carry moves on until some placeholder absorbs it, so "A9"
        // stepped once gives "B0". Zero leaves the text unchanged.
        while (weekOfNow > 0) {
            --weekOfNow;
            int i =0;
            si = 0;
            needIt = true;
            // si counts placeholders only, so source bytes pair with placeholder positions rather
            // than pattern positions. A '%' consumes a byte but leaves it unchanged.
            for (; i < pl && needIt; ++i) {
                char c = (char)patternb[i];
                if (c == '@' || c == '%' || c == '#') {
                    // The source needs at least as many characters as the placeholders the carry
                    // reaches; otherwise srcText[si] throws ArrayIndexOutOfBoundsException.
                    int tmp = srcText[si] + 1;
                    ++si;
                    switch (c) {
                        case '@':
                            if (tmp <= 0x5A) {
                                srcText[si - 1] = (byte) (tmp);
                                needIt = false;
                            }
                            else {
                                srcText[si - 1] = 0x41;
                            }
                            break;
                        case '#':
                            if (tmp <= 0x39) {
                                srcText[si - 1] = (byte) (tmp);
                                needIt = false;
                            }
                            else {
                                srcText[si - 1] = 0x30;
                            }
                            break;
                    }
                }
            }
        }
        // Borrowing mirrors the carry: '0' wraps to '9' and 'A' wraps to 'Z', so "B0" gives "A9"
        // and "00" gives "99".
        if (weekOfNow < 0) {
            int i =0;
            si = 0;
            needIt = true;
            for (; i < pl && needIt; ++i) {
                char c = (char)patternb[i];
                if (c == '@' || c == '%' || c == '#') {
                    int tmp = srcText[si] - 1;
                    ++si;
                    switch (c) {
                        case '@':
                            if (tmp >= 0x41) {
                                srcText[si - 1] = (byte) (tmp);
                                needIt = false;
                            }
                            else {
                                srcText[si - 1] = 0x5A;
                            }
                            break;
                        case '#':
                            if (tmp >= 0x30) {
                                srcText[si - 1] = (byte) (tmp);
                                needIt = false;
                            }
                            else {
                                srcText[si - 1] = 0x39;
                            }
                            break;
                    }
                }
            }
        }

        // Decodes with the platform default charset, which is UTF-8 on Android.
        String t = new String(srcText);
        StringBuilder s = new StringBuilder();
        s.append(t);
        // The pattern is turned back to reading order, and formatWithMask writes the un-reversed
        // text into it, padding or trimming to the placeholder count.
        return formatWithMask(reversePattern.reverse().toString(), s.reverse().toString());
    }

    public static boolean isAlphanumeric(char c) {
        // ASCII only: accented letters and non-ASCII digits return false.
        return (c >= 'A' && c <= 'Z')
                || (c >= 'a' && c <= 'z')
                || (c >= '0' && c <= '9');
    }

    public static List<String> splitToList(String source) {
        // Splits on any of '|', ';' and ','. The list is copied because Arrays.asList alone is
        // fixed-size. "" gives [""], and trailing separators are dropped.
        String[] split_array = source.split("[|;,]");
        return new ArrayList<>(Arrays.asList(split_array));
    }

    public static List<Integer> parseIntegerList(String source) {
        List<Integer> intList = new ArrayList<>();
        String[] arr = source.split("[|;,]");
        for (String s: arr) {
            // Every piece must be a valid int: "1,,2" throws NumberFormatException on the empty
            // piece, and "" throws because split yields [""].
            int _t = Integer.parseInt(s);
            intList.add(_t);
        }
        return intList;
    }

    public static List<String> splitSemicolonToList(String source) {
        ArrayList<String> reList = new ArrayList<>();
        // Null or empty input gives an empty list instead of [""]. Only ';' separates pieces, and
        // trailing empty pieces are dropped.
        if (source == null || source.equals("")) {
            return reList;
        }
        Collections.addAll(reList, source.split(";"));
        return reList;
    }

    public static List<Float> parseFloatList(String source) {
        List<Float> floatList = new ArrayList<>();
        String[] arr = source.split("[|;,]");
        for (String s: arr) {
            // Float.parseFloat trims surrounding whitespace, so "1.5, 2" gives [1.5, 2.0]. An
            // empty piece still throws.
            float _t = Float.parseFloat(s);
            floatList.add(_t);
        }
        return floatList;
    }

    public static String chineseDateToUnixSeconds(String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String applyStringTime = "0";
        try {
            // Parses in the default time zone.
            Date date = sdf.parse(dateString);
            long timeStamp = date.getTime();
            // Keeping the first ten characters of the millisecond value equals whole seconds only
            // while that value has exactly thirteen digits. A parse failure, or a shorter value
            // that makes substring throw, leaves the result "0".
            applyStringTime = String.valueOf(timeStamp).substring(0, 10);
        } catch (Exception ex) {
        }
        return applyStringTime;
    }

    public static String getCurrentDateTimeString() {
        return StringUtils.formatNow(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA));
    }

    public static String buildExpireIdString(String name) {
        // Keeps at most the first ten characters of name. A null name throws.
        if (name.length() > 10) {
            name = name.substring(0, 10);
        }
        long curTime = new Date().getTime();
        String curTimeString = String.valueOf(curTime);
        StringBuilder sb = new StringBuilder(curTimeString);
        // Epoch milliseconds are left-padded to at least ten digits; today's values already exceed
        // that, so "order" gets a thirteen-digit suffix.
        while (sb.length() < 10) {
            sb.insert(0, "0");
        }
        return name + sb;
    }

    public static String getBeautifiedCustomID() {
        // Turns the 32 hex characters of a random UUID into eight 4-digit groups, each mapped to
        // one alphabet entry, giving an 8-character ID.
        String sid = UUID.randomUUID().toString().replace("-", "");
        StringBuilder finalBuild = new StringBuilder();
        int segmask = 4;
        for (int i = 0;i<8;i++) {
            String seg = sid.substring(i * segmask, i* segmask + segmask);
            int int_s = Integer.parseInt(seg, 16);
            // Each group is 0..65535 and is reduced modulo 62 to an index: "00ff" is 255, 255 % 62
            // = 7, which picks "h".
            int p = int_s % 62;
            finalBuild.append(alphabet[p]);
        }
        return finalBuild.toString();
    }

    // Older names of the members above, as their callers use them.
    public static String getCurrentTime() {
        return currentTimeString();
    }

    public static String getCurrentDate() {
        return currentDateString();
    }

    public static String getDate() {
        return getDateString();
    }

    public static String getDateTime() {
        return currentDateTimeString();
    }

    public static String getTimeOfDay() {
        return getTimeString();
    }

    public static String getChineseDate() {
        return currentChineseDateString();
    }

    public static String getChineseMonthDay() {
        return currentChineseMonthDateString();
    }

    public static String getChineseTime() {
        return getCNTimeString();
    }

    public static String getChineseDateTime() {
        return chineseDateTimeString();
    }

    public static String format1Decimal(double fnum) {
        return formatOneDecimal(fnum);
    }

    public static String format4Decimal(double fnum) {
        return formatFourDecimals(fnum);
    }

    public static boolean isNumber(String str) {
        // Forwards to isInteger, so decimals such as "1.5" return false.
        return isInteger(str);
    }

    public static int toInt(String s) {
        // Returns 0 on any failure, as parseIntSafe does.
        return parseIntSafe(s);
    }

    public static String randomId() {
        // Each call returns a new 32-character uppercase hex string from randomUuid.
        return randomUuid();
    }

    public static String newElementId() {
        return randomUuid();
    }

    public static String newLabelId() {
        return randomUuid();
    }

    public static String buildTimestampedId(String name) {
        return buildExpireIdString(name);
    }

    public static String truncate(String srcStr, int deep) {
        // Cuts at dashes through truncateDashed, not by length as ellipsize does.
        return truncateDashed(srcStr, deep);
    }

    public static String shorten(String srcStr, int deep) {
        return truncateDashed(srcStr, deep);
    }

    public static String maskByType(String maskType, String srcStr) {
        // Only the "mobilemask" type changes srcStr.
        return formatMobileStr(maskType, srcStr);
    }

    public static String stripSpecialChars(String qStr) {
        return deleteForbidQuotes(qStr);
    }

    public static String formatUnixSeconds(String timestamp_string) {
        // Takes seconds, not milliseconds; empty input gives the placeholder text.
        return formatRFCFromTimeStampSeconds(timestamp_string);
    }

    public static String getString(Context context, int resid) {
        return getResourceString(context, resid);
    }
}
