/*
 * Keeps at most one waiting dialog in static fields, replacing any earlier one. A cancel by back
 * press or outside touch, or a click on the optional cancel text, sends message 1 to the caller's
 * Handler; dismissWaiting closes the dialog and clears both fields.
 */
package app.print.progress;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brabevia.kmeditor.R;

public class WaitingDialog {
    public static Dialog waitingDialog = null;
    public static TextView cancelView = null;

    public static void dismissWaiting() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            waitingDialog = null;
            cancelView = null;
        }
    }

    public static void showWaiting(String tipMsgStr, Context mContext, boolean setOnTouchOutside) {
        showWaitingWithCancel(tipMsgStr, mContext, setOnTouchOutside, false, null);
    }

    public static void showWaitingWithCancel(String tipMsgStr, Context context, boolean setOnTouchOutside, boolean scScanner, final Handler handler) {
        // Dismissing first keeps only one waiting dialog alive and resets cancelView.
        dismissWaiting();

        View view = LayoutInflater.from(context).inflate(com.brabevia.kmeditor.R.layout.dialog_waiting, null);
        TextView tipMsg = view.findViewById(com.brabevia.kmeditor.R.id.dlg_textMsg);
        tipMsg.setText(tipMsgStr);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setView(view);

        waitingDialog = alertBuilder.create();
        waitingDialog.show();

        // The one flag controls both cancelling with back and cancelling by touching outside.
        waitingDialog.setCancelable(setOnTouchOutside);
        waitingDialog.setCanceledOnTouchOutside(setOnTouchOutside);
        waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (handler != null) handler.sendEmptyMessage(1);
            }
        });

        cancelView = view.findViewById(R.id.tv_cancel);
        if (cancelView != null) {
            // The cancel text shows only when scScanner is true, and its click sends the same
            // message as a cancel.
            cancelView.setVisibility(scScanner ? View.VISIBLE : View.GONE);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (handler != null) handler.sendEmptyMessage(1);
                }
            });
        }
    }
}
