/*
 * Connects and disconnects printers through the shared print engine and finds a printer by name.
 * connect hands the device to the engine on a new thread and returns before the outcome is known.
 * map first looks for a known device by name. If none is found, it starts Bluetooth discovery with
 * a receiver that broadcasts a connect request for the first device whose name matches without
 * regard to case. The receiver unregisters itself on a match or when discovery finishes, and only
 * the latest receiver is kept.
 */
package app.printer.bitmap;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import app.bluetooth.printer.BluetoothUtils;
import app.crypto.PrinterManager;
import app.print.barcode.ConnectionType;
import app.printer.engine.PrintEngineImpl;
import app.util.Logger;
import printer.bluetooth.PrinterDevice;

/**
 * 打印机联接器（单例）：在后台线程上通过打印引擎联接/断开打印机，按名称搜索打印机
 */
public class Connector implements AddressTypeMapper {

    /**
     * Created lazily under the class lock, so concurrent callers get the same Connector.
     */
    public static final class Companion {
        private static Connector instance;

        public static synchronized Connector getInstance() {
            if (instance == null) instance = new Connector();
            return instance;
        }
    }

    private BroadcastReceiver discoveryReceiver;

    /**
     * 发起联接，结果通过打印引擎的回调报告；参数不全时返回假
     */
    public boolean connect(PrinterDevice device) {
        // Returns false without starting a thread when the device or its address is missing. True
        // means only that the attempt has started.
        if (device == null || TextUtils.isEmpty(device.getAddress())) return false;
        new Thread(() -> {
            PrintEngineImpl engine = PrinterManager.getPrinter();
            engine.setDevice(device);
            Logger.logPlain("Connector联接:" + device);
            engine.reconnect();
        }).start();
        return true;
    }

    public void disconnect() {
        PrintEngineImpl engine = PrinterManager.getPrinter();
        if (engine.isConnected()) engine.close();
    }

    @Override
    public boolean map(ConnectionType type, String name) {
        PrinterDevice found = BluetoothUtils.findDevice(name);
        if (found != null) {
            PrinterManager.broadcastConnect(found.getName(), found.getAddress(), type);
            return true;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Context context = PrinterManager.getInstance().activity;
        if (adapter == null || !adapter.isEnabled() || context == null) return false;
        // Removes the receiver from any earlier search before a new one is registered.
        stopDiscovery(context);
        discoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    stopDiscovery(ctx);
                    return;
                }
                BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (d != null && name.equalsIgnoreCase(d.getName())) {
                    adapter.cancelDiscovery();
                    stopDiscovery(ctx);
                    PrinterManager.broadcastConnect(d.getName(), d.getAddress(), type);
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(discoveryReceiver, filter);
        // A match is reported later through broadcastConnect. This value only says whether
        // discovery started.
        return adapter.startDiscovery();
    }

    /**
     * Any exception from unregistering is ignored, and the field is still cleared, so a second
     * call does nothing.
     */
    private void stopDiscovery(Context context) {
        if (discoveryReceiver != null) {
            try {
                context.unregisterReceiver(discoveryReceiver);
            } catch (Exception ignored) {
            }
            discoveryReceiver = null;
        }
    }
}
