/*
 * Implements the D10 printer driver on top of PrinterBaseSync. Its connection state, lock and
 * parameters live in static fields that hide the base-class fields of the same names, so all
 * instances share one state, and the base methods that use the base Lock and fields do not see it.
 * connectSynchronous moves the state from Disconnected to Connecting to Connected, rechecking
 * under the lock that it is still Connecting, so a concurrent disconnectSynchronous takes
 * precedence. printSynchronous moves from Connected to Printing and back. Parameters come from a
 * built-in default table for a 203 DPI, 384-dot-wide head.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMTask;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.PrinterParam;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmprinter.IKMPrinterCallback;

public class PrinterD10Sync extends PrinterBaseSync
{
    /**
     * This static field hides the base instance field Lock: methods declared here lock on this
     * string, while inherited base methods such as setPrinterConnStatus still lock on the base
     * one.
     */
    protected static final String Lock = "PrinterD10Sync";

    /**
     * Same value as the base constant; the sGetLinesOfMMNum declared in this class reads this
     * copy.
     */
    protected static final int MM_NUMBER = 3;

    protected static final String Default_DeviceName = "D10";
    protected static final int Default_DeviceType = 2;
    protected static final String Default_DeviceVersion = "1.0";
    protected static final String Default_SoftwareVersion = "1.0.2015.106";
    protected static final int Default_Language = 17;
    protected static final int Default_PrintCPCL = 0;

    protected static final int Default_PrinterDPI = 203;
    /**
     * Evaluates to 24 dots (see the base-class worked example). Both inputs are compile-time
     * constants, so static initialization order does not affect the result.
     */
    protected static final int Default_LinesOfMMNum = sGetLinesOfMMNum(Default_PrinterDPI);
    protected static final int Default_PrinterWidth = 384;
    protected static final int Default_PrintDensity = 5;
    protected static final int Default_PrintSpeed = 2;
    protected static final int Default_PrintQuality = 1;
    protected static final int Default_GapType = 2;
    protected static final int Default_GapLen = 300;
    protected static final int Default_MotorMode = 0;
    protected static final int Default_AutoPowerOff = 15;

    protected static final int[] Default_CapGapType = new int[]{0, 2};
    protected static final int[] Default_CapMotorMode = new int[]{0};
    protected static final int[] Default_CapLanguage = new int[]{17};

    /**
     * Arguments are positional and must follow the PrinterParam constructor order; the empty
     * string and the 0 fill slots that have no named default here.
     */
    protected static final PrinterParam Default_PrinterParam = new PrinterParam(
            Default_DeviceType,
            Default_DeviceName,
            Default_DeviceVersion,
            Default_SoftwareVersion,
            "",
            Default_PrintCPCL,
            Default_PrinterDPI,
            0,
            Default_PrinterWidth,
            Default_PrintDensity,
            Default_PrintSpeed,
            Default_PrintQuality,
            Default_GapType,
            Default_GapLen,
            Default_MotorMode,
            Default_AutoPowerOff,
            Default_Language,
            Default_CapGapType,
            Default_CapMotorMode,
            Default_CapLanguage
    );
    /**
     * This static field hides the base instance field. getPrinterParam hands out this one shared
     * object itself, so every instance and caller sees the same object.
     */
    protected static final PrinterParam mPrinterParam = Default_PrinterParam;

    public PrinterD10Sync(Context _context, IKMPrinterCallback _callback) {
        super(_context, _callback);
    }

    /**
     * Hides the base static method with identical arithmetic, so calls made from this class
     * resolve here.
     */
    protected static int sGetLinesOfMMNum(int dpi) {
        if (dpi < 0)
            return -100;
        long lines = Math.round(dpi / 25.4 * MM_NUMBER);
        if (lines >= Integer.MAX_VALUE || lines < 0)
            return Integer.MAX_VALUE;
        return (int) lines;
    }

    /**
     * Shared by every instance and starting as Disconnected. The base field mDeviceConnState is
     * separate and is not written by this class.
     */
    protected static volatile PrinterConnStatus mDeviceState = PrinterConnStatus.Disconnected;

    /**
     * Stores the state without invoking the callback, unlike the base setPrinterConnStatus.
     */
    protected void PrinterConnStatus(PrinterConnStatus _state) {
        synchronized (Lock) {
            mDeviceState = _state;
        }
    }

    /**
     * Remembers the last device passed to connectSynchronous; nothing in this class clears it on
     * disconnect.
     */
    protected static volatile PrinterDevice mBTAddress = null;

    protected void setmBTAddress(PrinterDevice BTAddress) {
        synchronized (Lock) {
            mBTAddress = BTAddress;
        }
    }

    protected PrinterDevice getmBTAddress() {
        synchronized (Lock) {
            return mBTAddress;
        }
    }

    public boolean connectSynchronous(String addr, AddressType type) {

        // A null type is rejected inside the overload below.
        return connectSynchronous(new PrinterDevice(addr, type));
    }

    @Override
    public boolean connectSynchronous(PrinterDevice device)
    {
        if (device == null || device.getAddr() == null || device.getAddressType() == null) {
            return false;
        }

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null)
            return false;

        if (!mBluetoothAdapter.isEnabled())
            return false;
        // The check and the switch to Connecting happen under one lock. If two connect calls race,
        // the second sees Connecting and returns false instead of starting a parallel attempt.
        synchronized (Lock) {
            PrinterConnStatus tempState = getPrinterConnStatus();
            if (tempState != null && (tempState.equals(PrinterConnStatus.Connecting)
                    || tempState.equals(PrinterConnStatus.Printing))) {
                return false;
            }
            // Drops any previous Connected state first. Calling it while holding Lock is fine
            // because the monitor is reentrant.
            disconnectSynchronous();
            PrinterConnStatus(PrinterConnStatus.Connecting);
        }
        // With 200 ms pauses between failed attempts and none after the last, a full failure waits
        // 9 × 200 = 1800 ms on top of the open attempts themselves.
        int connectNumber = 10;
        setmBTAddress(device);

        // a successful connection must keep its state when leaving the try block
        boolean connected = false;
        try {
            // An active discovery scan slows connection setup, so it is cancelled first.
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }

            BluetoothDevice mBluetoothDevice = null;
            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address.
                mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(device.getAddr());
            } catch (IllegalArgumentException e) {
                disconnectSynchronous();
                return false;
            }
            if (mBluetoothDevice == null) {
                disconnectSynchronous();
                return false;
            }
            // If disconnectSynchronous ran on another thread during the steps above, the state is
            // no longer Connecting and the attempt is abandoned.
            synchronized (Lock) {
                PrinterConnStatus tempState = getPrinterConnStatus();
                if (tempState != null && tempState.equals(PrinterConnStatus.Connecting)) {

                } else {
                    disconnectSynchronous();
                    return false;
                }
            }
            for (int i = 0; i < connectNumber; i++) {
                if (zpSDK_zp_open(mBluetoothAdapter, mBluetoothDevice)) {
                    synchronized (Lock) {
                        // Same recheck after a successful open, so a disconnect that arrived
                        // during the open is not overwritten by Connected.
                        PrinterConnStatus tempState = getPrinterConnStatus();
                        if (tempState != null && tempState.equals(PrinterConnStatus.Connecting)) {

                        } else {
                            disconnectSynchronous();
                            return false;
                        }
                    }
                    PrinterConnStatus(PrinterConnStatus.Connected);
                    // Setting this flag before returning stops the finally block from undoing the
                    // connection.
                    connected = true;
                    return true;
                } else if (i < connectNumber - 1) {
                    KMTask.Sleep(200);
                }
            }
            disconnectSynchronous();
            return false;
        } catch (Exception e) {
            // Exceptions are only printed; control falls through to return false, and the finally
            // block still resets the state.
            e.printStackTrace();
        } finally {
            // Also runs after the early returns above; calling disconnectSynchronous again is
            // harmless because it only sets Disconnected.
            if (!connected) {
                disconnectSynchronous();
            }
        }
        return false;
    }

    private boolean zpSDK_zp_open(BluetoothAdapter mBluetoothAdapter, BluetoothDevice mBluetoothDevice)
    {
        return false;
    }

    @Override
    public void disconnectSynchronous() {
        synchronized (Lock) {
            PrinterConnStatus(PrinterConnStatus.Disconnected);
        }
    }

    @Override
    public PrinterConnStatus getPrinterConnStatus() {
        synchronized (Lock) {
            return mDeviceState;
        }
    }

    @Override
    public PrinterParam getPrinterParam() {
        synchronized (Lock) {
            PrinterConnStatus State = getPrinterConnStatus();
            if (State == PrinterConnStatus.Connected || State == PrinterConnStatus.Printing) {
                // Returns the shared static default object, not a per-connection value.
                return mPrinterParam;
            } else {
                return null;
            }
        }
    }



    @Override
    public void notifyWait(boolean flag) {

    }

    @Override
    public boolean printSynchronous(Bitmap bmp, Bundle param) {
        if (bmp == null)
            return false;
        synchronized (Lock) {
            PrinterConnStatus tempState = getPrinterConnStatus();
            // Printing is only allowed from Connected; Connecting, Printing, Disconnected and null
            // are all rejected.
            if (tempState == null || !tempState.equals(PrinterConnStatus.Connected)) {
                return false;
            }
        }
        PrinterConnStatus(PrinterConnStatus.Printing);

        Bitmap bmpRotated = null;
        int direction = 0;
        if (param != null) {
            direction = param.getInt("PRINT_DIRECTION", 0);
            // Values outside 0..270 fall back to 0; for example, -90 and 360 both become 0. A
            // value such as 45 passes this check but reaches the default case below, which does
            // not rotate.
            if (direction < 0 || direction > 270)
                direction = 0;
            param.getInt("PRINT_COPIES", -100);
        }
        // Accepts either an index (1 to 3) or a number of degrees (90, 180, 270).
        switch (direction) {
            case 1:
            case 90: {
                bmpRotated = KMBitmap.bmpRotate(bmp, 90);
                break;
            }
            case 2:
            case 180: {
                bmpRotated = KMBitmap.bmpRotate(bmp, 180);
                break;
            }
            case 3:
            case 270: {
                // A 270-degree turn is requested as -90.
                bmpRotated = KMBitmap.bmpRotate(bmp, -90);
                break;
            }
            default: {
                // Even with no rotation, bmp is replaced by the result of bmpRotate, so every path
                // below works on the value bmpRotate returns.
                bmpRotated = KMBitmap.bmpRotate(bmp, 0);
                break;
            }
        }
        bmp = bmpRotated;
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        // Uses the default table's width, which is 384 dots.
        final int printerWidth = mPrinterParam.printerWidth;
        if (bmpWidth > printerWidth) {
            // Wider images are cropped around the centre. For example, a 400-dot-wide image keeps
            // columns 8 to 391, since (400 - 384) / 2 = 8. Height is unchanged, and narrower
            // images are left as they are.
            bmp = Bitmap.createBitmap(bmp, (bmpWidth - printerWidth) / 2, 0, printerWidth, bmpHeight);
            bmpWidth = bmp.getWidth();
            bmpHeight = bmp.getHeight();
        }
        // 203 / 25.4 ≈ 7.99, which rounds to 8 dots per mm. Integer division then gives 384 / 8 =
        // 48 mm for a full-width image, with any remainder truncated.
        int DotPerMM = Math.round(mPrinterParam.printerDPI / 25.4f);
        int bmpWidthMM = bmpWidth / DotPerMM;
        int bmpHeightMM = bmpHeight / DotPerMM;

        synchronized (Lock) {
            // Restores Connected only if the state is still Printing, so a disconnect that
            // happened meanwhile is not overwritten.
            if (getPrinterConnStatus() == PrinterConnStatus.Printing) {
                PrinterConnStatus(PrinterConnStatus.Connected);
            }
        }
        return false;
    }

    private static boolean checkBitmapBounds(Bitmap bmp, double offsetX, double offsetY) {
        return false;
    }

    @Override
    public void setPrintDensity(int density) {

    }

    @Override
    public void setPrintSpeed(int speed) {

    }

    @Override
    public void setPrintQulity(int quality) {

    }

    @Override
    public void CanelPrint() {

    }

    @Override
    public void QueryStatus() {

    }

    @Override
    public void QueryBattery() {

    }

    @Override
    public void QueryGaptype() {

    }

    @Override
    public void QueryDatasize() {

    }

    @Override
    public void QueryName() {

    }

    @Override
    public void QueryBuffer() {

    }

    @Override
    public int getBattery() {
        return -1;
    }

    @Override
    public int getACK(int nTimeout) {
        return 0;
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

    @Override
    public void setGapType(int gaptype) {

    }

    @Override
    public void QueryParams() {

    }

    @Override
    public void QueryDensity() {

    }

    @Override
    public void QuerySpeed() {

    }

    @Override
    public int QueryDensitySync() {
        return 0;
    }

    @Override
    public int QuerySpeedSync() {
        return 0;
    }

    @Override
    public byte[] QueryUpgradeCodeSync() {
        return new byte[0];
    }

    @Override
    public String QueryVersionSync() {
        return null;
    }

    @Override
    public int QueryDatasizeSync() {
        return 0;
    }

    @Override
    public int QueryGaptypeSync() {
        return 0;
    }

    @Override
    public int QueryBatterySync() {
        return 0;
    }

    @Override
    public PrinterStatus QueryStatusSync() {
        return null;
    }

    @Override
    public int writedata(byte[] data, int offset, long timeoutMillis) {
        return 0;
    }

    @Override
    public int readdata(byte[] data, int offset, long timeoutMillis) {
        return 0;
    }
}
