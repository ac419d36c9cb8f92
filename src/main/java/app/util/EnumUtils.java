/*
 * Turns a string into the constant of the given enum type with exactly that name, and gives back
 * the fallback instead when the string is null or empty or names no constant.
 */
package app.util;

import android.text.TextUtils;

/**
 * 按名称解析枚举值
 */
public class EnumUtils {

    public static <TEnum extends Enum<TEnum>> TEnum parseEnum(Class<TEnum> clazz, String name) {
        return parseEnumOrDefault(clazz, name, null);
    }

    public static <TEnum extends Enum<TEnum>> TEnum parseEnumOrDefault(Class<TEnum> clazz, String name, TEnum def) {
        if (TextUtils.isEmpty(name)) return def;
        TEnum result = def;
        try {
            result = Enum.valueOf(clazz, name);
        } catch (Exception e) {
            // ignore and return default
        }
        return result;
    }

}
