/*
 * Turns the nine integer status codes posted by the protocol and communication classes into calls
 * on an IKMPrinterCallback. The constructor uses the no-argument Handler constructor, so it must
 * run on a thread that has a Looper, and messages are then handled on that thread. Connection
 * codes map to onConnStateChange with a null device and empty text. Print codes map to
 * onPrintProgress with null arguments.
 */
package com.brabevia.kmlib.kmwifi.handler;

import android.os.Handler;
import android.os.Message;

import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmprinter.IKMPrinterCallback;

/**
 * 连接/打印状态
 */
public class UIHandler extends Handler {
    /**
     * 连接中
     */
    public static final int W_CONNECTING = 0x00;
    /**
     * 连接成功
     */
    public static final int W_CONNECTED = 0x01;
    /**
     * 连接失败
     */
    public static final int W_CONNECTFAIL = 0x02;
    /**
     * 打印中
     */
    public static final int W_PRINTING = 0x03;
    /**
     * 打印成功
     */
    public static final int W_PRINTSUCCESS = 0x04;
    /**
     * 打印失败
     */
    public static final int W_PRINTFAIL = 0x05;
    /**
     * 断开连接中
     */
    public static final int W_DISCONNECTING = 0x06;
    /**
     * 断开连接成功
     */
    public static final int W_DISCONNECTSUCCESS = 0x07;
    /**
     * 断开连接失败
     */
    public static final int W_DISCONNECTFAIL = 0x08;
    
    /**
     * Dereferenced for each known code, so a null callback works only in a subclass that overrides
     * handleMessage, as MyUIHandler does.
     */
    private final IKMPrinterCallback m_callback;
    public UIHandler(IKMPrinterCallback callback){
        m_callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        // Unknown codes fall through without any callback.
        switch (msg.what) {
            case W_CONNECTING:
                m_callback.onConnStateChange(null, PrinterConnStatus.Connecting, "");
                break;
            case W_CONNECTED:
                m_callback.onConnStateChange(null, PrinterConnStatus.Connected, "");
                break;
            case W_CONNECTFAIL:
                m_callback.onConnStateChange(null, PrinterConnStatus.ConnectFail, "");
                break;
            case W_PRINTING:
                // printBitmap sends this once per copy, so a multi-copy job reports StartCopy
                // several times.
                m_callback.onPrintProgress(null, null, PrintProgress.StartCopy, null);
                break;
            case W_PRINTSUCCESS:
                m_callback.onPrintProgress(null, null, PrintProgress.Success, null);
                break;
            case W_PRINTFAIL:
            {
                // The exception that write and read carry in msg.obj is not forwarded; only the
                // Failed progress is reported.
                m_callback.onPrintProgress(null, null, PrintProgress.Failed, null);

            }
                break;
            case W_DISCONNECTING:
                m_callback.onConnStateChange(null, PrinterConnStatus.Disconnecting, "");
                break;
            case W_DISCONNECTSUCCESS:
                m_callback.onConnStateChange(null, PrinterConnStatus.Disconnected, "");
                break;
            case W_DISCONNECTFAIL:
                m_callback.onConnStateChange(null, PrinterConnStatus.DisconnectFail, "");
                break;
        }
    }
}
