/*
 * Gives kmlib callers their own names for helpers inherited from StringUtils. Most methods pass
 * their arguments unchanged to one inherited method under another name and return its result, so
 * each one's behaviour is that method's. The class holds no mutable state; the constant base-36
 * digit table is shared by toHex36 and isHex36. Only a few rules are written here: float detection
 * by trial parsing, null-aware equality, and unpacking of Base64-encoded gzip text into UTF-8.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPInputStream;

import app.util.StringUtils;

/**
 * The kmlib names of app.util.StringUtils, plus the few string rules that only kmlib uses.
 */
public class KMString extends StringUtils {

    /**
     * A character's index is its digit value: '0' is 0, 'A' is 10 and 'Z' is 35. Only capitals are
     * listed, so lowercase letters are not digits here.
     */
    private static final String HEX36 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static String genUUID() {
        return randomUuid();
    }

    public static String generateShortUuid() {
        return getBeautifiedCustomID();
    }

    public static String genShortUUID(String prefix) {
        return buildExpireIdString(prefix);
    }

    public static String ListStrToStr(List<String> list) {
        return joinStrings(list);
    }

    public static String ListIntToStr(List<Integer> list) {
        return joinIntegers(list);
    }

    public static String ListFloatToStr(List<Float> list) {
        return joinFloats(list);
    }

    public static List<String> StrToStrList(String source) {
        return splitToList(source);
    }

    public static List<Integer> StrToIntList(String source) {
        return parseIntegerList(source);
    }

    public static List<Float> StrToFloatList(String source) {
        return parseFloatList(source);
    }

    public static String ListToString9(List<String> list) {
        return joinWithSemicolon(list);
    }

    public static List<String> StringToList9(String source) {
        return splitSemicolonToList(source);
    }

    public static String bytesToHexStr(byte[] bytes) {
        return bytesToHex(bytes);
    }

    public static String bytesToHexStr(byte[] bytes, int len) {
        return bytesToHexN(bytes, len);
    }

    /**
     * Gives the same result as the two-argument bytesToHexStr, since both call bytesToHexN.
     */
    public static String bytesToHexString(byte[] bytes, int len) {
        return bytesToHexN(bytes, len);
    }

    public static byte[] decodeHex(String hex) {
        return hexToBytes(hex);
    }

    public static String byteStringToString(String hex, String encoding) {
        return decodeHexString(hex, encoding);
    }

    public static String stringToByteString(String text, String encoding) {
        // Charset.forName throws for an unknown or illegal encoding name before any conversion
        // starts, so the caller gets an exception rather than an empty result.
        return bytesToHexCsv(text, Charset.forName(encoding));
    }

    public static String createStringWithTailZero(byte[] bytes) {
        return bytesToUtf8(bytes);
    }

    public static String createStringWithTailZero(byte[] bytes, int offset, int length) {
        return bytesToUtf8Range(bytes, offset, length);
    }

    public static String decodeUnicode(String input) {
        return unescapeUnicode(input);
    }

    public static int parseStringToInt(String s) {
        return parseIntSafe(s);
    }

    public static float parseStringToFloat(String s) {
        return parseFloatSafe(s);
    }

    public static boolean isFloat(String s) {
        // Any exception counts as "not a float", including the NullPointerException for null.
        // Float.parseFloat trims surrounding whitespace and accepts forms such as "NaN" and
        // "Infinity", so those return true.
        try {
            Float.parseFloat(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String formatDouble1(double d) {
        return formatOneDecimal(d);
    }

    public static String formatDouble2(double d) {
        return formatTwoDecimals(d);
    }

    public static String formatDouble4(double d) {
        return formatFourDecimals(d);
    }

    public static String toUpperCase(String s) {
        return toUpperSafe(s);
    }

    public static boolean equals(String a, String b) {
        // True when both are null or both have the same characters, and false when only one is
        // null.
        return TextUtils.equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        // Null only matches null: (null, null) gives true, (null, "a") gives false, and ("a",
        // null) gives false because String.equalsIgnoreCase returns false for a null argument.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String[] split(String s) {
        return splitPipeSemicolon(s);
    }

    public static String[] split(String s, char c) {
        return splitByChar(s, c);
    }

    public static List<String> splitUnique(String s) {
        return deduplicateList(s);
    }

    public static boolean isChinese(char c) {
        return isNonAscii(c);
    }

    public static boolean isAlpha(char c) {
        return isAlphanumeric(c);
    }

    public static boolean isBarcode1DValid(String s) {
        return isAsciiOnly(s);
    }

    public static boolean isMobileNO(String mobiles) {
        return isMobileNumber(mobiles);
    }

    public static String hideMobileNum(String s) {
        return maskMiddle(s);
    }

    public static String getStringById(Context context, int resid) {
        return getResourceString(context, resid);
    }

    public static String getDisplayStr(String s, int deep) {
        return truncateDashed(s, deep);
    }

    public static String loadFromFile(String file) {
        return readFileToString(file);
    }

    /**
     * Lays pos onto the slots of format ('#' digit, '@' capital) and steps it by step.
     */
    public static String NextID(String format, String pos, int step) {
        return formatPattern(format, pos, step);
    }

    public static String FormatID(String format, String pos, int step) {
        return rotateCharacters(format, pos, step);
    }

    /** The base-36 digit (0-9, A-Z) of a value 0..35. */
    public static String toHex36(int v) {
        // There is no wrapping or range check: v = 35 gives "Z", while v = 36 or a negative v
        // throws StringIndexOutOfBoundsException.
        return String.valueOf(HEX36.charAt(v));
    }

    /**
     * Checks every character against the table, so "1Z" passes and "1z" fails. An empty string
     * returns true because the loop never runs, and null throws.
     */
    public static boolean isHex36(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (HEX36.indexOf(s.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Text that the server sends gzip-compressed and Base64-encoded, back as UTF-8 text.
     */
    public static String gunzip(String data) throws IOException {
        // Base64.decode throws IllegalArgumentException on bad Base64. The GZIPInputStream
        // constructor reads the gzip header at once, so data that is not gzip fails here with an
        // IOException.
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // read fills up to 4096 bytes at a time and returns -1 at the end of the stream, so the
        // loop copies every decompressed byte into the growing output.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        // Decodes all of the collected bytes at once, so multi-byte UTF-8 characters split across
        // 4096-byte chunks still come out whole.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static String getNormalTime(long tm) {
        return formatDateTimeMillis(tm);
    }

    public static String getStrmTime(String tm) {
        return formatChineseDateTimeMillis(tm);
    }

    public static String timestr2timestamp(String dateString) {
        return chineseDateToUnixSeconds(dateString);
    }

    public static String getShortTime() {
        return getTimeString();
    }

    public static String getLongTime() {
        return getCurrentDateTimeString();
    }

    public static String genDatetime() {
        return currentDateTimeString();
    }

    public static String genLongDatetime() {
        return chineseDateTimeString();
    }

    public static String genDate() {
        return currentDateString();
    }

    public static String genMiddleDate() {
        return currentChineseDateString();
    }

    public static String genShortDate() {
        return currentChineseMonthDateString();
    }

    public static String genTime() {
        return currentTimeString();
    }

    public static String genShortTime() {
        return getCNTimeString();
    }
}
