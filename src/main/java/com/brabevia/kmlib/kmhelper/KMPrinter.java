/*
 * Runs label print jobs on a background thread and keeps the job state in static fields that the
 * rest of the library reads and writes. T20Printing starts a worker that drops any asynchronous
 * connection, checks that a printer is chosen, and opens the synchronous connection if needed. The
 * worker then checks the printer status, applies the label's settings on the first page, sends the
 * bitmap in bmpPrint with the copy count and page index, and reports progress through the
 * callback. showPrintingMessage shows or updates a waiting dialog with page/total text. That
 * dialog's cancel action goes to cancelHandler, which sends a cancel command and arms a 15-second
 * timeout.
 */
package com.brabevia.kmlib.kmhelper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.dialog.DialogPrintProgress;
import com.brabevia.kmlib.dialog.DialogWaiting;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrintResult;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;
import com.brabevia.kmlib.kmcommon.view.KMResource;
import com.brabevia.kmlib.kmprintAsync.CommandT20;
import com.brabevia.kmlib.kmprintAsync.IKMPrinterAsync;
import com.brabevia.kmlib.kmprintSync.PrinterInstance;
import com.brabevia.kmlib.kmprinter.IKMPrinterCallback;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ModelLabel;

import java.util.Locale;

/**
 * 执行打印任务
 */

public class KMPrinter {

    /**
     * Page range of the current job; it starts as all pages.
     */
    public static kmhelperGlobal.PAGERANGE curPageRange = kmhelperGlobal.PAGERANGE.PAGEALL;       // 打印范围：ALL
    public static int curPageNo;            // 打印起始页码
    public static boolean isPrinting = false;   // 完成打印任务标记：Yes=正在打印
    public static int t20PrintProgress = 0;     // T20打印进度
    public static boolean isCheckPrintState = false;
    /**
     * Cleared by ReceiverBluetooth when a T20 serial link drops while a printer instance exists.
     */
    public static boolean canPrinting = true;
    /**
     * Raised when the user cancels from the progress dialog. Because it is private, only this
     * class changes it, and only the 15-second timeout in cancelHandler lowers it again.
     */
    private static boolean iscanceling = false;

    /**
     * Page image to print. The worker sends whatever this holds when it reaches the send step, so
     * it must be filled in before then.
     */
    static Bitmap bmpPrint;

    /**
     * Context that cancelHandler shows its cancel-wait dialog with; set by setCallback.
     */
    static Context _context;
    private static IKMPrinterCallback mcallback;

    /**
     * T20打印机作业线程,打印整个标签任务
     *
     * @param pdev   打印机
     * @param lb     标签模板
     * @param totals 张数
     * @param index  页码
     */
    public static void T20Printing(final Context context,
                                   final PrinterDevice pdev,
                                   final ModelLabel lb,
                                   final int totals,
                                   final int index,
                                   final IKMPrinterCallback pcallback) {
        // Each call replaces currentPrintThread with a new worker. The early-return paths below
        // reset it to null, while the success path leaves it set.
        currentPrintThread = new Thread(new Runnable() {
            public void run() {
                // Raised before any of the checks below; within this class only the cancel timeout
                // lowers it again.
                isPrinting = true; //完成打印任务标记：正在打印
                // Any asynchronous connection is dropped first, so the synchronous printer path
                // below is the one that talks to the device.
                IKMPrinterAsync pBT = IKMPrinterAsync.Factory.getInstance();
                if (pBT != null) {
                    pBT.do_disconnect();
                }
                // The dialog and toast run on the UI thread because this code runs on the worker.
                // The cast requires the context passed in to be an Activity.
                if (pdev == null || pdev.getType() == PrinterType.NOPRINTER) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            DialogWaiting.Hide();
                            Toast.makeText(context, "未选择打印机！", Toast.LENGTH_SHORT).show();
                        }
                    });
                    currentPrintThread = null;
                    return;
                }

                // The printer is opened only when the global state says it is not connected. On
                // failure the result is logged and the job ends with no callback. After a
                // successful open, a status query refreshes the status read next.
                if (!kmhelperGlobal.getInstance().isConnected()) {
                    PrintResult ret = kmhelperGlobal.getPrintSync().openPrinter(pdev);
                    if (ret != PrintResult.IsOK) {
                        Clog.v("OpenPrinter=" + ret.toString());
                        currentPrintThread = null;
                        return;
                    }
                    kmhelperGlobal.getPrintSync().m_printer.QueryStatusSync();
                }

                // 判断打印机状态，不正确则通知用户。
                PrinterStatus ps = kmhelperGlobal.getPrintSync().m_printer.getPrinterStatus();
                // Printing goes on only when the status is OK or already printing. Any other
                // status goes to onPrinterStateChange and ends the worker.
                if (ps == PrinterStatus.IsOK || ps == PrinterStatus.KMIP_ISPRINTING) {
                    // Settings are sent only for page 1, so later pages reuse them. Density and
                    // speed are shifted down by one; for example, a label density of 3 is sent as
                    // 2.
                    if (index == 1) {
                        kmhelperGlobal.getPrintSync().m_printer.setPrintDensity(lb.PrintDensity - 1);
                        kmhelperGlobal.getPrintSync().m_printer.setPrintSpeed(lb.PrintSpeed - 1);
                        kmhelperGlobal.getPrintSync().m_printer.setPrintQulity(lb.PrintQuality);
                        kmhelperGlobal.getPrintSync().m_printer.setGapType(lb.PaperType);
                    }
                } else {
                    pcallback.onPrinterStateChange(pdev, ps, null);
                    currentPrintThread = null;
                    return;
                }
                // printSynchronous receives the copy count and page index under the keys
                // PRINT_COPIES and PAGE_IDX.
                Bundle data = new Bundle();
                data.putInt("PRINT_COPIES", totals);
                data.putInt("PAGE_IDX", index);
                kmhelperGlobal.getPrintSync().m_printer.printSynchronous(bmpPrint, data);
                Clog.v("打印指令已发送");
                // Reported once the command is sent, with value 1. The device comes from the
                // global state rather than from pdev.
                pcallback.onPrintProgress(kmhelperGlobal.getInstance().getDevice(), null, PrintProgress.RequestPrint, 1);
            }
        });
        currentPrintThread.start();
    }

    /**
     * Worker thread of the current label page; nulled on the worker's early exits and whenever
     * chkT20Stops returns true.
     */
    public static Thread currentPrintThread = null; // 每个标签页的作业线程

    /**
     * 监听用户停止操作
     */
    private static boolean chkT20Stops() {
        // Returns true at once when stop is set. While writing is paused, it re-checks the flags
        // without sleeping until either stop is set (true) or the pause clears. It then does the
        // same while iscanceling holds. It returns false only once neither pause nor cancel is in
        // effect.
        if (PrinterInstance.isstopwritedata) {
            currentPrintThread = null;
            return true;
        }
        do {
            if (PrinterInstance.ispausewritedata) {
                if (PrinterInstance.isstopwritedata) {
                    currentPrintThread = null;
                    return true;
                }
            } else
                break;
        } while (true);

        while (true) {
            if (iscanceling) {
                if (PrinterInstance.isstopwritedata) {
                    currentPrintThread = null;
                    return true;
                }
            } else
                break;
        }
        return false;
    }

    // 打印页范围显示
    public static void showPrintingMessage(final Context context, final int pidx, final kmhelperGlobal.PAGERANGE prange) {
        // Nothing is shown when the progress dialog's total page count is zero or less.
        int totals = DialogPrintProgress.getInstance().getTotalPage();
        int curPage = pidx;
        if (totals <= 0)
            return;
        // The message is built as prefix, page/total, suffix; for example, page 2 of 5 gives
        // prefix + "2/5" + suffix.
        final String dlgmesssage = String.format(Locale.CHINA, "%s%d/%d%s", KMResource.getString(R.string.printing_msg_1), curPage, totals, KMResource.getString(R.string.printing_msg_2));
        // 显示打印进度信息
        if (pidx == 1 || prange == kmhelperGlobal.PAGERANGE.PAGECUR) {
            ((Activity) context).runOnUiThread(new Runnable() {
                // The first page, or a current-page-only job, always opens a fresh dialog whose
                // cancel action goes to cancelHandler.
                public void run() {
                    DialogWaiting.Show(dlgmesssage, context, false, true, cancelHandler);
                }
            });
        } else {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    // Later pages only update the open dialog's text, or reopen the dialog if it
                    // has been closed.
                    if (DialogWaiting.dlg != null)
                        DialogWaiting.updateMessage(dlgmesssage);
                    else
                        DialogWaiting.Show(dlgmesssage, context, false, true, cancelHandler);
                }
            });
        }
    }

    /**
     * Acts only when the current device is a T20. iscanceling is raised before the instance check,
     * so it stays set even when there is no printer instance to send to.
     */
    private static Handler cancelHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (kmhelperGlobal.getInstance().getDevice().getType() == PrinterType.T20) {
                iscanceling = true;
                if (PrinterInstance.getInstance() == null)
                    return;

                // 取消打印任务指令
                byte[] btest = CommandT20.CMD_CANCEL_PRINT;
                // The cancel command bytes are written straight to the printer instance.
                PrinterInstance.getInstance().sendBytesData(btest);

                // 显示取消打印等待提示窗口，并在最长15秒后关闭，防止应用程序无响应。
                DialogWaiting.Show("请稍候，正在取消打印...", _context, false, false, null);
                // After 15000 ms, and only if the cancel is still pending, this resets both flags,
                // hides the dialog and shows a timeout toast. It also stops writing and then
                // resumes it, so a writer paused mid-job is released.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (iscanceling) {
                            Clog.v("取消打印，15秒后");
                            iscanceling = false;
                            isPrinting = false;
                            PrinterInstance.stopWrite();
                            PrinterInstance.resumeWrite();
                            DialogWaiting.Hide();
                            KMToast.show("超时取消");
                        }
                    }
                }, 15000);
            }
        }
    };

    /**
     * Stores the context for the cancel dialog and the print callback.
     */
    public static void setCallback(Context context, IKMPrinterCallback callback) {
        _context = context;
        mcallback = callback;
    }
}
