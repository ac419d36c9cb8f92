package app.print.progress;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import app.util.StringUtils;

/**
 * 数值输入框：确认时把值限制在 min..max，并按 step 取整后交给回调
 */
public class NumberInputDialog extends AlertDialog {

    public interface OnNumberInputListener {
        boolean onValueChange(String value);
    }

    public NumberInputDialog(Activity context, String title, int value, int min, int max, int step, OnNumberInputListener listener) {
        super(context);
        EditText edit = new EditText(context);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        edit.setText(String.valueOf(value));
        setTitle(title);
        setView(edit);
        setButton(BUTTON_POSITIVE, "确定", (dialog, which) -> {
            int v = StringUtils.parseIntSafe(edit.getText().toString());
            if (step > 1) v = min + Math.round((v - min) / (float) step) * step;
            v = Math.max(min, Math.min(max, v));
            if (listener != null) listener.onValueChange(String.valueOf(v));
        });
        setButton(BUTTON_NEGATIVE, "取消", (dialog, which) -> dismiss());
    }
}
