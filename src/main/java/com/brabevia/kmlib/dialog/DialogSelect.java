/*
 * Shows a single-choice list dialog, either asynchronously with the choice sent to a Handler, or
 * synchronously with the call blocking until a choice is made. Both forms map the chosen row
 * through the optional vals array, so callers get a value instead of a position when vals is
 * given. Both also size the window to 80% by 60% of the screen size kept in UnitConvert. Sync runs
 * a nested Looper.loop() that the click or cancel listener leaves by throwing EQuitLoop, and the
 * result passes through the static retSel.
 */
package com.brabevia.kmlib.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmcommon.view.KMWindow;

/**
 * 这是KMARKING 的列表选择对话框类
 */
public class DialogSelect {

    /**
     * Written by the Sync listeners and read after the loop ends; -1 means the dialog was
     * cancelled.
     */
    private static int retSel; //返回的选择结果

    public static void Async(String title, String[] items, int[] vals, int selected, Handler _sHandler) {
        Activity activeActivity = KMWindow.getActiveActivity();
        Async(activeActivity, title, items, vals, selected, _sHandler);
    }

    /**
     * 弹出列表选择框，异步，并把选择结果发送到handler
     */
    public static void Async(Context context, String title, String[] items, int[] vals, int selected, Handler _sHandler) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.RoundCornerDialog);
        builder.setTitle(title);
        if (vals!=null) {
            // Turns the selected value into its list index. For example, vals {10, 20, 30} with
            // selected 20 give index 1. If no entry matches, selected is used as the index
            // unchanged.
            for (int i = 0; i < vals.length; i++) { //找出当前值在数组中的位置
                if (vals[i] == selected) {
                    selected = i;
                    break;
                }
            }
        }
        final Handler selectHandler = _sHandler;
        final int realSel[] = vals;
        builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { //响应列表选择
                if (selectHandler != null) {
                    Message msg = new Message();
                    msg.what = 1;
                    // For example, with vals {10, 20, 30}, tapping the third row sends arg1 30.
                    // Without vals, or for a row past the end of vals, arg1 is the row index, here
                    // 2.
                    if (realSel != null && which < realSel.length)//arg1返回真实值，而不是索引
                        msg.arg1 = realSel[which];
                    else
                        msg.arg1 = which;
                    selectHandler.sendMessage(msg);
                }
                dialog.dismiss();
            }
        });

        Dialog aldlg = builder.create();
        aldlg.show();

        // 设置对话框宽度的屏幕比例
        Window win = aldlg.getWindow();
        if (win != null) {
            WindowManager.LayoutParams params = win.getAttributes();
            // For example, a 1080 by 1920 screen gives a window of 864 by 1152 pixels.
            params.width = (int) (UnitConvert.mScreenWidth * 0.8);  // 屏幕宽度的80%
            params.height = (int) (UnitConvert.mScreenHeight * 0.6);  // 屏幕高度的60%
            win.setAttributes(params);
        }
    }

    /**
     * The title resource is resolved through the active activity, which must not be null.
     */
    public static int Sync(int  titleRes, String[] items, int[] vals, int selected ){
        String title= KMWindow.getActiveActivity().getResources().getString(titleRes);
        return Sync(title, items, vals, selected);
    }

    /**
     * 弹出列表选择框，同步，返回选择结果
     */
    public static int Sync(String title, String[] items, int[] vals, int selected ) {
        // Unlike Async, selected is passed straight through as the checked row index and is not
        // looked up in vals.
        Activity activeActivity = KMWindow.getActiveActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activeActivity, R.style.RoundCornerDialog);
        builder.setTitle(title);
        final int realSel[] = vals;
        builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (realSel!=null && which < realSel.length)//返回真实值，而不是索引
                    retSel = realSel[which];
                else
                    retSel = which;
                // dismiss does not call the cancel listener, so retSel keeps the chosen value.
                dialog.dismiss();
                // Propagates out of the click dispatch to the Looper.loop() below, which is how
                // this method returns.
                throw new EQuitLoop();
            }
        });
        // The back key ends the loop too, with no choice (-1).
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                retSel = -1;
                throw new EQuitLoop();
            }
        });
        Dialog dialog = builder.create();

        Window win = dialog.getWindow();
        if (win != null) {
            WindowManager.LayoutParams params = win.getAttributes();
            params.width = (int) (UnitConvert.mScreenWidth * 0.8);  // 屏幕宽度的80%
            params.height = (int) (UnitConvert.mScreenHeight * 0.6);  // 屏幕高度的60%
            win.setAttributes(params);
        }

        // Creates a Looper only for a thread that has none, since Looper.loop() requires one.
        if (Looper.myLooper() == null)
            Looper.prepare();

        try {
            dialog.show();
            Looper.loop(); //消息轮询，选择后抛出EQuitLoop退出
        } catch (EQuitLoop e) {
            Clog.v("EXIT SELECT");
        }

        return retSel;
    }

}
