/*
 * Base class for printer callbacks where only the connection-state, printer-state,
 * command-response and print-progress callbacks stay abstract, so a concrete subclass must
 * implement those four. The other six callbacks (discovery, printer discovery, bonding, adapter,
 * parameter-setting and parameter-change) have empty bodies, so those events are dropped unless a
 * subclass overrides the method.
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
 * 简约的回调，只需实现连接状态、打印机状态、响应和打印进度回调，其余方法为空实现
 *
 */
public abstract class KMSimpleCallback implements IKMPrinterCallback {

    /**
     * Declared abstract again, so even a subclass that wants nothing from this event must still
     * write a body for it.
     */
    public abstract void onConnStateChange(PrinterDevice printer, PrinterConnStatus status, Object data);

    public abstract void onPrinterStateChange(PrinterDevice printer, PrinterStatus status, Object data);

    public abstract void onPrinterRespond(PrinterDevice printer, PrinterRespond respond, Object data);

    public abstract void onPrintProgress(PrinterDevice printer, Bitmap bitmap, PrintProgress printProgress, Object data);

    /**
     * Empty body: discovery progress reaching a subclass that does not override this is ignored.
     */
    public void onDeviceDiscovery(IKMPrinterAsync.GeneralProgress printer, Object result) {
    }

    public void onPrinterDiscovery(PrinterDevice printer, KMPrinterInfo info) {
    }

    public void onBondProgress(PrinterDevice printer, IKMPrinterAsync.GeneralProgress result) {
    }

    public void onAdapterProgress(AdapterInfo adapter, Object data) {
    }

    public void onSetParamProgress(PrinterDevice printer, IKMPrinterAsync.GeneralProgress result) {
    }

    /**
     * Arguments are matched by position, not name, so the second one is what the interface calls
     * newParam (current parameters) and the third its oldParam (saved parameters).
     */
    public void onPrinterParamChanged(PrinterDevice printer, PrinterParam oldParam, PrinterParam newParam) {
    }

}
