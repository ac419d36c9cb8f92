/*
 * Static helpers for spreadsheet-style column letters and for classifying boxed values by type.
 */
package com.brabevia.form.utils;

public class LetterUtils {

    /**
     * 常用于Excel列名的求取 . 根据列的索引计算列的名称, A~Z,AA~ZZ,AAA~ZZZ ...
     *
     * @param n 列的索引
     * @return 索引对应的字母名称, 例如1对应A, 28对应AB
     */
    public static String ToNumberSystem26(int n) {
        String s = "";
        int yu = 0;
        while (n > 0) {
            yu = n % 26;
            if (yu == 0) yu = 26;
            // 64 + yu maps 1..26 to 'A'..'Z'; a remainder of 0 is taken as 26, so 52 gives Z, then
            // n=(52-26)/26=1 gives A, making "AZ". An n of zero or less returns "".
            s = (char) (64 + yu) + s;
            n = (n - yu) / 26;
        }
        return s;
    }

    public static boolean isBasicType(Object val){
        return (!(val instanceof String) && !(val instanceof Character) && (val instanceof Number));
    }

    public static boolean isNumber(Object val) {
        // Returns true for every value that is not a Float or Double, including integers, null and
        // non-numeric objects.
        return !(val instanceof Float) && !(val instanceof Double);
    }

}
