/*
 * Array helpers that join elements or bytes into a string over a half-open range. They also copy a
 * range within one array or between arrays, handling overlap in a single array correctly, and
 * concatenate two arrays of any type through reflection.
 */
package com.brabevia.kmlib.kmcommon.common;

import java.lang.reflect.Array;

/**
 * Helper functions for operations on arrays.
 */

public final class KMArrays {

    /**
     * Sets the text between bytes: None concatenates them, Space adds one space, and WithOx
     * prefixes every byte with 0x and separates them with ", ".
     */
    public enum HexSeperator {
        None,
        Space,
        WithOx,
    }

    public static <T> String toString(T[] arr) {
        return arr == null ? null : toString(arr, 0, arr.length);
    }

    /**
     * end is exclusive, a negative end means the whole array, and start >= end gives "". Null
     * elements become empty text, so {"a", null, "c"} gives "a, , c".
     */
    public static <T> String toString(T[] arr, int start, int end) {

        if (arr == null) return null;
        if (end < 0) end = arr.length;
        if (start >= end) return "";

        String str = arr[start] == null ? "" :  arr[start].toString();
        for (int i = start + 1; i < end; i++) {
            str += ", " + (arr[i] == null ? "" : arr[i].toString());
        }
        return str;
    }

    public static String toString(byte[] arr) {
        return arr == null ? null : toString(arr, 0, arr.length, HexSeperator.WithOx);
    }

    public static String toString(byte[] arr, HexSeperator sep) {
        return arr == null ? null : toString(arr, 0, arr.length, sep);
    }

    public static String toString(byte[] arr, int start, int end) {
        return arr == null ? null : toString(arr, start, end, HexSeperator.WithOx);
    }

    /**
     * The text for each byte comes from KMInteger.toHexString; with WithOx, two bytes give the
     * pattern 0x…, 0x…, and with None the hex pieces are simply joined.
     */
    public static String toString(byte[] arr, int start, int end, HexSeperator sep) {

        if (arr == null) return null;
        if (end < 0) end = arr.length;
        if (start >= end) return "";

        String str = (sep == HexSeperator.WithOx ? "0x" : "") + KMInteger.toHexString(arr[start]);
        for (int i = start + 1; i < end; i++) {
            switch (sep) {
                case Space:
                    str += " ";
                    break;
                case WithOx:
                    str += ", 0x";
                    break;
                case None:
                    break;
            }
            str += KMInteger.toHexString(arr[i]);
        }
        return str;
    }


    public static <T> void copyTo(T[] target, int targetStart, T[] src) {
        if (src != null && src.length > 0) copyTo(target, targetStart, src, 0, src.length);
    }

    /**
     * srcEnd is exclusive and no bounds are checked. When source and target are the same array and
     * the target lies after the source, copying runs backward so each element is read before it is
     * overwritten. On {a,b,c,d}, copyTo(arr, 1, arr, 0, 3) writes index 3=c, 2=b, 1=a and gives
     * {a,a,b,c}. A target before the source is copied forward.
     */
    public static <T> void copyTo(T[] target, int targetStart, T[] src, int srcStart, int srcEnd) {

        if (target == src && targetStart != srcStart) {
            if (targetStart > srcStart) {
                targetStart += srcEnd - srcStart - 1;
                for (int i = srcEnd - 1; i >= srcStart; i--, targetStart--) {
                    target[targetStart] = src[i];
                }
                return;
            }
        }

        for (int i = srcStart; i < srcEnd; i++, targetStart++) {
            target[targetStart] = src[i];
        }
    }

    public static void copyTo(byte[] target, int targetStart, byte[] src) {
        if (src != null && src.length > 0) copyTo(target, targetStart, src, 0, src.length);
    }

    /**
     * Same overlap handling as the generic version, for byte arrays.
     */
    public static void copyTo(byte[] target, int targetStart, byte[] src, int srcStart, int srcEnd) {

        if (target == src && targetStart != srcStart) {
            if (targetStart > srcStart) {
                targetStart += srcEnd - srcStart - 1;
                for (int i = srcEnd - 1; i >= srcStart; i--, targetStart--) {
                    target[targetStart] = src[i];
                }
                return;
            }
        }

        for (int i = srcStart; i < srcEnd; i++, targetStart++) {
            target[targetStart] = src[i];
        }
    }

    /**
     * A null or empty side returns the other array itself, not a copy. The result's element class
     * is the component type of arr1, or of arr2 when arr1 holds only nulls. The result is null
     * when every element is null or the copy throws.
     */
    public static Object combine(Object arr1, Object arr2) {

        if (arr1 == null) return arr2;
        if (arr2 == null) return arr1;

        try {
            int length1 = Array.getLength(arr1);
            int length2 = Array.getLength(arr2);
            if (length1 <= 0) return arr2;
            if (length2 <= 0) return arr1;

            // Array.get boxes primitive elements, so they are never null and a primitive arr1
            // always supplies the type. An int[] combined with a long[] uses int, the long copy
            // throws ArrayStoreException, and the result is null.
            Class<?> clazz = null;
            for (int i = 0; i < length1; i++) {
                Object value = Array.get(arr1, i);
                if (value != null) {
                    clazz = arr1.getClass().getComponentType();
                    break;
                }
            }
            if (clazz == null) {
                for (int i = 0; i < length2; i++) {
                    Object value = Array.get(arr2, i);
                    if (value != null) {
                        clazz = arr2.getClass().getComponentType();
                        break;
                    }
                }
            }

            if (clazz == null) return null;
            Object arr = Array.newInstance(clazz, length1 + length2);
            System.arraycopy(arr1, 0, arr, 0, length1);
            System.arraycopy(arr2, 0, arr, length1, length2);
            return arr;

        } catch (Throwable e) {
            return null;
        }
    }
}
