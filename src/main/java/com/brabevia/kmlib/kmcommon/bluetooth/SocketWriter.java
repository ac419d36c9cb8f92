/*
 * Writes byte arrays to an output stream in slices of at most 256 bytes. An IOException is
 * reported as a false return instead of being thrown. flush passes through to the stream and only
 * prints a failure. Subclasses such as T10Package reuse the stream held here.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMString;

import java.io.IOException;
import java.io.OutputStream;

public class SocketWriter {

    protected final OutputStream mOutputStream;

    public SocketWriter(OutputStream out) {
        if (out == null) throw new NullPointerException("The outstream param is null.");
        mOutputStream = out;
    }

    public boolean write(byte[] data) {
        // data must be non-null here, because its length is read before the null check of the
        // three-argument overload.
        return write(data, 0, data.length);
    }

    public boolean write(byte[] data, int offset, int length) {
        if (data != null) {
            if (length <= 0) return true;
            // Logs the whole array in hex, not only the offset..length slice.
            Clog.v("发送：" + KMString.bytesToHexStr(data));
            try {
                //分包发送，每包最多256字节
                while (length > 256) {
                    // For example, 600 bytes go out as 256, 256 and 88.
                    mOutputStream.write(data, offset, 256);
                    offset += 256;
                    length -= 256;
                }
                if (length > 0)
                    mOutputStream.write(data, offset, length);
            } catch (IOException ex) {
                Clog.v("SOCKWRITE_写：" + ex.getMessage());
                return false;
            }
        }
        // Null data and a non-positive length both count as success.
        return true;
    }

    /**
     * 将输出流中的数据全部输出。
     */
    public void flush() {
        try {
            mOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
