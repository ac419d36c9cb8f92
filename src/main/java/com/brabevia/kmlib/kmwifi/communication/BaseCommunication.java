/*
 * Holds the input and output streams and the protocol shared by the Bluetooth and Wi-Fi links. A
 * subclass's connect opens the streams, write and read use them, and shutdownStream closes them.
 * write and read are synchronized on the instance, and a failure in either first disconnects and
 * then posts W_PRINTFAIL with the exception through the protocol.
 */
package com.brabevia.kmlib.kmwifi.communication;

import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmwifi.handler.UIHandler;
import com.brabevia.kmlib.kmwifi.protocol.BaseProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 通用连接方式
 */
public abstract class BaseCommunication {
    OutputStream mOutputStream;
    InputStream mInputStream;
    BaseProtocol mProtocol;

    /**
     * 发送数据
     * @param data 数据
     */
    public synchronized void write(byte[] data) {
        try {
            mOutputStream.write(data);
            mOutputStream.flush();
        } catch (Exception e) {
            // Disconnect runs before the UI message, so the link and mState are already reset when
            // the failure is reported.
            disconnect();
            mProtocol.sendMessageToUi(UIHandler.W_PRINTFAIL, e);
        }
    }

    /**
     * 读取数据
     * @return 返回数据
     */
    public synchronized String read() {
        int readBytes;
        // Reads at most 120 bytes per call, and the protocol decodes only the readBytes that were
        // actually filled.
        byte[] buffer = new byte[120];
        try {
            readBytes = mInputStream.read(buffer);
            return mProtocol.byteToString(buffer, readBytes);
        } catch (IOException e) {
            disconnect();
            mProtocol.sendMessageToUi(UIHandler.W_PRINTFAIL, e);
        }
        return null;
    }

    /**
     * 关闭流
     */
    public void shutdownStream() {
        // Each close has its own try, so a failure closing the input still lets the output close,
        // and both references are then nulled.
        try {
            mInputStream.close();
        } catch (Exception e) {
        }
        try {
            mOutputStream.close();
        } catch (Exception e) {
        }
        mInputStream = null;
        mOutputStream = null;
    }

    /**
     * 客户端连接
     * @param address 打印机
     */
    public abstract void connect(PrinterDevice address);

    /**
     * 客户端关闭
     */
    public abstract void disconnect();

    public BaseCommunication(BaseProtocol protocol) {
        mProtocol = protocol;
    }
}
