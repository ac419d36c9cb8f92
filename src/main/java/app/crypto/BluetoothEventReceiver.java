/*
 * Turns Bluetooth system broadcasts into printer-side reactions. An ACL disconnect of the current
 * printer, when the printer status reports it as supported, shows a toast, sends the address to
 * the handler given at construction, and closes and resets the shared PrinterInstance; for other
 * printers it calls Connector's disconnect. Adapter power transitions are passed on to
 * PrinterControlReceiver.printerCallback.onDetached as AdapterState values. Bond results go to the
 * engine connection's onPairingResult, and pairing requests are only logged.
 */
package app.crypto;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import app.state.AdapterState;
import app.print.progress.WaitingDialog;
import app.printer.bitmap.Connector;
import app.printer.engine.PrinterInstance;
import app.util.Logger;
import app.util.ToastUtil;

public class BluetoothEventReceiver extends BroadcastReceiver {
    /**
     * May be null, in which case the disconnect is still handled but the UI gets no message.
     */
    private Handler handler;

    public BluetoothEventReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.logPlain("蓝牙广播："+action);
        // Each branch below calls action.equals, so a broadcast without an action is dropped here.
        if (action==null) return;
        if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            // isSupported picks the printer stack: the PrinterInstance path here, or the Connector
            // path in the else branch.
            if(PrinterManager.getInstance().getPrinterStatus().isSupported())
            {
                if(PrinterInstance.peekInstance() != null)
                {
                    // Clears the flag shared with PrintCancelHelper before the disconnect is
                    // handled.
                    PrintCancelHelper.reconnecting = false;
                    // The address is taken from the device named in the disconnect broadcast.
                    String addr = ((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getAddress();
                    // When a printer name is stored, a disconnect from any other device is
                    // ignored. The addresses are compared case-insensitively, so "AA:bb" matches
                    // "aa:BB". With an empty name, every disconnect counts as the printer's.
                    if(PrinterManager.getInstance().getPrinterStatus().getName().length()>0 && !addr.toLowerCase().equals(PrinterManager.getInstance().getPrinterStatus().getAddress().toLowerCase()) ){
                        return;
                    }
                    ToastUtil.showTextDuration("打印机连接丢失！", Toast.LENGTH_SHORT)  ;
                    //通知UI
                    if(handler!=null) {
                        // The message keeps the default what value of 0 and carries a Bundle whose
                        // "address" key the handler reads.
                        Message m = new Message();
                        Bundle b = new Bundle();
                        b.putString("address", addr);
                        m.obj = b;
                        handler.sendMessage(m);
                    }
                    // close runs on the instance that peekInstance still returns, and only then is
                    // the instance reset.
                    PrinterInstance.peekInstance().close();
                    PrinterInstance.resetInstance();
                }
            }else{
                Connector.Companion.getInstance().disconnect();
            }
        }else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {//广播: 蓝牙开关

            // The state is read from the default adapter, not from the intent's extras, so it is
            // the adapter's state at the time of handling.
            int blueState = BluetoothAdapter.getDefaultAdapter().getState();
            switch (blueState) {
                case BluetoothAdapter.STATE_TURNING_ON:
                    ToastUtil.showText("--蓝牙正在打开中");
                    PrinterControlReceiver.printerCallback.onDetached(AdapterState.AdapterEnabling, null);
                    break;
                case BluetoothAdapter.STATE_ON:
                    ToastUtil.showText("--蓝牙已经打开");
                    // Only the settled states ON and OFF close a waiting dialog; the transitional
                    // states leave it open.
                    WaitingDialog.dismissWaiting();
                    PrinterControlReceiver.printerCallback.onDetached(AdapterState.AdapterEnabled, null);
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    ToastUtil.showText("--蓝牙正在关闭中");
                    PrinterControlReceiver.printerCallback.onDetached(AdapterState.AdapterDisabling, null);
                    break;
                case BluetoothAdapter.STATE_OFF:
                    ToastUtil.showText("--蓝牙已经关闭");
                    WaitingDialog.dismissWaiting();
                    PrinterControlReceiver.printerCallback.onDetached(AdapterState.AdapterDisabled, null);
                    break;
            }
        }
        else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))//action bond type
        {
            String extra_info = "" ;
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // -1 stands for a missing extra; it falls to the default case and returns without
            // logging.
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

            switch (bondState){
                case BluetoothDevice.BOND_NONE:  // 未配对
                    Logger.logPlain("设备"+device.toString()+"未配对成功");
                    // A failed pairing is reported to the engine connection; with no connection,
                    // it is only logged.
                    if(PrinterManager.getPrinter().connection!=null) {
                        PrinterManager.getPrinter().connection.onPairingResult(false);
                    }
                    return;
                case BluetoothDevice.BOND_BONDING:// 配对中
                    // Bonding is the only case that leaves the switch and reaches the log line
                    // below; every other case returns.
                    extra_info = "设备"+device.toString()+"配对进行中";//配对中无须反馈
                    break;
                case BluetoothDevice.BOND_BONDED://配对结束
                    Logger.logPlain("设备"+device.toString()+"配对成功");
                    if(PrinterManager.getPrinter().connection!=null)
                        PrinterManager.getPrinter().connection.onPairingResult(true);
                    return;
                default:
                    return;
            }
            Logger.logPlain(extra_info);
        }
        else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST))
        {
            String extra_info = "" ;
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Extras are read by literal key; Integer.MIN_VALUE marks a missing value in the log.
            int type  = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_VARIANT", Integer.MIN_VALUE);
            int passkey = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_KEY", Integer.MIN_VALUE);
            extra_info = "ACTION_PAIRING_REQUEST：" +" "+device.toString()+",type="+type+",key="+passkey;
            Logger.logPlain(extra_info);
        }
    }
}
