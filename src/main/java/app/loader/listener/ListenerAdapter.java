/*
 * Gives empty bodies to six Listener callbacks: onError, onCancelled, onFailed, onChanged,
 * onDetached and onRemoved. It leaves onPrepared, onImageLoaded, onProgress and onComplete
 * abstract, so a concrete subclass must implement those four.
 */
package app.loader.listener;

import app.state.AdapterState;
import app.printer.bitmap.AddressTypeMapper;
import printer.bluetooth.NfcPrinterInfo;
import printer.bluetooth.PrinterDevice;
import printer.bluetooth.PrinterParam;

//监听器的适配器，部分接口函数为空实现，其余由子类实现
public abstract class ListenerAdapter implements Listener {
    /**
     * Errors and failures reported here are dropped unless a subclass overrides these methods.
     */
    @Override
    public void onError(PrinterDevice device, AddressTypeMapper.ErrorInfo e) {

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

    @Override
    public void onDetached(AdapterState owener, Object data) {

    }

    @Override
    public void onRemoved(AddressTypeMapper.ErrorInfo e, Object data) {
    }
}
