/*
 * Shows a bitmap in an alert dialog and blocks the caller until OK is pressed. It does this by
 * running a nested Looper.loop that the OK handler breaks by throwing EQuitLoop, which Show
 * catches. The dialog and the result live in static fields, so each call first dismisses any
 * dialog still held from an earlier call. Show returns the button id from the OK click, or 0 if
 * none was recorded.
 */
package com.brabevia.kmeditor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.dialog.EQuitLoop;

public class DialogShowBitmap {

    static private int returnValue = 0;
    static private Dialog dlg = null;

    static public int Show(Context context, Bitmap bitmap) {

        returnValue = 0;
        Hide();

        //定义一个LayoutInflater 填入自定义的视图
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_bitmap, null);

        ImageView imgView = (ImageView) v.findViewById(R.id.dlg_imgview);
        imgView.setImageBitmap(bitmap);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(v);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int Id) {
                // Id is the which-button value the framework passes,
                // DialogInterface.BUTTON_POSITIVE for this button.
                returnValue = Id;
                throw new EQuitLoop();
            }
        });

        dlg = builder.create();
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);

        // A thread without a looper gets one here so loop() can run; on a thread that already has
        // one, loop() runs nested inside it.
        if (Looper.myLooper() == null) Looper.prepare();

        try {
            dlg.show();
            // Messages are handled until the OK handler throws EQuitLoop, which unwinds out of
            // loop() and is caught below.
            Looper.loop();
        } catch (EQuitLoop e) {
        }

        Hide();

        return returnValue;
    }

    static private void Hide() {
        if (dlg != null) {
            dlg.dismiss();
            dlg = null;
        }
    }
}
