/*
 * Shows a text-entry dialog synchronously, the same way ConfirmDialog does: a nested Looper loop
 * runs until a button listener stores the result and throws DialogExitException. The text and the
 * confirmed flag sit in static fields, so getInput must be read after showPrompt returns and
 * before the next prompt.
 */
package app.print.progress;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.brabevia.kmlib.kmcommon.view.WindowUtil;

/**
 * 同步的文本输入框：showPrompt 阻塞到按下按钮，确认时返回真，输入内容由 getInput 取得
 */
public class PromptHelper {

    /**
     * Both buttons store the typed text, so after cancel it still holds what was entered.
     */
    private static String input = "";
    private static boolean confirmed;

    public static boolean showPrompt(String title) {
        confirmed = false;
        Activity activity = WindowUtil.getTopActivity();
        // With no activity it returns false, and input keeps its previous value.
        if (activity == null)
            return false;
        EditText edit = new EditText(activity);
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            confirmed = which == DialogInterface.BUTTON_POSITIVE;
            input = edit.getText().toString();
            dialog.dismiss();
            throw new DialogExitException();
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setView(edit)
                .setCancelable(false).setPositiveButton("确认", listener).setNegativeButton("取消", listener);
        // A thread without a looper gets one. Otherwise the loop nests inside the existing one.
        if (Looper.myLooper() == null)
            Looper.prepare();
        try {
            builder.show();
            Looper.loop();
        } catch (DialogExitException e) {
        }
        return confirmed;
    }

    public static String getInput() {
        return input;
    }
}
