/*
 * Drives a T10-family printer over a stream socket using blocking calls. connectSynchronous opens
 * the socket and creates a package writer and a reader. The reader hands each incoming reply to
 * onPackage, which records it for any waiting request and forwards it to the callback. The Sync
 * query methods send a command and block for up to two seconds waiting for that command's reply,
 * while the plain query methods only send and leave the result to the callback. printSynchronous
 * builds the page packages once, sends them for each copy while watching the printer's free
 * buffer, and then polls status until printing ends.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.brabevia.kmlib.kmcommon.common.KMInteger;
import com.brabevia.kmlib.kmcommon.common.KMTask;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.PrinterParam;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterRespond;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmprintAsync.CommandT10;
import com.brabevia.kmlib.kmprinter.IKMPrinterCallback;

import java.util.List;

/**
 * T10/D20打印机的同步驱动：SPP连接，0xAA指令包，按打印机缓存大小分批发送页数据
 */
public class PrinterT10Sync extends PrinterBaseSync {

    /**
     * The longest wait for a single command reply in request.
     */
    private static final long REPLY_TIMEOUT = 2000;
    /**
     * The upper limit for waitPrinted's status polling after the data has been sent.
     */
    private static final long PRINT_TIMEOUT = 60 * 1000;

    /**
     * Set by CanelPrint from another thread and read in the send and wait loops, hence volatile.
     */
    private volatile boolean mCanceled = false;

    public PrinterT10Sync(Context _context, IKMPrinterCallback _callback) {
        super(_context, _callback);
        mDeviceConnState = PrinterConnStatus.Disconnected;
        mPrinterState = PrinterStatus.Other;
    }

    @Override
    public boolean connectSynchronous(PrinterDevice device) {
        // A null device, or a connect already in progress, returns false without touching the
        // current link.
        if (device == null || isConnecting()) return false;
        // An open link is closed first, which reports Disconnected before Connecting.
        if (mInputStream != null) disconnectSynchronous();
        setPrinterDevice(device);
        setPrinterConnStatus(PrinterConnStatus.Connecting);
        if (!openSocket(device)) {
            setPrinterConnStatus(PrinterConnStatus.Disconnected);
            return false;
        }
        // Both wrap the streams that openSocket just opened; the reader delivers each reply to
        // onPackage.
        mWriter = new T10Package(mOutputStream);
        mReader = new ReadPackageAsyncT10(mInputStream, this);
        // The default parameters are in place before Connected is reported.
        setPrinterParamValue(CommandT10.Default_PrinterParam);
        setPrinterConnStatus(PrinterConnStatus.Connected);
        return true;
    }

    @Override
    public void disconnectSynchronous() {
        boolean wasOpen = mInputStream != null;
        closeSocket();
        // Reports Disconnected only when a link was open or the status said otherwise, so a call
        // while already disconnected with nothing open reports nothing.
        if (wasOpen || getPrinterConnStatus() != PrinterConnStatus.Disconnected)
            setPrinterConnStatus(PrinterConnStatus.Disconnected);
    }

    /**
     * 读线程收到的一包应答
     */
    protected void onPackage(T10Package.T10DataPackage pkg) {
        // The state is stored before putReply, so QueryStatusSync, once woken by that reply,
        // returns the new value.
        if (pkg.mCMD == T10Package.T10DataPackage.CMD_IS_PRINTABLE)
            mPrinterState = PrinterStatus.fromT10(firstByte(pkg));
        // Replies are stored even when no callback is set, so the Sync queries still work without
        // one.
        putReply(pkg.mCMD, pkg);
        if (m_callback == null) return;
        switch (pkg.mCMD) {
            case T10Package.T10DataPackage.CMD_IS_PRINTABLE:
                m_callback.onPrinterStateChange(mDevice, mPrinterState, null);
                break;
            case T10Package.T10DataPackage.CMD_BUFFER_SIZE:
                mBufferSize = bufferOf(pkg);
                m_callback.onPrinterRespond(mDevice, PrinterRespond.BUFFERSIZE, mBufferSize);
                break;
            case T10Package.T10DataPackage.CMD_DEVICE_VERSION:
                m_callback.onPrinterRespond(mDevice, PrinterRespond.VERSION, versionOf(pkg));
                break;
            case T10Package.T10DataPackage.CMD_DEVICE_NAME:
                m_callback.onPrinterRespond(mDevice, PrinterRespond.NAME, textOf(pkg));
                break;
            case T10Package.T10DataPackage.CMD_DENSITY:
                m_callback.onPrinterRespond(mDevice, PrinterRespond.DENSITY, firstByte(pkg));
                break;
            case T10Package.T10DataPackage.CMD_SPEED:
                m_callback.onPrinterRespond(mDevice, PrinterRespond.SPEED, firstByte(pkg));
                break;
            case T10Package.T10DataPackage.CMD_QUALITY:
                m_callback.onPrinterRespond(mDevice, PrinterRespond.QUALITY, firstByte(pkg));
                break;
            case T10Package.T10DataPackage.CMD_GAPTYPE:
                m_callback.onPrinterRespond(mDevice, PrinterRespond.GAPTYPE, firstByte(pkg));
                break;
        }
    }

    private static int firstByte(T10Package.T10DataPackage pkg) {
        // An empty reply yields -1.
        return pkg.mLen > 0 ? KMInteger.toInteger(pkg.mData[0]) : -1;
    }

    // 缓存大小以512字节为单位
    private static int bufferOf(T10Package.T10DataPackage pkg) {
        // popEBV's value times 512, so a value of 4 means 2048 bytes.
        return pkg.popEBV(new KMInteger(0), (short) 0) * 512;
    }

    // 设备版本，如0x12显示为1.2
    private static String versionOf(T10Package.T10DataPackage pkg) {
        String v = KMInteger.toHexString(pkg.mLen > 0 ? pkg.mData[0] : 0, true);
        // Inserts a dot after the first hex digit.
        return v.substring(0, 1) + "." + v.substring(1);
    }

    private static String textOf(T10Package.T10DataPackage pkg) {
        // Decodes the whole data array with the default charset and trims whitespace and control
        // characters at both ends.
        return pkg.mLen > 0 ? new String(pkg.mData).trim() : "";
    }

    private boolean send(byte cmd, int... params) {
        T10Package.T10DataPackage pkg = T10Package.T10DataPackage.generateDataPackage(params, cmd, null);
        // Fails when the package can't be built or the write fails; the flush runs only after a
        // successful write.
        return pkg != null && chkwrite(pkg.pack()) && chkflush();
    }

    private T10Package.T10DataPackage request(byte cmd) {
        // Drops any stale reply for this command first, so an earlier answer can't be taken as the
        // reply to this request.
        clearReply(cmd);
        if (!send(cmd)) return null;
        // Returns whatever waitReply gives after at most REPLY_TIMEOUT.
        return (T10Package.T10DataPackage) waitReply(cmd, REPLY_TIMEOUT);
    }

    /**
     * 打印一页：按份数发送页数据，等打印机打完后报告页码
     */
    @Override
    public boolean printSynchronous(Bitmap bmp, Bundle params) {
        // Runs only from Connected, so a call made while another job is Printing is refused.
        if (bmp == null || getPrinterConnStatus() != PrinterConnStatus.Connected) return false;
        if (params == null) params = new Bundle();
        // A cancel left over from an earlier job must not stop this one.
        mCanceled = false;
        setPrinterConnStatus(PrinterConnStatus.Printing);
        PrinterParam pp = mPrinterParam;
        // Zero or negative copies become 1.
        int copies = Math.max(1, params.getInt("PRINT_COPIES", 1));
        // Settings absent from the bundle go in as -1, and the direction as 0; the three fixed -1
        // arguments are the same for every job.
        TaskDataT10 task = new TaskDataT10(bmp, params.getInt("PRINT_DENSITY", -1), params.getInt("PRINT_SPEED", -1),
                params.getInt("PRINT_QUALITY", -1), params.getInt("GAP_TYPE", -1), params.getInt("GAP_LENGTH", -1),
                -1, -1, -1, params.getInt("PRINT_DIRECTION", 0), copies, params.getInt("IMAGE_THRESHOLD", -1));
        // Built once from the printer width and the lines per mm for its DPI, then resent for each
        // copy.
        List<T10Package.T10DataPackage> page = task.buildPageData(pp.printerWidth, sGetLinesOfMMNum(pp.printerDPI));
        boolean ok = page != null;
        // Stops at the first copy that fails or is canceled.
        for (int i = 0; ok && i < copies; i++) {
            ok = sendPage(page);
        }
        // Waits for the printer only when every copy was sent.
        ok = ok && waitPrinted();
        // Returns to Connected only if the stream still exists, so a disconnect during printing
        // isn't overwritten.
        if (mInputStream != null) setPrinterConnStatus(PrinterConnStatus.Connected);
        // Only success is reported here, with PAGE_IDX defaulting to 1.
        if (ok && m_callback != null)
            m_callback.onPrintProgress(mDevice, bmp, PrintProgress.Success, params.getInt("PAGE_IDX", 1));
        return ok;
    }

    /**
     * 每包发送前确认打印机缓存有足够空间
     */
    private boolean sendPage(List<T10Package.T10DataPackage> page) {
        // free starts at 0, so the first package always queries the printer. After that the local
        // count is lowered with each write, and the printer is asked again only when a package no
        // longer fits. With 2048 bytes free and 600-byte packages, three are written (leaving 248)
        // before the fourth triggers a new query.
        int free = 0;
        for (T10Package.T10DataPackage pkg : page) {
            byte[] data = pkg.pack();
            while (free < data.length) {
                if (mCanceled) return false;
                free = QueryDatasizeSync();
                // A value of -1 means the buffer query got no reply.
                if (free < 0) return false;
                // Waits 50 ms between polls while the buffer is still too full.
                if (free < data.length) KMTask.Sleep(50);
            }
            if (!chkwrite(data)) return false;
            free -= data.length;
        }
        // One flush after the whole page.
        return chkflush();
    }

    private boolean waitPrinted() {
        long end = System.currentTimeMillis() + PRINT_TIMEOUT;
        // Polls every 100 ms until the printer is neither printing nor rotating, the job is
        // canceled, or PRINT_TIMEOUT passes.
        while (!mCanceled && System.currentTimeMillis() < end) {
            PrinterStatus status = QueryStatusSync();
            if (status != PrinterStatus.KMIP_ISPRINTING && status != PrinterStatus.KMIP_ISROTATING)
                return status == PrinterStatus.IsOK || status == PrinterStatus.KMIP_NOJOB;
            KMTask.Sleep(100);
        }
        return false;
    }

    @Override
    public void notifyWait(boolean flag) {
    }

    @Override
    public int writedata(byte[] data, int offset, long timeoutMillis) {
        // Writes data from index 0 using offset as the byte count, and returns that count on
        // success; the timeout isn't used.
        return chkwrite(data, 0, offset) && chkflush() ? offset : -1;
    }

    @Override
    public int readdata(byte[] data, int offset, long timeoutMillis) {
        // Always returns -1; replies arrive through the reader and onPackage instead.
        return -1;
    }

    @Override
    public int QueryDensitySync() {
        T10Package.T10DataPackage pkg = request(T10Package.T10DataPackage.CMD_DENSITY);
        return pkg == null ? -1 : firstByte(pkg);
    }

    @Override
    public int QuerySpeedSync() {
        T10Package.T10DataPackage pkg = request(T10Package.T10DataPackage.CMD_SPEED);
        return pkg == null ? -1 : firstByte(pkg);
    }

    @Override
    public byte[] QueryUpgradeCodeSync() {
        // No upgrade code is requested; an empty array is returned.
        return new byte[0];
    }

    @Override
    public String QueryVersionSync() {
        T10Package.T10DataPackage pkg = request(T10Package.T10DataPackage.CMD_DEVICE_VERSION);
        return pkg == null ? null : versionOf(pkg);
    }

    @Override
    public int QueryDatasizeSync() {
        T10Package.T10DataPackage pkg = request(T10Package.T10DataPackage.CMD_BUFFER_SIZE);
        return pkg == null ? -1 : bufferOf(pkg);
    }

    @Override
    public int QueryGaptypeSync() {
        T10Package.T10DataPackage pkg = request(T10Package.T10DataPackage.CMD_GAPTYPE);
        return pkg == null ? -1 : firstByte(pkg);
    }

    /**
     * T10指令集没有电量查询
     */
    @Override
    public int QueryBatterySync() {
        return -1;
    }

    @Override
    public PrinterStatus QueryStatusSync() {
        T10Package.T10DataPackage pkg = request(T10Package.T10DataPackage.CMD_IS_PRINTABLE);
        // A missing reply is stored as NoRespond; otherwise onPackage has already stored the
        // reported state.
        if (pkg == null) mPrinterState = PrinterStatus.NoRespond;
        return mPrinterState;
    }

    @Override
    public void setPrintDensity(int density) {
        setParam(T10Package.T10DataPackage.CMD_DENSITY, density);
    }

    @Override
    public void setPrintSpeed(int speed) {
        setParam(T10Package.T10DataPackage.CMD_SPEED, speed);
    }

    @Override
    public void setPrintQulity(int quality) {
        setParam(T10Package.T10DataPackage.CMD_QUALITY, quality);
    }

    @Override
    public void setGapType(int gaptype) {
        setParam(T10Package.T10DataPackage.CMD_GAPTYPE, gaptype);
    }

    private void setParam(byte cmd, int value) {
        // The commit command is sent only after the value itself was sent successfully.
        if (send(cmd, value)) send(T10Package.T10DataPackage.CMD_COMMIT_PARAM);
    }

    @Override
    public void QueryDensity() {
        send(T10Package.T10DataPackage.CMD_DENSITY);
    }

    @Override
    public void QuerySpeed() {
        send(T10Package.T10DataPackage.CMD_SPEED);
    }

    @Override
    public void QueryParams() {
        // Each reply comes back through onPackage and the callback, not as a return value.
        for (byte cmd : T10Package.T10DataPackage.PRINTER_PARAM_CMD_LIST) send(cmd);
    }

    /**
     * 停止打印和走纸
     */
    @Override
    public void CanelPrint() {
        // The flag is set first so that sendPage and waitPrinted stop at their next check.
        mCanceled = true;
        send(T10Package.T10DataPackage.CMD_PAGE_CONTROL, T10Package.T10DataPackage.PAGE_CONTROL_STOP_PRINT_AND_MOTOR);
        // CANCELED is reported whether or not the stop command was sent.
        if (m_callback != null) m_callback.onPrinterRespond(mDevice, PrinterRespond.CANCELED, "");
    }

    @Override
    public void QueryStatus() {
        send(T10Package.T10DataPackage.CMD_IS_PRINTABLE);
    }

    @Override
    public void QueryBattery() {
    }

    @Override
    public void QueryGaptype() {
        send(T10Package.T10DataPackage.CMD_GAPTYPE);
    }

    @Override
    public void QueryDatasize() {
        send(T10Package.T10DataPackage.CMD_BUFFER_SIZE);
    }

    @Override
    public void QueryName() {
        send(T10Package.T10DataPackage.CMD_DEVICE_NAME);
    }

    @Override
    public void QueryBuffer() {
        send(T10Package.T10DataPackage.CMD_BUFFER_SIZE);
    }

    @Override
    public int getBattery() {
        // This command set has no battery value.
        return -1;
    }

    @Override
    public int getACK(int nTimeout) {
        return -1;
    }

    @Override
    public void sendUpgrade(byte[] bytes) {
    }

    @Override
    public void startAsyncRead() {
    }

    @Override
    public void stopAsyncRead() {
    }
}
