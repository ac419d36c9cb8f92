/*
 * Base class for callers who only test printer status: onPrinterStateChange is the only abstract
 * callback, and the other nine callbacks have empty bodies. A subclass therefore receives
 * printer-state events alone unless it overrides more methods, for example onConnStateChange to
 * also follow connection changes.
 */
package com.brabevia.kmlib.kmprinter;

import android.graphics.Bitmap;

import com.brabevia.kmlib.enumt.AdapterInfo;
import com.brabevia.kmlib.kmcommon.device.KMPrinterInfo;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.PrinterParam;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterRespond;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmprintAsync.IKMPrinterAsync;

/**
 * 测试打印机状态使用，只需实现打印机状态回调
 *
 */
public abstract class KMTestStatusCallback implements IKMPrinterCallback {
    public void onConnStateChange(PrinterDevice device, PrinterConnStatus printerConnStatus, Object o) {
    }

    /**
     * The one method a concrete subclass must supply; per the interface it reports the status
     * found by the periodic printer-status query.
     */
    public abstract void onPrinterStateChange(PrinterDevice device, PrinterStatus printerStatus, Object o);

    public void onPrinterRespond(PrinterDevice printer, PrinterRespond respond, Object data) {
    }

    public void onPrintProgress(PrinterDevice device, Bitmap bitmap, PrintProgress printProgress, Object o) {
    }

    public void onDeviceDiscovery(IKMPrinterAsync.GeneralProgress printer, Object result) {
    }

    public void onPrinterDiscovery(PrinterDevice printer, KMPrinterInfo info) {
    }

    public void onBondProgress(PrinterDevice printer, IKMPrinterAsync.GeneralProgress result) {
    }

    public void onAdapterProgress(AdapterInfo adapterInfo, Object o) {
    }

    public void onSetParamProgress(PrinterDevice printer, IKMPrinterAsync.GeneralProgress result) {
    }

    /**
     * Arguments are matched by position, so the second parameter carries the interface's newParam
     * (current values) and the third its oldParam (saved values).
     */
    public void onPrinterParamChanged(PrinterDevice printer, PrinterParam oldParam, PrinterParam newParam) {
    }

}
