/*
 * Drives a USB printer through Android's USB host API. open picks the first interface with a bulk
 * OUT endpoint, opens the device and claims that interface, and write and read then run bulk
 * transfers on the stored connection. Every state change is posted to the optional Handler as a
 * message whose what is the state code. close releases the interface and connection and can be
 * called whether or not open succeeded.
 */
package com.brabevia.kmlib.kmcommon.device;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.brabevia.kmlib.kmcommon.common.Clog;

/**
 * USB打印机端口：打开设备的批量传输端点进行读写
 */
public class USBPort implements BasePrinterPort {
    private static final String TAG = "USBPort";

    private final UsbManager mUsbManager;
    private final UsbDevice mDevice;
    private final Handler mHandler;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mEndpointOut;
    private UsbEndpoint mEndpointIn;

    /**
     * 连接状态 (101: opened, 102: error, 103: closed)
     */
    private int mState = 103;

    public USBPort(Context context, UsbDevice device, Handler handler) {
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mDevice = device;
        mHandler = handler;
    }

    @Override
    public boolean open() {
        // Reopening first releases the interface and connection claimed by the previous open.
        if (mState == 101) close();
        if (mUsbManager == null || mDevice == null) {
            setState(102);
            return false;
        }
        // 找到有批量输出端点的接口
        for (int i = 0; i < mDevice.getInterfaceCount() && mEndpointOut == null; i++) {
            UsbInterface intf = mDevice.getInterface(i);
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint ep = intf.getEndpoint(j);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) mEndpointOut = ep;
                else mEndpointIn = ep;
            }
            if (mEndpointOut != null) mInterface = intf;
        }
        // The device is opened only once a bulk OUT endpoint has been found. openDevice returns
        // null when the app lacks permission for the device, which takes the failure branch.
        mConnection = mEndpointOut == null ? null : mUsbManager.openDevice(mDevice);
        if (mConnection == null || !mConnection.claimInterface(mInterface, true)) {
            Clog.I(TAG, "open failed");
            setState(102);
            // close runs after the state is set to error, and close does not overwrite an error
            // with closed, so listeners see 102 rather than 103.
            close();
            return false;
        }
        setState(101);
        return true;
    }

    @Override
    public boolean open(String ip, int port) {
        // This port has no network form, so this open always fails.
        return false;
    }

    @Override
    public void close() {
        if (mConnection != null) {
            if (mInterface != null) mConnection.releaseInterface(mInterface);
            mConnection.close();
        }
        mConnection = null;
        mEndpointOut = null;
        mEndpointIn = null;
        // An error state stays in place until the next successful open sets 101.
        if (mState != 102)
            setState(103);
    }

    @Override
    public boolean connected() {
        return mState == 101;
    }

    @Override
    public int write(byte[] buffer) {
        if (mConnection == null) return -1;
        // The whole buffer goes in one transfer with a 3000 ms timeout; the result is the number
        // of bytes sent, or negative on failure.
        return mConnection.bulkTransfer(mEndpointOut, buffer, buffer.length, 3000);
    }

    @Override
    public int read(byte[] buffer) {
        return read(buffer, 3000);
    }

    @Override
    public int read(byte[] buffer, int timeout) {
        // Returns -1 when no bulk IN endpoint was found, even while the OUT side is connected.
        if (mConnection == null || mEndpointIn == null) return -1;
        return mConnection.bulkTransfer(mEndpointIn, buffer, buffer.length, timeout);
    }

    private void setState(int state) {
        // Messages are posted only on an actual change, so repeated failures send a single 102.
        if (mState != state) {
            mState = state;
            if (mHandler != null) mHandler.obtainMessage(mState).sendToTarget();
        }
    }
}
