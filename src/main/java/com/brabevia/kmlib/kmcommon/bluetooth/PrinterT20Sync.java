/*
 * Drives a T20 printer over a socket with blocking calls. connectSynchronous opens the streams and
 * starts a reader that hands each reply to onPackage, which stores it by command byte with
 * putReply and reports it to the callback. Blocking queries clear the slot for their reply, send
 * the command and wait on that slot for up to two seconds, while the non-blocking ones only send
 * and leave the answer to the callback. printSynchronous writes the page commands and encoded
 * blocks, then waits for the printed reply once per copy; CanelPrint breaks that wait from another
 * thread through the volatile cancel flag and an empty reply.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.brabevia.kmlib.kmcommon.common.KMInteger;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterRespond;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmprintAsync.BitmapPackageT20;
import com.brabevia.kmlib.kmprintAsync.CommandT10;
import com.brabevia.kmlib.kmprintAsync.CommandT20;
import com.brabevia.kmlib.kmprintAsync.PackageBuffer;
import com.brabevia.kmlib.kmprinter.IKMPrinterCallback;

import java.io.Serializable;
import java.util.List;

/**
 * T20类打印机的同步驱动：SPP连接，先发页前指令，再发0x17开头的点阵块，打印机以0x1E开头应答，
 * 打完一页应答RESPOND_PROGRESS
 */
public class PrinterT20Sync extends PrinterBaseSync {

    /**
     * Longest wait, in milliseconds, for the reply to a query sent through request.
     */
    private static final long REPLY_TIMEOUT = 2000;
    /**
     * Longest wait for the printed reply of one copy, 60000 ms; a copy that takes longer fails the
     * whole print.
     */
    private static final long PRINT_TIMEOUT = 60 * 1000;

    // 应答的命令字(CommandT20.RESPOND_*)，数据长度见T20Package.T20DataPackage.unpack
    private static final byte RESP_PRINTED = CommandT20.RESPOND_PROGRESS;
    private static final byte RESP_STATUS = CommandT20.RESPOND_STATUS;
    private static final byte RESP_BUFFER = CommandT20.RESPOND_BUFFERSIZE;
    private static final byte RESP_NAME = CommandT20.RESPOND_PRINTERNAME;
    private static final byte RESP_UPGRADECODE = CommandT20.RESPOND_RANDOM;
    private static final byte RESP_BATTERY = CommandT20.RESPOND_BATTERY;
    private static final byte RESP_VERSION = CommandT20.RESPOND_VERSION;
    private static final byte RESP_SPEED = CommandT20.RESPOND_SPEED;
    private static final byte RESP_GAPTYPE = CommandT20.RESPOND_GAPTYPE;
    private static final byte RESP_DENSITY = CommandT20.RESPOND_DENSITY;
    private static final byte RESP_ACK = CommandT20.RESPOND_ACK;
    private static final byte RESP_DATASIZE = CommandT20.RESPOND_DATASIZE;

    /**
     * Shared by every getInstance caller; a later call rebinds its context and callback, so events
     * go to the callback passed last.
     */
    private static PrinterT20Sync mInstance;

    /**
     * Set by CanelPrint on another thread and read before each block write in printSynchronous;
     * volatile so the print loop sees the change.
     */
    private volatile boolean mCanceled = false;
    /**
     * Last battery level from a battery reply, written on the reader thread; -1 until the first
     * reply arrives.
     */
    private volatile int mBattery = -1;

    /**
     * Synchronized so two first calls can't build two instances.
     */
    public static synchronized PrinterT20Sync getInstance(Context context, IKMPrinterCallback callback) {
        if (mInstance == null) {
            mInstance = new PrinterT20Sync(context, callback);
        } else {
            mInstance.m_context = context;
            mInstance.m_callback = callback;
        }
        return mInstance;
    }

    private PrinterT20Sync(Context _context, IKMPrinterCallback _callback) {
        super(_context, _callback);
        mDeviceConnState = PrinterConnStatus.Disconnected;
        mPrinterState = PrinterStatus.Other;
    }

    @Override
    public boolean connectSynchronous(PrinterDevice device) {
        // A connect while another is in progress is refused, and an open link is closed first so
        // its streams and reader are replaced.
        if (device == null || isConnecting()) return false;
        if (mInputStream != null) disconnectSynchronous();
        setPrinterDevice(device);
        setPrinterConnStatus(PrinterConnStatus.Connecting);
        if (!openSocket(device)) {
            setPrinterConnStatus(PrinterConnStatus.Disconnected);
            return false;
        }
        // Writer and reader are built only after the socket opens, from its streams; the reader
        // delivers each reply to onPackage.
        mWriter = new T20Package(mOutputStream);
        mReader = new ReadPackageAsyncT20(mInputStream, this);
        setPrinterParamValue(CommandT10.Default_PrinterParam);
        setPrinterConnStatus(PrinterConnStatus.Connected);
        return true;
    }

    @Override
    public void disconnectSynchronous() {
        // Status is set only if streams were open or it isn't already Disconnected, so calling
        // this on a closed link raises no second change.
        boolean wasOpen = mInputStream != null;
        closeSocket();
        if (wasOpen || getPrinterConnStatus() != PrinterConnStatus.Disconnected)
            setPrinterConnStatus(PrinterConnStatus.Disconnected);
    }

    /**
     * 读线程收到的一包应答
     */
    protected void onPackage(T20Package.T20DataPackage pkg) {
        // The status is updated before putReply so a QueryStatusSync woken by this reply already
        // reads the new state.
        if (pkg.mCMD == RESP_STATUS) mPrinterState = PrinterStatus.fromT20(firstByte(pkg));
        putReply(pkg.mCMD, pkg);
        // The printed and upgrade-code replies have no case here; they reach only their waiters
        // through putReply.
        switch (pkg.mCMD) {
            case RESP_STATUS:
                if (m_callback != null) m_callback.onPrinterStateChange(mDevice, mPrinterState, null);
                break;
            case RESP_BATTERY:
                mBattery = firstByte(pkg);
                respond(PrinterRespond.BATTERY, mBattery);
                break;
            case RESP_VERSION:
                respond(PrinterRespond.VERSION, textOf(pkg));
                break;
            case RESP_NAME:
                respond(PrinterRespond.NAME, textOf(pkg));
                break;
            case RESP_DENSITY:
                respond(PrinterRespond.DENSITY, firstByte(pkg));
                break;
            case RESP_SPEED:
                respond(PrinterRespond.SPEED, firstByte(pkg));
                break;
            case RESP_GAPTYPE:
                respond(PrinterRespond.GAPTYPE, firstByte(pkg));
                break;
            case RESP_DATASIZE:
                respond(PrinterRespond.DATASIZE, intOf(pkg));
                break;
            case RESP_BUFFER:
                mBufferSize = intOf(pkg);
                respond(PrinterRespond.BUFFERSIZE, mBufferSize);
                break;
            case RESP_ACK:
                respond(PrinterRespond.ACK, firstByte(pkg));
                break;
        }
    }

    private void respond(PrinterRespond respond, Object value) {
        if (m_callback != null) m_callback.onPrinterRespond(mDevice, respond, value);
    }

    private static int firstByte(T20Package.T20DataPackage pkg) {
        // -1 when the reply carries no data, the same value the sync queries return when no reply
        // comes.
        return pkg.mLen > 0 ? KMInteger.toInteger(pkg.mData[0]) : -1;
    }

    // 小端整数(2或4字节)
    private static int intOf(T20Package.T20DataPackage pkg) {
        int v = 0;
        // Reads from the last of at most four bytes down to the first, shifting each in at the low
        // end: data 10 27 gives 0x2710, that is 10000; an empty reply gives 0.
        for (int i = Math.min(pkg.mLen, 4) - 1; i >= 0; i--) v = (v << 8) | KMInteger.toInteger(pkg.mData[i]);
        return v;
    }

    private static String textOf(T20Package.T20DataPackage pkg) {
        // An empty reply gives "" rather than null; the sync callers turn a missing reply into
        // null themselves.
        return pkg.mLen > 0 ? new String(pkg.mData).trim() : "";
    }

    private boolean send(byte[] cmd) {
        // Flush runs only after a successful write; false when either step fails.
        return chkwrite(cmd) && chkflush();
    }

    private T20Package.T20DataPackage request(byte[] cmd, byte resp) {
        // Clears the slot first so an earlier or unsolicited reply of the same kind isn't taken as
        // the answer; null on send failure or after the two-second timeout.
        clearReply(resp);
        if (!send(cmd)) return null;
        return (T20Package.T20DataPackage) waitReply(resp, REPLY_TIMEOUT);
    }

    /**
     * 打印一页：页前指令(CPCLCMDS)、参数设置、点阵块，然后等打印机报告打完
     */
    @Override
    public boolean printSynchronous(Bitmap bmp, Bundle params) {
        // Only from Connected, so a print started while another runs (status Printing) is refused.
        if (bmp == null || getPrinterConnStatus() != PrinterConnStatus.Connected) return false;
        if (params == null) params = new Bundle();
        // Reset per page, so a cancel issued before this call doesn't affect it.
        mCanceled = false;
        setPrinterConnStatus(PrinterConnStatus.Printing);
        boolean ok = true;
        Serializable cmds = params.getSerializable("CPCLCMDS");
        // Each byte[] entry is written as is, other entries are skipped, and after a failed write
        // the rest are skipped too; they are flushed with the first copy's blocks and not repeated
        // for later copies.
        if (cmds instanceof List) {
            for (Object cmd : (List) cmds) {
                if (ok && cmd instanceof byte[]) ok = chkwrite((byte[]) cmd);
            }
        }
        // The bitmap is encoded once with the current printer parameters, and the same chain of
        // blocks is resent for each copy.
        BitmapPackageT20 encoder = new BitmapPackageT20(mPrinterParam);
        ok = ok && encoder.print(bmp, params);
        // At least one copy: PRINT_COPIES 0 or negative prints 1, while 3 prints 3.
        int copies = Math.max(1, params.getInt("PRINT_COPIES", 1));
        for (int i = 0; ok && i < copies; i++) {
            // Cleared per copy so the printed reply of the previous copy doesn't end this copy's
            // wait.
            clearReply(RESP_PRINTED);
            for (PackageBuffer buf = encoder.getHead(); ok && buf != null; buf = encoder.getNext(buf)) {
                // A cancel stops writing at the next block.
                ok = !mCanceled && chkwrite(buf.mBuffer, 0, buf.mBufLen);
            }
            // A null from waitReply, on timeout or from the empty reply CanelPrint puts, fails the
            // print and ends the copy loop.
            ok = ok && chkflush() && waitReply(RESP_PRINTED, PRINT_TIMEOUT) != null;
        }
        // Returns to Connected only while the input stream is still open, so a link closed during
        // the print keeps its disconnected state.
        if (mInputStream != null) setPrinterConnStatus(PrinterConnStatus.Connected);
        // Success is reported only for a fully printed page; failure and cancel give no progress
        // callback here.
        if (ok && m_callback != null)
            m_callback.onPrintProgress(mDevice, bmp, PrintProgress.Success, params.getInt("PAGE_IDX", 1));
        return ok;
    }

    @Override
    public void notifyWait(boolean flag) {
    }

    @Override
    public int writedata(byte[] data, int offset, long timeoutMillis) {
        // offset serves as the byte count from index 0: writes data[0..offset) and returns offset
        // on success or -1 on failure; timeoutMillis is unused.
        return chkwrite(data, 0, offset) && chkflush() ? offset : -1;
    }

    /**
     * 升级过程中读取打印机的原始应答
     */
    @Override
    public int readdata(byte[] data, int offset, long timeoutMillis) {
        // Waits for an ACK reply, re-packs it, puts DEVICE_TO_HOST_DATA_START at data[0] and
        // copies at most offset-1 packed bytes after it; with offset 64 and a 10-byte package it
        // returns 11.
        T20Package.T20DataPackage pkg = (T20Package.T20DataPackage) waitReply(RESP_ACK, timeoutMillis);
        if (pkg == null) return -1;
        byte[] raw = pkg.pack();
        data[0] = CommandT20.DEVICE_TO_HOST_DATA_START;
        int n = Math.min(offset - 1, raw.length);
        System.arraycopy(raw, 0, data, 1, n);
        return n + 1;
    }

    @Override
    public int QueryDensitySync() {
        // Each sync query gives -1 (or an empty array, or null) when the send fails or no reply
        // comes within two seconds.
        T20Package.T20DataPackage pkg = request(CommandT20.CMD_CAP_DENSITY, RESP_DENSITY);
        return pkg == null ? -1 : firstByte(pkg);
    }

    @Override
    public int QuerySpeedSync() {
        T20Package.T20DataPackage pkg = request(CommandT20.CMD_CAP_SPEED, RESP_SPEED);
        return pkg == null ? -1 : firstByte(pkg);
    }

    @Override
    public byte[] QueryUpgradeCodeSync() {
        T20Package.T20DataPackage pkg = request(CommandT20.CMD_CAP_GETUPGRADECODE, RESP_UPGRADECODE);
        // An empty array on no reply; otherwise the reply's own data array is returned.
        return pkg == null ? new byte[0] : pkg.mData;
    }

    @Override
    public String QueryVersionSync() {
        T20Package.T20DataPackage pkg = request(CommandT20.CMD_DEVICE_VERSION, RESP_VERSION);
        return pkg == null ? null : textOf(pkg);
    }

    @Override
    public int QueryDatasizeSync() {
        T20Package.T20DataPackage pkg = request(CommandT20.CMD_CAP_DATASIZE, RESP_DATASIZE);
        return pkg == null ? -1 : intOf(pkg);
    }

    @Override
    public int QueryGaptypeSync() {
        T20Package.T20DataPackage pkg = request(CommandT20.CMD_CAP_GAPTYPE, RESP_GAPTYPE);
        return pkg == null ? -1 : firstByte(pkg);
    }

    @Override
    public int QueryBatterySync() {
        T20Package.T20DataPackage pkg = request(CommandT20.CMD_CAP_BATTERY, RESP_BATTERY);
        return pkg == null ? -1 : firstByte(pkg);
    }

    @Override
    public PrinterStatus QueryStatusSync() {
        T20Package.T20DataPackage pkg = request(CommandT20.CMD_ASK_STATUS, RESP_STATUS);
        // On a reply, mPrinterState was already set by onPackage; a timeout marks it NoRespond
        // without any callback.
        if (pkg == null) mPrinterState = PrinterStatus.NoRespond;
        return mPrinterState;
    }

    /**
     * 参数设置：1D 28 4B 00 03 n 48 v
     */
    private void setParam(byte n, int value) {
        // n picks the parameter (0x48 density, 0x49 speed, 0x50 quality, 0x51 gap type as the
        // callers pass it) and value is cut to its low byte, so 300 sends 44; a failed send is
        // ignored.
        send(new byte[]{CommandT20.CMD_SET_PARMS, 0x28, 0x4B, 0x00, 0x03, n, 0x48, (byte) value});
    }

    @Override
    public void setPrintDensity(int density) {
        setParam((byte) 0x48, density);
    }

    @Override
    public void setPrintSpeed(int speed) {
        setParam((byte) 0x49, speed);
    }

    @Override
    public void setPrintQulity(int quality) {
        setParam((byte) 0x50, quality);
    }

    @Override
    public void setGapType(int gaptype) {
        setParam((byte) 0x51, gaptype);
    }

    @Override
    public void QueryDensity() {
        send(CommandT20.CMD_CAP_DENSITY);
    }

    @Override
    public void QuerySpeed() {
        send(CommandT20.CMD_CAP_SPEED);
    }

    @Override
    public void QueryParams() {
        // Six commands in a row without waiting; each reply comes back through onPackage and its
        // callback.
        send(CommandT20.CMD_ASK_STATUS);
        send(CommandT20.CMD_DEVICE_VERSION);
        send(CommandT20.CMD_CAP_BATTERY);
        send(CommandT20.CMD_CAP_DENSITY);
        send(CommandT20.CMD_CAP_SPEED);
        send(CommandT20.CMD_CAP_GAPTYPE);
    }

    @Override
    public void CanelPrint() {
        // The flag is set first so the block loop stops, and the empty reply then wakes a page
        // waiting for its printed reply.
        mCanceled = true;
        putReply(RESP_PRINTED, null);   // 唤醒等待打印完成的页：取消的页不再等打印机报告
        send(CommandT20.CMD_CANCEL_PRINT);
        // Reported even when nothing was printing.
        respond(PrinterRespond.CANCELED, "");
    }

    @Override
    public void QueryStatus() {
        send(CommandT20.CMD_ASK_STATUS);
    }

    @Override
    public void QueryBattery() {
        send(CommandT20.CMD_CAP_BATTERY);
    }

    @Override
    public void QueryGaptype() {
        send(CommandT20.CMD_CAP_GAPTYPE);
    }

    @Override
    public void QueryDatasize() {
        send(CommandT20.CMD_CAP_DATASIZE);
    }

    @Override
    public void QueryName() {
        send(CommandT20.CMD_DEVICE_NAME);
    }

    @Override
    public void QueryBuffer() {
        send(CommandT20.CMD_ASK_BUFFER);
    }

    @Override
    public int getBattery() {
        // Updated only from battery replies in onPackage, whether QueryBattery or QueryBatterySync
        // asked for them.
        return mBattery;
    }

    /**
     * 等待打印机的ACK应答，0表示接受
     */
    @Override
    public int getACK(int nTimeout) {
        // Nothing is cleared here; sendUpgrade clears the ACK slot before sending, so a call after
        // it waits for the reply to that code. Returns -1 on timeout.
        T20Package.T20DataPackage pkg = (T20Package.T20DataPackage) waitReply(RESP_ACK, nTimeout);
        return pkg == null ? -1 : firstByte(pkg);
    }

    /**
     * 发送升级验证码
     */
    @Override
    public void sendUpgrade(byte[] bytes) {
        // Cleared before sending so a later getACK or readdata waits for the ACK to this code.
        clearReply(RESP_ACK);
        // Builds CMD_CAP_SETUPGRADECODE followed by the given bytes for a single write; the send
        // result is not returned.
        byte[] cmd = new byte[CommandT20.CMD_CAP_SETUPGRADECODE.length + bytes.length];
        System.arraycopy(CommandT20.CMD_CAP_SETUPGRADECODE, 0, cmd, 0, CommandT20.CMD_CAP_SETUPGRADECODE.length);
        System.arraycopy(bytes, 0, cmd, CommandT20.CMD_CAP_SETUPGRADECODE.length, bytes.length);
        send(cmd);
    }

    @Override
    public void startAsyncRead() {
    }

    @Override
    public void stopAsyncRead() {
    }
}
