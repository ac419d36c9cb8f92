/*
 * Turns Bluetooth system broadcasts into library state changes and callbacks. On an ACL disconnect
 * it clears the global connection type. For a T20 serial printer with a live instance, it then
 * blocks printing, sends the lost address to the handler given to the constructor, and closes and
 * frees the instance; for other printers it drops the asynchronous connection. Adapter on/off
 * changes become toasts and onAdapterProgress calls on KMBroadcastReceiver's shared callback. Bond
 * changes release a pending wait in the synchronous printer with the pairing outcome, and pairing
 * requests are only logged.
 */
package com.brabevia.kmlib.kmhelper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.brabevia.kmlib.dialog.DialogWaiting;
import com.brabevia.kmlib.enumt.AdapterInfo;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmprintAsync.IKMPrinterAsync;
import com.brabevia.kmlib.kmprintSync.PrinterInstance;

/**
 * Broadcast Receiver for Bluetooth.
 */
public class ReceiverBluetooth extends BroadcastReceiver {
    /**
     * Handler supplied by the creator; when it is null, the disconnect message is skipped.
     */
    private Handler mhandler;

    public ReceiverBluetooth(Handler h) {
        mhandler = h;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Clog.v("蓝牙消息：" + action);
        if (action == null)
            return;

        if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            // The connection type is reset for any device's disconnect, before the address check
            // below.
            kmhelperGlobal.getInstance().setConnectType(AddressType.None);
            if (kmhelperGlobal.getInstance().getDevice().isT20Serial()) {
                if (PrinterInstance.getInstance() != null) {
                    // Printing is blocked before the addresses are compared, so a different device
                    // disconnecting also clears canPrinting.
                    KMPrinter.canPrinting = false;
                    // The address is taken from the device named in the disconnect broadcast.
                    BluetoothDevice aclDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String remoteMac = aclDevice.getAddress();
                    // The address is compared only when the current device has a non-empty name,
                    // and the match ignores case, so "AA:BB" matches "aa:bb". A mismatch returns
                    // with no toast or teardown. With no name set, any device's disconnect tears
                    // the connection down.
                    if (kmhelperGlobal.getInstance().getDevice().getName().length() > 0) {
                        if (!remoteMac.toLowerCase().equals(kmhelperGlobal.getInstance().getDevice().getAddr().toLowerCase()))
                            return;
                    }
                    KMToast.show("打印机连接丢失！", Toast.LENGTH_SHORT);
                    if (mhandler != null) {
                        // The Bundle holding "address" is put in msg.obj rather than set as
                        // message data, so the handler must read it from obj.
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("address", remoteMac);
                        msg.obj = data;
                        mhandler.sendMessage(msg);
                    }
                    // The connection is closed before the shared instance is freed.
                    PrinterInstance.getInstance().closeConnection();
                    PrinterInstance.freeInstance();
                }
            } else {
                // 终止处理
                IKMPrinterAsync pBT = IKMPrinterAsync.Factory.getInstance();
                if (pBT != null)
                    pBT.do_disconnect();
            }
        } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // The state is read from the default adapter rather than from the intent's extras.
            // States other than the four below are ignored.
            int state = BluetoothAdapter.getDefaultAdapter().getState();
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    KMToast.show("--蓝牙已经关闭");
                    // The waiting dialog is hidden only once the adapter is fully off or fully on.
                    DialogWaiting.Hide();
                    KMBroadcastReceiver.mKMPrinterCallback.onAdapterProgress(AdapterInfo.AdapterDisabled, null);
                    break;
                case BluetoothAdapter.STATE_ON:
                    KMToast.show("--蓝牙已经打开");
                    DialogWaiting.Hide();
                    KMBroadcastReceiver.mKMPrinterCallback.onAdapterProgress(AdapterInfo.AdapterEnabled, null);
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    KMToast.show("--蓝牙正在关闭中");
                    KMBroadcastReceiver.mKMPrinterCallback.onAdapterProgress(AdapterInfo.AdapterDisabling, null);
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    KMToast.show("--蓝牙正在打开中");
                    KMBroadcastReceiver.mKMPrinterCallback.onAdapterProgress(AdapterInfo.AdapterEnabling, null);
                    break;
            }
        } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            // 蓝牙配对状态改变
            Clog.v("设备配对状态改变了");
            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A missing extra defaults to -1, which matches no case, so nothing happens.
            int nBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            switch (nBondState) {
                case BluetoothDevice.BOND_NONE:
                    Clog.v("设备" + btDevice.toString() + "未配对成功");
                    // A failed pairing wakes the printer's wait with false, and a completed one
                    // with true. Both are skipped when no synchronous printer exists; pairing
                    // still in progress is only logged.
                    if (kmhelperGlobal.getPrintSync().m_printer != null)
                        kmhelperGlobal.getPrintSync().m_printer.notifyWait(false);
                    break;
                case BluetoothDevice.BOND_BONDING:
                    Clog.v("设备" + btDevice.toString() + "配对进行中");
                    break;
                case BluetoothDevice.BOND_BONDED:
                    Clog.v("设备" + btDevice.toString() + "配对成功");
                    if (kmhelperGlobal.getPrintSync().m_printer != null)
                        kmhelperGlobal.getPrintSync().m_printer.notifyWait(true);
                    break;
            }
        } else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
            BluetoothDevice btDevice2 = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Clog.v("BluetoothDevice.ACTION_PAIRING_REQUEST " + btDevice2.toString());
        }
    }
}
