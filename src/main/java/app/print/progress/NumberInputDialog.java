/*
 * A dialog with one numeric EditText. The positive button parses the text, snaps it to the step
 * grid starting at min, clamps it into min..max and hands the formatted result to the listener.
 */
package app.print.progress;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

/**
 * 数值输入框：确认时把值限制在 min..max，并按 step 取整后交给回调（整数步长时为整数文字）
 */
public class NumberInputDialog extends AlertDialog {

    public interface OnNumberInputListener {
        boolean onValueChange(String value);
    }

    public NumberInputDialog(Activity context, String title, float value, float min, float max, float step, OnNumberInputListener listener) {
        super(context);
        EditText edit = new EditText(context);
        // Accepts digits and a decimal point but no sign.
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edit.setText(format(value, step));
        setTitle(title);
        setView(edit);
        setButton(BUTTON_POSITIVE, "确定", (dialog, which) -> {
            float v;
            try {
                v = Float.parseFloat(edit.getText().toString());
            } catch (NumberFormatException e) {
                // Empty or unparsable text falls back to min.
                v = min;
            }
            // Snapping counts from min. With min 1, step 2 and input 4, (4-1)/2=1.5 rounds to 2,
            // giving 5.
            if (step > 0) v = min + Math.round((v - min) / step) * step;
            // Clamping runs after snapping, so a snapped value beyond max becomes max even when
            // max is off the grid.
            v = Math.max(min, Math.min(max, v));
            if (listener != null) listener.onValueChange(format(v, step));
        });
        setButton(BUTTON_NEGATIVE, "取消", (dialog, which) -> dismiss());
    }

    // 整数步长时显示为整数
    private static String format(float v, float step) {
        // With step 1, 2.6 shows as "3", and with step 0.5 it shows "2.6". Step 0 also counts as
        // whole, so the value is rounded.
        return step == Math.round(step) ? String.valueOf(Math.round(v)) : String.valueOf(v);
    }
}
