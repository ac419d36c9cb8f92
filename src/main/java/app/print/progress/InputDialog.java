/*
 * Adapts InputCallback to DialogEditText by passing callback::onInput as its listener, so the
 * callback decides what happens with the entered text.
 */
package app.print.progress;

import android.app.Activity;

import com.brabevia.kmlib.dialog.DialogEditText;

/**
 * 文本输入框：标题、初值，确认时交给回调
 */
public class InputDialog extends DialogEditText {
    public InputDialog(Activity context, String title, String value, InputCallback callback) {
        super(context, title, value, callback::onInput);
    }

    // hint 为空时的提示文字; inputType 为 1(普通文本),即输入框的默认类型
    public InputDialog(Activity context, String title, String value, String hint, int inputType, InputCallback callback) {
        // Passes the hint to DialogEditText along with the title, value and listener.
        super(context, title, value, hint, callback::onInput);
    }
}
