/*
 * Wraps an RFCOMM socket to a single remote Bluetooth device behind the BasePrinterPort interface.
 * open() drives connect2Device(), which tries a secure socket first and, after a 2-second pause,
 * one insecure attempt via ReTryConnect(). On success it caches the socket's streams for write()
 * and the two read() variants. mState records the outcome: 101 after success, 102 after failure,
 * and 103 at construction or after a close() that does not follow a failure. setState() posts each
 * change to the supplied Handler as the message code.
 */
package com.brabevia.kmlib.kmcommon.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothPort implements BasePrinterPort {

    private BluetoothAdapter mAdapter;
    private InputStream inputStream;
    private OutputStream outputStream;
    private BluetoothSocket mSocket;
    private Handler mMsgHandler;
    public BluetoothDevice mDevice;
    private int mState;
    private static final String TAG = "BluetoothPort";
    private static final UUID PRINTER_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BluetoothPort(BluetoothDevice dev, Handler hander) {
        mMsgHandler = hander;
        mDevice = dev;
        mAdapter = BluetoothAdapter.getDefaultAdapter();// 获得蓝牙适配器对象
        mState = 103;
    }

    /**
     * Resolves the device from its address string through the default adapter. The Handler may be
     * null, in which case state changes are simply not posted.
     */
    public BluetoothPort(String btAddr, Handler hander) {
        mMsgHandler = hander;
        mAdapter = BluetoothAdapter.getDefaultAdapter();// 获得蓝牙适配器对象
        mDevice = mAdapter.getRemoteDevice(btAddr);// 根据蓝牙地址，获得远程蓝牙设备
        mState = 103;
    }

    /*
     * 蓝牙连接
     */
    @Override
    public boolean open() {

        // A port left in any state other than 101 or 103, such as 102 after a failed attempt, is
        // closed before reconnecting.
        if (mState != 101
                && mState != 103)
            close();

        return connect2Device();

    }

    /**
     * The address and port are ignored; the device fixed at construction is used.
     */
    @Override
    public boolean open(String ip, int port) {
        return open();
    }

    /**
     * Returns true on success. bConnectError has the inverted sense, and ReTryConnect() also
     * returns true on failure, so its result is stored directly.
     */
    private boolean connect2Device() {
        boolean bConnectError = false;
        // An already connected socket is reused without refetching the streams or posting a state
        // change.
        if (mSocket != null && mSocket.isConnected()) {
            return true;
        }

        // Discovery is cancelled first because an ongoing scan slows down or disrupts a connection
        // attempt.
        if (mAdapter.isDiscovering())
            mAdapter.cancelDiscovery();

        try {
            Clog.v("ConnectThread联接...");
            // Any exception here, not only an IOException, leads to closing this socket, waiting
            // 2000 ms and making one insecure retry.
            mSocket = mDevice.createRfcommSocketToServiceRecord(PRINTER_UUID);
            mSocket.connect();
        } catch (IOException ce) {
            Clog.v("ConnectThread失败. retry.");

            try {
                if (mSocket != null)
                    mSocket.close();
            } catch (IOException eee) {
                eee.printStackTrace();
            }
            KMTask.Sleep(2000);
            bConnectError = ReTryConnect();
        } catch (Exception ce) {
            try {
                if (mSocket != null)
                    mSocket.close();
            } catch (IOException eee) {
                eee.printStackTrace();
            }

            KMTask.Sleep(2000);
            bConnectError = ReTryConnect();
        }

        if (!bConnectError) {
            try {
                inputStream = mSocket.getInputStream();
                outputStream = mSocket.getOutputStream();
            } catch (IOException e) {
                Clog.e(TAG, "Get Stream failed");
                e.printStackTrace();
                bConnectError = true;
            }
        }

        // Failure sets 102 before close(), and close() leaves 102 in place, so the Handler sees
        // 102 rather than 103.
        if (bConnectError) {
            setState(102);
            close();
        } else {
            setState(101);
        }

        return !bConnectError;
    }

    /*
     * 关闭蓝牙连接
     */
    @Override
    public void close() {
        Clog.I(TAG, "close()");
        try {
            if (mSocket != null)
                mSocket.close();
        } catch (IOException e) {
            Clog.I(TAG, "close socket failed");
            e.printStackTrace();
        }
        // Clearing mSocket makes connected() report false and forces the next connect2Device() to
        // build a new socket.
        mSocket = null;
        if (mState != 102)
            setState(103);
    }

    @Override
    public boolean connected() {
        return mSocket == null ? false : mSocket.isConnected();
    }

    /**
     * Returns buffer.length on success, -3 when no stream is open, -1 on an IOException and -2 on
     * any other exception. Flushing pushes the bytes out before the count is returned.
     */
    @Override
    public int write(byte[] buffer) {
        try {
            if (outputStream == null)
                return -3;
            outputStream.write(buffer);
            outputStream.flush();
        } catch (IOException e) {
            Clog.w(TAG, "write error." + e.getMessage());
            return -1;
        } catch (Exception e) {
            Clog.w(TAG, "write error." + e.getMessage());
            return -2;
        }
        return buffer.length;
    }

    /**
     * Never blocks for data: it reads only when available() reports bytes. It returns 0 when
     * nothing is waiting, the read count otherwise, and -1 without a stream or on any exception.
     */
    @Override
    public int read(byte[] buffer) {
        int len = -1;

        try {
            if (inputStream == null)
                return -1;
            len = inputStream.available();
            if (len > 0) {
                len = inputStream.read(buffer);
            }
        } catch (IOException ex) {
            Clog.w(TAG, "read error" + ex.getMessage());
            return -1;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
        return len;
    }

    @Override
    public int read(byte[] buffer, int timeout) {
        int len = -1;

        try {
            // 至少查询一次，之后每50毫秒查询直到超时
            do {
                if (inputStream == null)
                    return len;
                len = inputStream.available();
                if (len > 0) {
                    return inputStream.read(buffer);
                }
                KMTask.Sleep(50);
                timeout -= 50;
            } while (timeout > 0);

        } catch (IOException ex) {
            // 读取失败按超时处理
        }
        return -1;
    }

    /**
     * Second attempt with an insecure socket to the same UUID. Returns false on success and true
     * on failure, after closing the failed socket.
     */
    private boolean ReTryConnect() {
        try {
            Clog.v("retryConnect...");
            mSocket = mDevice
                    .createInsecureRfcommSocketToServiceRecord(PRINTER_UUID);
            mSocket.connect();
            return false;
        } catch (Exception e) {
            Clog.e(TAG, "retryConnect failed:" + e.getMessage());
            if (mSocket != null) {
                Clog.e(TAG, "retryConnect_close");
                try {
                    mSocket.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Synchronized so concurrent callers update mState consistently. A message is posted only when
     * the value changes, so consecutive failures post 102 once.
     */
    private synchronized void setState(int state) {
        if (mState != state) {
            mState = state;
            if (mMsgHandler != null)
                mMsgHandler.obtainMessage(state).sendToTarget();
        }
    }


}
