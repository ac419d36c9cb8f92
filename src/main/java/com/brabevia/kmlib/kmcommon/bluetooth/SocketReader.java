/*
 * Base for the printer readers: a dedicated thread reads the input stream one byte at a time,
 * passes each byte to onReadData, and then calls onReadEnd when reading stops. The thread is built
 * in the constructor but runs only after start(), which lets subclass fields be set first. The
 * receive buffer, its offset and the drop deadline are declared here and used by the subclasses'
 * onReadData.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * 蓝牙连接读线程（原始数据到达的核心地点）
 */
abstract public class SocketReader {
    public static final KMLog Log = KMLog.getLog("Bluetooth.SocketReader");
    public static final int REV_BUFFER_SIZE = 512;
    protected volatile byte[] mRevDataBuffer = null;  //用于接收输入流的数据
    // 接收数据保存
    protected volatile int mRevDataBufferOffset = 0;

    protected final InputStream mInputStream;

    protected static final int BUFFER_SIZE = 512;
    protected static final int MAX_PACKAGE_SIZE = 512;

    // 在此时间之前收到的数据被丢弃
    protected volatile long mErrorTimeout = -100;

    private final Thread mThread;

    /**
     * 蓝牙连接读线程
     */
    public SocketReader(InputStream inputStream, int priority) {
        this.mInputStream = inputStream;
        //使用独立线程读取收到的原始数据
        mThread = new Thread() {
            // Reading starts only in start(), which each subclass calls once its own fields are
            // set.
            public void run() {
                try {
                    for (; ; ) {
                        int b = mInputStream.read();  //逐字节读取，没有数据时阻塞
                        // read() returns -1 at end of stream, which ends the loop normally.
                        if (b < 0) break;
                        onReadData((byte) b);
                    }
                    Clog.v("BS_READER: return -1.");
                } catch (IOException ex) {
                    Clog.v("BS_READER:" + ex.getMessage());
                } finally {
                    // This also runs when onReadData throws an unchecked exception, so end
                    // handling is not skipped.
                    onReadEnd();
                }
            }
        };
        // Thread priorities range from 1 to 10, and a value outside that range throws
        // IllegalArgumentException. The single-argument constructor passes 8, above the normal 5.
        mThread.setPriority(priority);
    }

    /**
     * Starts the reader thread. Subclasses call it at the end of their constructor.
     */
    protected final void start() {
        // A second call throws IllegalThreadStateException, so each reader can be started only
        // once.
        mThread.start();
    }

    /**
     * 蓝牙连接读线程
     */
    public SocketReader(InputStream inputStream) {
        this(inputStream, 8);
    }

    abstract protected void onReadData(byte b);

    abstract protected void onReadEnd();
}
