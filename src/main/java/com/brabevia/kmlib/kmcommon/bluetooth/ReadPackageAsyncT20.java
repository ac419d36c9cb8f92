/*
 * Splits the byte stream from a T20 printer into packets for PrinterT20Sync.onPackage, on the
 * SocketReader thread that the constructor starts. Packets begin with byte 30 and are collected in
 * the inherited buffer. From the third byte on, each new byte triggers a full unpack attempt, and
 * a new start byte flushes whatever is buffered. Bytes that cannot begin a packet open a 400 ms
 * drop window.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import com.brabevia.kmlib.kmcommon.common.Clog;

import java.io.InputStream;

public class ReadPackageAsyncT20 extends SocketReader {

    private PrinterT20Sync m_T20;
    private static String Tag = "T20Sync";

    public ReadPackageAsyncT20(InputStream inputStream, PrinterT20Sync t20) {
        super(inputStream);
        m_T20 = t20;
        start();
    }

    @Override
    protected void onReadData(byte b) {
        // Every received byte is logged here, before any filtering.
        Clog.v("ACCEPT--"+b);
        long time = System.currentTimeMillis();
        // A byte inside the window is dropped and extends the window by 400 ms, so input is
        // accepted again only after a 400 ms gap.
        if (time <= mErrorTimeout) //超时时间没到
        {
            mErrorTimeout = time + 400;
            return;
        }
        if (mRevDataBufferOffset <= 0 && b != 30) //当前包只解析头（包头字节30）
        {
            mErrorTimeout = time + 400;
            return;
        }

        // A value of 30 in the middle of a payload also counts as a new start and flushes the
        // buffer.
        if ((b == 30) && (mRevDataBufferOffset > 0)) //新包的头到达，解析已缓存的数据
        {
            T20Package.T20DataPackage tdp = T20Package.T20DataPackage.unpack(mRevDataBuffer, mRevDataBufferOffset);
            if (tdp != null) {
                m_T20.onPackage(tdp);
            }
            mRevDataBufferOffset = 0;
        }

        if (mRevDataBuffer == null) //分配缓冲
        {
            mRevDataBuffer = new byte[BUFFER_SIZE];
            mRevDataBufferOffset = 0;
        }
        // When the buffer is full it grows by BUFFER_SIZE, keeping the bytes already stored.
        if (mRevDataBufferOffset >= mRevDataBuffer.length) {
            byte[] newRevDataBuffer = new byte[mRevDataBuffer.length + BUFFER_SIZE];
            mRevDataBuffer = BluetoothUtil.copy(mRevDataBuffer, newRevDataBuffer, mRevDataBuffer.length);
        }
        //收到数据
        mRevDataBuffer[mRevDataBufferOffset++] = b;
        //检查是否是一包数据（至少3字节）
        if (mRevDataBufferOffset >= 3) {
            T20Package.T20DataPackage tdp = T20Package.T20DataPackage.unpack(mRevDataBuffer, mRevDataBufferOffset);
            if (tdp != null) {
                //通知接收到了一包蓝牙返回
                m_T20.onPackage(tdp);
                // Unlike the T10 reader, this one keeps the buffer when unpack returns null, so
                // bytes accumulate until a packet parses or the next 30 arrives.
                mRevDataBufferOffset = 0;
            }
        }
    }

    @Override
    protected void onReadEnd() {
        // Only the reader of the current link ends it; a reader of an earlier, closed link may end later.
        if (m_T20.mInputStream == mInputStream)
            m_T20.disconnectSynchronous();
    }
}
