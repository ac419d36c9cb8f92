/*
 * Turns the byte stream from a T10 printer into packets and hands each one to
 * PrinterT10Sync.onPackage. It runs on the SocketReader thread, which the constructor starts only
 * after m_T10 is set. Bytes collect in the inherited buffer. A packet is cut either when its
 * trailing checksum matches or when the next device start byte arrives. Bytes that cannot begin a
 * packet open a 400 ms window in which input is dropped.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import com.brabevia.kmlib.kmcommon.common.Clog;

import java.io.InputStream;

public class ReadPackageAsyncT10 extends SocketReader {

    private PrinterT10Sync m_T10;

    public ReadPackageAsyncT10(InputStream inputStream, PrinterT10Sync t10) {
        super(inputStream);
        m_T10 = t10;
        start();
    }

    @Override
    protected void onReadData(byte b) {

        long time = System.currentTimeMillis();
        // Any byte inside the window is dropped and pushes the window another 400 ms out, so the
        // reader resynchronises only after a 400 ms gap. mErrorTimeout starts at -100, so the
        // first byte is never dropped this way.
        if (time <= mErrorTimeout) //超时时间没到
        {
            mErrorTimeout = time + 400;
            return;
        }
        // With an empty buffer only the start byte is accepted; anything else opens the drop
        // window.
        if (mRevDataBufferOffset <= 0 && b != T10Package.T10DataPackage.DEVICE_TO_HOST_DATA_START) //当前包只解析头
        {
            mErrorTimeout = time + 400;
            return;
        }

        // Buffered bytes are parsed here even if their checksum never matched; if unpack returns
        // null they are discarded with the reset.
        if ((b == T10Package.T10DataPackage.DEVICE_TO_HOST_DATA_START) && (mRevDataBufferOffset > 0)) //新包的头到达，解析已缓存的数据
        {
            T10Package.T10DataPackage tdp = T10Package.T10DataPackage.unpack(mRevDataBuffer, mRevDataBufferOffset);
            if (tdp != null) {
                Clog.v("T10-PKG:", tdp.toString());
                m_T10.onPackage(tdp);
            }
            mRevDataBufferOffset = 0;
        }

        if (mRevDataBuffer == null) //分配缓冲
        {
            mRevDataBuffer = new byte[BUFFER_SIZE];
            mRevDataBufferOffset = 0;
        }
        // When the buffer is full it grows by BUFFER_SIZE, for example from 512 to 1024 bytes, and
        // keeps the bytes already stored.
        if (mRevDataBufferOffset >= mRevDataBuffer.length) {
            byte[] newRevDataBuffer = new byte[mRevDataBuffer.length + BUFFER_SIZE];
            mRevDataBuffer = BluetoothUtil.copy(mRevDataBuffer, newRevDataBuffer, mRevDataBuffer.length);
        }
        mRevDataBuffer[mRevDataBufferOffset++] = b;

        // Only the trailing checksum is tested here. The offset is reset even when unpack then
        // returns null, so those bytes are dropped.
        if (T10Package.T10DataPackage.isBufferDataAPackage(mRevDataBuffer, mRevDataBufferOffset)) {
            T10Package.T10DataPackage tdp = T10Package.T10DataPackage.unpack(mRevDataBuffer, mRevDataBufferOffset);
            if (tdp != null) {
                m_T10.onPackage(tdp);
            }
            mRevDataBufferOffset = 0;
        }
    }

    @Override
    protected void onReadEnd() {
        // Only the reader of the current link ends it; a reader of an earlier, closed link may end later.
        if (m_T10.mInputStream == mInputStream)
            m_T10.disconnectSynchronous();
    }
}
