package com.brabevia.kmeditor.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.animationwidget.SearchingAnimView;
import com.brabevia.kmlib.scan.view.MipcaActivityCapture;

import app.print.progress.NumberInputDialog;
import app.print.progress.PrinterItem;
import app.print.progress.SpacingItemDecoration;
import app.state.AdapterState;
import app.bluetooth.printer.BasePrinter;
import app.bluetooth.printer.BluetoothUtils;
import app.print.barcode.ConnectionState;
import app.print.barcode.ConnectionType;
import app.print.barcode.PrintStep;
import app.print.barcode.PrinterProperty;
import app.print.barcode.PrinterStatus2;
import app.util.KMApplication;
import app.util.Logger;
import app.util.PrefsHelper;
import app.util.StringUtils;
import app.util.Stopwatch;
import app.util.ToastUtil;
import app.crypto.FirmwareUpdater;
import app.crypto.PrinterManager;
import app.permission.BluetoothPermission;
import app.permission.PermissionCallback;
import app.printer.engine.PrintEngineImpl;
import printer.bluetooth.BleService;
import printer.bluetooth.BlePrinterManager;
import printer.bluetooth.PrinterDevice;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Per-dialog view references and search state live in instance fields. The dialog, the receiver
 * and its registration count are static, so show() can detect an open dialog across instances and
 * a later instance can unregister the receiver.
 */
public class PrinterSettingDialog{

    /**
     * Replaced each time registerStatusReceiver gets past its guard; unregisterStatusReceiver
     * removes whichever receiver is stored here.
     */
    static BroadcastReceiver statusReceiver;
    /**
     * Registration counter: registerStatusReceiver registers only while it is 0 and raises it to 1
     * on success, and unregisterStatusReceiver unregisters only while it is above 0, so at most
     * one registration is live.
     */
    private static int receiverCount;
    /**
     * The single visible dialog; show() refuses to open another while this one is showing, and
     * releaseDialog sets it to null after dismissing it.
     */
    private static Dialog dialog;
    /**
     * Set the first time enableBluetooth switches the adapter on and never cleared in this class,
     * so the app turns Bluetooth on at most once per process.
     */
    private static boolean bluetoothEnabledByApp;
    /**
     * Toggled by the config icon and decides whether the base and extended panels are visible;
     * starts false on every new instance, so each show() opens with both panels hidden.
     */
    private boolean extendExpanded;
    private Activity activity;
    private Button upgradeButton;
    private Button closePrinterButton;
    private LinearLayout extendLayout;
    private LinearLayout baseLayout;
    private TextView printerText, statusText, batteryText, nameText, styleText, versionText;
    private TextView dataSizeText, bufferSizeText, bufferEnoughText, canceledText, ackText;
    private Button qualityButton, densityButton, speedButton, gapTypeButton, blePacketSizeButton;
    private Button delayButton;
    /**
     * 0 selects the classic (SPP) list and 1 the BLE list. showDialog sets -1 first so that the
     * restored category is never taken for the current one.
     */
    private int connectionCategory;
    private boolean connected = false;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * This flag and bleScanning are never both true: starting either search stops the other, and
     * stopSearching clears both.
     */
    private boolean classicDiscovering;
    private boolean bleScanning;
    /**
     * Fetched lazily in startBleScan, which installs this instance's scan callback at the same
     * moment.
     */
    private BlePrinterManager bleScanner;
    private PrinterListAdapter listAdapter;
    private ProgressBar progressBar;
    private TextView messageText;
    private RecyclerView recyclerView;
    private SearchingAnimView searchingAnim;
    /**
     * The activity the receiver was registered on, kept so that unregisterStatusReceiver
     * unregisters from the same context.
     */
    private WeakReference<Context> contextRef;

    /**
     * Shows the current auto power-off timeout, in seconds, in parentheses on the delay button;
     * called at setup and after each edit in showDelayDialog.
     */
    private void updateDelayText() {
        delayButton.setText("关机延迟\n(" + PrinterManager.getInstance().timeoutSeconds + ")");
    }
    /**
     * refresh view text
     */
    private void refreshPrinterView() {
        // The info text, the close button and the background all follow the live connection state:
        // the button is enabled only while connected, and the background is green when connected
        // and white otherwise.
        String info = PrinterManager.getInstance().getPrinterInfo();
        printerText.setText(info);
        boolean isConn = PrinterManager.getInstance().isConnected();
        this.closePrinterButton.setEnabled(isConn);
        printerText.setBackgroundResource(isConn ? R.drawable.rect_fill_green : R.drawable.rect_fill_white);
    }

    private void startBleScan() {
        // Repeated taps while a BLE scan is running are ignored.
        if (bleScanning) {
            return;
        }
        // Classic discovery is cancelled first so that the two searches never run together.
        if (classicDiscovering) {
            stopSearching();
        }
        // On first use only, the singleton scanner is fetched and given this instance's callback,
        // so its results reach onBleDeviceFound.
        if (bleScanner == null) {
            bleScanner = BlePrinterManager.getInstance();
            setScanCallback();
        }
        bleScanner.startDiscovery();
        // The flag is set straight after startDiscovery without waiting for any result;
        // stopSearching relies on it to know that a scan must be stopped.
        bleScanning = true;
        showSearching();
    }

    private void startClassicDiscovery() {
        if (classicDiscovering) {
            return;
        }
        if (bleScanning) {
            stopSearching();
        }
        // getDefaultAdapter yields null on hardware without Bluetooth; in that case nothing starts
        // and no flag changes.
        if (bluetoothAdapter == null) {
            return;
        }
        // Discovery starts only in the granted callback, so classicDiscovering stays false when
        // permission is denied. Found devices then arrive as ACTION_FOUND broadcasts, which
        // onDeviceFound handles.
        BluetoothPermission.request(KMApplication.getLaunchActivity(), new PermissionCallback() {
            @Override
            public void onResult(boolean fromSettings) {
                bluetoothAdapter.startDiscovery();
                classicDiscovering = true;
                searchingAnim.setVisibility(View.VISIBLE);
                searchingAnim.startAnim();
            }
            @Override
            public void onDenied() {
            }
        });
    }

    private void showSearching() {
        searchingAnim.setVisibility(View.VISIBLE);
        searchingAnim.startAnim();
    }

    /**
     * Cancels whichever search the flags mark as running and clears both flags. The searching
     * animation is hidden and stopped every time, even when nothing was running.
     */
    private void stopSearching() {
        if (classicDiscovering) {
            BluetoothAdapter adapter = bluetoothAdapter;
            if (adapter != null) {
                adapter.cancelDiscovery();
            }
            classicDiscovering = false;
        }
        if (bleScanning) {
            BlePrinterManager scanner = bleScanner;
            if (scanner != null) {
                scanner.stopDiscovery();
            }
            bleScanning = false;
        }
        searchingAnim.setVisibility(View.GONE);
        searchingAnim.stopAnim();
    }

    private void unregisterStatusReceiver() {
        // Does nothing unless a registration succeeded earlier; bringing the count back to 0 lets
        // a later registerStatusReceiver register again.
        if (receiverCount > 0) {
            contextRef.get().unregisterReceiver(statusReceiver);
            Logger.logPlain("注销打印机设置广播服务");
            receiverCount--;
        }
    }

    private void showBlePacketSizeDialog() {
        // Two chained number dialogs: the first picks a packet size from 20 to 240, and confirming
        // it opens a second for a wait count from 0 to 1000. Both static values are written only
        // when the second dialog is confirmed. Example: entering 180 and then 5 sets mtuSize to
        // 180 and maxWaitCount to 5, and the button label ends in 180(5).
        NumberInputDialog packetSizeDialog = new NumberInputDialog(activity, "设置BLE包长", BlePrinterManager.mtuSize, 20, 240, 1, new NumberInputDialog.OnNumberInputListener() {
            @Override
            public boolean onValueChange(String value) {
                NumberInputDialog delayDialog = new NumberInputDialog(activity, "设置延迟", BlePrinterManager.maxWaitCount, 0, 1000, 1, new NumberInputDialog.OnNumberInputListener() {
                    @Override
                    public boolean onValueChange(String delay) {
                        BlePrinterManager.mtuSize = StringUtils.parseIntSafe(value);
                        BlePrinterManager.maxWaitCount = StringUtils.parseIntSafe(delay);
                        blePacketSizeButton.setText("BLE包长\n" + value + "(" + delay + ")");
                        return true;
                    }
                });
                delayDialog.show();
                return true;
            }
        });
        packetSizeDialog.show();
    }

    private void showDelayDialog() {
        PrinterManager printerManager = PrinterManager.getInstance();
        // Edits the PrinterManager auto power-off timeout from 60 to 600 seconds in steps of 1.
        // The value is stored on the singleton, shown through updateDelayText and persisted later
        // when releaseDialog calls saveSettings.
        NumberInputDialog delayDialog = new NumberInputDialog(activity, "设置自动关机时间", printerManager.timeoutSeconds, 60, 600, 1, new NumberInputDialog.OnNumberInputListener() {
            @Override
            public boolean onValueChange(String value) {
                printerManager.timeoutSeconds = StringUtils.parseIntSafe(value);
                updateDelayText();
                return true;
            }
        });
        delayDialog.show();
    }

    private void queryBattery() {
        // checkPrinterConnected returns true when the printer is not connected, after showing a
        // toast, so true means stop here.
        if (checkPrinterConnected()) {
            Logger.logPlain("未联接打印机");
            return;
        }
        Logger.logPlain("获取电量");
        // The printer call runs on its own thread so the main thread never waits on the printer;
        // only the status code is logged, and nothing on screen changes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BasePrinter printer = PrinterManager.getInstance().getConnectionType();
                if (printer != null) {
                    Logger.logPlain("电量=" + printer.getStatusCode());
                }
            }
        }).start();
    }

    private void queryParam() {
        // Same guard as queryBattery. When connected, a background thread sends endPrint and then
        // feed to the current BasePrinter, if getConnectionType returns one.
        if (checkPrinterConnected()) {
            Logger.logPlain("未联接打印机");
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BasePrinter printer = PrinterManager.getInstance().getConnectionType();
                    if (printer != null) {
                        printer.endPrint();
                        printer.feed();
                    }
                }
            }).start();
        }
    }

    private void queryStatus() {
        // Logs the printer's status info from a background thread; the answer is not shown in the
        // dialog.
        if (checkPrinterConnected()) {
            Logger.logPlain("未联接打印机");
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BasePrinter printer = PrinterManager.getInstance().getConnectionType();
                    if (printer != null) {
                        Logger.logPlain("询问打印机状态应答：" + printer.getStatusInfo().toString());
                    }
                }
            }).start();
        }
    }

    private void queryVersion() {
        // When connected, a background thread sends reset, startPrint and clear, in that order, to
        // the current BasePrinter. Nothing is sent when getConnectionType returns null.
        if (checkPrinterConnected()) {
            Logger.logPlain("未联接打印机");
            return;
        }
        Logger.logPlain("询问版本，型号，名称");
        new Thread(new Runnable() {
            @Override
            public void run() {
                BasePrinter printer = PrinterManager.getInstance().getConnectionType();
                if (printer == null) {
                    return;
                }
                printer.reset();
                printer.startPrint();
                printer.clear();
            }
        }).start();
    }

    private void switchCategory(int category) {
        // Both lists are created on the first call, with sppDevices filled from the available
        // devices, before the equality check, so they exist even when the category does not
        // change.
        if (sppDevices == null) {
            sppDevices = new ArrayList<>();
            loadDeviceList();
        }
        if (bleDevices == null) {
            bleDevices = new ArrayList<>();
        }
        // Reselecting the current category does nothing: no search is stopped and no list is
        // swapped.
        if (connectionCategory == category) {
            return;
        }
        // Any running search is stopped before the lists are swapped, so results of the old kind
        // stop arriving.
        stopSearching();
        connectionCategory = category;
        // Case 0 only shows the classic list, and discovery waits for the search entry to be
        // tapped. Case 1 also starts a BLE scan once permission is granted. Any other value leaves
        // the list as it was but still records the category.
        switch (category) {
            case 0:
                listAdapter.setItems(sppDevices);
                recyclerView.setAdapter(listAdapter);
                break;
            case 1:
                listAdapter.setItems(bleDevices);
                recyclerView.setAdapter(listAdapter);
                BluetoothPermission.request(KMApplication.getLaunchActivity(), new PermissionCallback() {
                    @Override
                    public void onResult(boolean fromSettings) {

                        startBleScan();
                    }
                    @Override
                    public void onDenied() {
                    }
                });
                break;
        }
    }

    /**
     * Handles ACTION_FOUND broadcasts from classic discovery and appends new named devices to
     * sppDevices.
     */
    private void onDeviceFound(Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            return;
        }
        String deviceName = device.getName();
        // Devices that report no name are skipped, so the classic list shows only named devices.
        if (deviceName == null) {
            return;
        }
        // Duplicates are matched on name plus address. The LE-type test sits inside the loop, so
        // it rejects LE-only devices whenever the list holds an entry, and loadDeviceList always
        // leaves at least two.
        for (int i = 0; i < this.sppDevices.size(); i++) {
            if (deviceName.equals(this.sppDevices.get(i).name) && device.getAddress().equals(this.sppDevices.get(i).address)) {
                return;
            }
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                return;
            }
        }
        // New entries are appended after the placeholder and search entries that loadDeviceList
        // added, and the adapter is told to redraw.
        PrinterItem item = new PrinterItem();
        item.name = device.getName();
        item.address = device.getAddress();
        int deviceType = device.getType();
        item.icon = deviceType == BluetoothDevice.DEVICE_TYPE_LE ? R.drawable.printer_c : R.drawable.printer2;
        sppDevices.add(item);
        this.listAdapter.notifyChanged();
    }

    private void onDeviceSelected(final PrinterItem item) {
        stopSearching();
        String deviceName = item.name;
        // Entries whose name contains either marker are search entries: the trailing one from
        // loadDeviceList or the synthetic one from the scroll listener. They restart the search
        // for the current category instead of connecting.
        if (deviceName != null && (deviceName.contains("更多") || item.name.contains("搜索"))) {
            int i = this.connectionCategory;
            if (i != 0) {
                if (i == 1) {
                    this.startBleScan();
                }
            } else {
                this.startClassicDiscovery();
            }
            return;
        }
        // The placeholder entry has no address and stops here, so tapping it does nothing beyond
        // stopping the search.
        if (TextUtils.isEmpty(item.address)) {
            return;
        }
        // Only an item.type equal to DEVICE_TYPE_LE maps to BLE. Dual-mode devices (type 3) listed
        // by the BLE scan therefore connect over SPP.
        ConnectionType type = item.type == BluetoothDevice.DEVICE_TYPE_LE ? ConnectionType.BLE : ConnectionType.SPP;
        PrinterDevice device = new PrinterDevice(item.name, item.address, type);
        // The switch is handed to uiHandler with what set to 1; any message other than 2 goes down
        // the switch-printer path there.
        if (uiHandler != null) {
            Message msg = new Message();
            msg.what = 1;
            msg.obj = device;
            this.uiHandler.sendMessage(msg);
        }
    }

    private void onBleDeviceFound(final BluetoothDevice bDevice, int rssi) {
            // Called for each BLE scan result. It keeps both the scanner's own device registry and
            // the visible bleDevices list up to date.
            Logger.logPlain("BLE found:" + rssi + "--" + bleScanner.devices.size()+ "--" + bDevice.getName());
            String address = bDevice.getAddress();
            // Results without an address are dropped before either list is touched.
            if (TextUtils.isEmpty(address)) {
                return;
            }
        PrinterDevice found = new PrinterDevice(bDevice, rssi);
        // Unknown addresses, or any address while the registry is empty, are added to the scanner
        // registry; repeats of known addresses share one counter.
        if (this.bleScanner.devices.size() <= 0 || !bleScanner.deviceAddresses.contains(address)) {
            bleScanner.addDevice(found);
        }else {
            // refresh an already known device only every 30 results
            if(++scanCount > 30){
                // scanCount is shared by all known devices. Each repeat raises it, and on the 31st
                // it goes back to 0 and the device behind that result is refreshed. The index is
                // looked up before posting, and the update itself runs on the UI thread.
                scanCount = 0;
                final int n = bleScanner.deviceAddresses.indexOf(address);
                activity.runOnUiThread(()->{
                    bleScanner.devices.get(n).updateFromDevice(bDevice, rssi);
                });
            }
        }

            // A separate PrinterItem for the visible list. Only LE (2) and dual-mode (3) devices
            // are listed; classic-only results fall through the switch and are not shown.
            PrinterItem info = new PrinterItem();
            info.name = bDevice.getName();
            info.address = bDevice.getAddress();
            info.type = bDevice.getType();
            if (bDevice.getBluetoothClass() != null) {
                bDevice.getBluetoothClass().getDeviceClass();
            }
            switch (info.type) {
                case 2:
                case 3:
                    // Duplicates are checked by address against bleDevices. The add and the
                    // adapter refresh are posted together to the UI thread, so the list and the
                    // adapter change together on the main thread.
                    for (int i = 0; i < bleDevices.size(); i++) {
                        if (address.equals(bleDevices.get(i).address)) {
                            return;
                        }
                    }
                    info.icon = R.drawable.printer_c;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            bleDevices.add(info);
                            listAdapter.notifyChanged();
                        }
                    });
            }
    }

    /**
     * Number of connect, print and close cycles that testConnection runs.
     */
    int testRepeatCount = 10;
    /**
     * Counter of repeat BLE results for already known addresses; see onBleDeviceFound.
     */
    int scanCount;
    /**
     * The newest reconnect thread started by uiHandler. A thread clears it only while it is still
     * the newest, so an older thread that finishes late cannot null out a newer one.
     */
    Thread connectThread;
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 2){
                refreshPrinterView();
                printerText.setTextColor(connected ? Color.RED : Color.BLACK);
            }else{
                Logger.logPlain("关闭原打印机，切换新打印机");
                PrinterDevice found = (PrinterDevice) msg.obj;
                // A fresh PrinterDevice is built from name, address and connection type only; the
                // object from the message is not passed to the engine.
                PrinterDevice newDevice = new PrinterDevice(found.getName(), found.getAddress(), found.getConnectionType());
                // The old printer is closed before the status copy and setDevice, so the new
                // device is installed while nothing is connected.
                if (PrinterManager.getPrinter().isConnected()) {
                    PrinterManager.getPrinter().close();
                }
                PrinterManager.getInstance().getPrinterStatus().copyFrom(newDevice);
                PrinterManager.getPrinter().setDevice(newDevice);
                // A previous reconnect thread is interrupted before the new one starts; any
                // exception that reaches its catch is only logged.
                if(connectThread != null){
                    connectThread.interrupt();
                }
                connectThread = new Thread(()->{
                    try{
                        PrinterManager.getPrinter().reconnect();
                        Stopwatch.sleep(500);
                        if (connectThread == Thread.currentThread()) {
                            connectThread = null;
                        }
                    }catch (Exception e){
                        Logger.logPlain("联接打印机被中断");
                    }
                });
                connectThread.start();
                // The close button stays disabled until a later refreshPrinterView sees a live
                // connection, for example after the connection broadcast reaches
                // onConnectionStatus.
                closePrinterButton.setEnabled(false);
                Logger.logPlain("更换打印机" + newDevice.getName());
                PrinterManager.broadcastRespond(newDevice.getName());
            }
        }

    };

    /**
     * Stress test on a background thread. For testRepeatCount cycles (10 by default) it closes any
     * open connection and reconnects; if that succeeds, it prints one 40 by 30 page with a QR
     * code, closes, and polls every 100 ms until the connection reports closed. A failed reconnect
     * moves straight on to the next cycle.
     */
    private void testConnection() {
        new Thread() {
            @Override
            public void run() {
                PrintEngineImpl printer = PrinterManager.getPrinter();
                for (int i = 0; i < testRepeatCount; i++) {
                    if (printer.isConnected()) {
                        printer.close();
                    }
                    printer.reconnect();
                    if (printer.isConnected()) {
                        printer.startPage(40, 30, 0);
                        printer.printQr("12345678", 10, 10, 20, 10);
                        printer.nextPage();
                        printer.close();
                        while (printer.isConnected()) {
                            Stopwatch.sleep(100);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Undoes showDialog: searches stop, the receiver is removed and the dialog is dismissed, then
     * settings and the current category are saved and the monitor paused by showDialog is resumed.
     * A second call skips the unregister and dismiss because dialog is already null, but it
     * repeats the save and resume steps.
     */
    private void releaseDialog() {
        stopSearching();
        if (dialog != null) {
            unregisterStatusReceiver();
            dialog.dismiss();
            dialog = null;
        }
        PrinterManager.getInstance().saveSettings();
        PrefsHelper prefs = PrefsHelper.getInstance();
        // Stored under the key that showDialog reads back, with 0 as its default, so the next
        // dialog opens on the same list.
        prefs.putInt2("CURRENTPRINTERCATEGORY", connectionCategory);
        prefs.commit();
        PrinterMonitor.resumeCheck();
    }

    private void toggleUpgradePanel() {
        // The progress bar's visibility is the panel state. When it is invisible, a tap shows
        // progress and message, hides the upgrade button and starts the firmware upgrade. The next
        // tap only hides the progress views and shows the button again; nothing here stops the
        // upgrade.
        if (progressBar.getVisibility() == View.INVISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.VISIBLE);
            upgradeButton.setVisibility(View.INVISIBLE);
            FirmwareUpdater.startUpgrade(activity, new FirmwareUpdater.UpdateListener(){
            @Override
            public void onResult(int status, String message){
                // Each listener callback is posted through uiHandler, so view updates run on the
                // main looper whichever thread FirmwareUpdater reports from.
                uiHandler.post(()->{
                    messageText.setText(message);
                });
            }
            @Override
            public void onProgress(int percent, String step){
                uiHandler.post(()->{
                    progressBar.setProgress(percent);
                    messageText.setText(step);
                });
            }
            @Override
            public void onStart(int total, String step){
                uiHandler.post(()->{
                    // onStart sets the bar maximum to the reported total, and later onProgress
                    // values are measured against it.
                    progressBar.setMax(total);
                    messageText.setText(step);
                });
            }
        });

        } else {
            progressBar.setVisibility(View.INVISIBLE);
            messageText.setVisibility(View.INVISIBLE);
            upgradeButton.setVisibility(View.VISIBLE);
        }
    }

    private boolean checkPrinterConnected() {
        // Returns true when the printer is not connected, after toasting the connect-printer
        // message. The query methods treat true as their early exit.
        if (!PrinterManager.getPrinter().isConnected()) {
            ToastUtil.showResource(R.string.pleaseconnectprinter);
            return true;
        }
        return false;
    }

    private void enableBluetooth() {
        // Turns the adapter on only when it exists, is off and the app has not already done so in
        // this process; the resulting adapter-state broadcasts come through the status receiver.
        // The printer view is refreshed in every case.
        if (!bluetoothEnabledByApp && bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            bluetoothEnabledByApp = true;
            bluetoothAdapter.enable();
        }
        refreshPrinterView();
    }

    private void showDialog(final Activity activity) {
        Logger.logPlain("进入打印机设置。在其中要暂停打印机监控线程");
        // The printer monitor is paused first; every exit through releaseDialog resumes it.
        PrinterMonitor.pauseCheck();
        this.activity = activity;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        View view = LayoutInflater.from(this.activity).inflate(R.layout.dialog_printersetting, null);
        searchingAnim = view.findViewById(R.id.iv_searching);
        printerText = view.findViewById(R.id.tv_printer);
        statusText = view.findViewById(R.id.tv_status);
        batteryText = view.findViewById(R.id.tv_battery);
        nameText = view.findViewById(R.id.tv_name);
        styleText = view.findViewById(R.id.tv_style);
        versionText = view.findViewById(R.id.tv_version);
        dataSizeText = view.findViewById(R.id.tv_datasize);
        bufferSizeText = view.findViewById(R.id.tv_buffersize);
        bufferEnoughText = view.findViewById(R.id.tv_bufferenough);
        canceledText = view.findViewById(R.id.tv_canceled);
        ackText = view.findViewById(R.id.tv_ack);
        qualityButton = view.findViewById(R.id.btn_printquality);
        gapTypeButton = view.findViewById(R.id.btn_gaptype);
        densityButton = view.findViewById(R.id.btn_printdensity);
        speedButton = view.findViewById(R.id.btn_printspeed);
        blePacketSizeButton = view.findViewById(R.id.btn_blepcksize);
        delayButton = view.findViewById(R.id.btn_printdelay);
        closePrinterButton = view.findViewById(R.id.iv_closeprinter);
        // All clicks go through the single clickListener, which dispatches on the view id.
        closePrinterButton.setOnClickListener(this.clickListener);
        ViewUtil.setOnClickListener(view, R.id.iv_searching, this.clickListener);
        ViewUtil.setOnClickListener(view, R.id.iv_config, this.clickListener);
        ViewUtil.setOnClickListener(view, R.id.img_spp, this.clickListener);
        ViewUtil.setOnClickListener(view, R.id.img_ble, this.clickListener);
        ViewUtil.setOnClickListener(view, R.id.img_scan, this.clickListener);
        ViewUtil.setOnClickListener(view, R.id.iv_search, this.clickListener);
        ViewUtil.setOnClickListener(view, R.id.btn_printquality, this.clickListener);
        ViewUtil.setOnClickListener(view, R.id.btn_gaptype, this.clickListener);
        ViewUtil.setOnClickListener(view, R.id.btn_printdensity, this.clickListener);
        ViewUtil.setOnClickListener(view, R.id.btn_printspeed, this.clickListener);
        ViewUtil.setOnClickListener(view, R.id.btn_blepcksize, this.clickListener);
        ViewUtil.setOnClickListener(view, R.id.btn_printdelay, this.clickListener);
        ViewUtil.setOnClickListener(view, R.id.btnGetBuffer, this.clickListener);
        ViewUtil.setOnClickListener(view, R.id.btnPrintCancel, this.clickListener);
        ViewUtil.setOnClickListener(view, R.id.btn_getVersion, this.clickListener);
        ViewUtil.setOnClickListener(view, R.id.btn_getStatus, this.clickListener);
        ViewUtil.setOnClickListener(view, R.id.btn_getParam, this.clickListener);
        ViewUtil.setOnClickListener(view, R.id.btn_getBattery, this.clickListener);
        ViewUtil.setOnClickListener(view, R.id.btn_setMtu, this.clickListener);
        ViewUtil.setOnClickListener(view, R.id.btn_testConn, this.clickListener);
        // ViewUtil.setOnClickListener returns the view it wired up, and that view is kept as the
        // upgrade button.
        upgradeButton = (Button) ViewUtil.setOnClickListener(view, R.id.btn_upgrade, this.clickListener);
        PrinterManager printer = PrinterManager.getInstance();
        // Label arrays are loaded into the PrinterManager singleton before the label getters below
        // run and before the option dialogs read them through ParamAdapter.
        printer.qualityNames = this.activity.getResources().getStringArray(R.array.print_quality);
        printer.densityNames = this.activity.getResources().getStringArray(R.array.print_density);
        printer.speedNames = this.activity.getResources().getStringArray(R.array.print_speed);
        printer.gapNames = this.activity.getResources().getStringArray(R.array.gap_type);
        qualityButton.setText(printer.getQualityLabel());
        densityButton.setText(printer.getDensityLabel());
        gapTypeButton.setText(printer.getGapLabel());
        speedButton.setText(printer.getSpeedLabel());
        // The packet-size label starts from chunkSize and maxWaitCount; showBlePacketSizeDialog
        // later rewrites it from the values entered.
        blePacketSizeButton.setText("BLE包长\n" + BlePrinterManager.chunkSize + "(" + BlePrinterManager.maxWaitCount + ")");
        updateDelayText();
        // Status fields start from the last cached printer status; onStatus and onRespond update
        // them as broadcasts arrive.
        this.statusText.setText(printer.getPrinterStatus().getCategory().toString());
        this.batteryText.setText(String.valueOf(printer.getPrinterStatus().getPageCount()));
        this.nameText.setText(printer.getPrinterStatus().getName());
        this.styleText.setText(printer.getPrinterStatus().getLabel());
        this.versionText.setText(printer.getPrinterStatus().getSerialNumber());
        this.baseLayout = view.findViewById(R.id.ll_base);
        this.extendLayout = view.findViewById(R.id.ll_extend);
        this.messageText = view.findViewById(R.id.tvMsg);
        this.progressBar = view.findViewById(R.id.progressBarA);
        if (this.extendExpanded) {
            this.baseLayout.setVisibility(View.VISIBLE);
            this.extendLayout.setVisibility(View.VISIBLE);
        } else {
            this.baseLayout.setVisibility(View.GONE);
            this.extendLayout.setVisibility(View.GONE);
        }
        // A new instance is built on every show(), so the adapter is created here each time.
        if (this.listAdapter == null) {
            this.listAdapter = new PrinterListAdapter();
        }
        recyclerView = view.findViewById(R.id.pr_recycleview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingItemDecoration(2));
        recyclerView.setAnimation(null);
        recyclerView.setAdapter(this.listAdapter);
        // Position indexes the same list that switchCategory handed to the adapter, chosen by
        // connectionCategory.
        this.listAdapter.setOnItemClickListener((adapter, itemView, position) -> {
            PrinterItem item = connectionCategory == 0 ? sppDevices.get(position) : bleDevices.get(position);
            if (item == null) {
                return;
            }
            onDeviceSelected(item);
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private boolean scrollingDown;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // scrolled down to the last item: search for more devices
                if (newState == 0 && manager.findLastCompletelyVisibleItemPosition() == manager.getItemCount() - 1 && this.scrollingDown) {
                    // newState 0 is SCROLL_STATE_IDLE. A synthetic item named with the search
                    // marker goes through onDeviceSelected, which stops the current search and
                    // starts the one for this category.
                    PrinterItem item = new PrinterItem();
                    item.name = "更多";
                    onDeviceSelected(item);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only the most recent scroll delta counts, so a final upward drag cancels the
                // load-more trigger.
                this.scrollingDown = dy > 0;
                Logger.logPlain("方向：" + this.scrollingDown);
            }
        });
        // Example: with the field at its default 0 and a stored category of 0, switchCategory
        // would return at its equality check and never hand a list to the adapter; -1 forces the
        // switch.
        this.connectionCategory = -1;

        this.switchCategory(PrefsHelper.getInstance().getInt("CURRENTPRINTERCATEGORY", 0));
        dialog = new Dialog(activity, R.style.RoundCornerDialog);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            params.x = 0;
            params.y = 0;
            // 1024 is in pixels. WRAP_CONTENT makes the height follow the content.
            params.width = 1024;   //单位是像素
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.alpha = 0.89f; //透明度0-1
            window.setAttributes(params);
        }
        dialog.show();
        // Back key and outside touches both cancel the dialog, and the cancel listener below runs
        // releaseDialog.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(dialog -> releaseDialog());
        // The receiver is registered after the dialog is shown and before enableBluetooth, so the
        // adapter-state broadcasts that enabling triggers are already received.
        registerStatusReceiver();
        enableBluetooth();
    }



    /**
     * Dispatches every click in the dialog by view id; ids not listed here are ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.iv_config) {
                extendExpanded = !extendExpanded;
                if (extendExpanded) {
                    baseLayout.setVisibility(View.VISIBLE);
                    extendLayout.setVisibility(View.VISIBLE);
                } else {
                    baseLayout.setVisibility(View.GONE);
                    extendLayout.setVisibility(View.GONE);
                }
            } else if (id == R.id.iv_searching) {
                stopSearching();
            }  else if (id == R.id.iv_closeprinter) {
                if (PrinterManager.getPrinter().isConnected()) {
                    PrinterManager.getPrinter().close();
                }
            }  else if (id == R.id.btn_upgrade) {
                toggleUpgradePanel();
            } else if (id == R.id.img_scan) {
                // The scanner is opened from the host activity, so its result goes to that
                // activity's onActivityResult rather than to this dialog.
                Intent intent = new Intent();
                intent.putExtra("from", "KMEditorMainActivity");
                intent.putExtra("action", "edit");
                intent.setClass(activity, MipcaActivityCapture.class);
                activity.startActivityForResult(intent, KMConfig.VV_SCANCODE);
                // The dialog is closed after starting the capture activity with request code VV_SCANCODE.
                releaseDialog();
            } else if (id == R.id.img_ble) {
                switchCategory(1);
            } else if (id == R.id.img_spp) {
                switchCategory(0);
            } else if (id == R.id.btnPrintCancel) {
                // Calls close on the engine's connection directly, with no connection check first.
                PrinterManager.getPrinter().connection.close();
            } else if (id == R.id.btnGetBuffer) {
                if (PrinterManager.getInstance().isConnected()) {
                    // Only while connected: pause and then resume the connection, in that order.
                    PrinterManager.getPrinter().connection.pause();
                    PrinterManager.getPrinter().connection.resume();
                }
            } else if (id == R.id.btn_printquality) {
                showQualityDialog();
            } else if (id == R.id.btn_gaptype) {
                showGapTypeDialog();
            } else if (id == R.id.btn_printdensity) {
                showDensityDialog();
            } else if (id == R.id.btn_printspeed) {
                showSpeedDialog();
            } else if (id == R.id.btn_blepcksize) {
                showBlePacketSizeDialog();
            } else if (id == R.id.btn_printdelay) {
                showDelayDialog();
            } else if (id == R.id.btn_getVersion) {
                queryVersion();
            } else if (id == R.id.btn_getStatus) {
                queryStatus();
            } else if (id == R.id.btn_testConn) {
                testConnection();
            } else if (id == R.id.btn_getParam) {
                queryParam();
            } else if (id == R.id.btn_getBattery) {
                queryBattery();
            } else if (id == R.id.btn_setMtu) {
                // Requests an MTU of mtuSize on the static BLE GATT when one exists; the outcome
                // comes back through that GATT's callback, not here.
                BluetoothGatt gatt = BleService.bluetoothGatt;
                if (gatt != null) {
                    gatt.requestMtu(BlePrinterManager.mtuSize);
                }
            }
        }
    };

    /**
     * Classic and BLE entries shown by listAdapter; both stay null until the first switchCategory
     * call creates them.
     */
    List<PrinterItem> sppDevices = null;
    List<PrinterItem> bleDevices = null;

    /**
     * Fills sppDevices from BluetoothUtils.getAvailableDevices. When that yields nothing, an
     * addressless placeholder is added. A search entry is always appended last, so the list holds
     * at least two entries afterwards.
     */
    private void loadDeviceList() {
        sppDevices.addAll(BluetoothUtils.getAvailableDevices());
        if (sppDevices.size() == 0) {
            PrinterItem item = new PrinterItem();
            item.name = "無...";
            item.type = 0;
            item.icon = R.drawable.n_printer_off;
            sppDevices.add(item);
        }
        PrinterItem item = new PrinterItem();
        item.name = "更多...";
        item.icon = R.drawable.n_more;
        sppDevices.add(item);
    }

    /**
     * show print density dialog
     */
    private void showDensityDialog() {
        // The tapped row index goes to DensityListener, which stores it minus one;
        // showSpeedDialog, showGapTypeDialog and showQualityDialog follow the same pattern.
        new AlertDialog.Builder(activity).setTitle(R.string.printersetdensity)
                .setAdapter(new ParamAdapter(PrinterManager.getInstance().densityNames), new DensityListener())
                .show();
    }

    /**
     * show print speed dialog
     */
    private void showSpeedDialog() {
        new AlertDialog.Builder(activity).setTitle(R.string.printersetspeed)
                .setAdapter(new ParamAdapter(PrinterManager.getInstance().speedNames), new SpeedListener())
                .show();
    }

    private void registerStatusReceiver() {
        // Registers only while receiverCount is 0. A registerReceiver that throws leaves the count
        // at 0, so unregisterStatusReceiver later skips the unregister.
        if (receiverCount != 0) {
            return;
        }
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.brabevia.kmlib.kmhelper.printer.connection");
        iFilter.addAction("com.brabevia.kmlib.kmhelper.printer.status");
        iFilter.addAction("com.brabevia.kmlib.kmhelper.printer.respond");
        iFilter.addAction("com.brabevia.kmlib.kmhelper.printer.progress");
        iFilter.addAction("com.brabevia.kmeditor.adapterstatus");
        iFilter.addAction(BluetoothDevice.ACTION_FOUND);

        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // dev is read for every action but only passed on for connection changes.
                PrinterDevice dev = intent.getParcelableExtra("dev");
                if ("com.brabevia.kmlib.kmhelper.printer.connection".equals(action)) {
                    // Each action carries its enum as an ordinal in the int extra named value;
                    // enumAt turns out-of-range ordinals into null.
                    ConnectionState state = enumAt(ConnectionState.values(), intent.getIntExtra("value", 0));
                    if (state == null) {
                        return;
                    }
                    PrinterSettingDialog.this.onConnectionStatus(dev, state);
                } else if ("com.brabevia.kmlib.kmhelper.printer.status".equals(action)) {
                    int type = intent.getIntExtra("value", 0);
                    // A null status or property is passed on as is; onStatus and onRespond return
                    // early on null themselves.
                    PrinterStatus2 status = enumAt(PrinterStatus2.values(), type);
                    String info = intent.getStringExtra("obj");
                    PrinterSettingDialog.this.onStatus(status, info);
                } else if ("com.brabevia.kmlib.kmhelper.printer.respond".equals(action)) {
                    int id = intent.getIntExtra("value", 0);
                    PrinterProperty ids = enumAt(PrinterProperty.values(), id);
                    String obj = intent.getStringExtra("obj");
                    PrinterSettingDialog.this.onRespond(ids, obj);
                } else if ("com.brabevia.kmlib.kmhelper.printer.progress".equals(action)) {
                    PrintStep step = enumAt(PrintStep.values(), intent.getIntExtra("value", 0));
                    if (step == null) {
                        return;
                    }
                    String stepInfo = intent.getStringExtra("obj");
                    PrinterSettingDialog.this.onProgress(step, stepInfo);
                } else if ("com.brabevia.kmeditor.adapterstatus".equals(action)) {
                    AdapterState type = enumAt(AdapterState.values(), intent.getIntExtra("value", 0));
                    if (type == null) {
                        return;
                    }
                    switch (type) {
                        case AdapterDisabled:
                            ToastUtil.showText("--蓝牙被关闭");
                            app.util.Logger.clearLog();
                            refreshPrinterView();
                            break;
                        case AdapterEnabling:
                            ToastUtil.showText("--UU蓝牙正在打开中");
                            break;
                        case AdapterEnabled:
                            ToastUtil.showText("蓝牙被打开了");
                            refreshPrinterView();
                            app.util.Logger.clearLog();
                            try{
                                // After Bluetooth comes back on, the current category is applied
                                // again, and any exception from that call is swallowed so the
                                // receiver keeps running.
                                PrinterSettingDialog.this.switchCategory(connectionCategory);
                            }catch (Exception e){}
                            break;
                        case AdapterDisabling:
                            ToastUtil.showText("--蓝牙正在关闭中");
                            break;
                        default:
                            break;
                    }
                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // ACTION_FOUND is in the filter, so classic discovery results reach
                    // onDeviceFound through this receiver.
                    PrinterSettingDialog.this.onDeviceFound(intent);
                }
            }
        };
        try {
            this.activity.registerReceiver(statusReceiver, iFilter);
            receiverCount++;
        } catch (Exception ex) {
            Logger.logPlain("打印设置：注册打印机服务，发生故障" + ex.getMessage());
        }
        // contextRef is set even when registration threw; unregisterStatusReceiver uses it only
        // when receiverCount shows a successful registration.
        contextRef = new WeakReference<>(activity);
        Logger.logPlain("注册打印机设置广播服务");
    }

    /**
     * Bounds-checked lookup. For an enum with 3 constants, indices 0 to 2 return a constant, while
     * -1 or 3 return null instead of throwing.
     */
    private static <T> T enumAt(T[] values, int index) {
        return index >= 0 && index < values.length ? values[index] : null;
    }

    /**
     * Installs a ScanCallback that forwards each result's device and RSSI to onBleDeviceFound.
     * Only onScanResult is overridden, so batch results and scan failures are left to the base
     * class.
     */
    private void setScanCallback() {
        this.bleScanner.scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                BluetoothDevice device = result.getDevice();
                int rssi = result.getRssi();
                PrinterSettingDialog.this.onBleDeviceFound(device, rssi);
            }
        };
    }

    private void showGapTypeDialog() {
        new AlertDialog.Builder(activity).setTitle(R.string.printersetgaptype)
                .setAdapter(new ParamAdapter(PrinterManager.getInstance().gapNames), new GapTypeListener())
                .show();
    }

    private void showQualityDialog() {
        new AlertDialog.Builder(activity).setTitle(R.string.printersetquality)
                .setAdapter(new ParamAdapter(PrinterManager.getInstance().qualityNames), new QualityListener())
                .show();
    }

    /**
     * Entry point. It does nothing while a dialog from any instance is showing; otherwise it
     * builds a fresh instance, so device lists and panel expansion start over each time.
     */
    public static void show(Activity activity) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        new PrinterSettingDialog().showDialog(activity);
    }

    /**
     * Called from the receiver on connection broadcasts. dev and state are only logged, and the
     * view is redrawn from PrinterManager's current info.
     */
    public void onConnectionStatus(PrinterDevice dev, ConnectionState devStatus) {
        Logger.logPlain("onSetConnStatus" + dev + "-->" + devStatus);
        String info = PrinterManager.getInstance().getPrinterInfo();
        printerText.setText(info);
        refreshPrinterView();
    }

    /**
     * Progress steps are only written to the log.
     */
    public void onProgress(PrintStep status, Object obj) {
        Logger.logPlain("onSetProgress" + status + "-->" + obj);
    }

    /**
     * Parameter responses (gap, density, quality, speed, style) ignore obj and re-read the label
     * from PrinterManager. Battery and name show String.valueOf(obj), which is the text null when
     * the extra is missing.
     */
    public void onRespond(PrinterProperty type, Object obj) {
        if (type == null) {
            return;
        }
        TextView tv;
        PrinterManager printer = PrinterManager.getInstance();
        switch (type) {
            case GAPTYPE:
                gapTypeButton.setText(printer.getGapLabel());
                return;
            case DENSITY:
                densityButton.setText(printer.getDensityLabel());
                return;
            case QUALITY:
                qualityButton.setText(printer.getQualityLabel());
                return;
            case SPEED:
                speedButton.setText(printer.getSpeedLabel());
                return;
            case BATTERY:
                batteryText.setText(String.valueOf(obj));
                return;
            case STYLE:
                styleText.setText(printer.getPrinterStatus().getLabel());
                return;
            case NAME:
                nameText.setText(String.valueOf(obj));
                String info = PrinterManager.getInstance().getPrinterInfo();
                printerText.setText(info);
                refreshPrinterView();
               return;
            // From here on, each case only picks which TextView to fill, and the shared setText
            // after the switch writes obj into it.
            case VERSION:
                tv = versionText;
                break;
            case DATASIZE:
                tv = dataSizeText;
                break;
            case BUFFERSIZE:
                tv = bufferSizeText;
                break;
            case BUFFERENOUGH:
                tv = bufferEnoughText;
                break;
            case CANCELED:
                tv = canceledText;
                break;
            case ACK:
                tv = ackText;
                break;
            default:
                return;
        }
        tv.setText(String.valueOf(obj));
    }

    /**
     * Shows the status constant's toString; a null status, which comes from an out-of-range
     * ordinal, leaves the text unchanged.
     */
    public void onStatus(PrinterStatus2 state, Object obj) {
        Logger.logPlain("onSetStatus" + obj);
        if (state == null) {
            return;
        }
        statusText.setText(state.toString());
    }
    /**
     * Row which maps to gapType which minus 1, so row 0 gives -1 and row 3 gives 2. Type 2 first
     * asks for a gap length from 0 to 20 in steps of 0.1 and only then updates the label and, when
     * connected and non-negative, sends the paper type. Other rows update the label and send right
     * away when connected.
     */
    private class GapTypeListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            PrinterManager printer = PrinterManager.getInstance();
            printer.gapType = (byte) (which - 1);
            if(printer.gapType == 2) {
                NumberInputDialog gapSizeDialog = new NumberInputDialog(activity, "间隙长度：", printer.gapSize, 0, 20, 0.1f, new NumberInputDialog.OnNumberInputListener() {
                    @Override
                    public boolean onValueChange(String value) {
                        printer.gapSize = StringUtils.parseFloatSafe(value);
                        gapTypeButton.setText(printer.getGapLabel());
                        if (printer.isConnected()) {
                            if (printer.gapType >= 0) {
                                PrinterManager.getPrinter().connection.setPaperType(printer.gapType);
                            }
                        }
                        return true;
                    }
                });
                gapSizeDialog.show();
            }else{
                gapTypeButton.setText(printer.getGapLabel());
                if (printer.isConnected()) {
                    PrinterManager.getPrinter().connection.setPaperType(printer.gapType);
                }
            }
        }
    }

    /**
     * Stores which minus 1 as speed. Row 0 becomes -1, which updates the label but is never sent
     * because of the non-negative check.
     */
    private class SpeedListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            PrinterManager printer = PrinterManager.getInstance();
            printer.speed = (byte) (which - 1);
            speedButton.setText(printer.getSpeedLabel());
            if (printer.isConnected()) {
                if (printer.speed >= 0) {
                    PrinterManager.getPrinter().connection.setSpeed(printer.speed);
                }
            }
        }
    }

    /**
     * Same row-minus-one mapping through setDensity; the sign check reads the density field, while
     * the value sent comes from getDensity.
     */
    private class DensityListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            PrinterManager printer = PrinterManager.getInstance();
            printer.setDensity( (byte) (which - 1));
            densityButton.setText(printer.getDensityLabel());
            if (printer.isConnected()) {
                if (printer.density >= 0) {
                    PrinterManager.getPrinter().connection.setDensity(printer.getDensity());
                }
            }
        }
    }

    /**
     * Same rule as SpeedListener. Example: row 2 stores 1 and, when connected, sends quality 1.
     */
    private class QualityListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            PrinterManager printer = PrinterManager.getInstance();
            printer.quality = (byte) (which - 1);
            qualityButton.setText(printer.getQualityLabel());
            if (printer.isConnected()) {
                if (printer.quality >= 0) {
                    PrinterManager.getPrinter().connection.setQuality(printer.quality);
                }
            }
        }
    }
    /**
     * List adapter over a label array for the option dialogs. Ids are the row positions, which
     * AlertDialog passes on to the listeners as which.
     */
    private class ParamAdapter extends BaseAdapter {
        private String[] items;

        private ParamAdapter(String[] items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(final int position, View view, ViewGroup parent) {
            // A recycled row view is reused; a new one is inflated only when none is offered.
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.dialog_printersetting_listitem_param, null);
            }
            TextView paramText = (TextView) view.findViewById(R.id.tv_param);
            // Positions past the end of the array, or a null array, show an empty label.
            paramText.setText(items != null && items.length > position ? items[position] : "");
            return view;
        }
    }

}
