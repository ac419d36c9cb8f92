/*
 * Runs a queued multi-page label print job on a background thread and shows its progress in a
 * single shared dialog. Callers build the job in order: prepareStart, addBitmap for each page,
 * setCopyNum or prepareComplete, then Show and startPrint. doOnePagePrint sends pages one at a
 * time through the global printer sync object and advances m_pagecur after each page is sent.
 * Printer broadcasts, received while the dialog is registered, update the counters, status text
 * and buttons. State changes from the worker thread go through setStatus, which posts to m_handler
 * so views are only touched on the handler's thread.
 */
package com.brabevia.kmlib.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmcommon.bluetooth.PrinterBaseSync;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMTask;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrintUserInterfaceStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterRespond;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmcommon.view.KMResource;
import com.brabevia.kmlib.kmhelper.KMBroadcastReceiver;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;
import com.brabevia.kmlib.kmprintsdk.cpcl.PrtPage;
import com.brabevia.kmlib.kmwidget.KMBarPercentView;

import java.util.ArrayList;
import java.util.List;

public class DialogPrintProgress {

    /**
     * 203.2 dots per inch equals 8 dots per millimetre, since 203.2 / 25.4 = 8.
     */
    public static final float PrinterDPI = 203.2f;

    final static String Tag = "DPP";
    /**
     * The single instance used by the static helpers, created lazily by getInstance.
     */
    private static DialogPrintProgress minstance;
    /**
     * Static so a later registration can drop the receiver that an earlier Show registered.
     */
    private static BroadcastReceiver printerBroadcastReceiver;
    private static Context regContext; //注册广播所用的context
    /**
     * Written by the UI and read by the worker loop on every pass, so it is volatile; clearing it
     * stops the loop before the next page is sent.
     */
    private volatile boolean m_isPrinting = false; // 打印进行中
    /**
     * The loop compares itself against this field, so starting a new thread makes any older thread
     * stop after its current page.
     */
    private volatile Thread m_printThread; //当前发送线程
    /**
     * Holds the pages of one copy only; the copies are produced by taking page numbers modulo
     * m_pagenum.
     */
    private List<PrtPage> m_pagelist = new ArrayList<>(); //bitmap列表
    private int m_pagenum; //当前的1份页数
    private int m_pagecur; //当前打印页码
    /**
     * In this class it changes only through prepareStart and setSuccessPage, so the progress
     * display depends on callers reporting success.
     */
    private int m_pagesuccess; //打印成功的页码
    private int m_pagetotal; //总打印页码
    private int m_copy; //每个标签打印份数
    private int m_gencopy; //连续的标签份数
    private int m_gennum; //全部标签页的份数
    private Context m_context;
    private Dialog m_dlgProg;
    private TextView tv_title; //标题
    private TextView tv_totalpage;
    private TextView tv_copy;
    private TextView tv_mpage; //多页
    private TextView tv_curpage; //当前页
    private TextView tv_status; //当前状态
    private TextView cpclView;
    private ImageView imgView;
    private Button btn_resume;
    private Button btn_pause;
    private Button btn_cancel;
    private Button btn_complete;
    private TextView tv_reason;
    private TextView tv_battery;
    private TextView tv_progress;
    private TextView tv_needsize;
    private TextView tv_datasize;
    private TextView tv_printer; //打印机
    private ImageView iv_setting;
    private ImageView iv_nextpage;

    private KMBarPercentView m_progressbar;

    private PrintUserInterfaceStatus prStatus = PrintUserInterfaceStatus.READY;//打印状态
    private String m_reason = "";//原因
    /**
     * Shared by every button in the dialog, with the view id choosing the action.
     */
    View.OnClickListener onClicker = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.title_mainicon //返回
                    || id == R.id.btn_cancel //取消
                    || id == R.id.btn_complete) { //完成
                Clog.v("当前页=" + m_pagecur + "," + m_pagetotal);
                // Pages still remain to be sent, so a transfer that is in progress is cancelled
                // before the dialog closes.
                if (m_pagecur <= m_pagetotal) {
                    Clog.v("取消打印");
                    PrinterBaseSync pbs = kmhelperGlobal.getPrintSync().m_printer;
                    if (pbs != null && pbs.getPrinterConnStatus() == PrinterConnStatus.Printing)
                        pbs.CanelPrint();
                    Clog.v("通知主页结束打印");
                } else {
                    Clog.v("完成打印，自动结束");
                }
                setPrinting(false);
                kmhelperGlobal.sendBroadcastProgress(false);
                m_dlgProg.dismiss();
            } else if (id == R.id.btn_pause) { //暂停
                // Pause also cancels while the printer is only Connected, unlike pausePrint, which
                // cancels only while it is Printing.
                PrinterConnStatus pcs=kmhelperGlobal.getPrintSync().m_printer.getPrinterConnStatus();
                Clog.v("用户暂停：" + pcs.toString());
                if(pcs==PrinterConnStatus.Printing||pcs==PrinterConnStatus.Connected)
                    kmhelperGlobal.getPrintSync().m_printer.CanelPrint();
                setStatus(PrintUserInterfaceStatus.PAUSE, "用户请求");
                m_isPrinting = false;
                kmhelperGlobal.sendBroadcastProgress(false);
            } else if (id == R.id.btn_resume) { //恢复
                // Resuming starts again from the page after the last confirmed success, so any
                // page that was sent but not confirmed is sent again.
                setPageNo(m_pagesuccess + 1);
                doOnePagePrint();
            } else if (id == R.id.btnDatasize) { //查询缓存
                kmhelperGlobal.getPrintSync().m_printer.QueryDatasize();
            } else if (id == R.id.iv_setting) { //设置
                DialogPrinterSetting.show((Activity) m_context);
            } else if (id == R.id.iv_nextpage) { //忽略
                // Skips the current page: it is reported to the callback as a success, and
                // m_pagecur is advanced after its old value has been passed.
                Clog.v("111111111111111");
                kmhelperGlobal.sendBroadcastProgress();
                KMBroadcastReceiver.mKMPrinterCallback.onPrintProgress(null, null, PrintProgress.Success, m_pagecur++);
            }
        }
    };
    /**
     * Created with the no-argument Handler constructor, so it binds to the looper of the thread
     * that first calls getInstance; that must be a looper thread such as the main thread.
     */
    private Handler m_handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Any message id other than 999 triggers a full redraw; prepareComplete uses 100.
                default: {
                    redrawInfow();
                }
                break;
                // Sent with a delay of 2000 ms after the last page succeeds, so the finished
                // dialog stays visible briefly before it closes.
                case 999: {
                    Hide();
                    break;
                }
            }
        }
    };

    public static DialogPrintProgress getInstance() {
        if (minstance == null)
            minstance = new DialogPrintProgress();
        return minstance;
    }

    public static boolean isVisible() {
        // Goes through getInstance, so calling it creates the singleton if it does not exist yet.
        DialogPrintProgress dlg = getInstance();
        if (dlg.m_dlgProg != null && dlg.m_dlgProg.isShowing())
            return true;
        return false;
    }

    public static void setTitle(String title) {
        // Reads minstance directly, so calling this before any instance exists does nothing.
        DialogPrintProgress dlg = minstance;
        if (dlg != null && dlg.tv_title != null)
            dlg.tv_title.setText(title);
    }

    public static void show(Activity context, boolean showNow) {
        getInstance().Show(context, showNow);
    }



    public int getTotalPage() {
        return m_pagetotal;
    }

    public int getSuccessPage() {
        return m_pagesuccess;
    }

    public void setSuccessPage(int pnum) {
        m_pagesuccess = pnum;
    }

    public void setPrinting(boolean printing) {
        m_isPrinting = printing;
    }

    /**
     * Works out how many copies are still left to print. Example: with 3 pages, copy 2 and gencopy
     * 3, m_gennum is (3/3)*2 = 2, m_pagetotal is 6, and after 4 successes it returns ceil(2/2) =
     * 1. When m_gennum is 0 it divides by pages per copy, and when that is also 0 it returns the
     * raw page count.
     */
    public int getRemainCopy() {
        if (m_gennum != 0) {
            float fnum=(float)(m_pagetotal - m_pagesuccess)/m_gennum;
            return (int) Math.ceil(fnum);
        } else if (m_pagenum != 0) {
            float fnum=(float)(m_pagetotal - m_pagesuccess)/m_pagenum;
            return (int) Math.ceil(fnum);
        }
        return m_pagetotal - m_pagesuccess;
    }

    //------------------------------------------------------------------
    //打印前的准备
    public void prepareStart() {
        // A new list is created rather than cleared, so a worker still running keeps the pages it
        // already holds.
        m_pagelist = new ArrayList<>();
        setPageNo(1);
        m_pagetotal = 0;
        m_pagesuccess = 0;
        // Copy counts default to 1, so calling prepareComplete without setCopyNum gives one copy
        // of each page.
        m_copy = 1;
        m_gencopy=1;

    }

    //页面添加完成后，计算页数
    public void prepareComplete() {
        // Integer division: with 5 pages and gencopy 2, m_gennum is (5/2)*copy = 2*copy. A gencopy
        // of 0 makes the division throw ArithmeticException.
        m_pagenum = m_pagelist.size();//1份的页数
        m_pagetotal = m_pagenum*m_copy; //总页数=1份*份数
        m_gennum=(m_pagenum/m_gencopy)*m_copy;
        // Redraws only when a dialog exists; message 100 reaches the default branch of m_handler.
        if (m_dlgProg != null)
            m_handler.sendEmptyMessage(100);
    }

    //打印前的准备。设置份数后重新计算页数
    public void setCopyNum(int copy,int gencopy) {
        m_copy = copy;
        m_gencopy=gencopy;

        prepareComplete();
    }

    //打印前的准备。添加一页标签
    public void addBitmap(Bitmap bmp) {
        PrtPage page = new PrtPage();
        page.m_bmp = bmp;
        m_pagelist.add(page);
    }

    /**
     * Adds copy identical entries that share one bitmap, and each entry gets its own copy of the
     * command list. If copy is 0 or less, nothing is added.
     */
    public void addBitmap(Bitmap bmp,PrtPage cmdpage, int copy) {
        while (copy-- > 0) {
            PrtPage page = new PrtPage();
            page.m_bmp = bmp;
            if(cmdpage!=null&&cmdpage.m_cmds!=null)
                page.m_cmds.addAll(cmdpage.m_cmds);
            m_pagelist.add(page);
        }
    }

    public boolean isPrinting() {
        return m_isPrinting;
    }

    //正式开始打印
    public void startPrint() {
        Clog.v("####: 开始打印=" + m_gencopy + "份*"+m_gennum+ "=" + m_pagetotal);
        // Checks the total from the last prepareComplete or setCopyNum. If pages were added after
        // prepareStart without one of those calls, the total is still 0 and nothing prints.
        if (m_pagetotal > 0) {
            // Recomputed here so that pages added since the last count are included.
            prepareComplete();
            doOnePagePrint();
        } else {
            // Nothing to print: listeners are told that printing has ended.
            kmhelperGlobal.sendBroadcastProgress(false);
            setPrinting(false);
        }
    }

    //------------------------------------------------------------------
    //继续打印
    public void resumePrint() {
        setPageNo(m_pagesuccess + 1);//重新设置一下当前页码
        doOnePagePrint();
    }

    public void pausePrint() {
        setPrinting(false);
        // The transfer is cancelled only while the connection reports Printing.
        if(kmhelperGlobal.getPrintSync().m_printer.getPrinterConnStatus()==PrinterConnStatus.Printing)
            kmhelperGlobal.getPrintSync().m_printer.CanelPrint();
        setStatus(PrintUserInterfaceStatus.PAUSE, "用户请求");
        kmhelperGlobal.sendBroadcastProgress(false);
    }

    public void stopPrint() {
        setPrinting(false);
        if(kmhelperGlobal.getPrintSync().m_printer.getPrinterConnStatus()==PrinterConnStatus.Printing)
            kmhelperGlobal.getPrintSync().m_printer.CanelPrint();
        // Unlike pausePrint, this moves the interface to COMPLETE, which shows only the complete
        // button.
        setStatus(PrintUserInterfaceStatus.COMPLETE, "用户请求");
        kmhelperGlobal.sendBroadcastProgress(false);
    }

    //打印一页
    private void doOnePagePrint() {
        Clog.v("#--01: 打印一页" + KMTask.stepTask());
        // The copy and page figures in this log line divide by m_gennum and m_gencopy; the copy
        // figure falls back to 0 when m_gennum is 0.
        Clog.v("#####打印第=" + m_pagecur + "/" + m_pagetotal + "页，第" + (m_gennum == 0 ? 0 : m_pagecur / m_gennum) + "份的第" + (m_pagecur / m_gencopy) + "页");
        if (m_dlgProg != null) {
            String cap=m_pagecur > m_pagetotal ? "已送" : "正打印第" + m_pagecur + "页";
            tv_curpage.setText(cap);
            //设置进度
            m_progressbar.setProgress(m_pagecur);
        }

        setPrinting(true);
        kmhelperGlobal.sendBroadcastProgress(true);

        // The previous sender is captured so that the new thread can wait for it to finish.
        final Thread prevThread = m_printThread;
        m_printThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Joining keeps two threads from sending at once. If the wait is interrupted, the
                // new thread exits without sending anything.
                if (prevThread != null) {
                    try {
                        prevThread.join();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                while (m_isPrinting && m_printThread == Thread.currentThread()) {
                    // Pages run from 1 to m_pagetotal; going past the end stops the loop, and the
                    // status is left as it was.
                    if (m_pagecur > m_pagetotal) {
                        Clog.v("####結束打印" + m_pagetotal);
                        return;
                    }
                    Clog.v("####开始发送" + m_pagecur + "/" + m_pagetotal);
                    //--- 开始发送
                    setStatus(PrintUserInterfaceStatus.PRINTING, "");

                    //---- 发送当前页标签的图像数据
                    PrtPage page = getPrintPageFromBuffer(m_pagecur);
                    Bitmap bmp = page.m_bmp;
                    List cpclcmds=page.m_cmds;
                    // A page with neither an image nor commands pauses the job, and resuming will
                    // retry the same page.
                    if(bmp==null&&cpclcmds==null){
                        setStatus(PrintUserInterfaceStatus.PAUSE, "数据有问题");
                        Clog.v("####数据有问题，暂停");
                        return;
                    }
                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dispCurrBmp();
                        }
                    });

                    //---  先检查打印机是否可用
                    Clog.v("#--02: 先检查打印机是否可用" + KMTask.stepTask());
                    if (!kmhelperGlobal.getPrintSync().isPrinterOpen()) {
                        setStatus(PrintUserInterfaceStatus.PAUSE, "打印机未联接");
                        Clog.v("####打印机未联接，暂停");
                        return;
                    }
                    PrinterStatus pstatus=kmhelperGlobal.getPrintSync().m_printer.getPrinterStatus();
                    if(pstatus==null)
                        pstatus=PrinterStatus.Other;
                    //---- 判断是否正在打印
                    Clog.v("#--03: 检查打印机是否可打印" + KMTask.stepTask());
                    // A status of Other or NoRespond, or a T10 printer, leads to a synchronous
                    // status query before the send decision is made.
                    if (pstatus == PrinterStatus.Other || pstatus == PrinterStatus.NoRespond || kmhelperGlobal.getPrintSync().getPrinterType()== PrinterType.T10) {
                        //不能确定，先查一下
                        pstatus=kmhelperGlobal.getPrintSync().m_printer.QueryStatusSync();
                    }

                    // Only IsOK, KMIP_ISPRINTING and Fail allow the send; any other status pauses
                    // the job and shows that status as the reason.
                    if(pstatus!=PrinterStatus.IsOK&&pstatus!=PrinterStatus.KMIP_ISPRINTING&&pstatus!=PrinterStatus.Fail){
                        setStatus(PrintUserInterfaceStatus.PAUSE, pstatus.toString());
                        Clog.v("####打印机未就绪，暂停");
                        return;
                    }
                    //准备打印参数：总页数，当前页码，CPCL指令
                    Clog.v("#--04: 准备打印" + KMTask.stepTask());
                    // The print parameters carry the job total, the 1-based index of this page and
                    // its command list.
                    Bundle param = kmhelperGlobal.getInstance().getPrintParam(m_pagetotal, 0, 0);
                    param.putInt("PAGE_IDX", m_pagecur);
                    param.putStringArrayList("CPCLCMDS", (ArrayList) cpclcmds);
                    //---- 发送当前页
                    if (!kmhelperGlobal.getPrintSync().m_printer.printSynchronous(bmp, param)) {
                        Clog.v("####打印机有故障，暂停");
                        setStatus(PrintUserInterfaceStatus.READY, "打印有故障");
                        KMBroadcastReceiver.mKMPrinterCallback.onPrintProgress(null, null, PrintProgress.Failed, "打印有故障");
                        return;
                    }
                    // The page number advances only if this thread is still the current sender, so
                    // a thread that has been replaced cannot skip a page.
                    if (m_printThread == Thread.currentThread())
                        incPageNo();
                }
            }
        });
        m_printThread.start();
    }

    private void dispCurrBmp() {
        PrtPage page = getPrintPageFromBuffer(m_pagecur);
        if (page != null) {
            imgView.setImageBitmap(page.m_bmp);
            List cpclcmds=page.m_cmds;
            if(cpclcmds!=null&&cpclcmds.size()>0) {
                // Only the first command is shown, as hex text.
                cpclView.setText(KMString.bytesToHexStr((byte[]) cpclcmds.get(0)));
            }
        }
    }

    /**
     * Maps a 1-based job page number to a page of one copy. Example: with 3 pages, page 5 gives
     * index (5-1)%3 = 1, the second page. Page numbers below 1, or an empty copy, return null.
     */
    private PrtPage getPrintPageFromBuffer(int pageIdx) {
        if (pageIdx >= 1 && m_pagenum != 0)
            return m_pagelist.get((pageIdx - 1) % m_pagenum);
        return null;
    }

    //---------------------------------------------------------------------------------------------------
    //显示窗体
    public void Show(Activity context, boolean showNow) {
        m_context = context;
        // A dialog that is already showing is reused. Otherwise a new one is built, and the
        // receiver is registered again.
        if (m_dlgProg == null || !m_dlgProg.isShowing()) {
            initView();
            //设置新的窗口大小
            Window dialogWindow = m_dlgProg.getWindow();
            if (dialogWindow != null) {
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
                // The window is centred horizontally, 100 pixels from the top, four fifths of the
                // screen wide, and partly transparent.
                lp.x = 0; // 新位置X坐标
                lp.y = 100; // 新位置Y坐标
                lp.width = UnitConvert.mScreenWidth * 4 / 5; // 宽度
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
                lp.alpha = 0.89f; // 透明度
                dialogWindow.setAttributes(lp);
            }
            // The receiver is registered only together with building a new dialog, so there is one
            // registration per dialog instance.
            registerBroadcastReceiver();
            m_dlgProg.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    redrawInfow();
                }
            });
            m_dlgProg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        }
        if (showNow) {
            m_dlgProg.show();
            // Shows the current page at once, before any broadcast arrives.
            dispCurrBmp();
        }
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(m_context);
        View layout = inflater.inflate(R.layout.dialog_printprogress, null);

        btn_resume = (Button) layout.findViewById(R.id.btn_resume);
        btn_pause = (Button) layout.findViewById(R.id.btn_pause);
        btn_cancel = (Button) layout.findViewById(R.id.btn_cancel);
        btn_complete = (Button) layout.findViewById(R.id.btn_complete);
        iv_setting= (ImageView) layout.findViewById(R.id.iv_setting);
        iv_nextpage= (ImageView) layout.findViewById(R.id.iv_nextpage);
        btn_resume.setOnClickListener(onClicker);
        btn_pause.setOnClickListener(onClicker);
        btn_cancel.setOnClickListener(onClicker);
        btn_complete.setOnClickListener(onClicker);
        iv_setting.setOnClickListener(onClicker);
        iv_nextpage.setOnClickListener(onClicker);
        layout.findViewById(R.id.title_mainicon).setOnClickListener(onClicker);
        layout.findViewById(R.id.btnDatasize).setOnClickListener(onClicker);

        tv_title=(TextView) layout.findViewById(R.id.title_mainname);
        tv_totalpage = (TextView) layout.findViewById(R.id.tv_totalpage);
        tv_copy= (TextView) layout.findViewById(R.id.tv_copy);
        tv_mpage= (TextView) layout.findViewById(R.id.tv_mpage);
        imgView = (ImageView) layout.findViewById(R.id.imageView);
        cpclView= (TextView) layout.findViewById(R.id.cpclView);
        tv_curpage = (TextView) layout.findViewById(R.id.tv_curpage);
        tv_status = (TextView) layout.findViewById(R.id.tv_status);
        tv_reason = (TextView) layout.findViewById(R.id.tv_reason);
        tv_battery= (TextView) layout.findViewById(R.id.tv_battery);
        tv_progress= (TextView) layout.findViewById(R.id.tv_progress);
        tv_needsize= (TextView) layout.findViewById(R.id.tv_needsize);
        tv_datasize= (TextView) layout.findViewById(R.id.tv_datasize);
        tv_printer= (TextView) layout.findViewById(R.id.tv_printer);

        m_progressbar = (KMBarPercentView) layout.findViewById(R.id.progressBar);
        m_progressbar.setGradient(true);

        m_dlgProg = new Dialog(m_context, R.style.RoundCornerDialog);
        m_dlgProg.setContentView(layout);
        m_dlgProg.setCancelable(true);
        m_dlgProg.setCanceledOnTouchOutside(false); //点击外部空间不响应
        // Back and cancel only hide the dialog, so it can be shown again with all its state and
        // its receiver kept.
        m_dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                m_dlgProg.hide(); //隐藏
            }
        });
        m_dlgProg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Returning false leaves every key to the dialog's normal handling.
                return false;
            }
        });
    }


    //显示
    public void redrawInfow() {
        // The bar is scaled to the job total and filled to the confirmed pages. While sending,
        // doOnePagePrint moves it to m_pagecur instead.
        m_progressbar.setMax(m_pagetotal);
        m_progressbar.setProgress(m_pagesuccess);
        tv_printer.setText(kmhelperGlobal.getPrintSync().getPrinter().getName());
        tv_totalpage.setText(String.valueOf(m_pagetotal));
        tv_copy.setText(String.valueOf(m_copy));
        tv_mpage.setText(String.valueOf(m_pagenum));

        if (m_pagesuccess < m_pagetotal) {
            tv_curpage.setText("正打印第" + (m_pagesuccess+1) + "页");
            // Shows the next unconfirmed page, which assumes the copy holds at least one page
            // whenever successes are below the total.
            PrtPage page = getPrintPageFromBuffer(m_pagesuccess+1);
            Bitmap bmp=page.m_bmp;
            List cpclcmds=page.m_cmds;
            if(bmp!=null)
                imgView.setImageBitmap(bmp);
            if(cpclcmds!=null&&cpclcmds.size()>0) {
                cpclView.setText(KMString.bytesToHexStr((byte[]) cpclcmds.get(0)));
            }else{
                cpclView.setText("无CPCL指令");
            }
        } else {
            tv_curpage.setText("已完成打印第" + String.valueOf(m_pagesuccess) + "页");
        }
        int remainCopy=getRemainCopy();
        String prog;
        // Example with 3 pages per copy, 6 in total and 4 printed (copy 2, gencopy 1): the
        // remainder is 1 copy, and 4%3 = 1 adds 3-1 = 2 pages, giving a remainder of 1 copy and 2
        // pages.
        prog = "已打印" + m_pagesuccess+"页"  + "(余" +remainCopy + "份";
        if (m_pagenum > 1 && (m_pagesuccess % m_pagenum != 0)) {
            prog += (m_pagenum - m_pagesuccess % m_pagenum) + "页";
        }
        prog+=")";

        // The count of sent pages is shown only while pages are still left to send.
        if (m_pagecur <= m_pagetotal)
            prog += ",已送数据" + m_pagecur+"页";

        tv_progress.setText(prog);

        kmhelperGlobal myPrinterCtrl = kmhelperGlobal.getInstance();
        PrinterBaseSync printer=myPrinterCtrl.getPrinter();
        // Without a printer, or with a lost connection, the state is forced to PAUSE; when
        // connected, only the reason is refreshed and the state is kept.
        if(printer==null){
            prStatus=PrintUserInterfaceStatus.PAUSE;
            m_reason="未联接";
        }else {
            if (!myPrinterCtrl.isConnected()) {
                prStatus = PrintUserInterfaceStatus.PAUSE;
                m_reason = "已断开";
            } else {
                PrinterStatus sta=printer.getPrinterStatus();
                m_reason = sta == null ? "未知" : sta.toString();
            }
            tv_battery.setText(String.valueOf(printer.getBattery()));
        }
        showStatus();
    }

    private void Hide() {
        if (m_dlgProg != null) {
            // Hide is the path that unregisters the receiver; dialogs closed from the buttons are
            // only dismissed.
            unregisterBroadcastReceiver();
            m_dlgProg.dismiss();
            m_dlgProg = null;
        }
    }

    //连接状态变化
    private void onSetConnStatus(PrinterDevice dev, PrinterConnStatus value) {
        if (value == null)
            return;
        // Only Disconnected pauses the job; every other connection state is ignored here.
        switch (value) {
            case Disconnected:
                setStatus(PrintUserInterfaceStatus.PAUSE, value.toString());
                break;
            default:
                break;
        }
    }

    //状态改变
    private void onSetStatus(PrinterStatus value, Object obj) {
        if (value == null)
            return;
        // IsOK and Fail both count as ready, which matches the statuses the worker accepts before
        // sending.
        if (value == PrinterStatus.IsOK ||value == PrinterStatus.Fail )
            setStatus(PrintUserInterfaceStatus.READY, value.toString());
        else {
            setStatus(PrintUserInterfaceStatus.PAUSE, value.toString());
        }
        // This raw status text stays only until the posted setStatus runs showStatus, which writes
        // the interface state over it.
        tv_status.setText(value.toString());
    }

    //命令返回
    private void onSetRespond(PrinterRespond value, Object obj) {
        // Each response fills its own counter field. The receiver checks for null first, because a
        // switch on null throws.
        switch (value) {
            case BATTERY:
                tv_battery.setText(String.valueOf(obj));
                break;
            case DATASIZE:
                tv_datasize.setText(String.valueOf(obj));
                break;
            case TOTALBYTE:
                //总共需要发送到字节数
                tv_needsize.setText(String.valueOf(obj));
                break;
        }
    }

    //打印过程
    private void onSetProgress(PrintProgress value, Object obj) {
        if (value == null)
            return;
        switch (value) {
            case StartCopy: //显示正在打印
                if (tv_curpage != null) {
                    // The extra arrives as text and is parsed as an integer; text that is not a
                    // number throws NumberFormatException.
                    int copy = Integer.parseInt(String.valueOf(obj));
                    tv_curpage.setText(KMResource.getString(R.string.print_printingpage, copy));
                }
                break;
            case Success: {  //一共打印的页数
                int copy = 1;
                // The extra is read as the number of pages printed so far; when it is missing, it
                // counts as 1.
                if (obj != null)
                    copy = Integer.parseInt(String.valueOf(obj));
                int remainCopy = getRemainCopy();//剩余的份数
                // The remaining copies are passed to the global helper before the display is
                // redrawn.
                kmhelperGlobal.getInstance().setCopy(remainCopy);
                redrawInfow();

                //发送广播（每打印完一页）
                kmhelperGlobal.sendBroadcastProgress();

                //如果打印完成……
                if (copy >= m_pagetotal) {
                    Clog.v("打印完成");
                    tv_curpage.setText("打印完成");
                    m_progressbar.setProgress(m_pagetotal);
                    setStatus(PrintUserInterfaceStatus.COMPLETE, "打印已结束");
                    m_handler.sendEmptyMessageDelayed(999, 2000);
                }
            }
            break;
            case Failed:
                if (tv_reason != null) {
                    tv_reason.setText(obj.toString());
                }
                break;
        }
    }

    //------------------------------------------------------------------
    //接收到广播. 需要处理连接状态，电池显示等广播
    private void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brabevia.kmlib.kmhelper.printer.connection");
        intentFilter.addAction("com.brabevia.kmlib.kmhelper.printer.status");
        intentFilter.addAction("com.brabevia.kmlib.kmhelper.printer.respond");
        // The progress action name is spelt with three s's, and the matching test in onReceive
        // uses the same spelling.
        intentFilter.addAction("com.brabevia.kmlib.kmhelper.printer.progresss");
        // Any earlier receiver is dropped first, from the context that registered it, so two
        // registrations never run at once. The exception from unregistering a receiver that is
        // not registered is swallowed.
        try {
            regContext.unregisterReceiver(printerBroadcastReceiver);
        } catch (Exception e) {
        }
        printerBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The receiver has no handler argument, so onReceive runs on the main thread and
                // can call the view-updating handlers directly.
                Clog.V(Tag, "接收广播:" + action.toString());

                if ("com.brabevia.kmlib.kmhelper.printer.connection".equals(action)) {
                    PrinterDevice dev = intent.getParcelableExtra("dev");
                    // The int extra is an index into the enum; when the extra is missing it
                    // defaults to 0, the first constant, and out-of-range values become null.
                    int status = intent.getIntExtra("value", 0);
                    PrinterConnStatus cnn = valueAt(PrinterConnStatus.values(), status);
                    onSetConnStatus(dev, cnn);
                } else if ("com.brabevia.kmlib.kmhelper.printer.status".equals(action)) {
                    int status = intent.getIntExtra("value", 0);
                    PrinterStatus sta = valueAt(PrinterStatus.values(), status);
                    String content = intent.getStringExtra("obj");
                    onSetStatus(sta, content);
                } else if ("com.brabevia.kmlib.kmhelper.printer.respond".equals(action)) {
                    int status = intent.getIntExtra("value", 0);
                    PrinterRespond res = valueAt(PrinterRespond.values(), status);
                    String content = intent.getStringExtra("obj");
                    if (res != null)
                        onSetRespond(res, content);
                } else if ("com.brabevia.kmlib.kmhelper.printer.progresss".equals(action)) {
                    int status = intent.getIntExtra("value", 0);
                    PrintProgress pp = valueAt(PrintProgress.values(), status);
                    String content = intent.getStringExtra("obj");
                    onSetProgress(pp, content);
                }

            }
        };
        try {
            // regContext is updated only if registration succeeds, so the next Show unregisters
            // from the context that actually holds the receiver.
            m_context.registerReceiver(printerBroadcastReceiver, intentFilter);
            regContext = m_context;
        } catch (Exception e) {
        }
    }

    private void unregisterBroadcastReceiver() {
        m_context.unregisterReceiver(printerBroadcastReceiver);
    }

    private static <T> T valueAt(T[] values, int index) {
        // Turns any index outside the array into null instead of an
        // ArrayIndexOutOfBoundsException.
        if (index < 0 || index >= values.length)
            return null;
        return values[index];
    }

    private void setStatus(final PrintUserInterfaceStatus state, final String reason) {
        Clog.V("A", "SetStatus," + state + "," + reason);
        // Posting allows the worker thread to call this. The state and reason are written, and the
        // buttons redrawn, on the handler's thread, in the order the calls were made.
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                prStatus = state;
                m_reason = reason;
                showStatus();
            }
        });

    }

    public PrintUserInterfaceStatus getStatus() {
        return prStatus;
    }

    private void showStatus() {
        Clog.V("A", "********** showStatus" + prStatus.toString() + "," + m_reason);
        // Does nothing once the dialog has been hidden and released, although the state set by
        // setStatus is still kept.
        if (m_dlgProg == null)
            return;
        // In READY the reason text is cleared, so a failure reason from setStatus is logged but
        // not shown.
        if (prStatus == PrintUserInterfaceStatus.READY) {
            tv_status.setText(prStatus.toString());
            tv_reason.setText("");
        } else {
            tv_status.setText(prStatus.toString());
            tv_reason.setText(m_reason);
        }

        switch (prStatus) {
            case READY:
                // When every page is confirmed, only the complete button is offered. Otherwise
                // resume and cancel are offered.
                if (m_pagesuccess >= m_pagetotal) {
                    btn_resume.setEnabled(false);
                    btn_pause.setVisibility(View.GONE);
                    btn_cancel.setVisibility(View.GONE);
                    btn_complete.setVisibility(View.VISIBLE);
                } else {
                    btn_resume.setEnabled(true);
                    btn_pause.setVisibility(View.GONE);
                    btn_cancel.setVisibility(View.VISIBLE);
                    btn_complete.setVisibility(View.GONE);
                }
                break;
            case COMPLETE: //结束
                btn_resume.setEnabled(false);
                btn_pause.setVisibility(View.GONE);
                btn_cancel.setVisibility(View.GONE);
                btn_complete.setVisibility(View.VISIBLE);
                break;
            case PAUSE: //暂停
                // Resume is enabled only when the last known printer status is IsOK.
                boolean resume = kmhelperGlobal.getPrintSync().getPrinterStatus() == PrinterStatus.IsOK;
                //T10总是可以恢复
                if (kmhelperGlobal.getPrintSync().getPrinterType() == PrinterType.T10)
                    resume = true;

                if (m_pagesuccess >= m_pagetotal) {
                    btn_complete.setVisibility(View.VISIBLE);
                    btn_resume.setEnabled(false);
                    btn_pause.setVisibility(View.GONE);
                    btn_cancel.setVisibility(View.GONE);
                } else {
                    btn_resume.setEnabled(resume);
                    btn_cancel.setVisibility(View.VISIBLE);
                    btn_pause.setVisibility(View.GONE);
                    btn_complete.setVisibility(View.GONE);
                }
                break;
            // During sending, only pause is offered; resume stays visible but disabled.
            case PRINTING: //正在打印
                btn_resume.setEnabled(false);
                btn_pause.setVisibility(View.VISIBLE);
                btn_cancel.setVisibility(View.GONE);
                btn_complete.setVisibility(View.GONE);

                break;
        }
    }

    //--------------------------------------------------------------------

    public void setPageNo(int pageno) {
        Clog.v("设置当前页=" + pageno);
        m_pagecur = pageno;
    }

    public void incPageNo() {
        // Called by the worker thread after each page is sent.
        m_pagecur++;
        Clog.v("增加当前页" + m_pagecur);
    }

    public int getPageNo() {
        return m_pagecur;
    }

    /**
     * prepareComplete overwrites this value, so it only lasts until the page count is next
     * recomputed.
     */
    public void setTotalPrintPageNum(int total) {
        m_pagetotal = total;
    }
}
