/*
 * Reads a loose text flag as a Boolean from its first character: digits 1-9, T, Y, t, y and + mean
 * true, while 0, -, F, f, N and n mean false. O/o is true only when followed by n/N, as in ON
 * versus OFF. Empty, null or unrecognised text returns defValue, which the single-argument form
 * sets to false.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.text.TextUtils;

public class KMBoolean {

    public static Boolean valueOf(String text) {
        return valueOf(text, false);
    }

    public static Boolean valueOf(String text, boolean defValue) {
        if (TextUtils.isEmpty(text)) {
            return defValue;
        }
        switch (text.charAt(0)) {
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case 'T':
            case 'Y':
            case 't':
            case 'y':
            case '+':
                return true;

            case '0':
            case '-':
            case 'F':
            case 'f':
            case 'N':
            case 'n':
                return false;

            // Only the second character is checked, so "On" and "oN" give true and "Off" or "O"
            // give false.
            case 'O':
            case 'o':
                // "ON" 为真，"OFF" 等为假
                if ((text.length() == 1) || ((text.charAt(1) != 'n') && (text.charAt(1) != 'N'))) {
                    return false;
                } else {
                    return true;
                }

            default:
                break;
        }
        return defValue;
    }
}
