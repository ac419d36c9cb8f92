package com.brabevia.kmlib.kmcommon.common;

import android.text.TextUtils;

public class KMEnum {
    public KMEnum() {
    }

    public static <T extends Enum<T>> T valueOf(Class<T> type, String value) {
        return valueOf(type, value, null);
    }

    public static <T extends Enum<T>> T valueOf(Class<T> type, String value, T def) {
        if (TextUtils.isEmpty(value)) {
            return def;
        } else {
            try {
                return Enum.valueOf(type, value);
            } catch (Exception e) {
                return def;
            }
        }
    }

    public static <T extends Enum<T>> T nextValue(T cur, T[] list) {
        int index = cur.ordinal() + 1;
        if (index >= list.length) {
            index = 0;
        }

        return list[index];
    }

    public static <T extends Enum<T>> T prevValue(T cur, T[] list) {
        int index = cur.ordinal() - 1;
        if (index < 0) {
            index = list.length - 1;
        }

        return list[index];
    }
}
