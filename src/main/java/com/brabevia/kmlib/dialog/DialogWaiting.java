/*
 * Shows one waiting dialog at a time, with a message and an optional cancel button, and tells a
 * Handler when the user cancels. Show hides any previous dialog first. The public dlg field lets
 * updateMessage change the text and Hide close the dialog from other code, as DialogSPPSelect
 * does.
 */
package com.brabevia.kmlib.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brabevia.kmlib.R;

public class DialogWaiting {
    public static Dialog dlg;
    public static TextView _tvCancel;

    /**
     * 显示等待对话框，可选显示CANCEL按钮，取消时向handler发送消息
     */
    public static void Show(String msg, Context _context, boolean _cancelable, boolean _cancelVisible, Handler _cancelHandler) {
        Hide();
        View dialogView = LayoutInflater.from(_context).inflate(R.layout.dialog_waiting, null);
        TextView tv = (TextView) dialogView.findViewById(R.id.dlg_textMsg);
        tv.setText(msg);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context);
        alertDialog.setView(dialogView);

        dlg = alertDialog.create();
        dlg.show();
        // When the dialog is cancelable, the back key or an outside touch cancels it, and the
        // cancel listener sends message 1.
        dlg.setCancelable(_cancelable); //设置是否可以通过点击Back键取消
        dlg.setCanceledOnTouchOutside(_cancelable); //设置在点击Dialog外是否取消Dialog进度条
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface backDialog) {
                if (_cancelHandler != null)
                    _cancelHandler.sendEmptyMessage(1);
            }
        });

        _tvCancel = (TextView) dialogView.findViewById(R.id.tv_cancel);
        if (_tvCancel != null) {
            _tvCancel.setVisibility(_cancelVisible ? View.VISIBLE : View.GONE); //设置按钮是否可见
            // The button only sends message 1 and does not close the dialog, which stays until
            // Hide is called.
            _tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_cancelHandler != null)
                        _cancelHandler.sendEmptyMessage(1); //发送取消消息
                }
            });
        }
    }

    public static void Show(String msg, Context _context, boolean _cancelable) {
        Show(msg, _context, _cancelable, false, null);
    }

    public static void updateMessage(String msg) {
        // Does nothing when no dialog is showing.
        if (dlg != null) {
            TextView tv = (TextView) dlg.findViewById(R.id.dlg_textMsg);
            tv.setText(msg);

        }
    }


    public static void Hide() {
        if (dlg != null) {
            dlg.dismiss();
            dlg = null;
        }
    }
}
