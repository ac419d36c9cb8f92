/*
 * Opens a text input dialog prefilled with a TextView's text and writes the confirmed text back
 * into that view. Both static helpers pass a callback that copies the text into the view and
 * returns true. The multi-line variant changes the input field inside a show listener, so the
 * change applies once the dialog is shown.
 */
package app.print.progress;

import android.app.Activity;
import android.text.InputType;
import android.widget.TextView;

/**
 * 文本输入框；静态方法编辑一个文本框的内容，确认后写回
 */
public class TextInputDialog extends InputDialog {
    public TextInputDialog(Activity context, String title, String value, TextInputCallback callback) {
        super(context, title, value, callback);
    }

    public static void editText(Activity context, String title, TextView view) {
        new TextInputDialog(context, title, view.getText().toString(), text -> {
            view.setText(text);
            return true;
        }).show();
    }

    /**
     * 多行编辑，lines为显示的行数
     */
    public static void editMultiLine(Activity context, String title, int lines, TextView view) {
        TextInputDialog dlg = new TextInputDialog(context, title, view.getText().toString(), text -> {
            view.setText(text);
            return true;
        });
        // Input type and line count are set only when the dialog shows, after its input field
        // exists.
        dlg.setOnShowListener(d -> {
            dlg.text_content.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            dlg.text_content.setLines(lines);
        });
        dlg.show();
    }
}
