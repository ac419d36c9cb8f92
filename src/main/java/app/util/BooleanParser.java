/*
 * Maps a string to a Boolean by looking only at its first character, plus the second for strings
 * starting with O. The rest of the string is ignored, so "yellow" parses as true and "nothing" as
 * false.
 */
package app.util;

import android.text.TextUtils;

/**
 * 从字符串解析布尔值的工具类
 */
public class BooleanParser {
    /**
     * Same as parseWithDefault with false, so null and unrecognised input both yield false.
     */
    public static Boolean parse(String value) {
        return parseWithDefault(value, false);
    }

    /**
     * 按首字符解析布尔值：
     * - Yes, Y, T, True 为真; No, N, F, False 为假
     * - On 为真, Off 等其它以O开头的为假
     * - 数字：非0是真，0是假
     * - `+`是真，`-`是假，其它返回默认值
     *
     * @param def 默认值
     */
    public static Boolean parseWithDefault(String value, boolean def) {
        if (TextUtils.isEmpty(value)) return def;
        switch (value.charAt(0)) {
            case '+':
                return true;
            case '-':
            case 'F':
            case 'N':
            case 'f':
            case 'n':
                return false;
            case 'O':
            case 'o':
                if (value.length() == 1) return false;
                if (value.charAt(1) != 'n' && value.charAt(1) != 'N') return false;
                return true;
            case 'T':
            case 'Y':
            case 't':
            case 'y':
                return true;
            case '0':
                return false;
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return true;
            // Any other leading character falls back to def, whitespace included, so " true"
            // returns def.
            default:
                return def;
        }
    }
}
