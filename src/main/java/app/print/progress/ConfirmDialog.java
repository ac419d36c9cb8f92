/*
 * Shows alert dialogs synchronously. showConfirm builds an AlertDialog and runs a nested Looper
 * loop on the calling thread. A button listener records the button code and throws
 * DialogExitException to leave that loop. The other static methods are shortcuts that pick the top
 * activity and default button texts. The pressed button lives in one static field that every
 * showConfirm call resets first.
 */
package app.print.progress;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.TextUtils;

import com.brabevia.kmlib.kmcommon.view.WindowUtil;

/**
 * 同步的询问/提示框：返回按下的按钮，-1 确认，-2 取消，-3 重试（即 DialogInterface.BUTTON_*）
 */
public class ConfirmDialog {

    /**
     * Written by the button listener and read once the loop ends. 0 means that no button was
     * pressed.
     */
    private static int result;

    public static int confirm(String msg) {
        return showConfirm(WindowUtil.getTopActivity(), msg, "确认", "取消", null);
    }

    public static int show(String msg) {
        return confirm(msg);
    }

    public static int showConfirm(String msg) {
        return confirm(msg);
    }

    public static int getChoice(String msg) {
        return confirm(msg);
    }

    /**
     * Only a positive button is shown, so the result is -1 unless there is no usable activity.
     */
    public static int showMessage(String msg) {
        return showConfirm(WindowUtil.getTopActivity(), msg, "继续", null, null);
    }

    public static int showWarning(String msg) {
        return showMessage(msg);
    }

    /**
     * 空的按钮文字用缺省文字
     */
    public static int choose(String msg, String okStr, String cancelStr, String retryStr) {
        return showConfirm(WindowUtil.getTopActivity(), msg, TextUtils.isEmpty(okStr) ? "确认" : okStr,
                TextUtils.isEmpty(cancelStr) ? "取消" : cancelStr, retryStr);
    }

    public static int showConfirm(Context context, String msg, String okStr, String cancelStr) {
        return showConfirm(context, msg, okStr, cancelStr, null);
    }

    /**
     * 阻塞调用线程，直到按下一个按钮；无界面时返回0
     */
    public static int showConfirm(Context context, String msg, String okStr, String cancelStr, String retryStr) {
        result = 0;
        // A missing or finishing activity returns 0 at once without showing anything.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing()))
            return result;
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            result = which;
            dialog.dismiss();
            // 抛出异常以退出下面的 Looper.loop()
            throw new DialogExitException();
        };
        // The dialog is not cancelable, so back or an outside touch cannot close it without a
        // button listener ending the loop.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(msg).setCancelable(false);
        if (!TextUtils.isEmpty(okStr)) builder.setPositiveButton(okStr, listener);
        if (!TextUtils.isEmpty(cancelStr)) builder.setNegativeButton(cancelStr, listener);
        if (!TextUtils.isEmpty(retryStr)) builder.setNeutralButton(retryStr, listener);

        // A thread without a looper gets one so that loop() can run. On a thread that already has
        // one, loop() nests inside the current message handling.
        if (Looper.myLooper() == null)
            Looper.prepare();
        try {
            builder.show();
            Looper.loop();
        } catch (DialogExitException e) {
        }
        return result;
    }
}
