/*
 * Builds framework AlertDialogs with a title, a message and stock button labels, and shows each
 * one before returning it, so callers can dismiss it or relabel a button later.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Message dialogs shown at once: one button (negative slot), OK/Cancel or Yes/No. Button texts
 * are the framework's; setButtonContent relabels a shown dialog's button.
 */
public abstract class KMAlertDialog {

    /**
     * The only button sits in the negative slot, so its listener receives BUTTON_NEGATIVE as
     * which, and setButtonContent must be passed that constant to relabel it.
     */
    public static AlertDialog show(Context context, String title, String msg, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
                .setNegativeButton(android.R.string.ok, listener).show();
    }

    /**
     * Closes itself after secs seconds.
     */
    public static AlertDialog show(Context context, String title, String msg, int secs, DialogInterface.OnClickListener listener) {
        final AlertDialog dialog = show(context, title, msg, listener);
        // The timer runs on the main looper's handler, so the dismiss happens on the UI thread
        // whichever thread called this. Multiplying by 1000L in long keeps large secs values from
        // overflowing int milliseconds.
        KMHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The user may already have closed the dialog; the check skips a second dismiss.
                if (dialog.isShowing()) dialog.dismiss();
            }
        }, secs * 1000L);
        return dialog;
    }

    public static AlertDialog showOKCancel(Context context, String title, String msg, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
                .setPositiveButton(android.R.string.ok, ok).setNegativeButton(android.R.string.cancel, cancel).show();
    }

    public static AlertDialog showYesNo(Context context, String title, String msg, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
                .setPositiveButton(android.R.string.yes, yes).setNegativeButton(android.R.string.no, no).show();
    }

    /**
     * which is a DialogInterface.BUTTON_* constant. getButton returns null before the dialog is
     * shown or for a slot that has no button, so call this only on a shown dialog with a slot that
     * was set.
     */
    public static void setButtonContent(AlertDialog dialog, int which, String text) {
        dialog.getButton(which).setText(text);
    }
}
