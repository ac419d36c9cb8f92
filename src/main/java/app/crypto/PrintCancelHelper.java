/*
 * Coordinates cancelling a print through static state. Any message sent to cancelHandler, but only
 * for the T20 model, sets cancelPending, writes the cancel command to the PrinterInstance, shows a
 * waiting dialog and schedules a 15-second fallback. Either cancelDone, called when the printer
 * reports CANCELED, or the timeout clears cancelPending and printing, whichever comes first. The
 * other then finds cancelPending false and does nothing.
 */
package app.crypto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.print.barcode.PrinterModel;
import app.print.progress.WaitingDialog;
import app.printer.bitmap.PrintCommands;
import app.printer.engine.PrinterInstance;
import app.util.Logger;
import app.util.ToastUtil;

@SuppressLint("HandlerLeak")
public class PrintCancelHelper {
	// context of the cancel progress dialog
	static Context appContext;
    public static boolean reconnecting = false;
    public static boolean printing = false;
    /**
     * Makes sure only the first of cancelDone or the timeout acts.
     */
    private static boolean cancelPending = false;
    public static Handler cancelHandler;

    /**
     * Called when the printer reports the cancel done: the forced cancel after 15 seconds is no
     * longer due, and the waiting dialog closes.
     */
    static void cancelDone() {
        if (!cancelPending) return;
        cancelPending = false;
        printing = false;
        WaitingDialog.dismissWaiting();
    }

    static {
        PrinterManager.PageRange pageRange = PrinterManager.PageRange.PAGEALL;
        // The no-argument Handler binds to the looper of the thread that runs this static
        // initializer, so the class must first be loaded on a thread that has one.
        cancelHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // The message content is ignored. For models other than T20, it returns before any
                // state changes.
                if (PrinterManager.getInstance().getPrinterStatus().getModel() != PrinterModel.T20) return;
                cancelPending = true;
                if(PrinterInstance.peekInstance() == null)return;
                byte[] cmd = PrintCommands.cancelCommand;
                Logger.logPlain("取消打印");
                PrinterInstance.peekInstance().writeBytes(cmd);
                appContext = PrinterManager.getInstance().activity;
                WaitingDialog.showWaitingWithCancel("请稍候，正在取消打印...",appContext,false,false,null);
                //等15秒，强制取消，允许继续操作
                new Handler().postDelayed(()-> {
                    if(!cancelPending) return;
                    Logger.logPlain("取消打印，15秒后");
                    cancelPending = false;
                    printing = false;
                    PrinterInstance.abort();
                    PrinterInstance.resume();
                    WaitingDialog.dismissWaiting();
                    ToastUtil.showText("超时取消");
                }, 15000);

            }
        };
    }
}
