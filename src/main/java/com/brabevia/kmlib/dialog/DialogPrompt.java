/*
 * Shows a modal prompt with up to three buttons and blocks the calling thread until one is pressed
 * or the dialog is cancelled, then returns a code for the choice. YesNoRetry builds the dialog
 * from the dialog_prompt layout, hides any button whose label is empty, and runs a nested
 * Looper.loop(). The click and cancel listeners set the shared static returnValue and throw
 * EQuitLoop to leave that loop. The static button fields are read by onTouch, so they refer to the
 * latest dialog built, and dlg holds one dialog at a time.
 */
package com.brabevia.kmlib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.view.KMWindow;

public class DialogPrompt {
    /**
     * The single dialog on screen. Hide dismisses it and clears the field, and each YesNoRetry
     * call hides the previous dialog before making a new one.
     */
    private static Dialog dlg;
    /**
     * Result of the current wait: 0 when no dialog could be shown, -1 for the ok button, -2 for
     * cancel or the back key, -3 for retry.
     */
    private static int returnValue;
    // 调用模式弹出系统对话框，返回按相应的按钮

    static TextView tv_ok;
    /**
     * Reassigned by every YesNoRetry call. onTouch styles these fields rather than the touched
     * view, so they must belong to the dialog being shown.
     */
    static TextView tv_retry;
    static TextView tv_cancel;


    /**
     * Shared by all three buttons; the view id picks the code. A view with any other id falls
     * through without throwing, and the wait goes on.
     */
    static View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.tv_ok) {
                returnValue = -1;
                // The throw leaves the click dispatch and the nested Looper.loop() in YesNoRetry,
                // where it is caught. The back key ends the wait the same way.
                throw new EQuitLoop();
            } else if (id == R.id.tv_cancel) {
                returnValue = -2;
                throw new EQuitLoop();
            } else if (id == R.id.tv_retry) {
                returnValue = -3;
                throw new EQuitLoop();
            }
        }
    };

    /**
     * Gives press feedback. On down the touched button gets a filled background and white text; on
     * up or cancel its framed background and the header colour come back. Returning false lets the
     * click listener still receive the tap.
     */
    static View.OnTouchListener onTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            int headerColor = v.getContext().getResources().getColor(com.brabevia.kmlib.R.color.colorHeader, null);
            int id = v.getId();
            switch (action){
                case MotionEvent.ACTION_DOWN:
                    if (id == R.id.tv_ok) {
                        tv_ok.setBackgroundResource(R.drawable.roundrect_leftbottom_fill_colorheader);
                        tv_ok.setTextColor(Color.WHITE);
                    } else if (id == R.id.tv_cancel) {
                        tv_cancel.setBackgroundResource(R.drawable.roundrect_rightbottom_fill_colorheader);
                        tv_cancel.setTextColor(Color.WHITE);
                    } else if (id == R.id.tv_retry) {
                        tv_retry.setBackgroundResource(R.drawable.rect_fill_colorheader);
                        tv_retry.setTextColor(Color.WHITE);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (id == R.id.tv_ok) {
                        tv_ok.setBackgroundResource(R.drawable.roundrect_leftbottom_frame_colorheader);
                        tv_ok.setTextColor(headerColor);
                    } else if (id == R.id.tv_cancel) {
                        tv_cancel.setBackgroundResource(R.drawable.roundrect_rightbottom_frame_colorheader);
                        tv_cancel.setTextColor(headerColor);
                    } else if (id == R.id.tv_retry) {
                        tv_retry.setBackgroundResource(R.drawable.rect_frame_colorheader);
                        tv_retry.setTextColor(headerColor);
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * 弹出提示框，只有继续按钮，同步
     */
    public static int Prompt(String text) {
        // Only the ok button is shown, so the result is -1, or -2 if the back key closes the
        // dialog.
        return YesNoRetry(text, "继续", null, null);
    }

    /**
     * 弹出提示框，只有继续按钮，同步
     */
    public static int Prompt(Context context, String text) {
        return YesNoRetry(context, text, "继续", null, null);
    }

    /**
     * 弹出询问框，确认/取消模式，同步
     */
    public static int YesNo(String text) {
        return YesNoRetry(text, "确认", "取消", null);
    }


    /**
     * Uses the activity KMWindow reports as active. If that is null, the call returns 0 without
     * showing anything.
     */
    public static int YesNoRetry(String text, String okStr, String cancelStr, String retryStr) {
        return YesNoRetry(KMWindow.getActiveActivity(), text, okStr, cancelStr, retryStr);
    }

    /**
     * 弹出询问框，同步
     */
    public static int YesNoRetry(Context context, String text, String okStr, String cancelStr, String retryStr) {
        // Reset first so that a call ending early returns 0 rather than the previous result.
        returnValue = 0;
        Hide();
        if(context == null){
            Clog.v("获取ActiviteActivity为空");
            return returnValue;
        }
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_prompt, null);
        TextView tv = dialogView.findViewById(R.id.dlg_textMsg);
        tv.setText(text);


        tv_ok = dialogView.findViewById(R.id.tv_ok);
        tv_retry = dialogView.findViewById(R.id.tv_retry);
        tv_cancel = dialogView.findViewById(R.id.tv_cancel);
        dlg = new Dialog(context, R.style.RoundCornerDialog);
        dlg.setContentView(dialogView);

        // An empty or null label hides the button and attaches no listeners. With all three labels
        // empty, only the back key can end the wait.
        if (!TextUtils.isEmpty(okStr)) {
            tv_ok.setText(okStr);
            tv_ok.setOnClickListener(onClick);
            tv_ok.setOnTouchListener(onTouch);
        } else {
            tv_ok.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(retryStr)) {
            tv_retry.setText(retryStr);
            tv_retry.setOnClickListener(onClick);
            tv_retry.setOnTouchListener(onTouch);
        } else {
            tv_retry.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(cancelStr)) {
            tv_cancel.setText(cancelStr);
            tv_cancel.setOnClickListener(onClick);
            tv_cancel.setOnTouchListener(onTouch);
        } else {
            tv_cancel.setVisibility(View.GONE);
        }


        dlg.setCancelable(true);
        // Touching outside does not cancel, so the result can only come from a button or the back
        // key.
        dlg.setCanceledOnTouchOutside(false);
        // The back key cancels like the cancel button, so the loop below ends.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                returnValue = -2;
                throw new EQuitLoop();
            }
        });

        // Looper.loop() needs a Looper on this thread, so a thread without one gets a new one
        // here. On the main thread the existing loop is re-entered, so other messages keep being
        // handled while the call waits.
        if (Looper.myLooper() == null)
            Looper.prepare();
        try {
            dlg.show();
            // 进行消息轮询，按钮点击时抛出EQuitLoop退出
            Looper.loop();
        } catch (EQuitLoop e) {
        }
        // Runs after EQuitLoop is caught, so the dialog is dismissed before the code is returned.
        Hide();
        return returnValue;
    }

    /**
     * 隐藏对话框
     */
    private static void Hide() {
        if (dlg != null) {
            dlg.dismiss();
            dlg = null;
        }
    }

}
