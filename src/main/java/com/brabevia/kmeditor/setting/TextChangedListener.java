/*
 * Strips every character that isn't an ASCII letter, digit or underscore from the watched EditText
 * after each edit.
 */
package com.brabevia.kmeditor.setting;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 输入监听：删去账号密码中字母、数字和下划线以外的字符
 */
public class TextChangedListener {

    public static void StringWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Scans from the end so that a deletion never shifts characters that haven't been
                // visited yet.
                for (int i = s.length() - 1; i >= 0; i--) {
                    char c = s.charAt(i);
                    if (!(c < 128 && (Character.isLetterOrDigit(c) || c == '_'))) {
                        s.delete(i, i + 1);
                        // Deleting inside afterTextChanged re-enters this method, which cleans the
                        // rest of the text first. For "a#b#", deleting index 3 leaves "ab" when
                        // the call returns, so i is clamped to 2 and i-- then gives a valid index
                        // of 1.
                        i = Math.min(i, s.length());
                    }
                }
            }
        });
    }
}
