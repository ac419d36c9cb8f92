/*
 * Implements every Listener callback except onComplete as an empty method, so a subclass must
 * write only onComplete and may override any other callback it needs. Unlike ListenerAdapter, it
 * also gives empty bodies to onPrepared, onImageLoaded and onProgress.
 */
package app.loader.listener;

import android.graphics.Bitmap;

import app.state.AdapterState;
import app.print.barcode.ConnectionState;
import app.print.barcode.PrintStep;
import app.print.barcode.PrinterProperty;
import app.printer.bitmap.AddressTypeMapper;
import printer.bluetooth.NfcPrinterInfo;
import printer.bluetooth.PrinterDevice;
import printer.bluetooth.PrinterParam;

// 监听器空实现，onComplete 由子类实现
public abstract class ListenerStub implements Listener {
    /**
     * Each empty body ignores its event; nothing is forwarded or stored.
     */
    @Override
    public void onPrepared(PrinterDevice device, PrinterProperty p, Object data) {

    }

    @Override
    public void onError(PrinterDevice device, AddressTypeMapper.ErrorInfo e) {

    }

    @Override
    public void onImageLoaded(PrinterDevice device, Bitmap bmp, PrintStep step, Object p) {

    }

    @Override
    public void onCancelled(PrinterDevice device, NfcPrinterInfo reason) {

    }

    @Override
    public void onFailed(PrinterDevice device, AddressTypeMapper.ErrorInfo e) {

    }

    @Override
    public void onChanged(PrinterDevice device, PrinterParam oldParam, PrinterParam newParam) {

    }

    /**
     * Progress updates are dropped here unless a subclass overrides this method.
     */
    @Override
    public void onProgress(PrinterDevice device, ConnectionState state, Object p) {

    }

    @Override
    public void onDetached(AdapterState owner, Object data) {

    }

    @Override
    public void onRemoved(AddressTypeMapper.ErrorInfo e, Object data) {

    }
}
