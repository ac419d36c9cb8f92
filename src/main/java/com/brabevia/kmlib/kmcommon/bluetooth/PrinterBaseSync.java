/*
 * Provides the shared connection, state and reply-handling logic for synchronous printer drivers.
 * Connection state, printer parameters and device are guarded by the Lock monitor, and state
 * changes are reported to the optional IKMPrinterCallback. openSocket picks a transport from the
 * device's address type: either an RFCOMM socket on the default Bluetooth adapter, or a USB serial
 * port wrapped in InputStream/OutputStream objects. closeSocket tears down whichever transport is
 * open and clears every stream, reader and writer field. Replies pass between threads through a
 * map keyed by command byte: putReply stores a reply and wakes waiters, and waitReply blocks until
 * one arrives and consumes it. Subclasses build connect, print, query and raw read/write
 * operations on these pieces.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.PrinterParam;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmprinter.IKMPrinterCallback;
import com.kmusbserial.driver.UsbSerialDriver;
import com.kmusbserial.driver.UsbSerialPort;
import com.kmusbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class PrinterBaseSync
{

    /**
     * Optional listener; null is allowed and the one use in this class checks for it.
     */
    IKMPrinterCallback m_callback;
    protected Context    m_context = null;
    public    PrinterBaseSync() {
        // Delegates with a null context and a null callback, so state changes made through
        // setPrinterConnStatus are reported nowhere.
        this(null, null);
    }

    public PrinterBaseSync(Context _context, IKMPrinterCallback _callback) {
        m_context = _context;
        m_callback = _callback;

    }

    protected static final String LOG_TAG = "TXX_Synchronous";

    protected static final int MM_NUMBER = 3;

    /**
     * These fields are volatile so that unsynchronized reads, such as getPrinterStatus, see the
     * latest value written by another thread.
     */
    protected volatile PrinterConnStatus mDeviceConnState;
    protected volatile PrinterStatus     mPrinterState;
    protected volatile PrinterDevice     mDevice;

    protected volatile long    mErrorTimeout;
    protected volatile int     mBufferSize;

    protected volatile PrinterParam mPrinterParam;
    protected volatile PrinterParam mCurPrinterParam;

    protected volatile byte[] mRevDataBuffer;
    protected volatile int mRevDataBufferOffset;

    /**
     * Monitor for the state, parameter and device fields. Because it is a string literal, it is an
     * interned constant, and any code locking on the same literal text shares this monitor.
     */
    protected final String Lock = "T1-20SynchronousLock";

    protected void setPrinterConnStatus(PrinterConnStatus state) {
        synchronized (Lock) {
            mDeviceConnState = state;
            if (m_callback != null) {
                // The callback runs while Lock is held, so a slow callback delays every getter
                // that synchronizes on Lock.
                m_callback.onConnStateChange(mDevice, state, "");
            }
        }
    }

    public PrinterConnStatus getPrinterConnStatus() {
        synchronized (Lock) {
            return mDeviceConnState;
        }
    }

    public PrinterStatus getPrinterStatus() {
        return mPrinterState;
    }

    public boolean isConnecting() {
        synchronized (Lock) {
            if (mDeviceConnState != null
                    && PrinterConnStatus.Connecting.equals(mDeviceConnState)) {
                return true;
            }
            return false;
        }
    }

    protected void setPrinterParamValue(PrinterParam printerParam) {
        synchronized (Lock) {
            // Stores a clone rather than the caller's object; a null argument throws
            // NullPointerException.
            mPrinterParam = printerParam.clone();
        }
    }

    public PrinterParam getPrinterParam() {
        synchronized (Lock) {
            // Re-entering Lock here is allowed because Java monitors are reentrant. Parameters are
            // only exposed while Connected or Printing; every other state, including null, yields
            // null.
            PrinterConnStatus deviceState = getPrinterConnStatus();
            if (deviceState == PrinterConnStatus.Connected
                    || deviceState == PrinterConnStatus.Printing) {
                return mPrinterParam;
            } else {
                return null;
            }
        }
    }

    public PrinterDevice getPrinterDevice() {
        synchronized (Lock) {
            return mDevice;
        }
    }

    protected void setPrinterDevice(PrinterDevice value) {
        synchronized (Lock) {
            // A null value throws NullPointerException from clone().
            mDevice = value.clone();
        }
    }

    protected void setmBufferSize(int bufferSize) {
        mBufferSize = bufferSize;
    }

    protected int getmBufferSizeValue() {
        return mBufferSize;
    }


    protected volatile BluetoothSocket mBluetoothSocket = null;
    protected volatile InputStream     mInputStream     = null;
    protected volatile SocketReader mReader = null;


    /**
     * Only the Bluetooth socket is consulted, and the socket is asked for its stream on each call.
     * With no socket the result is null; the mOutputStream field is reached only if the socket
     * throws IOException.
     */
    protected OutputStream getOutputStream() {
        try {
            if (mBluetoothSocket != null) {
                return mBluetoothSocket.getOutputStream();
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mOutputStream;
    }

    protected InputStream getInputStream() {
        try {
            if (mBluetoothSocket != null) {
                return mBluetoothSocket.getInputStream();
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mInputStream;
    }

    protected volatile OutputStream    mOutputStream    = null;
    protected volatile SocketWriter mWriter = null;

    protected boolean chkwrite(byte[] data) {
        // Returns false both when no writer is attached and when the writer reports a failed
        // write.
        return mWriter != null && mWriter.write(data);
    }

    protected boolean chkwrite(byte[] data, int offset, int length) {
        return mWriter != null && mWriter.write(data, offset, length);
    }

    protected boolean chkflush() {
        // Returns true whenever a writer exists, whatever flush itself does.
        if (mWriter == null) {
            return false;
        }
        mWriter.flush();
        return true;
    }

    /**
     * 打开到打印机的SPP连接，成功后输入输出流可用
     */
    protected boolean openSocket(PrinterDevice device) {
        // USB addresses take their own path before any Bluetooth check, so a USB printer can be
        // opened with Bluetooth off or absent.
        if (device != null && device.getAddressType() == AddressType.USB) return openUsb(device);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (device == null || device.getAddr() == null || adapter == null || !adapter.isEnabled())
            return false;
        // An ongoing discovery scan slows RFCOMM connection setup, so it is cancelled first.
        if (adapter.isDiscovering()) adapter.cancelDiscovery();
        try {
            mBluetoothSocket = adapter.getRemoteDevice(device.getAddr())
                    .createRfcommSocketToServiceRecord(BluetoothUtils.BLUETOOTH_SERIAL_UUID);
            // connect() blocks until the link is up or throws on failure.
            mBluetoothSocket.connect();
            mInputStream = mBluetoothSocket.getInputStream();
            mOutputStream = mBluetoothSocket.getOutputStream();
            return true;
        } catch (Exception e) {
            // Any failure, including one from getRemoteDevice on a malformed address, closes and
            // clears the fields so no half-open socket stays behind.
            closeSocket();
            return false;
        }
    }

    /**
     * Besides holding the open port, this field acts as the stop signal for the USB read loop:
     * that loop runs only while this field still refers to its own port.
     */
    protected volatile UsbSerialPort mUsbPort = null;

    /**
     * USB打印机：地址是USB选择框列出的端口序列号，读写经该串口
     */
    private boolean openUsb(PrinterDevice device) {
        // Looks up UsbManager through KMApplication rather than m_context, so m_context may be
        // null on this path.
        UsbManager manager = (UsbManager) KMApplication.getApplication().getSystemService(Context.USB_SERVICE);
        for (UsbSerialDriver driver : UsbSerialProber.getDefaultProber().findAllDrivers(manager)) {
            for (final UsbSerialPort port : driver.getPorts()) {
                // Ports are matched by serial number against the device address; the first port
                // that matches is opened.
                if (!port.getSerial().equals(device.getAddr())) continue;
                try {
                    port.open(manager.openDevice(driver.getDevice()));
                } catch (IOException e) {
                    // An open failure returns false at once, without trying any later port.
                    return false;
                }
                mUsbPort = port;
                mInputStream = new InputStream() {
                    @Override
                    public int read() throws IOException {
                        byte[] b = new byte[1];
                        // Masking to 0..255 keeps a data byte 0xFF from being read as the -1
                        // end-of-stream value.
                        return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
                    }

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        // A zero-length request returns 0 without touching the port, as the
                        // InputStream contract requires.
                        if (len == 0) return 0;
                        byte[] buf = new byte[len];
                        // Polls in 200 ms slices until data arrives. Once closeSocket or another
                        // open replaces mUsbPort, the loop ends and returns -1, so a blocked
                        // reader is released within about 200 ms.
                        while (mUsbPort == port) {
                            int n = port.read(buf, 200);
                            if (n > 0) {
                                System.arraycopy(buf, 0, b, off, n);
                                return n;
                            }
                        }
                        return -1;
                    }
                };
                mOutputStream = new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        // Writes use a 3000 ms timeout per call.
                        port.write(new byte[]{(byte) b}, 3000);
                    }

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        // port.write takes a whole array, so the requested slice is copied out
                        // first.
                        port.write(Arrays.copyOfRange(b, off, off + len), 3000);
                    }
                };
                return true;
            }
        }
        return false;
    }

    protected void closeSocket() {
        // The port is detached from mUsbPort before it is closed, so the USB read loop sees the
        // change and stops.
        UsbSerialPort usb = mUsbPort;
        mUsbPort = null;
        try {
            if (usb != null) usb.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (mBluetoothSocket != null) mBluetoothSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // All fields are cleared even if a close threw, so the next open starts from a known empty
        // state.
        mBluetoothSocket = null;
        mInputStream = null;
        mOutputStream = null;
        mReader = null;
        mWriter = null;
    }

    /**
     * 打印机的应答，按命令字保存，等待应答的线程由此唤醒
     */
    private final Map<Byte, Object> mReplies = new HashMap<>();

    protected void putReply(byte cmd, Object reply) {
        synchronized (mReplies) {
            // Replaces any earlier reply for the same command that nobody consumed yet.
            mReplies.put(cmd, reply);
            // notifyAll rather than notify, because waiters for different command bytes share this
            // monitor.
            mReplies.notifyAll();
        }
    }

    /**
     * Call this before sending a command; otherwise a stale reply from an earlier exchange would
     * satisfy the next waitReply immediately.
     */
    protected void clearReply(byte cmd) {
        synchronized (mReplies) {
            mReplies.remove(cmd);
        }
    }

    /**
     * Returns the reply for cmd, or null on timeout or interrupt. The deadline is fixed on entry.
     * For example, with a 500 ms timeout and a wakeup for another command at 120 ms, the next wait
     * lasts about 380 ms.
     */
    protected Object waitReply(byte cmd, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (mReplies) {
            // The check is repeated after every wakeup, because notifyAll wakes waiters for every
            // command and wakeups can be spurious.
            while (!mReplies.containsKey(cmd)) {
                long left = end - System.currentTimeMillis();
                // A zero or negative timeout returns null at once, unless the reply is already
                // present.
                if (left <= 0) return null;
                try {
                    mReplies.wait(left);
                } catch (InterruptedException e) {
                    return null;
                }
            }
            // Removing the reply means each reply is consumed by exactly one waiter.
            return mReplies.remove(cmd);
        }
    }

    public abstract boolean connectSynchronous(PrinterDevice address);

    public abstract void disconnectSynchronous();

    public abstract boolean printSynchronous(Bitmap bmp, Bundle params);

    public abstract void notifyWait(boolean flag);
    public abstract int writedata(byte[] data, int offset, long timeoutMillis);
    public abstract int readdata(byte[] data, int offset, long timeoutMillis);

    // Number of dots covering MM_NUMBER millimetres at the given DPI; -100 for a negative DPI.
    protected static int sGetLinesOfMMNum(int dpi) {
        if (dpi < 0)
            return -100;
        // Worked example at 203 DPI: 203 / 25.4 ≈ 7.99 dots per mm, times 3 ≈ 23.98, which rounds
        // to 24.
        long lines = Math.round(dpi / 25.4 * MM_NUMBER);
        // Results too large for an int are clamped to Integer.MAX_VALUE.
        if (lines >= Integer.MAX_VALUE || lines < 0)
            return Integer.MAX_VALUE;
        return (int) lines;
    }

    public abstract int QueryDensitySync();

    public abstract int QuerySpeedSync();

    public abstract byte[] QueryUpgradeCodeSync();

    public abstract String QueryVersionSync();

    public abstract int QueryDatasizeSync();

    public abstract int QueryGaptypeSync();

    public abstract int QueryBatterySync();

    public abstract PrinterStatus QueryStatusSync();

    public abstract void setPrintDensity(int density);

    public abstract void setPrintSpeed(int speed);
    public abstract void setPrintQulity(int quality);

    public abstract void QueryDensity();

    public abstract void QuerySpeed();

    public abstract void QueryParams();

    public abstract void CanelPrint();

    public abstract void QueryStatus();


    public abstract void QueryBattery();

    public abstract void QueryGaptype();

    public abstract void QueryDatasize();

    public abstract void QueryName();
    public abstract void QueryBuffer();

    public abstract int getBattery();

    public abstract int getACK(int nTimeout);

    public abstract void sendUpgrade(byte[] bytes);

    public abstract void startAsyncRead();

    public abstract void stopAsyncRead();

    public abstract void setGapType(int gaptype);
}
