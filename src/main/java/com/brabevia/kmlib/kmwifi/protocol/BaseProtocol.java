/*
 * Runs a printer session on two threads. The constructor starts a looper thread (run) that owns
 * mThreadHandler, sendMessage queues connect, print and disconnect requests to it, and each
 * connect runs on a separate ConnectThread. Every step synchronizes on PRINTLOCK, an interface
 * constant shared by all protocol instances. run and ConnectThread signal it, while printBitmap
 * and disconnect call waitEvent on it while a connect is pending. mState is a bit set written by
 * the communication classes and tested with checkIncludeState. Subclasses supply print,
 * byteToString and checkPrinterState.
 */
package com.brabevia.kmlib.kmwifi.protocol;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmwifi.communication.BaseCommunication;
import com.brabevia.kmlib.kmwifi.communication.BlueToothCommunication;
import com.brabevia.kmlib.kmwifi.communication.WifiCommunication;
import com.brabevia.kmlib.kmwifi.handler.UIHandler;
import com.brabevia.kmlib.kmwifi.iprint.IProtocol;

/**
 * 打印处理(对各公司打印机指令处理)
 */
public abstract class BaseProtocol implements IProtocol, Runnable {

    /**
     * 打印机连接方式
     */
    protected BaseCommunication mBaseCommunication;
    /**
     * 打印地址
     */
    protected PrinterDevice mAddress;
    /**
     * 连接方式
     */
    protected ConnectType mConnectType;

    /**
     * 是否正在连接
     */
    protected boolean isCallConnect;

    /**
     * 上下文
     */
    protected Context mContext;

    /**
     * 打印机参数
     */
    protected Bundle mPrinterParam;

    protected UIHandler mUIHandler;
    protected Handler mThreadHandler;

    /**
     * The values STATE_CONNECT 1, STATE_RECONNECT 2 and STATE_DISCONNECT 4 are distinct bits, so
     * checkIncludeState can also test a mask such as 1|2.
     */
    public int mState = IProtocol.STATE_DISCONNECT;

    /**
     * Created inside run, so its no-argument Handler constructor binds it to that thread's Looper,
     * and requests are handled there one at a time in order.
     */
    private class ThreadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            handlerMessage(msg);
        }
    }

    private class ConnectThread extends Thread {

        public ConnectThread() {
            setPriority(8);
        }

        @Override
        public void run() {
            // Holding PRINTLOCK for the whole retry loop blocks print and disconnect requests
            // until the attempts finish. The state check skips the work when the link is already
            // connected or reconnecting.
            synchronized (PRINTLOCK) {
                if (checkIncludeState(STATE_DISCONNECT)) {
                    sendMessageToUi(UIHandler.W_CONNECTING);
                    mBaseCommunication.connect(mAddress);
                    // Signals a waiting printBitmap or disconnect that the attempt has ended,
                    // whether it succeeded or failed.
                    PRINTLOCK.notifyEvent();
                }
            }
        }

    }

    public BaseProtocol(Context context, ConnectType connectType, PrinterDevice address) {
        //---------------优先处理连接打印机----------------
        Thread thread = new Thread(this);
        // Priority 8 sits between Thread.NORM_PRIORITY (5) and MAX_PRIORITY (10).
        thread.setPriority(8);
        thread.start();
        mContext = context;
        mAddress = address;
        mConnectType = connectType;
        // Any connect type other than WIFI, including null, gets the Bluetooth link.
        mBaseCommunication = (mConnectType == ConnectType.WIFI) ? new WifiCommunication(this)
                : new BlueToothCommunication(this);
    }

    @Override
    public void sendMessage(int what, Object obj) {
        // The test is repeated under PRINTLOCK so that a caller arriving after run has already
        // created the handler does not wait for a signal that has already passed.
        if (mThreadHandler == null) {
            synchronized (PRINTLOCK) {
                if (mThreadHandler == null) {
                    PRINTLOCK.waitEvent();
                }
            }
        }
        // sendToTarget enqueues the request on the looper thread, where ThreadHandler passes it to
        // handlerMessage.
        Message message = Message.obtain(mThreadHandler, what, obj);
        message.sendToTarget();
    }

    @Override
    public void abortConnect() {
        // Runs on the caller's thread, bypassing both the request queue and PRINTLOCK.
        mBaseCommunication.disconnect();
    }

    public void setPrinterParam(Bundle param) {
        mPrinterParam = param;
    }

    @Override
    public void quit() {
        // A local copy is taken so the null check and the call use the same reference.
        BaseCommunication communication = mBaseCommunication;
        if (communication != null) {
            communication.disconnect();
        }
        synchronized (PRINTLOCK) {
            // Clears the link only after any running print has released PRINTLOCK.
            mBaseCommunication = null;
            PRINTLOCK.notifyAll();
        }
        if (mThreadHandler != null) {
            // Stops the Looper, which drops queued requests and lets run return so the thread
            // ends.
            mThreadHandler.getLooper().quit();
        }
    }

    public void setMessageHandler(UIHandler handler) {
        mUIHandler = handler;
    }

    @Override
    public void run() {
        // prepare must come before the ThreadHandler is created, because that handler needs this
        // thread's Looper.
        Looper.prepare();
        synchronized (PRINTLOCK) {
            mThreadHandler = new ThreadHandler();
            // Wakes one thread waiting on PRINTLOCK, such as a sendMessage caller waiting for the
            // handler.
            PRINTLOCK.notify();
        }
        Looper.loop();
    }

    private void connect() {
        // A new thread starts on each call, and ConnectThread does nothing unless mState includes
        // STATE_DISCONNECT.
        Thread connectThread = new ConnectThread();
        connectThread.start();
    }

    private void disconnect() {
        synchronized (PRINTLOCK) {
            // If a requested connect has not finished yet, this waits for ConnectThread's signal
            // and then closes the link only if it ended connected.
            if (checkIncludeState(STATE_DISCONNECT)
                    && isCallConnect) {
                PRINTLOCK.waitEvent();
            }
            if (checkIncludeState(STATE_CONNECT)) {
                sendMessageToUi(UIHandler.W_DISCONNECTING);
                mBaseCommunication.disconnect();
            }
        }
    }

    /**
     * 1、检查是否连接打印机
     * 2、按份数打印
     * 3、bitmap回收
     *
     * @param bitmap 图片
     */
    private void printBitmap(Bitmap bitmap) {
        //----------检查打印机连接和等待发送完成----------
        synchronized (PRINTLOCK) {
            // When not connected, this starts a connect unless a requested one is still pending,
            // then waits for it to finish.
            if (checkIncludeState(STATE_DISCONNECT)) {
                if (!isCallConnect) {
                    connect();
                }
                PRINTLOCK.waitEvent();
            }
            // Printing happens only if connected and the subclass reports the printer ready;
            // otherwise the bitmap is only recycled. For example, PRINT_COPIES 3 gives three
            // rounds of PRINTING, print and PRINTSUCCESS.
            if (checkIncludeState(STATE_CONNECT)
                    && checkPrinterState()) {
                //----------读取打印机参数----------
                int copies = 1;
                if (mPrinterParam != null) {
                    // The count defaults to 1 when the key is absent, and a value of 0 or less
                    // prints nothing.
                    copies = mPrinterParam.getInt("PRINT_COPIES", 1);
                }
                //----------打印 copies 份数----------
                for (int i = 0; i < copies; i++) {
                    sendMessageToUi(UIHandler.W_PRINTING);
                    print(bitmap);
                    sendMessageToUi(UIHandler.W_PRINTSUCCESS);
                }
            }
            // The bitmap is recycled whether or not it was printed, so a caller must not use it
            // after sending HANDLER_PRINT.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    private void handlerMessage(Message msg) {
        // isCallConnect is set before the connect starts, so a print queued next waits for this
        // connect instead of starting a second one.
        if (msg.what == IProtocol.HANDLER_CONNECT) {
            isCallConnect = true;
            connect();
        } else if (msg.what == IProtocol.HANDLER_DISCONNECT) {
            disconnect();
        } else if (msg.what == IProtocol.HANDLER_PRINT) {
            printBitmap((Bitmap) (msg.obj));
        }
    }

    public void sendMessageToUi(int what) {
        sendMessageToUi(what, null);
    }

    public void sendMessageToUi(int what, Object obj) {
        // Status messages are dropped while no UI handler is set.
        if (mUIHandler != null) {
            Message message = Message.obtain(mUIHandler, what, obj);
            message.sendToTarget();
        }
    }

    @Override
    public boolean checkIncludeState(int state) {
        // For example, mState 4 tested with state 4 gives 4&4 = 4, which is true. mState 1 tested
        // with state 4 gives 0, which is false.
        return (state & mState) != 0;
    }

    public void connectCallBack() {
        // Called by the communication's connect when its attempts end, so a later print may start
        // a new connect.
        isCallConnect = false;
    }

}
