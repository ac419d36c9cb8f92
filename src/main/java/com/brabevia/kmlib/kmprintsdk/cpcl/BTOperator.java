/*
 * IPort implementation in which every method has an empty body or returns a fixed value. Opens and
 * writes return 0, reads return empty arrays, ClosePort and IsOpen return false, and port type,
 * printer name and printer model return null. The constructor keeps neither of its arguments, so
 * no instance holds any state.
 */
package com.brabevia.kmlib.kmprintsdk.cpcl;

import android.content.Context;
import android.hardware.usb.UsbDevice;

/**
 * 蓝牙打印机端口，所有方法均为空实现
 *
 */

public class BTOperator implements IPort {
    @Override
    public void InitPort() {

    }

    @Override
    public int OpenPort(String sPortName) {
        return 0;
    }

    @Override
    public int OpenPort(String sPortName, String sPortParam) {
        return 0;
    }

    @Override
    public int OpenPort(UsbDevice mUsbDevice) {
        return 0;
    }

    @Override
    public int WriteData(byte[] buffer) {
        return 0;
    }

    @Override
    public int WriteData(byte[] buffer, int iSize) {
        return 0;
    }

    @Override
    public int WriteData(byte[] buffer, int iStart, int iSize) {
        return 0;
    }

    @Override
    public byte[] ReadData(int iSize) {
        // A new zero-length array rather than null, so callers can test the length without a null
        // check; the read size is ignored.
        return new byte[0];
    }

    @Override
    public byte[] ReadDataMillisecond(int iSize) {
        return new byte[0];
    }

    @Override
    public boolean ClosePort() {
        return false;
    }

    @Override
    public boolean IsOpen() {
        // Always false, so code that checks IsOpen before writing sees this port as closed.
        return false;
    }

    @Override
    public String GetPortType() {
        return null;
    }

    @Override
    public String GetPrinterName() {
        return null;
    }

    @Override
    public String GetPrinterModel() {
        return null;
    }

    @Override
    public void SetReadTimeout(int time) {

    }

    @Override
    public void SetWriteTimeout(int time) {

    }

    @Override
    public void IsBLEType(boolean flag) {

    }

    /**
     * Both arguments are ignored and nothing is stored, so two instances behave the same whatever
     * they were built with.
     */
    public BTOperator(Context context, String bluTootStr) {

    }
}
