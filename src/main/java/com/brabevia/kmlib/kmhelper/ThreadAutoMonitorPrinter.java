/*
 * Background loop that keeps the printer connected while auto monitoring is enabled. A single
 * static instance is created and started by startThread, and the other static methods pause,
 * resume, wake or end it; each of them interrupts the thread. On each pass, if the synchronous
 * printer is not open, the loop tries to open it. It then sleeps for the online or offline delay,
 * chosen by the last open result.
 */
package com.brabevia.kmlib.kmhelper;

import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMTask;
import com.brabevia.kmlib.kmcommon.helper.PrintResult;

/**
 * 自动监视打印机状态
 */

public class ThreadAutoMonitorPrinter extends Thread {

    private static final String TAG = "监视";

    /**
     * Shared instance; null until the first start, and again after stopThread.
     */
    private static ThreadAutoMonitorPrinter thread;
    private boolean bTerminated = false;    // 退出线程
    private boolean bOnPause = false;       // 暂停线程
    private boolean m_sleepon = false;      // 是否处于休眠状态（目前未使用）

    /**
     * 启动线程
     */
    public static void startThread() {
        // Does nothing unless KMConfig.kmautomonitorPrinter is set; otherwise it turns kmkeepAuto
        // on.
        if (KMConfig.kmautomonitorPrinter) {
            KMConfig.kmkeepAuto = true;
            Thread.State stat = null;
            String su = "";
            if (thread == null) {
                thread = new ThreadAutoMonitorPrinter();
                stat = thread.getState();
                su = "首次";
            } else {
                stat = thread.getState();
                su = "重入:" + stat.toString();
            }

            // The thread is started only while it is NEW. An existing thread that has already
            // started gets resumeThread instead, which only clears the pause flag.
            if (stat == Thread.State.NEW) {
                Clog.V(TAG, su + "启动");
                try {
                    thread.start();
                } catch (IllegalThreadStateException e) {
                    Clog.V(TAG, "意外:" + e.getMessage());
                }
            } else {
                resumeThread();
            }
        }
    }

    /**
     * 停止线程
     */
    public static void stopThread() {
        if (thread != null) {
            // Sets the exit flag and interrupts the thread, then drops the reference so the next
            // startThread builds a new thread.
            thread.bTerminated = true;
            thread.interrupt();
            thread = null;      // 下次startThread新建线程
        }
    }

    /**
     * 挂起线程
     */
    public static void pauseThread() {
        if (thread != null) {
            Clog.V(TAG, "暂停联接检查");
            thread.bOnPause = true;
            thread.interrupt();
        }
    }

    /**
     * 激活线程（恢复）
     */
    public static void resumeThread() {
        if (thread != null) {
            Clog.V(TAG, "激活监视");
            thread.bOnPause = false;
            thread.interrupt();
        }
    }

    /**
     * 激活联接(通知)
     */
    public static void notifyThread() {
        if (thread != null) {
            Clog.V(TAG, "激活联接");
            // Turns kmkeepAuto back on and interrupts the thread, leaving the pause flag as it is.
            KMConfig.kmkeepAuto = true;
            thread.interrupt();
        }
    }

    /**
     * 线程执行
     */
    @Override
    public void run() {
        // ret keeps its value across passes, because a pass that finds the printer already open
        // makes no open attempt. Since it starts as null, a printer that is already open at start
        // makes the loop use the offline delay.
        PrintResult ret = null;
        int iCount = 0;
        Clog.V(TAG, "开始监视线程");
        long nexttime;
        while (!bTerminated) {
            try {
                if (KMConfig.kmkeepAuto && !bOnPause) {
                    // (monitor mode)监视模式，检查是否有断开连接。
                    if (!kmhelperGlobal.getPrintSync().isPrinterOpen()) {    // 检查是否连接
                        // Counts connection attempts over the thread's life; the count is used
                        // only in the log.
                        iCount++;
                        Clog.V(TAG, "【" + iCount + "】联接...");
                        ret = kmhelperGlobal.getPrintSync().openPrinter();    // 执行连接动作
                        Clog.V(TAG, ret.toString());
                    }
                }
                m_sleepon = true;
                if (ret == PrintResult.IsOK) {
                    nexttime = KMConfig.keepMonitorDelayOnline;
                } else {
                    nexttime = KMConfig.keepMonitorDelayOffline;
                }
                Clog.v("监视循环:" + bOnPause + "," + KMConfig.kmkeepAuto + "," + nexttime);
                KMTask.Sleep(nexttime);
                m_sleepon = false;
            } catch (Exception e) {
                Clog.V(TAG, "EE=" + e.getMessage());
            }
        }
        Clog.V(TAG, "关闭打印机监视");
    }

}
