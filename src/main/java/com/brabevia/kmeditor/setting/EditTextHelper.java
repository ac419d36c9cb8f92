/*
 * Installs one input filter that drops every character except ASCII letters, digits and
 * underscore.
 */
package com.brabevia.kmeditor.setting;

import android.text.InputFilter;
import android.widget.EditText;

/**
 * 账号密码输入框：只接受字母、数字和下划线
 */
public class EditTextHelper {

    public static void setInputFilter(EditText editText) {
        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                // The c < 128 test limits isLetterOrDigit to ASCII, so letters and digits from
                // other scripts are dropped too.
                if (c < 128 && (Character.isLetterOrDigit(c) || c == '_'))
                    kept.append(c);
            }
            // Returning null keeps the input as typed when nothing was dropped; otherwise the kept
            // text replaces it, so "a b_1" becomes "ab_1". setFilters replaces any filters already
            // on the field.
            return kept.length() == end - start ? null : kept.toString();
        };
        editText.setFilters(new InputFilter[]{filter});
    }
}
