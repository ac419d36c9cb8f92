/*
 * Declares the callbacks for printer device events. Eight of them take the PrinterDevice
 * concerned. onDetached instead receives an AdapterState plus a data object, and onRemoved
 * receives error info plus a data object. ListenerAdapter and ListenerStub give empty bodies to
 * most of the callbacks, so implementers override only the ones they need.
 */
package app.loader.listener;

import android.graphics.Bitmap;

import app.state.AdapterState;
import app.printer.bitmap.AddressTypeMapper;
import app.print.barcode.ConnectionState;
import app.print.barcode.PrintStep;
import app.print.barcode.PrinterProperty;
import app.print.barcode.PrinterStatus2;
import printer.bluetooth.NfcPrinterInfo;
import printer.bluetooth.PrinterDevice;
import printer.bluetooth.PrinterParam;

public interface Listener {
    void onPrepared(PrinterDevice device, PrinterProperty p, Object o);

    void onError(PrinterDevice device, AddressTypeMapper.ErrorInfo e);

    void onImageLoaded(PrinterDevice device, Bitmap bmp, PrintStep step, Object p);

    void onCancelled(PrinterDevice device, NfcPrinterInfo reason);

    void onFailed(PrinterDevice device, AddressTypeMapper.ErrorInfo e);

    void onChanged(PrinterDevice device, PrinterParam oldParam, PrinterParam newParam);

    void onProgress(PrinterDevice device, ConnectionState state, Object p);

    void onDetached(AdapterState owner, Object data);

    void onRemoved(AddressTypeMapper.ErrorInfo e, Object data);

    void onComplete(PrinterDevice device, PrinterStatus2 status, Object p);
}
