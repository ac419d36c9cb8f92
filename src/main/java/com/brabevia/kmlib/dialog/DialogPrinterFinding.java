/*
 * Shows a bottom-anchored dialog that searches for one Bluetooth printer by exact name and makes
 * it the helper's current printer once found. Show pauses the auto-monitor thread, builds the
 * window, and registers one broadcast receiver for printer connection, status, respond and
 * progress events, adapter state changes and classic discovery results. It then checks bonded
 * devices and starts discovery. When discovery reports a matching non-LE device, a message to the
 * mOnSelected handler closes any open printer and installs the new device, and Hide unregisters
 * the receiver, dismisses the window and resumes the monitor. The static dialog and receiver
 * counter keep a second dialog or registration from starting while one is active.
 */
package com.brabevia.kmlib.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.enumt.AdapterInfo;
import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtils;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.device.PrinterBLE;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.SupportedPrinters;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrintResult;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterRespond;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;
import com.brabevia.kmlib.kmhelper.ThreadAutoMonitorPrinter;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;
import com.brabevia.kmlib.kmapi.KMConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogPrinterFinding {
    /**
     * Shared by all instances: show refuses to build a new dialog while this one is showing, and
     * Hide nulls it so the next show starts fresh.
     */
    private static Dialog dlg = null;
    /**
     * The handler treats what 0 as a refresh-only request and any other value as a printer switch
     * carrying a PrinterDevice in obj.
     */
    private final static int MSG_CHANGEPRINTER = 1;
    private final static String CURRENTPAGE = "CURRENTPRINTERCATEGORY";
    private Activity m_context;
    private BluetoothAdapter blueadapter;
    private ImageView switch_open, switch_adapter;
    private TextView tv_Printer;
    private TextView tv_PrinterNew;
    private PrinterBLE share;
    /**
     * Name being searched for; bonded and discovered devices match only on exact, case-sensitive
     * equality with this string.
     */
    private String m_printer;
    private int iPage;
    private boolean m_doconnecting = false;

    private KMPrinterAdapter listAdapter;
    private DialogPrinterAdapter printerAdapter;

    /**
     * Routes the three clickable views: the title icon closes the dialog, and the two switch icons
     * toggle the adapter and the printer connection.
     */
    private View.OnClickListener onClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.title_mainicon) {
                Hide();
            } else if (id == R.id.switch_adapter) {
                changeBluetooth();
            } else if (id == R.id.switch_open) {
                changeConnection();
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so worker
     * threads post here instead of touching views directly.
     */
    private Handler mOnSelected = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 0 comes from the open worker thread and only redraws labels and switch icons.
            if (msg.what == 0) {
                showSwitchStatus();
                return;
            }
            Clog.v("关闭原打印机，切换新打印机");
            PrinterDevice device = (PrinterDevice) msg.obj;
            // Rebuilds the device from name, address and address type, so only those three values
            // carry over into the global state.
            device = new PrinterDevice(device.getName(), device.getAddr(), device.getAddressType());
            // Closes the current connection before the target changes, so the old printer is not
            // left open when setPrinter points elsewhere.
            if (kmhelperGlobal.getPrintSync().isPrinterOpen()) {
                kmhelperGlobal.getPrintSync().closePrinter();
            }
            // Order matters: the global device is updated first, then the sync printer, then
            // listeners are told the new name.
            kmhelperGlobal.getInstance().getDevice().assign(device);
            kmhelperGlobal.getPrintSync().setPrinter(device);
            Clog.v("更换打印机" + device.getName());
            kmhelperGlobal.getInstance().sendBroadcastNewName(device.getName());

        }
    };

    /**
     * Timestamps for debouncing switch presses, in milliseconds since the epoch.
     */
    long lastBluePressTime = 0;
    long lastConnectPressTime = 0;

    private void changeBluetooth() {
        // Presses under one second apart are dropped: with a press at 5000 ms, one at 5600 is
        // ignored (600 < 1000) and one at 6100 is accepted.
        if (System.currentTimeMillis() - lastBluePressTime < 1000) {
            return;
        }
        lastBluePressTime = System.currentTimeMillis();

        if (blueadapter != null) {
            // Any state other than ON, including turning on or turning off, asks to open the
            // adapter; only a fully on adapter is disabled.
            if (blueadapter.getState() != BluetoothAdapter.STATE_ON) {
                BluetoothUtils.bluetoothAdapterOpen(m_context, KMConfig.VV_OPENADAPTER);
            } else {
                blueadapter.disable();
            }
        }
        // Redraws right away; the final adapter state arrives later through the adapter status
        // broadcast, which redraws again.
        showSwitchStatus();
    }

    private boolean bChangeClick = false;

    /**
     * Toggles the printer connection: closes it on the calling thread if open, otherwise hands off
     * to the threaded open.
     */
    private void changeConnection() {
        if (bChangeClick) {
            KMToast.show("正在处理中");
            return;
        }
        bChangeClick = true;

        if (kmhelperGlobal.getPrintSync().isPrinterOpen()) {
            KMToast.show("正在关闭打印机");
            kmhelperGlobal.getPrintSync().closePrinter();
            bChangeClick = false;
        } else {
            SyncOpenPrinter();
            bChangeClick = false;
        }
    }

    /**
     * m_doconnecting is set before the worker thread starts, and it is cleared on every exit path
     * of the run method.
     */
    private void SyncOpenPrinter() {
        if (m_doconnecting) {
            KMToast.show("正在联接中!");
            return;
        }
        m_doconnecting = true;
        // With no stored device the worker lets the sync layer choose a printer first; otherwise
        // it opens the stored device directly.
        if (kmhelperGlobal.getInstance().getDevice() == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Clog.v("选择常规打印机");
                    PrinterType printerType = kmhelperGlobal.getPrintSync().selectPrinter("", true);
                    // An unsupported or empty selection ends the attempt with a toast and clears
                    // the busy flag without opening anything.
                    if (!SupportedPrinters.isPrinter(printerType)) {
                        KMToast.show("未选择打印机：" + printerType.toString());
                        m_doconnecting = false;
                        return;
                    }
                    Clog.v("连接打印机");
                    PrintResult printResult = kmhelperGlobal.getPrintSync().openPrinter();
                    if (printResult != PrintResult.IsOK) {
                        KMToast.show("打印机联接未成功");
                    } else {
                        KMToast.show("打印机联接成功");
                    }
                    m_doconnecting = false;
                }

            }).start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Clog.v("同步联接");
                    PrinterDevice device = kmhelperGlobal.getInstance().getDevice();
                    PrintResult printResult = kmhelperGlobal.getPrintSync().openPrinter(device);
                    if (printResult != PrintResult.IsOK) {
                        KMToast.show("打印机联接未成功");
                    } else {
                        KMToast.show("打印机联接成功");
                    }
                    // Views cannot be touched from this worker thread, so a what 0 message asks
                    // the handler to refresh the switch icons.
                    mOnSelected.sendEmptyMessage(0);
                    m_doconnecting = false;
                }
            }).start();
        }
    }

    /**
     * Static entry point; each accepted call creates a new instance, while the static fields carry
     * shared state between instances.
     */
    public static void show(Activity context, String printer) {
        if (dlg != null) {
            if (dlg.isShowing())
                return;
        }
        new DialogPrinterFinding().Show(context, printer);
    }


    /**
     * Unregisters before dismissing; the monitor is resumed even when no dialog exists, pairing
     * with the pause done in Show.
     */
    private void Hide() {
        if (dlg != null) {
            unregisterBroadcastReceiver();

            dlg.dismiss();
            dlg = null;
        }
        ThreadAutoMonitorPrinter.resumeThread();
    }

    private void Show(Activity context, String printer) {
        Clog.v("进入打印机查找");
        // The auto-monitor stays paused for as long as this dialog is open; Hide resumes it.
        ThreadAutoMonitorPrinter.pauseThread();

        m_context = context;
        m_printer = printer;
        // getDefaultAdapter returns null on hardware without Bluetooth, which is why later adapter
        // uses check for null.
        blueadapter = BluetoothAdapter.getDefaultAdapter();
        View layout = LayoutInflater.from(m_context).inflate(R.layout.dialog_printerfind, null);

        switch_open = layout.findViewById(R.id.switch_open);
        switch_adapter = layout.findViewById(R.id.switch_adapter);
        switch_adapter.setOnClickListener(onClicker);
        switch_open.setOnClickListener(onClicker);

        tv_Printer = layout.findViewById(R.id.tv_printer);
        tv_PrinterNew = layout.findViewById(R.id.tv_printernew);
        tv_PrinterNew.setText("正在搜索" + m_printer);


        // 底部显示
        dlg = new Dialog(m_context,
                R.style.RoundCornerDialog);
        dlg.setContentView(layout);

        Window mWindow = dlg.getWindow();

        if (mWindow != null) {
            WindowManager.LayoutParams lp = mWindow.getAttributes();
            mWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

            lp.x = 0;
            lp.y = 0;
            // Fixed width of 1024 pixels rather than matching the parent.
            lp.width = 1024;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.alpha = 0.89f; // 透明度
            mWindow.setAttributes(lp);
        }

        // Cancelling by back key or outside tap goes through the listener below to Hide, so the
        // receiver is released and the monitor resumed on every close path.
        dlg.show();
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true); // 外部点击取消

        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Hide();
            }
        });

        // The receiver must be registered before discovery starts, otherwise early discovery
        // results would be missed.
        registerBroadcastReceiver();
        showSwitchStatus();

        // The adapter is enabled without asking; when it reports enabled, the receiver starts
        // discovery again.
        if (blueadapter != null && !blueadapter.isEnabled()) {
            blueadapter.enable();
        }

        // The bonded-device check only updates the label; switching printers happens only through
        // discovery results.
        loadBondedDevice();
        searchSPPdevices();

    }

    /**
     * Teal icons mean connected or enabled and white means not; the adapter switch is disabled
     * when there is no adapter.
     */
    private void showSwitchStatus() {
        String s = kmhelperGlobal.getInstance().getPrinterConnInfo();
        tv_Printer.setText(s);
        Bitmap bp;

        bp = KMBitmap.loadBmpFromResource(kmhelperGlobal.getInstance().isConnected() ? R.drawable.pcircle_teal : R.drawable.pcircle_white);
        switch_open.setImageBitmap(bp);

        if (blueadapter == null) {
            switch_adapter.setEnabled(false);
        } else {
            switch_adapter.setEnabled(true);
            bp = KMBitmap.loadBmpFromResource(blueadapter.isEnabled() ? R.drawable.pcircle_teal : R.drawable.pcircle_white);
            switch_adapter.setImageBitmap(bp);
        }
    }

    /**
     * Static so that registration survives instance changes: ccReg above zero means a receiver is
     * registered, and regContext is the context that holds it.
     */
    private static int ccReg = 0;
    private static Context regContext = null;

    /**
     * Status broadcasts reach here and have no effect.
     */
    public void onSetStatus(PrinterStatus status, Object obj) {

    }

    /**
     * Progress broadcasts reach here and have no effect.
     */
    public void onSetProgress(PrintProgress progress, Object obj) {

    }

    /**
     * Only the NAME response refreshes the labels; every other response is ignored.
     */
    public void onSetRespond(PrinterRespond respond, Object obj) {
        if (respond == null)
            return;

        switch (respond) {
            case NAME:
                String
                        s = kmhelperGlobal.getInstance().getPrinterConnInfo();
                tv_Printer.setText(s);
                showSwitchStatus();
                break;
            default:
                break;
        }
    }

    /**
     * Any connection change refreshes the labels from global state; dev and connStatus are not
     * read.
     */
    public void onSetConnStatus(PrinterDevice dev, PrinterConnStatus connStatus) {
        String s = kmhelperGlobal.getInstance().getPrinterConnInfo();
        tv_Printer.setText(s);
        showSwitchStatus();
    }

    private void registerBroadcastReceiver() {
        // Skips registration while a receiver is already registered, so repeated Show calls do not
        // stack receivers.
        if (ccReg != 0)
            return;

        IntentFilter mFilter = new IntentFilter();
        ///////////////////////////
        mFilter.addAction("com.brabevia.kmlib.kmhelper.printer.connection");
        mFilter.addAction("com.brabevia.kmlib.kmhelper.printer.status");
        mFilter.addAction("com.brabevia.kmlib.kmhelper.printer.respond");
        mFilter.addAction("com.brabevia.kmlib.kmhelper.printer.progresss");
        ///////////////////////////
        mFilter.addAction("com.brabevia.kmeditor.adapterstatus");
        mFilter.addAction(BluetoothDevice.ACTION_FOUND); // 用BroadcastReceiver来取得搜索结果
        ///////////////////////////

        printerBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.brabevia.kmlib.kmhelper.printer.connection".equals(action)) {
                    PrinterDevice dev = intent.getParcelableExtra("dev");
                    int value = intent.getIntExtra("value", 0);
                    // The extra is an enum ordinal, defaulting to 0 when absent; out-of-range
                    // values are dropped, so with three constants a value of 3 is rejected.
                    if (value < 0 || value >= PrinterConnStatus.values().length)
                        return;
                    PrinterConnStatus connStatus = PrinterConnStatus.values()[value];
                    onSetConnStatus(dev, connStatus);
                } else if ("com.brabevia.kmlib.kmhelper.printer.status".equals(action)) {
                    PrinterDevice dev = intent.getParcelableExtra("dev");
                    int value = intent.getIntExtra("value", 0);
                    if (value < 0 || value >= PrinterStatus.values().length)
                        return;
                    PrinterStatus status = PrinterStatus.values()[value];
                    String obj = intent.getStringExtra("obj");
                    onSetStatus(status, obj);
                } else if ("com.brabevia.kmlib.kmhelper.printer.respond".equals(action)) {
                    PrinterDevice dev = intent.getParcelableExtra("dev");
                    int value = intent.getIntExtra("value", 0);
                    if (value < 0 || value >= PrinterRespond.values().length)
                        return;
                    PrinterRespond respond = PrinterRespond.values()[value];

                    String obj = intent.getStringExtra("obj");
                    onSetRespond(respond, obj);
                } else if ("com.brabevia.kmlib.kmhelper.printer.progresss".equals(action)) {
                    PrinterDevice dev = intent.getParcelableExtra("dev");
                    int value = intent.getIntExtra("value", 0);
                    if (value < 0 || value >= PrintProgress.values().length)
                        return;
                    PrintProgress progress = PrintProgress.values()[value];
                    String obj = intent.getStringExtra("obj");
                    onSetProgress(progress, obj);
                }
                // 适配器消息
                else if ("com.brabevia.kmeditor.adapterstatus".equals(action)) {
                    int value = intent.getIntExtra("value", 0);
                    if (value < 0 || value >= AdapterInfo.values().length)
                        return;
                    AdapterInfo info = AdapterInfo.values()[value];
                    // Enabled dismisses any waiting dialog and restarts discovery; disabled
                    // dismisses it and redraws; the in-between states only show a toast.
                    switch (info) {
                        case AdapterEnabling:
                            KMToast.show("--UU蓝牙正在打开中");
                            break;
                        case AdapterEnabled: {
                            Clog.v("UUUUUUU----- 蓝夜适配器打开了！！");
                            KMToast.show("蓝牙被打开了");
                            showSwitchStatus();
                            DialogWaiting.Hide();
                            searchSPPdevices();
                            break;
                        }
                        case AdapterDisabling:
                            KMToast.show("--蓝牙正在关闭中");
                            break;
                        case AdapterDisabled:
                            Clog.v("UUUUUUU----- 蓝夜适配器关闭了！！");
                            KMToast.show("--蓝牙被关闭");
                            DialogWaiting.Hide();
                            showSwitchStatus();
                            break;
                        default:
                            break;
                    }
                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Classic discovery results go to the name matcher.
                    doFindedSppDevice(intent);
                }
            }


        };

        try {
            m_context.registerReceiver(printerBroadcastReceiver, mFilter);
        } catch (Exception e) {
            Clog.v("打印设置：注册打印机服务，发生故障" + e.getMessage());
        }
        ccReg++;
        regContext = m_context;
        Clog.v("注册打印机设置广播服务");
    }

    private void unregisterBroadcastReceiver() {
        if (ccReg <= 0)
            return;

        // Unregisters from the context that registered, which may belong to an earlier instance.
        regContext.unregisterReceiver(printerBroadcastReceiver);
        Clog.v("注销打印机设置广播服务");
        ccReg--;
    }

    /**
     * Static so any instance can unregister the receiver that another instance registered.
     */
    static BroadcastReceiver printerBroadcastReceiver;

    List<BeanPrinter> mData = null;

    /**
     * Scans the paired devices for the wanted name and shows its address if present; the result is
     * always true.
     */
    private boolean loadBondedDevice() {
        final List<BeanPrinter> list = BluetoothUtils.ListBondedDevices(blueadapter);
        for (int i = 0; i < list.size(); i++) {
            BeanPrinter bp = list.get(i);
            if (bp.name.equals(m_printer)) {
                tv_PrinterNew.setText("已找到" + m_printer + "-->" + bp.address);
            }
        }

        return true;
    }

    private void searchSPPdevices() {
        Clog.v("............开始搜索SPP");
        if (blueadapter != null) {
            // Cancelling first means an ongoing discovery restarts from the beginning.
            blueadapter.cancelDiscovery();
            blueadapter.startDiscovery(); /// 搜索蓝牙设备
        }
    }

    private void doFindedSppDevice(Intent intent) {
        Clog.v("............搜素到PP");
        // 从Intent中获取设备对象
        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Skips results with no device, no name, or LE-only type; classic and dual-mode devices
        // pass through.
        if (bluetoothDevice == null)
            return;
        String name = bluetoothDevice.getName();
        if (name == null)
            return;
        if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE)
            return;

        Clog.v("............搜素到PP" + name);
        // On a match: show the address, stop discovery, post a switch message carrying an SPP
        // device, then close the dialog.
        if (name.equals(m_printer)) {
            tv_PrinterNew.setText("已找到" + m_printer + "-->" + bluetoothDevice.getAddress());
            blueadapter.cancelDiscovery();
            PrinterDevice dev = new PrinterDevice(name, bluetoothDevice.getAddress(), AddressType.SPP);
            if (mOnSelected != null) {
                Message msg = new Message();
                msg.what = MSG_CHANGEPRINTER;
                msg.obj = dev;
                mOnSelected.sendMessage(msg);
                // Hide() unregisters the receiver, dismisses the window and resumes the monitor.
                Hide();
            }
        }
    }

    /**
     * Converts a JSON array of printer objects into list rows with name, address and a fixed icon;
     * an empty array gives an empty list, and a missing key throws JSONException.
     */
    static List<Map<String, Object>> getData(JSONArray array) throws JSONException {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> map;

        int length = array.length();
        for (int i = 0; i < length; i++) {
            JSONObject object = array.getJSONObject(i);
            map = new HashMap<String, Object>();
            map.put("name", object.getString("name"));
            map.put("address", object.getString("address"));
            map.put("img", R.drawable.printer1);

            list.add(map);
        }
        return list;
    }

    /**
     * Row taps stop discovery and switch to the tapped printer as SPP, but leave the dialog open.
     */
    private AdapterView.OnItemClickListener onItemClicker = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            blueadapter.cancelDiscovery();

            ListView listView = (ListView) parent;
            Object itemB = listView.getItemAtPosition(position);
            BeanPrinter bp = (BeanPrinter) itemB;

            PrinterDevice dev = new PrinterDevice(bp.name, bp.address, AddressType.SPP);
            Clog.v("选择=" + dev.toString());

            if (mOnSelected != null) {
                Message msg = new Message();
                msg.what = MSG_CHANGEPRINTER;
                msg.obj = dev;
                mOnSelected.sendMessage(msg);
            }
        }
    };

    /**
     * Lazily takes the shared BLE helper, installs the scan callback for this platform version,
     * then starts its scan.
     */
    private void searchBleDevice() {
        if (share == null) {
            share = PrinterBLE.getInstance();
        }
        setBLECallBack();
        share.scan();
    }

    /**
     * Counts repeat sightings across all known devices together, not per device.
     */
    int theSameCount;

    private void setBLECallBack() {
        //android 5.0以后推荐使用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            share.scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    BluetoothDevice device = result.getDevice();
                    int rssi = result.getRssi();
                    deviceFound(device, rssi);
                }
            };
        }
        //android 4.3的时候没办法只能用这种（建议）
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            share.leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    deviceFound(device, rssi);
                }
            };
        }

    }

    private void deviceFound(final BluetoothDevice device, final int rssi) {
        // Known addresses only refresh their row on every 31st repeat sighting: the counter
        // reaches 31, passes the check at > 30, and resets to 0, so the refresh lands on whichever
        // device pushes it past 30.
        if (share.bleDevicelist.size() > 0 && share.bleDeviceaddrs.contains(device.getAddress())) {
            //需要更新
            theSameCount++;
            if (theSameCount > 30) {
                theSameCount = 0;
                // The index is taken on the scan thread before posting, so the UI update uses the
                // position the address had at that moment.
                final int index = share.bleDeviceaddrs.indexOf(device.getAddress());
                m_context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        share.bleDevicelist.get(index).setDetail(device, rssi);
                        listAdapter.notifyDataSetChanged();
                    }
                });
            }
        } else {
            // New addresses are added to the helper and the list on the UI thread, then the
            // adapter is notified.
            m_context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PrinterDevice dev = new PrinterDevice(device, rssi);
                    share.addDevice(dev);
                    BeanPrinter bp = new BeanPrinter();
                    bp.name = device.getName();
                    bp.address = device.getAddress();

                    mData.add(bp);
                    listAdapter.notifyDataSetChanged();
                }
            });

        }
    }
}
