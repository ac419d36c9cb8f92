/*
 * Runs one background thread that keeps trying to reconnect the current printer while checking is
 * on, not paused and the app is in the foreground. The static methods all act on one shared
 * instance: they set its flags and interrupt it so the loop reads the new values right away. Until
 * startMonitor creates the instance, every other static method does nothing. stopMonitor ends the
 * loop, and the next startMonitor builds a new thread because a finished Thread cannot be started
 * twice.
 */
package com.brabevia.kmeditor.data;

import com.brabevia.kmeditor.AppConfig;

import app.crypto.PrinterManager;
import app.print.barcode.PrinterModel;
import app.print.barcode.PrinterStatus;
import app.printer.engine.PrintEngineImpl;
import app.util.Logger;
import app.util.Stopwatch;

/**
 * 打印机连接监视线程
 */
public class PrinterMonitor extends Thread {
    private static final Logger logger = Logger.getLogger("监视");
    /**
     * Set by stopMonitor; once true, run leaves its loop and startMonitor replaces this instance
     * instead of reusing it.
     */
    private boolean stopRequested = false;
    /**
     * paused and inBackground are written by the static methods on caller threads and read by run
     * on every pass; either one being true skips the reconnect attempt, but the loop keeps
     * sleeping and waking.
     */
    private boolean paused = false;
    private boolean inBackground = false;

    private static PrinterMonitor instance;

    /**
     * 程序进入后台，可以暂停检查打印机
     */
    public static void enterBackground() {
        if (instance != null) {
            logger.error("转后台，暂停检查");
            instance.inBackground = true;
            // interrupt() breaks into the current delay in run; its catch-all handler logs it, and
            // the next pass sees the new flag.
            instance.interrupt();
        }
    }

    /**
     * 程序回到前台，恢复检查打印机
     */
    public static void enterForeground() {
        if (instance != null) {
            logger.error("回前台，激活监视");
            instance.inBackground = false;
            instance.interrupt();
        }
    }

    /**
     * 激活状态
     */
    public static void activate() {
        if (instance != null) {
            logger.error("激活监视");
            // Only turns on the shared config flag; it does not clear paused or inBackground, so a
            // paused monitor stays idle.
            AppConfig.cacheEnabled = true;
            instance.interrupt();
        }
    }

    /**
     * 暂停状态
     */
    public static void pauseCheck() {
        if (instance != null) {
            logger.error("暂停检查");
            instance.paused = true;
            instance.interrupt();
        }
    }

    /**
     * 恢复检查
     */
    public static void resumeCheck() {
        if (instance != null) {
            logger.error("激活监视");
            instance.paused = false;
            instance.interrupt();
        }
    }

    /**
     * 启动监视线程
     */
    public static void startMonitor() {
        // Does nothing when network checking is off in config; otherwise it also turns the shared
        // check flag on.
        if (AppConfig.netCheckEnabled) {
            AppConfig.cacheEnabled = true;
            Thread.State state;
            String mode;
            // 已请求结束的线程不能再启动，换一个新线程
            if (instance == null || instance.stopRequested) {
                instance = new PrinterMonitor();
                state = instance.getState();
                mode = "首次";
            } else {
                state = instance.getState();
                mode = "重入:" + state.toString();
            }
            // A new thread is started; an existing thread that has already started is only
            // unpaused through resumeCheck.
            if (state == State.NEW) {
                logger.error(mode + "启动");
                try {
                    instance.start();
                } catch (IllegalThreadStateException ex) {
                    logger.error("意外:" + ex.getMessage());
                }
            } else {
                resumeCheck();
            }
        }
    }

    /**
     * 请求线程正常结束
     */
    public static void stopMonitor() {
        if (instance != null) {
            instance.stopRequested = true;
            instance.interrupt();
        }
    }

    @Override
    public void run() {
        logger.error("线程进入");
        paused = false;

        // number counts reconnect passes for the log tags; online keeps the last reconnect result
        // and chooses the delay.
        int number = 0;
        boolean online = false;
        while (!stopRequested) {
            try {
                long seconds;
                if (AppConfig.cacheEnabled && !paused && !inBackground) {
                    PrintEngineImpl pm = PrinterManager.getPrinter();
                    // Only a disconnected printer is touched; a connected one leaves online as it
                    // was, so the delay stays whatever the last reconnect chose.
                    if (!pm.isConnected()) {
                        // 连接
                        if (pm.getDeviceError() == PrinterModel.NOPRINTER) {
                            // 没有打印机可以连接
                            logger.error("【" + number + "】联接, 但未选打印机");
                        } else {
                            logger.error("【" + number + "】联接...");
                            PrinterStatus st = pm.reconnect();
                            online = (st == PrinterStatus.IsOK);
                            logger.error("【" + number + "】" + st.toString());
                        }
                        number++;
                    }
                }
                // After a successful reconnect the loop waits readTimeout, otherwise
                // connectTimeout; for example, a failed attempt keeps retrying at the connect
                // interval.
                if (online)
                    seconds = AppConfig.readTimeout;
                else
                    seconds = AppConfig.connectTimeout;

                logger.error("循环:暂停=" + paused + ",后台=" + inBackground + ",延时=" + seconds);
                Stopwatch.sleep(seconds);
            } catch (Exception ex) {
                logger.error("中断=" + ex.getMessage());
            }
        }
        logger.error("线程离开");
    }


}
