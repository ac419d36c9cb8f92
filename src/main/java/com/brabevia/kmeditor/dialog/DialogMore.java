/*
 * Shows a menu dialog and blocks the caller inside Sync by running a nested Looper loop. The click
 * listener stores the choice in static retSel and throws EQuitLoop, after which Sync returns -1
 * for cancel or otherwise the integer tag of btn1. The fields are static, so one wait at a time is
 * assumed.
 */
package com.brabevia.kmeditor.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.dialog.EQuitLoop;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.brabevia.kmlib.kmcommon.view.KMWindow;

public class DialogMore {
	private static Dialog dialog;
	private static int retSel;

	public static int Sync(String title){
		Activity activity = KMWindow.getActiveActivity();
		LayoutInflater inflater = LayoutInflater.from(activity);
		View vv = inflater.inflate(R.layout.layout_dialog_main_more, null);
		
        TextView tv = vv.findViewById(R.id.text_title);
        if(tv!=null)
        	tv.setText(title);
		KMView.setOnclicker(vv,R.id.btn1,onClicker);
		KMView.setOnclicker(vv,R.id.btnCancel,onClicker);

            AlertDialog.Builder adbuilder = new AlertDialog.Builder(activity);
            adbuilder.setView(vv);
            dialog = adbuilder.create();
		
		dialog.show();

		// Prepares a Looper only on a thread that lacks one, since Looper.prepare throws if called
		// twice on the same thread.
		if(Looper.myLooper()==null)
			Looper.prepare();
		try {
			Looper.loop();
		} catch (EQuitLoop e) {
		}
		return retSel;
	}
    private static View.OnClickListener onClicker = new View.OnClickListener() {
        @Override
        public void onClick(View vv) {
			if(vv.getId()==R.id.btnCancel)
				retSel = -1;
			else
				retSel = Integer.parseInt(vv.getTag().toString());
            dialog.dismiss();
            // The exception unwinds out of Looper.loop() in Sync, which ends the blocking wait.
            throw new EQuitLoop();
        }
    };

}
