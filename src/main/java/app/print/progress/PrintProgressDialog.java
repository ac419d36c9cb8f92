/*
 * Shows a print-progress dialog and drives a print job with two background threads. The producer
 * asks a PageProvider for each page of one copy and appends it to a shared page cache. The print
 * thread takes the cached page for currentPage and sends it to the connected printer. Printer
 * broadcasts for connection, status, property replies and progress steps arrive through a
 * registered receiver and update the state, the counters and the views. State changes and redraws
 * are posted to the handler, while showDialog builds the views, startPrint resets the counters and
 * starts the threads, and finishPrint or stopPrint end them.
 */
package app.print.progress;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmwidget.KMBarPercentView;

import app.bluetooth.printer.BasePrinter;
import app.crypto.PrinterManager;
import app.printer.tspl.PrintBitmap;
import app.printer.tspl.TsplCommands;
import app.print.barcode.ConnectionState;
import app.print.barcode.PrintState;
import app.print.barcode.PrintState2;
import app.print.barcode.PrintStep;
import app.print.barcode.PrinterModel;
import app.print.barcode.PrinterProperty;
import app.print.barcode.PrinterStatus2;
import app.screen.ScreenUtil;
import app.util.Logger;
import app.util.Stopwatch;
import app.util.StringUtils;
import app.util.ToastUtil;
import printer.bluetooth.PrinterDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印进度对话框
 */
public class PrintProgressDialog {

    /*
     * 辅助参数变量
     */
    private int sendIndex;              // 已准备的页号 0..pagesPerCopy
    /**
     * Set by startPrint and cleared by finishPrint and stopPrint; it is only reported through
     * isRunning.
     */
    private boolean running = false;    // 是否正在打印
    /**
     * Ends the producer loop; also set when a success event reports the last page.
     */
    private boolean stopRequested;      // 停止准备页面
    /**
     * Toggled by the next-page icon. When set, the layout-0 print loop sends even while idle, and
     * sendPage skips the printer and marks the page printed after one second.
     */
    private boolean nextPageMode = false; // 是否下张模式

    /*
     * 绑定变量
     */
    private int totalPages;     // 打印总页数,单份页数*份数
    private int pagesPerCopy;   // 单份页数
    private int copies;         // 份数
    private int layoutMode;     // 排版方式
    /**
     * In layout 0 this runs 1..totalPages. In other layouts the print thread resets it to 1 for
     * each copy, so there it runs 1..pagesPerCopy.
     */
    private int currentPage;    // 当前发送页号，超过totalPages时表示全部发送完成
    private int printedPage;    // 已打印页量，1..totalPage
    private boolean finished;   // 打印已结束
    /**
     * Volatile because the print thread reads it through isIdleState while the UI thread writes
     * it.
     */
    private volatile boolean paused; // 用户已暂停，直到用户恢复、取消或结束
    /**
     * True only in layout 0 (see initPrintState); then printing starts before all pages are
     * produced and the cache is capped and trimmed from its head.
     */
    private boolean preload;
    private PrintState state = PrintState.READY;
    private String statusMessage = "";
    /**
     * Written by the producer when it leaves its loop; the layout-0 print loop ends on a missing
     * page only once this is true.
     */
    private boolean sendDone;
    private Context context;

    /*
     * 界面
     */
    private Dialog dialog;                //对话框
    private TextView totalPageView;       //总页数
    private TextView copyView;            //份数
    private TextView pagesPerCopyView;    //单份页数
    private ImageView bitmapView; //图片
    private TextView cpclView;    //命令
    private TextView printedPageView; //已经打印
    private TextView sentStatusView;  //已经发送
    private TextView statusView;      //状态
    private TextView reasonView;      //状态原因
    private TextView batteryView;     //电池
    private TextView needSizeView;    //需要存储空间
    private TextView dataSizeView;    //已发送大小
    private TextView printerNameView; //打印机
    private KMBarPercentView sendBar;    //发送柱
    private KMBarPercentView printedBar; //打印柱

    private Button resumeButton;   //恢复
    private Button pauseButton;    //暂停
    private Button cancelButton;   //取消
    private Button completeButton; //完成
    private ImageView settingButton;
    private ImageView nextPageButton;

    private Thread printThread;
    private Thread sendThread;
    /**
     * Holds pages 0..pagesPerCopy-1 of one copy, shifted by cacheOffset; every copy reuses these
     * entries through getPageIndex. Guarded by the "LLLL" literal lock, which all three
     * synchronized blocks share because Java interns string literals.
     */
    private List<PrintBitmap> pageCache;
    private int copyIndex;
    /**
     * Number of entries dropped from the cache head by advancePage; a page index minus this offset
     * gives the list position.
     */
    private int cacheOffset;

    /**
     * Created on first use by getInstance; every caller shares this one dialog and job state.
     */
    private static PrintProgressDialog instance;
    /**
     * Static so that registerStatusReceiver can unregister the previous receiver before it
     * registers a new one.
     */
    private static BroadcastReceiver printerReceiver;

    /*
     * 控制
     */
    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = v.getId();
            if (i == R.id.title_mainicon||i==R.id.btn_cancel||i==R.id.btn_complete) {
                Logger.logPlain("当前页="+printedPage+","+totalPages);
                // When pages are still unconfirmed, stopPrint broadcasts a cancel and closes the
                // printer connection; otherwise finishPrint broadcasts a normal finish.
                if(printedPage<totalPages){
                    Logger.logPlain("尚有页面未完成打印，被人为取消");
                    stopPrint();
                }else{
                    finishPrint();
                }

                dismissDialog();
            } else if (i == R.id.btn_pause) {
                pausePrint();
            } else if (i == R.id.btn_resume) {
                if (state != PrintState.DISCONNECTED) {
                    // resumePrint overrides this value with the larger of it and the first page
                    // still in the cache.
                    setCurrentPage(printedPage + 1);
                    resumePrint();
                } else {
                    PrinterManager.broadcastPrinterSelect();
                }
            } else if (i == R.id.iv_setting) {
                PrinterManager.broadcastPrinterSelect();
            } else if (i == R.id.btnDatasize) {
                // Calls resume on the current printer connection object.
                PrinterManager.getPrinter().connection.resume();
            } else if (i == R.id.iv_nextpage) {
                nextPageMode=!nextPageMode;
            }

        }
    };

    /////////////////////////////////////////////////////////////
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 900: {
                    redrawInfo();
                } break;
                case 901: {
                    Logger.logPlain("##########################################页准备完成了");
                    redrawInfo();
                }break;
                case 999:
                // Sent with a two-second delay after the last page, so the completed state stays
                // visible briefly.
                dismissDialog();
                break;
                default:
                redrawInfo();
                break;
            }
        }
    };

    /**
     * The print threads send only when this is false. READY counts as idle, so after a trouble
     * clears (TROUBLE then READY) nothing is sent until the user resumes.
     */
    private boolean isIdleState() {
        // A user's pause holds at once, before the posted PAUSE state has been applied.
        return paused||(state==PrintState.PAUSE||state==PrintState.TROUBLE||state==PrintState.DISCONNECTED||state==PrintState.READY);
    }
    //是否已发送完全部页面
    private boolean isSendComplete() {
        return currentPage > totalPages;
    }
    private PrintBitmap getCachedPage(){
        return getCachedPage(currentPage);
    }
    /**
     * Returns null when no job has set up a cache, when the page's entry was already dropped
     * (index below cacheOffset), or when it has not been produced yet. Callers treat null as
     * "wait". In layout 0 with copies=2 and cacheOffset=1, page 5 gives index 2 and list position
     * 1.
     */
    private PrintBitmap getCachedPage(int page){
        synchronized ("LLLL") {
            if(pageCache==null){
                return null;
            }
            int pageIdx=getPageIndex(page)-cacheOffset;
            if(pageIdx < 0||pageIdx >= pageCache.size()){
                return null;
            }
            return pageCache.get(pageIdx);
        }
    }

    private void onConnectionChanged(PrinterDevice dev,ConnectionState state) {
        // Connected is ignored. Disconnected maps to DISCONNECTED, and any other non-connected
        // value maps to PRINTING with the state's name as the reason.
        if(state!=ConnectionState.Connected){
            setState(state==ConnectionState.Disconnected?PrintState.DISCONNECTED:PrintState.PRINTING,state.toString());
        }
    }
    private void onPrinterStatus(PrinterStatus2 status, Object obj) {
        if(status==null){
            return;
        }
        // While paused, printer status changes leave the state alone, but the status text below is
        // still refreshed.
        boolean needRedraw=(state!=PrintState.PAUSE);
        if(needRedraw){
            if(state==PrintState.PRINTING){
                // While printing, any status except P_IsReady or Fail moves the job to TROUBLE.
                // Once in TROUBLE, those two statuses return it to READY, not to PRINTING.
                if(status!=PrinterStatus2.P_IsReady&&status!=PrinterStatus2.Fail){
                    setState(PrintState.TROUBLE,status.toString());
                }
            }
            else if(state==PrintState.TROUBLE){
                if(status==PrinterStatus2.P_IsReady||status==PrinterStatus2.Fail){
                    setState(PrintState.READY,status.toString());
                }
            }
        }
        statusView.setText(status.toString());
    }
    private void onPrinterInfo(PrinterProperty name, Object obj) {
        switch (name) {
            case BATTERY:
                batteryView.setText(String.valueOf(obj));
                break;
            case TOTALBYTE:
                needSizeView.setText(String.valueOf(obj));
                break;
            case DATASIZE:
                dataSizeView.setText(String.valueOf(obj));
                break;
        }
    }

    /**
     * Shows the cached page for currentPage, or leaves the preview unchanged when that page is not
     * cached.
     */
    private void showCurrentPage() {
        PrintBitmap pd=getCachedPage();
        showPreview(pd);
    }
    /**
     * 快捷设置打印机状态
     * @param printerState
     * @param reason
     */
    private void setState(PrintState printerState, String reason) {
        // Posting to the handler means the state changes on the handler's thread, and callers on
        // the print thread see the new value only after the post runs.
        handler.post(() -> {
            // A job the user paused leaves PAUSE only when resumed (resumePrint clears paused) or ended.
            if (paused && printerState != PrintState.PAUSE && printerState != PrintState.COMPLETE) return;
            state=printerState;
            statusMessage=reason;
            updateStatusView();
        });
    }
    /**
     * A null page is ignored. The bitmap and the command rows are shown or hidden independently;
     * each row appears as one escaped text line.
     */
    private void showPreview(PrintBitmap pd) {
        if(pd==null){
            return;
        }
        if(pd.bitmap!=null){
            bitmapView.setVisibility(View.VISIBLE);
            bitmapView.setImageBitmap(pd.bitmap);
        }else{
            bitmapView.setVisibility(View.GONE);
        }
        List<byte[]> cmds = pd.rows;
        if (cmds == null || cmds.size() <= 0) {
            cpclView.setVisibility(View.GONE);
        } else {
            cpclView.setVisibility(View.VISIBLE);
            String txt = "";
            for (int i = 0; i < cmds.size(); i++) {
                txt += StringUtils.bytesToEscapedString(cmds.get(i)) + "\n";
            }
            cpclView.setText(txt);
        }
    }
    /**
     * Listens for four printer broadcasts. Each one carries an ordinal in "value", which enumAt
     * turns into an enum constant or into null when the ordinal is out of range.
     */
    private void registerStatusReceiver() {
            /*
            注册监听状态广播
             */
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brabevia.kmlib.kmhelper.printer.connection");
        filter.addAction("com.brabevia.kmlib.kmhelper.printer.status");
        filter.addAction("com.brabevia.kmlib.kmhelper.printer.respond");
        filter.addAction("com.brabevia.kmlib.kmhelper.printer.progress");
        unregisterStatusReceiver();
        printerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                Logger.logVerbose("打印进度", "接收广播:"+action);
                if("com.brabevia.kmlib.kmhelper.printer.connection".equals(action)) {
                    final PrinterDevice dev = intent.getParcelableExtra("dev");
                    // A missing or out-of-range ordinal gives null and the broadcast is dropped;
                    // for the default of 0 the first constant is used.
                    final ConnectionState state = enumAt(ConnectionState.values(), intent.getIntExtra("value", 0));
                    if (state == null) {
                        return;
                    }
                    onConnectionChanged(dev, state);
                }
                else if("com.brabevia.kmlib.kmhelper.printer.status".equals(action)) {
                    // A null status is passed on here; onPrinterStatus returns early for it.
                    final PrinterStatus2 state = enumAt(PrinterStatus2.values(), intent.getIntExtra("value", 0));
                    final String obj = intent.getStringExtra("obj");
                    onPrinterStatus(state, obj);
                }
                else if ("com.brabevia.kmlib.kmhelper.printer.respond".equals(action)) {
                    final PrinterProperty name = enumAt(PrinterProperty.values(), intent.getIntExtra("value", 0));
                    if (name == null) {
                        return;
                    }
                    final String obj = intent.getStringExtra("obj");
                    onPrinterInfo(name, obj);
                }else if ("com.brabevia.kmlib.kmhelper.printer.progress".equals(action)) {
                    final PrintStep step = enumAt(PrintStep.values(), intent.getIntExtra("value", 0));
                    final String obj = intent.getStringExtra("obj");
                    onPrintEvent(step, obj);
                }
            }
        };
        try {
            Logger.logPlain("#### register " +context.toString());
            // From Android 13 dynamic receivers must declare whether they are exported;
            // NOT_EXPORTED keeps other apps' broadcasts out. A receiver registered without a
            // Handler runs onReceive on the main thread, so the callbacks may touch views
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(printerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(printerReceiver,  filter);
            }
        } catch (Exception e) {
            // A registration failure is only logged, and the dialog then gets no printer updates.
            Logger.logPlain("####-"+e.getMessage());
        }
    }

    /**
     * Maps an ordinal to a constant, giving null for any index outside 0..length-1 instead of
     * throwing.
     */
    private static <T> T enumAt(T[] values, int idx) {
        return (idx >= 0 && idx < values.length) ? values[idx] : null;
    }

    private void unregisterStatusReceiver(){
        Logger.logPlain("#### unregister " +context.toString());
        try{
            // Unregistering a receiver that this context does not hold throws, for example on the
            // first call or after a failed registration; the exception is only logged.
            context.unregisterReceiver(printerReceiver);
        } catch (Exception e) {
            Logger.logPlain("####-"+e.getMessage());
        }
    }

    /**
     * The receiver is unregistered before the dialog goes away, and the dialog is nulled so the
     * next showDialog builds a new one.
     */
    private void dismissDialog() {
        if (dialog != null) {
            unregisterStatusReceiver();
            dialog.dismiss();
            dialog = null;
        }
    }
    /**
     * Sets the status texts and picks which buttons are shown. With pages remaining, READY, PAUSE
     * and DISCONNECTED offer resume and cancel, PRINTING offers only pause, and TROUBLE offers
     * cancel and a resume gated on the printer. Once printedPage reaches totalPages, every state
     * except PRINTING shows only the complete button.
     */
    private void updateStatusView() {
        Logger.logVerbose("打印进度", "********** showStatus" + state.toString()
                + "," + statusMessage);
        if (dialog == null)
            return;
        boolean canResume = true;
        // READY shows no reason text; every other state shows the last reason passed to setState
        // or set by redrawInfo.
        if (state == PrintState.READY) {
            statusView.setText(state.toString());
            reasonView.setText("");
        } else {
            statusView.setText(state.toString());
            reasonView.setText(statusMessage);
        }
        switch (state) {
            case READY:
                if (printedPage < totalPages) {
                    resumeButton.setEnabled(true);
                    pauseButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.VISIBLE);
                    completeButton.setVisibility(View.GONE);
                    return;
                }
                //no break;
            case COMPLETE:
                resumeButton.setEnabled(false);
                pauseButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                completeButton.setVisibility(View.VISIBLE);
                return;
            case DISCONNECTED:{
                if (printedPage < totalPages) {
                    cancelButton.setVisibility(View.VISIBLE);
                    // The break leads to the shared lines after the switch, which enable resume
                    // (canResume is still true) and hide pause and complete.
                    break;
                }
                resumeButton.setEnabled(false);
                pauseButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                completeButton.setVisibility(View.VISIBLE);
                return;
            }
            case PAUSE:
                if (printedPage < totalPages) {
                    resumeButton.setEnabled(true);
                    cancelButton.setVisibility(View.VISIBLE);
                    break;
                }
                resumeButton.setEnabled(false);
                pauseButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                completeButton.setVisibility(View.VISIBLE);
                return;
            case PRINTING:
                resumeButton.setEnabled(false);
                pauseButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                completeButton.setVisibility(View.GONE);
                return;
            case TROUBLE: {
                // Resume stays disabled in TROUBLE unless the printer reports P_IsReady or its
                // device error equals PrinterModel.T10.
                if (PrinterManager.getPrinter().getPrinterStatus() != PrinterStatus2.P_IsReady) {
                    canResume=false;
                }
                if(PrinterManager.getPrinter().getDeviceError()==PrinterModel.T10){
                    canResume=true;
                }
                if (printedPage < totalPages) {
                    resumeButton.setEnabled(canResume);
                    pauseButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.VISIBLE);
                    completeButton.setVisibility(View.GONE);
                    return;
                }
                resumeButton.setEnabled(false);
                pauseButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                completeButton.setVisibility(View.VISIBLE);
                return;
            }
            default:
                return;
        }
        resumeButton.setEnabled(canResume);
        pauseButton.setVisibility(View.GONE);
        completeButton.setVisibility(View.GONE);
    }

    /////////////////////////
    private void onPrintEvent(PrintStep p, Object obj) {
        if (p == null) {
            return;
        }
        switch (p) {
            case PrintPageFail: {
                if (reasonView != null) {
                    reasonView.setText(String.valueOf(obj));
                }
            }
            break;
            case PrintPageStart: {
            } break;
            case PrintPageSuccess: {
                int pno;
                try {
                    // The extra holds the printed page number; a missing extra counts as page 1,
                    // and a non-numeric one drops the event after logging.
                    pno=(obj==null)?1:Integer.parseInt(String.valueOf(obj));
                } catch (NumberFormatException e) {
                    Logger.logPlain("####-"+e.getMessage());
                    break;
                }
                // Computed from the current printedPage, so it reflects pages confirmed before
                // this event unless printedPage was already updated.
                int newCopies=getRemainingCopies();
                PrinterManager.getInstance().setCopies(newCopies);
                redrawInfo();
                PrinterManager.broadcastProgressRefresh();
                // Complete when the reported page reaches totalPages, or when the job is already
                // finished and the page has caught up with currentPage.
                if ((pno >= totalPages)||(finished&&pno>=currentPage)) {
                    Logger.logPlain("打印完成");
                    printedPageView.setText("打印完成");
                    printedBar.setProgress(currentPage);
                    setState(PrintState.COMPLETE, "打印已结束");
                    finished = true;
                    // Stops the producer; setting finished also ends both print loops at their
                    // next check.
                    stopRequested = true;
                    handler.sendEmptyMessageDelayed(999, 2000);
                }
            }
            break;
        }
    }
    /**
     * Called after a page was sent. In preload mode it recycles and drops the head entry once the
     * page just sent belongs to a later source page than the head. In layout 0 with copies=2 and
     * cacheOffset=0, sending page 3 (index 1) drops entry 0 and sets cacheOffset to 1. Page 4 then
     * maps to list position 0.
     */
    private void  advancePage(){
        synchronized ("LLLL") {
            if (preload && layoutMode==0 && pageCache != null && pageCache.size() > 0 && getPageIndex() > cacheOffset) {
                cacheOffset++;
                PrintBitmap pd = pageCache.get(0);
                if (pd.bitmap != null && !pd.bitmap.isRecycled())
                    pd.bitmap.recycle();
                pageCache.remove(0);
            }
            currentPage++;
        }
        Logger.logVerbose("打印进度", "增加当前页"+currentPage);
    }
    public void setCurrentPage(int page) {
        currentPage = page;
        Logger.logVerbose("打印进度", "设置当前页="+page);
    }
    /**
     * Uses the same completion rule as the success event: the job finishes and the dialog closes
     * two seconds later.
     */
    public void setPrintedPage(int page) {
        printedPage = page;
        if ((printedPage >= totalPages) || (finished && printedPage >= currentPage)) {
            finishPrint();
            handler.sendEmptyMessageDelayed(999, 2000);
        }
    }
    /*
     *******************************************************
     * 单例对象
     *******************************************************
     */
    public static PrintProgressDialog getInstance() {
        if (instance == null) {
            instance = new PrintProgressDialog();
        }
        return instance;
    }

    /*
     ******************************************************
     * 启动程序
     ******************************************************
     */
    public static void show(Activity act, boolean autoMode) {
        PrintProgressDialog.getInstance().showDialog(act, autoMode);
    }

    /*
     ********************************************************
     * 启动 - 这里拥有一个独立的发送线程（其采用生产者方式发送）和打印线程
     ********************************************************
     */

    public void startPrint(boolean preload, int layout, int perCopy, int copy,PageProvider provider) {
        running = true;
        finished = false;
        initPrintState(layout, perCopy,copy,preload);
        //生产者线程
        sendThread = new Thread(() -> {
            // Only one copy's pages are produced; each copy reuses them through getPageIndex.
            int pageLimit = perCopy;
            sendIndex = 0;
            while (!stopRequested) {
                try {
                    if (sendIndex < pageLimit) {
                        // this.preload is the field, which initPrintState forces to false outside
                        // layout 0, not the parameter. With preload, the producer waits in
                        // two-second steps while ten pages are cached.
                        if (this.preload && (pageCache.size() >= 10)) {
                            Stopwatch.sleep(2000);
                            continue;
                        } else {
                            if (provider != null) {
                                PrintBitmap pb = provider.getPage(sendIndex);
                                // A null page ends production early, and sendDone is then set with
                                // fewer pages than pagesPerCopy.
                                if (pb == null) {
                                    handler.sendEmptyMessage(901);
                                    break;
                                }
                                addPage(pb);
                                handler.sendEmptyMessage(900);
                                sendIndex++;
                            }else{
                                sendIndex++;
                            }
                        }
                    } else {
                        handler.sendEmptyMessage(901);
                        break;
                    }
                } catch (Exception e) {
                    // A failed page is retried at the same index, but each failure lowers the
                    // limit by one. With perCopy=3, one failure at index 1 and a later success
                    // produce only pages 0 and 1.
                    pageLimit--;
                    e.printStackTrace();
                }
            }
            sendDone = true;
            //非预发模式，则准备完后再打印
            if (!this.preload) {
                if (printThread != null) {
                    printThread.start();
                }
            }
        });

        //打印线程
        startPrintThread(false);
        //开始线程
        sendThread.start();
        if (this.preload) {
            printThread.start();
        }
    }
    /**
     * Builds the print thread for the current layout, and starts it only when run is true;
     * startPrint passes false and starts it later itself.
     */
    public void startPrintThread(boolean run) {
        if(layoutMode==0) {
            printThread = new Thread(() -> {
                PrintBitmap pd = null;
                int lastPageIdx=-1;
                currentPage = 1;
                setState(PrintState.PRINTING, "线程");
                copyIndex = 0;
                    while (!finished) {
                        try {
                            Logger.logPlain("** 在循环中：");
                            // After the last page was sent the loop idles in one-second steps
                            // until a completion path sets finished.
                            if(currentPage>totalPages) {
                                if(sendDone){
                                    Logger.logPlain("** 已无数据需要发送!");
                                }
                            }else{
                                // next-page mode sends even when paused or in trouble, because
                                // sendPage then skips the printer.
                                if(!isIdleState()||nextPageMode) {
                                    int pageIdx = getPageIndex();
                                    // A local copy number used only in the log line; it hides the
                                    // copyIndex field.
                                    int copyIndex = (currentPage-1) % copies;
                                    // The cached page is fetched again only when the page index
                                    // changes, so every copy of one source page reuses the same
                                    // object.
                                    if(pd==null||lastPageIdx!=pageIdx){
                                        pd = getCachedPage();
                                        if (pd == null) {
                                            // A missing page after production ended means no more
                                            // pages will come, so the thread exits.
                                            if(sendDone){
                                                Logger.logPlain("** 已无数据需要发送!!!");
                                                break;
                                            }
                                            Stopwatch.sleep(1000);
                                            continue;
                                        }
                                        lastPageIdx=pageIdx;
                                    }
                                    Logger.logPlain("送页:"+currentPage+"("+pageIdx+"/"+copyIndex+")");
                                    sendPage(pd,currentPage, totalPages);
                                    // Loops without sleeping; if sendPage returned without
                                    // advancing, the same page is tried again once the loop runs.
                                    continue;
                                }else{
                                    Logger.logPlain("** 处于暂停");
                                }
                            }
                            Stopwatch.sleep(1000);
                        }catch (Exception ee){
                            Logger.logPlain("打印线程：收到Exception:"+ee.getMessage());
                        }
                    }

                Logger.logPlain("打印线程已结束");
            });
        }
        else{
            printThread = new Thread(() -> {
                currentPage = 1;
                setState(PrintState.PRINTING, "线程");
                // 针对多份
                copyIndex = 0;
                // Each pass sends page currentPage of copy copyIndex; stopping after copies copies
                // does not set finished.
                while (!finished&&copyIndex<copies) {
                    try {
                        if(!isIdleState()) {
                            // When the in-copy counter passes pagesPerCopy it wraps to 1 and the
                            // next copy starts. The loop ends after copies copies.
                            if (currentPage > pagesPerCopy) {
                                copyIndex++;
                                currentPage = 1;
                                continue;
                            }
                            PrintBitmap pd = getCachedPage();
                            if (pd != null) {
                                // The page number reported across all copies: copyIndex=1,
                                // pagesPerCopy=3 and currentPage=2 give page 5.
                                sendPage(pd, copyIndex * pagesPerCopy + currentPage, totalPages);
                                continue;
                            }
                        }
                        Stopwatch.sleep(1000);
                    }catch (Exception e){
                        Logger.logPlain("打印线程：收到Exception:"+e.getMessage());
                        Stopwatch.sleep(1000);
                    }
                }
            });
        }
        if(run) {
            printThread.start();
        }
    }
    //读取指定页码的数据
    private PrintBitmap getPageData(int pageNumber){
        // Page numbers below 1, or a job with no pages per copy, give null without touching the
        // cache.
        if(pageNumber>=1&&pagesPerCopy!=0) {
            // Looked up like the page being sent, through getPageIndex and cacheOffset. In the
            // other layout, pagesPerCopy=3 and page 5 give index 1.
            PrintBitmap pd = getCachedPage(pageNumber);
            if (pd == null) {
                Logger.logPlain("获取图片："+pageNumber);
            }
            return pd;
        }
        return null;
    }
    /*
     *************************************************************
     * 基本绑定方法
     ************************************************************
     */
    public void redrawInfo() {
        Logger.logPlain("redrawInfow");
        // Returns at once when the dialog has not been built or was dismissed.
        if (dialog == null)
            return;
        sendBar.setMax(totalPages);
        sendBar.setProgress(currentPage);
        printedBar.setMax(totalPages);
        printedBar.setProgress(printedPage);
        printerNameView.setText(PrinterManager.getPrinter().getDeviceName());
        totalPageView.setText(String.valueOf(totalPages));
        copyView.setText(String.valueOf(copies));
        pagesPerCopyView.setText(String.valueOf(pagesPerCopy));
        String cachedmsg="";
        if(pageCache!=null){
            // Shows the position of the cache head (cacheOffset+1) and the number of pages still
            // cached.
            cachedmsg="队列["+(cacheOffset+1)+"/"+pageCache.size()+"],";
        }
        if (printedPage < totalPages) {
            cachedmsg+="正打印第" + (printedPage+1) + "页(余";
            // The copy in progress is not counted in the remainder; when none follows, the pages
            // left in this copy are shown. With totalPages 6, pagesPerCopy 3 and printedPage 4,
            // the remaining copies are ceil(2/3)-1=0, so 3-4%3=2 pages are shown.
            int remainCopies = getRemainingCopies() - 1;
            if (remainCopies > 0) {
                cachedmsg += remainCopies + "份";
            } else {
                if (pagesPerCopy > 1 && printedPage % pagesPerCopy != 0) {
                    cachedmsg += (pagesPerCopy - printedPage % pagesPerCopy) + "页";
                }
            }
            cachedmsg +=")";
            printedPageView.setText(cachedmsg);
            // Previews the next page to print, which can differ from the page being sent.
            PrintBitmap pd = getPageData(printedPage + 1);
            showPreview(pd);
        } else {
            cachedmsg="已完成打印第" + (printedPage) + "页";
            printedPageView.setText(cachedmsg);
        }
        String amsg="";
        if (sendIndex<pagesPerCopy) {
            amsg += "准备第" + (sendIndex + 0) + "页,";
        }else{
            amsg += "准备完毕,";
        }
        if (currentPage <= totalPages) {
            amsg += "发送第" + (currentPage + 0) + "页";
        }else{
            amsg += "发送完毕";
        }
        sentStatusView.setText(amsg);

        //打印信息
        PrinterManager pm = PrinterManager.getInstance();
        BasePrinter printer = pm.getConnectionType();
        // A missing printer or a lost connection is reported through setState. Otherwise only the
        // reason text is replaced and the status view redrawn, so the state itself is unchanged.
        if (printer == null) {
            setState(PrintState.DISCONNECTED, "未选打印机");
        }
        else{
            if (!pm.isConnected()) {
                setState(PrintState.DISCONNECTED, "未联接");
            } else {
                PrinterStatus2 erc = printer.getStatus();
                statusMessage = (erc == null) ? "未知" : erc.toString();
                updateStatusView();
            }
            batteryView.setText(String.valueOf(printer.getBattery()));
        }

    }

    /**
     * 设置打印参数
     */
    private void initPrintState( int layoutMode1, int pageNum, int copyNum,boolean preload1) {
        // Clears the stop, pause and done flags from any previous job before the new threads read
        // them.
        stopRequested = false;
        paused = false;
        sendDone = false;
        layoutMode = layoutMode1;
        preload = (layoutMode1==0)&&preload1;
        totalPages = pageNum * copyNum;
        pagesPerCopy = pageNum;
        copies = copyNum;
        currentPage = 1;
        copyIndex=0;
        printedPage = 0;
        // Each job gets a new cache and offset; the old list is dropped without recycling its
        // bitmaps.
        pageCache=new ArrayList<>();
        cacheOffset=0;
        Logger.logPlain("##: 开始构造, 共"+copies+"份，每份"+pagesPerCopy+"页，总"+totalPages+"页");
    }
    /**
     * 创建对话框界面
     */
    private void createDialog() {
        // Inflates the layout, wires every button and the title icon to clickListener, and builds
        // the dialog.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_printprogress, null);
        resumeButton = view.findViewById(R.id.btn_resume);
        pauseButton = view.findViewById(R.id.btn_pause);
        cancelButton = view.findViewById(R.id.btn_cancel);
        completeButton = view.findViewById(R.id.btn_complete);
        settingButton = view.findViewById(R.id.iv_setting);
        nextPageButton = view.findViewById(R.id.iv_nextpage);
        resumeButton.setOnClickListener(clickListener);
        pauseButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        completeButton.setOnClickListener(clickListener);
        settingButton.setOnClickListener(clickListener);
        nextPageButton.setOnClickListener(clickListener);
        view.findViewById(R.id.title_mainicon).setOnClickListener(clickListener);
        view.findViewById(R.id.btnDatasize).setOnClickListener(clickListener);
        TextView titleView = view.findViewById(R.id.title_mainname);
        totalPageView = view.findViewById(R.id.tv_totalpage);
        copyView = view.findViewById(R.id.tv_copy);
        pagesPerCopyView = view.findViewById(R.id.tv_mpage);
        bitmapView = view.findViewById(R.id.imageView);
        cpclView = view.findViewById(R.id.cpclView);
        cpclView.setMovementMethod(ScrollingMovementMethod.getInstance());
        printedPageView = view.findViewById(R.id.tv_ppage);
        sentStatusView = view.findViewById(R.id.tv_spage);
        statusView = view.findViewById(R.id.tv_status);
        reasonView = view.findViewById(R.id.tv_reason);
        batteryView = view.findViewById(R.id.tv_battery);
        needSizeView = view.findViewById(R.id.tv_needsize);
        dataSizeView = view.findViewById(R.id.tv_datasize);
        printerNameView = view.findViewById(R.id.tv_printer);
        sendBar = view.findViewById(R.id.pbsend);
        printedBar = view.findViewById(R.id.pbprinted);
        dialog = new Dialog(context, R.style.RoundCornerDialog);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        // Back cancels by hiding rather than dismissing, so the receiver stays registered. A
        // hidden dialog is not showing, so the next showDialog builds a new one, and
        // registerStatusReceiver then first unregisters the old receiver.
        dialog.setOnCancelListener(di -> dialog.hide());
        // Returning false leaves all key handling to the dialog's defaults.
        dialog.setOnKeyListener((di, keyCode, event) -> false);
    }
    /**
     * 显示对话框
     */
    public void showDialog(Activity context1, boolean run) {
        // The activity is kept as the context for inflating, registering and unregistering;
        // next-page mode starts off on every call.
        context = context1;
        nextPageMode=false;
        // A dialog that is still showing is reused, and only the context changes.
        if (dialog == null || !dialog.isShowing()) {
            createDialog();
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                dialogWindow.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                lp.x = 0;
                lp.y = 100;
                // Placed at the top, centred, 100 px down, four fifths of the screen wide and
                // slightly transparent.
                lp.width = ScreenUtil.screenWidth * 4 / 5;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.alpha = 0.89F;
                dialogWindow.setAttributes(lp);
            }
            registerStatusReceiver();
            dialog.setOnShowListener(dialog -> {
                redrawInfo();
            });
            dialog.setOnDismissListener(dialog -> {
                ToastUtil.showText("结束打印");
                // Resets the manager's copy count, which the success events overwrite while
                // printing.
                PrinterManager.getInstance().copies = 1;
            });
        }
        // With run false the dialog is prepared and the receiver registered, but nothing is shown.
        if (run) {
            dialog.show();
            showCurrentPage();
        }
    }
    public void pausePrint() {
        // The page being sent is finished and counted; the print loop then waits until the user
        // resumes or cancels. The printer link stays open.
        paused = true;
        setState(PrintState.PAUSE, "用户暂停");
        PrinterManager.broadcastProgress(PrintStep.PrintPause);
    }
    public boolean isPaused() {
        return paused;
    }
    public void resumePrint() {
        // Like the resume button, this rewinds to the first page not yet confirmed as printed, but
        // not before the oldest page still cached. The interrupt cuts the loop's one-second wait short.
        paused = false;
        // Needs a live job: finishPrint and stopPrint null printThread. With printedPage=2,
        // cacheOffset=1 and copies=3 this gives max(3, 4)=4, the first page whose source is still
        // cached.
        setCurrentPage(Math.max(printedPage + 1, cacheOffset * copies + 1));
        setState(PrintState.PRINTING, "用户恢复");
        printThread.interrupt();
    }

    private void clearPrinter() {
    }

    /**
     * Ends the job normally. COMPLETE is posted first, and it passes the pause guard in setState.
     * The finish is broadcast, both loops are stopped through their flags and interrupts, and the
     * cache is cleared. Unlike stopPrint, this keeps the printer connection open and does not
     * recycle the bitmaps.
     */
    public void finishPrint() {
        Logger.logPlain("finishPrint");
        setState(PrintState.COMPLETE, "用户请求");
        PrinterManager.broadcastProgress(PrintStep.PrintFinish);
        stopRequested = true;
        finished = true;
        if(sendThread!=null){
            if(printThread.isAlive()){
                sendThread.interrupt();
            }
            sendThread=null;
        }
        if (printThread != null) {
            if(printThread.isAlive()){
                printThread.interrupt();
            }
            printThread = null;
        }
        running = false;
        if (pageCache != null) pageCache.clear();   // no job was started here (a page printed by another path)
        Logger.logPlain("准备退出了");
    }

    /**
     * Cancels the job: it stops both loops like finishPrint, broadcasts a cancel, closes the
     * printer connection and recycles every cached bitmap before clearing the cache.
     */
    public void stopPrint() {
        Logger.logPlain("stopPrint");
        setState(PrintState.COMPLETE, "用户请求");
        PrinterManager.broadcastProgress(PrintStep.PrintCancel);
        stopRequested = true;
        finished = true;
        if(sendThread!=null){
            if(printThread.isAlive()){
                sendThread.interrupt();
            }
            sendThread=null;
        }
        if (printThread != null) {
            if(printThread.isAlive()){
                printThread.interrupt();
            }
            printThread = null;
        }
        BasePrinter printer=PrinterManager.getPrinter().connection;
        if(printer!=null) {
            if (printer.getPrintStatus() == PrintState2.Printing) {
                clearPrinter();
            }
            printer.close();
        }
        running = false;
        // Expects a cache created by startPrint.
        for (PrintBitmap bp : pageCache) {
            if (bp.bitmap != null&&!bp.bitmap.isRecycled()) {
                bp.bitmap.recycle();
            }
        }
        pageCache.clear();

    }
    public boolean isRunning() {
        return running;
    }

    /**
     * Called by the producer; it takes the lock shared with getCachedPage and advancePage, because
     * advancePage removes entries from the head.
     */
    public void addPage(PrintBitmap croppedBitmap) {
        synchronized ("LLLL") {
            pageCache.add(croppedBitmap);
        }
    }
    //获取剩余份数
    public int getRemainingCopies() {
        // Both layouts divide the remaining pages by pagesPerCopy: totalPages=6, pagesPerCopy=3,
        // printedPage=2 give ceil(4/3)=2. A zero divisor makes the float division Infinity, which
        // the cast turns into Integer.MAX_VALUE, or NaN, which becomes 0, when nothing remains.
        return (int)Math.ceil((totalPages-printedPage)*1.0F/pagesPerCopy);
    }
    private int getPageIndex(){
        return getPageIndex(currentPage);
    }
    /**
     * Maps a page number to its entry among the source pages. Layout 0 repeats each source page
     * copies times: with copies=3, pages 4..6 give index 1. Other layouts cycle through the pages
     * per copy: with pagesPerCopy=3, page 5 gives index 1. A zero divisor gives -1, which
     * getCachedPage rejects.
     */
    private int getPageIndex(int page){
        if (layoutMode==0) {
            if(copies==0){
                return -1;
            }
            return (page - 1) / copies;
        }
        if(pagesPerCopy==0){
            return -1;
        }
        return (page - 1) % pagesPerCopy;
    }
    /**
     * Sends one page and advances currentPage only when the send is accepted. A complete job, an
     * empty page, a missing connection or a printer that is not ready returns early without
     * advancing, and the page is tried again later.
     */
    private void sendPage(PrintBitmap pd,int pno,int totalpage) {
        boolean ok = true;
        String log="##发送第=" +pno+"/"+totalpage+"页";
        // pno is the page number across the whole job; the log splits it into a position within
        // one copy and a copy number.
        if(layoutMode==0) {
            log+=",第"+(((pno - 1)%pagesPerCopy)+ 1)+"页的第"+((pno - 1)/pagesPerCopy + 1)+"份";
        }else{
            log+=",第"+((pno - 1)/copies + 1)+"份的第"+(((pno - 1) % copies) + 1)+"页";
        }
        Logger.logPlain(log);
        handler.sendEmptyMessage(902);
        PrinterManager.broadcastProgress(PrintStep.PrintStart);
        // Past the last page nothing is sent and nothing advances.
        if(isSendComplete()){
            Logger.logPlain("##无再多页面需打印，打印线程結束"+totalPages);
            return;
        }
        Bitmap bmp = pd.bitmap;
        List<byte[]> cmds = pd.rows;
        if(bmp==null&&cmds==null){
            // A page with neither a bitmap nor rows pauses the job instead of being skipped.
            setState(PrintState.PAUSE,"当前页数据有问题");
            Logger.logPlain("##数据有问题，暂停");
            return;
        }else{
            setState(PrintState.PRINTING,"");
        }
        // The preview is posted because this runs on the print thread.
        handler.post(()->{showCurrentPage();});

        Logger.logPlain("#--04: 执行打印"+Stopwatch.elapsedSinceLastMark());
        Bundle b=PrinterManager.getInstance().buildPrintBundle(totalPages, 0, 0);
        // PAGE_IDX carries currentPage; in the other layouts that is the page within the current
        // copy.
        b.putInt("PAGE_IDX",currentPage);
        if (!pd.dirty) {
            b.putSerializable("CPCLCMDS", new ArrayList<>(cmds));
        }
        // Next-page mode never contacts the printer: it counts the page as printed after one
        // second and then advances.
        if(nextPageMode){
            Stopwatch.sleep(1000);
            setPrintedPage(currentPage);
        }else {
            Logger.logPlain("#-01: 检查打印机是否已联接"+Stopwatch.elapsedSinceLastMark());
            if (!PrinterManager.getPrinter().isConnected()) {
                setState(PrintState.DISCONNECTED, "打印机未联接");
                Logger.logPlain("##打印时，未联接，暂停");
                return;
            }
            //看打印机是否可用
            PrinterStatus2 status = PrinterStatus2.Other;
            status = PrinterManager.getPrinter().connection.getStatus();
            if (status == null) {
                status = PrinterStatus2.Other;
            }
            Logger.logPlain("#-02: 检查打印机是否可用="+status.toString()+ ","+Stopwatch.elapsedSinceLastMark());
            // For unknown or silent statuses, and for the T10 device error, a fuller status read
            // replaces the first one.
            if (status == PrinterStatus2.Other || status == PrinterStatus2.NoRespond||PrinterManager.getPrinter().getDeviceError()==PrinterModel.T10) {
                //尝试读状态信息
                status = PrinterManager.getPrinter().connection.getStatusInfo();
            }
            // Fail is accepted together with the ready and printing statuses.
            if (status == PrinterStatus2.P_IsReady
                    || status == PrinterStatus2.P_IsPrinting||status== PrinterStatus2.Fail) {
                Logger.logPlain("#-03: 已联接且就绪，则打印,模式="+pd.dirty+","+Stopwatch.elapsedSinceLastMark());
                // Dirty pages send their rows as one flattened byte array, and ok stays true. Other pages go through printBitmap, with the rows added to
                // the bundle.
                if (pd.dirty) {
                    byte[] cmd = TsplCommands.flattenBytes(pd.rows);
                    PrinterManager.getPrinter().connection.sendBytes(cmd);
                }else{
                    ok =PrinterManager.getPrinter().connection.printBitmap(bmp, b);
                }
            } else {
                // Any other status moves the job to TROUBLE. Since TROUBLE counts as idle, the
                // print loop then stops sending until the user resumes.
                this.setState(PrintState.TROUBLE,status.toString());
                Logger.logPlain("##打印时，未就绪，暂停");
                return;
            }
        }
        if (ok) {
            // Moves on to the next page, and in preload mode may drop the cache head.
            advancePage();
        } else {
            Logger.logPlain("####当前页打印未成功，暂停");
            // A rejected bitmap pauses the job; the same page is sent again after resume.
            this.setState(PrintState.PAUSE, "当前页打印失败");
        }
    }
}
