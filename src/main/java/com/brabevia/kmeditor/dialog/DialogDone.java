/*
 * Shows one static message dialog with an OK button, replacing any dialog already held.
 * updateMessage rewrites its text while it is showing, and Hide dismisses it and clears the field.
 */
package com.brabevia.kmeditor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brabevia.kmeditor.R;

public class DialogDone {
    static Dialog dlg;

    public static void Show(String title, String text, Context context, Handler handler) {

        // Dismisses an earlier dialog first, so dlg holds only one at a time.
        Hide();
        DialogDone.dlg = null;
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.dialog_waiting, null);
        TextView txt_txt = rootView.findViewById(R.id.dlg_textMsg);
        txt_txt.setText(text);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(rootView)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Hide();
                    }
                });

        dlg = builder.create();
        // The back key can close it; touches outside cannot.
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);

        dlg.show();
    }

    public static void updateMessage(String title) {
        // Does nothing when no dialog is held.
        if (dlg == null) return;
        TextView tv = dlg.findViewById(R.id.dlg_textMsg);
        tv.setText(title);
    }

    public static void Hide() {
        // Clearing dlg makes a second Hide call a no-op.
        if (dlg != null) {
            dlg.dismiss();
            dlg = null;
        }
    }


}
