/*
 * Shows single-choice lists in a rounded dialog sized to 80% of the screen width and 60% of its
 * height. One form reports the pick asynchronously through a Handler. The other blocks its thread
 * in a nested Looper loop until a listener throws DialogExitException, and leaves the answer in
 * the shared static selectedIndex.
 */
package app.print.progress;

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

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.view.WindowUtil;

import app.screen.ScreenUtil;
import app.util.KMApplication;
import app.util.MessageLog;

public class ChoiceDialog {
    
    /**
     * sel arrives as an item code and is turned into its list index; if no code equals it, it is
     * used as an index as given. A click sends what = 1 with arg1 holding the item's code, or its
     * index when there is no code for it.
     */
    public static void showSingleChoiceDialog(Context context, String title, String[] itemNames, final int[] itemCodes, int sel, final Handler handle) {
        
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context, R.style.RoundCornerDialog);
        alertBuilder.setTitle(title);

        if (itemCodes != null) {
            for (int i = 0; i < itemCodes.length; ++i) {
                if (itemCodes[i] == sel) {
                    sel = i;
                    break;
                }
            }
        }

        alertBuilder.setSingleChoiceItems(itemNames, sel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (handle != null) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = (itemCodes != null && which < itemCodes.length) ? itemCodes[which] : which;
                    handle.sendMessage(msg);
                }
                dialog.dismiss();
            }
        });
        Dialog alert = alertBuilder.create();
        alert.show();

        Window dialogWindow = alert.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // The window size is set after show(), from the ScreenUtil dimensions.
            lp.width = (int) (ScreenUtil.screenWidth * 0.8);
            lp.height = (int) (ScreenUtil.screenHeight * 0.6);
            dialogWindow.setAttributes(lp);
        }
    }

    public static void showSingleChoiceOnTop(String title, String[] itemNames, final int[] itemCodes, int sel, final Handler handle){
        showSingleChoiceDialog(WindowUtil.getTopActivity(), title, itemNames, itemCodes, sel, handle);
    }
    
    /**
     * Shared by all blocking calls, so only one blocking choice should be open at a time.
     */
    private static int selectedIndex;
    
    public static int showBlockingSingleChoiceRes(int titleID, String[] itemNames, final int[] itemCodes, int sel) {
        // The title comes from the current activity's resources, while the dialog itself opens on
        // the top activity.
        return showBlockingSingleChoice(KMApplication.getCurrentActivity().getResources().getString(titleID), itemNames, itemCodes, sel);
    }
    
    /**
     * Unlike showSingleChoiceDialog, sel here is a list index, not an item code. Blocks the
     * calling thread until an item is clicked, then returns its code or index, or -1 when cancelled.
     */
    public static int showBlockingSingleChoice(String title, String[] itemNames, final int[] itemCodes, int sel) {
        Activity activity = WindowUtil.getTopActivity();
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity, R.style.RoundCornerDialog);
        alertBuilder.setTitle(title);
        alertBuilder.setSingleChoiceItems(itemNames, sel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex = (itemCodes != null && which < itemCodes.length) ? itemCodes[which] : which;
                dialog.dismiss();
                throw new DialogExitException();
            }
        });
        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                throw new DialogExitException();
            }
        });
        // A cancel leaves -1, which callers take as no choice.
        selectedIndex = -1;

        // Creating the dialog and Looper.loop() need a looper on this thread, so one is prepared
        // only if missing.
        if (Looper.myLooper() == null)
            Looper.prepare();
        Dialog dialog = alertBuilder.create();
        
        Window dialogWindow = dialog .getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = (int) (ScreenUtil.screenWidth * 0.8);
            lp.height = (int) (ScreenUtil.screenHeight * 0.6);
            dialogWindow.setAttributes(lp);
        }

        // Either listener's exception unwinds out of Looper.loop() and is caught here, which is
        // the only way the nested loop ends.
        try {
            dialog.show();
            Looper.loop();
        } catch (DialogExitException e) {
            MessageLog.logPlain("EXIT SELECT");
        }
        
        return selectedIndex;
    }
    
}
