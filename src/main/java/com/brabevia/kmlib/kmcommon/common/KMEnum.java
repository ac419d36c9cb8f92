/*
 * Helpers that convert strings, numbers or objects to enum constants and step through a list of
 * constants with wrap-around. Lookups return a caller-supplied default, or null, when the input is
 * empty or matches nothing.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.text.TextUtils;

public class KMEnum {
    public KMEnum() {
    }

    public static <T extends Enum<T>> T valueOf(Class<T> type, String value) {
        return valueOf(type, value, null);
    }

    public static <T extends Enum<T>> T valueOf(Class<T> type, String value, T def) {
        // The name must match exactly, case included; an unknown name or null type also yields
        // def.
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
        // list must hold the constants in ordinal order, as T.values() does; e.g. for A, B, C the
        // value after C wraps to A.
        int index = cur.ordinal() + 1;
        if (index >= list.length) {
            index = 0;
        }

        return list[index];
    }

    public static <T extends Enum<T>> T prevValue(T cur, T[] list) {
        // For A, B, C the value before A wraps to C.
        int index = cur.ordinal() - 1;
        if (index < 0) {
            index = list.length - 1;
        }

        return list[index];
    }

    public static <T extends Enum<T>> T toEnum(Class<T> cls, Object value) {
        return toEnum(cls, value, null);
    }

    public static <T extends Enum<T>> T toEnum(Class<T> cls, Object value, T defVal) {
        if (value == null)
            return defVal;
        if(value instanceof Enum){
            try {
                return (T)value;
            }catch (Throwable e){
            }
        }else {
            String name = value.toString().trim();
            // Names made only of digits, e.g. "2", are rejected here, and the case must match
            // exactly.
            if(!TextUtils.isEmpty(name) && !TextUtils.isDigitsOnly(name) && cls != null){
                try {
                    return  Enum.valueOf(cls,name);
                }catch (Exception ef){}
            }
        }
        return defVal;
    }

    public static <T extends Enum<T>> T findEnum(T[] enums, Object value) {
        return findEnum(enums, value, null);
    }

    public static <T extends Enum<T>> T findEnum(T[] enums, Object value, T def) {
        try {
            if (value != null && enums != null && enums.length > 0) {
                if(value instanceof Enum){
                    return (T)value;
                }else {
                    String name = value == null ? null : value.toString().trim();
                    if(TextUtils.isEmpty(name))
                        return def;
                    // A leading minus sign is not a digit, so "-1" goes to the name search and
                    // ends as def.
                    if(TextUtils.isDigitsOnly(name)){
                        // Numbers too large for an int throw NumberFormatException, which the
                        // outer catch turns into def.
                        int val = Integer.parseInt(name);
                        // Whether the constants implement IValue is judged by the first element
                        // alone; if they do, the number is matched against getvalue, otherwise it
                        // is an index, e.g. "1" with A, B, C gives B and "5" gives def.
                        if(enums[0] instanceof IValue){
                            for(T e : enums){
                                IValue ie = (IValue)e;
                                if(val == ie.getvalue())
                                    return e;
                            }
                        }else {
                            if(val < 0 || val >= enums.length)
                                return def;
                            return enums[val];
                        }
                    }else {
                        for(int ndx = 0; ndx < enums.length; ++ndx) {
                            T e = enums[ndx];
                            // Names are compared ignoring case, e.g. "b" finds B.
                            if (e.name().compareToIgnoreCase(name) == 0)
                                return e;
                        }
                    }


                    return def;
                }
            } else {
                return def;
            }
        }catch (Exception e){
            return def;
        }
    }

    /**
     * Lets constants carry their own numbers for findEnum's numeric lookup instead of their array
     * position.
     */
    public interface IValue{
        int getvalue();
    }
}
