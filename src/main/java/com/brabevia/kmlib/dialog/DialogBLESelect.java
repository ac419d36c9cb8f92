/*
 * Lets the user pick a Bluetooth LE printer from a live scan list and hands the choice to a
 * caller's Handler. Show checks the adapter. If the adapter is off, a static receiver waits for it
 * to turn on and then builds a fresh instance to open the list. The list dialog and the list
 * adapter both read device lists held by the PrinterBLE singleton. Scan callbacks feed
 * deviceFound, which posts additions and refreshes to the UI thread. dlg, m_context and
 * selectHandler are static, so the receiver-created instance and the static Hide use the values
 * set by the last Show call.
 */
package com.brabevia.kmlib.dialog;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtils;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.device.PrinterBLE;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.AddressType;

/**
/ 蓝牙设备浏览器
/*/

public class DialogBLESelect {
    /**
     * Null while no list dialog is open; static so Hide and any instance act on the same dialog.
     */
    private static Dialog dlg = null;
    /**
     * This singleton's bleDevicelist and bleDeviceaddrs back both the row list and the duplicate
     * check.
     */
    private PrinterBLE share = PrinterBLE.getInstance();
    private static Activity m_context;
    private MyListAdapter adapter;
    private ListView lv_devices;
    /**
     * One counter shared by all already-listed devices, not kept per device, so any repeat
     * sighting advances it.
     */
    private int theSameCount = 0;
    /**
     * Receives the chosen device; static so an instance created later by the receiver still
     * reports to the caller of Show.
     */
    private static Handler selectHandler = null;

    /*
    / 显示浏览框
    /*/
    public void Show(Activity context, Handler callback) {
        // These statics must be set before anything else, because both showAndScan and the
        // receiver read them.
        m_context = context;
        selectHandler = callback;

        // The default adapter is null on hardware without Bluetooth, and the method stops there
        // after a toast.
        BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bleAdapter == null) {
            KMToast.show("无蓝牙设备");
            return;
        }

        // If Bluetooth is off, this path only shows the waiting box, registers the receiver and
        // asks to enable the adapter, then returns. The receiver opens the list dialog and starts
        // the scan once the adapter is on.
        if (bleAdapter.getState() != BluetoothAdapter.STATE_ON) {
            DialogWaiting.Show("正在搜索...", m_context, true, false, null);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Registered on the caller's activity; the receiver unregisters itself when it sees
            // the adapter turn on or off.
            m_context.registerReceiver(mBluetoothOpenReceiver, intentFilter);
            BluetoothUtils.bluetoothAdapterOpen(m_context, 1);
            return;
        }

        showAndScan();
    }

    /**
     * Opens the list dialog and starts the scan. Also used by mBluetoothOpenReceiver once the
     * adapter is on.
     */
    private void showAndScan() {
        // 显示对话框
        initViewer();

        // 搜索打印机
        setBLECallBack();
        // setBLECallBack runs first, so share already holds this instance's callback when scanning
        // starts.
        share.scan();
    }

    /*
    / 检查蓝牙打开
    /*/
    static BroadcastReceiver mBluetoothOpenReceiver = new BroadcastReceiver() {// 注册蓝牙打开接受机制
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED://本地蓝牙打开与关闭广播
                    // A missing extra defaults to 0, which matches none of the cases, so the
                    // broadcast is ignored.
                    int tmpState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (tmpState) {
                        case BluetoothAdapter.STATE_OFF:
                            KMToast.show("--蓝牙已经关闭");
                            DialogWaiting.Hide();
                            try {
                                // Unregistering a receiver that is not registered throws, so the
                                // call is wrapped and any failure is dropped.
                                m_context.unregisterReceiver(mBluetoothOpenReceiver);
                            } catch (Exception e) {
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            KMToast.show("--蓝牙正在关闭中");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            KMToast.show("--蓝牙已经打开");
                            DialogWaiting.Hide();
                            try {
                                m_context.unregisterReceiver(mBluetoothOpenReceiver);

                                //搜索设备
                                new DialogBLESelect().showAndScan();
                            } catch (Exception e) {
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            KMToast.show("--蓝牙正在打开中");
                            break;
                    }
                    break;

            }
        }
    };

    /*
     / 点击事件
     /*/
    private AdapterView.OnItemClickListener onItemClicker = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //先停止搜索
            share.stopSearch();

            //取出内容
            PrinterDevice device = share.bleDevicelist.get(position);
            String addr = device.getAddr();
            String name = device.getName();
            // A new device is built from just the name and address and tagged as BLE; the scanned
            // signal strength is not carried over.
            PrinterDevice nProber = new PrinterDevice(name, addr, AddressType.BLE);

            //设定
            if (selectHandler != null) {
                Message msg = new Message();
                // what is 1 for a selection, and obj carries the new PrinterDevice; the dialog
                // closes even when no handler was given.
                msg.what = 1;
                msg.obj = nProber;
                selectHandler.sendMessage(msg);
            }
            Hide();
        }
    };

    /*
    / 主界面
    /*/
    private void initViewer() {
        LayoutInflater inflater = LayoutInflater.from(m_context);
        View layout = inflater.inflate(R.layout.dialog_select_ble, null);

        Button btnScan = (Button) layout.findViewById(R.id.btnScan);
        // Each button gets its own listener, which tells the two apart by view id.
        btnScan.setOnClickListener(new MyClickListener());

        Button btnStop = (Button) layout.findViewById(R.id.btnStop);
        btnStop.setOnClickListener(new MyClickListener());

        lv_devices = (ListView) layout.findViewById(R.id.listview);
        // The adapter holds no copy of the list: it reads the singleton's list each time it is
        // asked.
        adapter = new MyListAdapter(m_context, (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        lv_devices.setAdapter(adapter);
        lv_devices.setOnItemClickListener(onItemClicker);

        // 自定义一个样式
        Hide();
        // Any earlier list dialog is dismissed just before this, so at most one is kept in dlg.
        AlertDialog.Builder ab = new AlertDialog.Builder(m_context);
        ab.setView(layout);
        dlg = ab.create();
        dlg.show();
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        // Cancelling by back press or an outside touch also goes through Hide, so dlg is cleared.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Hide();
            }
        });

        // 定义大小
        setDlgSize(dlg);
    }

    /*
    / 设置大小
    /*/
    private void setDlgSize(Dialog dialog) {
        Window ddialog = dialog.getWindow();
        if (ddialog != null) {
            ddialog.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            WindowManager.LayoutParams layoutparams = ddialog.getAttributes();
            layoutparams.x = 0;
            // The window is pinned near the top, 150 px down, at a fixed 1000 by 1200 px whatever
            // the screen size, and is slightly see-through.
            layoutparams.y = 150;

            layoutparams.width = 1000;
            layoutparams.height = 1200;
            layoutparams.alpha = 0.89f;
            ddialog.setAttributes(layoutparams);
        }
    }

    /*
    / 公用隐藏窗口
    /*/
    public static void Hide() {
        // Does nothing when no dialog is open; clearing dlg lets the next initViewer build a new
        // one.
        if (dlg != null) {
            dlg.dismiss();
            dlg = null;
        }
    }

    /**
     * 设置蓝牙扫描的回调
     */
    private void setBLECallBack() {
        // 需要使用新版本的搜索接口
        if (Build.VERSION.SDK_INT >= 21) {// 5.0 新版接口
            // On API 21 and up, only onScanResult is overridden, so batch results and scan
            // failures are not handled here.
            share.scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    BluetoothDevice device = result.getDevice();
                    int rssi = result.getRssi();
                    deviceFound(device, rssi);
                }
            };
        } else if (Build.VERSION.SDK_INT >= 18) {
            // API levels 18 to 20 use the older callback; below 18 no callback is set at all.
            share.leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    deviceFound(device, rssi);
                }
            };
        }
    }

    // 找到了扫描的设备
    private void deviceFound(final BluetoothDevice device, final int rssi) {
        // 已经存在
        if (share.bleDevicelist.size() > 0 && share.bleDeviceaddrs.contains(device.getAddress())) {
            // Repeat sightings of listed devices are throttled. Sightings 1 to 30 are skipped; on
            // the 31st the count resets to 0 and only the device seen that time is refreshed.
            theSameCount++;
            if (theSameCount > 30) {
                theSameCount = 0;
                // The address's position in bleDeviceaddrs is used as the index into
                // bleDevicelist, so the code treats the two lists as parallel.
                final int index = share.bleDeviceaddrs.indexOf(device.getAddress());
                m_context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        share.bleDevicelist.get(index).setDetail(device, rssi);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            // Every repeat sighting ends here, whether or not it triggered a refresh.
            return;
        }

        // 不存在
        m_context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PrinterDevice nProber = new PrinterDevice(device, rssi);
                share.addDevice(nProber);
                adapter.notifyDataSetChanged();
            }
        });
    }

    // 设备列表适配器
    public class MyListAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflator;
        /**
         * A separate reference to the same singleton that the dialog uses.
         */
        private PrinterBLE share = PrinterBLE.getInstance();

        MyListAdapter(Context context, LayoutInflater inflater) {
            super();
            mContext = context;
            mInflator = inflater;

        }

        @Override
        public int getCount() {
            // The count follows the shared list, so rows appear as soon as a device is added and
            // notifyDataSetChanged runs.
            return share.bleDevicelist.size();
        }

        @Override
        public Object getItem(int i) {
            return share.bleDevicelist.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are just positions, because the list has no stable key.
            return i;
        }

        /**
         * Caches one row's child views in the view's tag, so recycled rows skip the findViewById
         * calls.
         */
        class TabelViewCell {
            TextView tv_name;
            TextView tv_addr;
            TextView tv_rssi;
            ProgressBar pb_rssi;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TabelViewCell tabelViewCell;
            if (view == null) {
                view = mInflator.inflate(R.layout.listitem_ble, null);

                tabelViewCell = new TabelViewCell();
                tabelViewCell.tv_name = (TextView) view.findViewById(R.id.tv_name);
                tabelViewCell.tv_addr = (TextView) view.findViewById(R.id.tv_addr);
                tabelViewCell.tv_rssi = (TextView) view.findViewById(R.id.tv_rssi);
                tabelViewCell.pb_rssi = (ProgressBar) view.findViewById(R.id.pb_rssi);

                view.setTag(tabelViewCell);
            } else {
                tabelViewCell = (TabelViewCell) view.getTag();
            }

            //更新内容
            PrinterDevice thedevice = share.bleDevicelist.get(i);
            String strName = thedevice.getName();
            String strAddr = thedevice.getAddr();
            int rssi = thedevice.getRssi();

            // A null or empty name or address falls back to a string resource for an unknown
            // value.
            if (strName == null || strName.length() <= 0) {
                tabelViewCell.tv_name.setText(mContext.getResources().getString(R.string.unknow_name));
            } else {
                tabelViewCell.tv_name.setText(strName);
            }

            if (strAddr == null || strAddr.length() <= 0) {
                tabelViewCell.tv_addr.setText(mContext.getResources().getString(R.string.unknow_address));
            } else {
                tabelViewCell.tv_addr.setText(strAddr);
            }

            // RSSI is clamped to the range -100 to 0. For example, -120 becomes -100 (red, bar 0),
            // -60 stays as is (shown as (-60), bar 40), and 5 becomes 0 (bar 100).
            if (rssi <= -100) {
                rssi = -100;
                tabelViewCell.tv_rssi.setTextColor(Color.RED);
            } else if (rssi > 0) {
                rssi = 0;
                tabelViewCell.tv_rssi.setTextColor(Color.GRAY);
            } else {
                tabelViewCell.tv_rssi.setTextColor(Color.GRAY);
            }
            String strRssi = "(" + rssi + ")";
            // A value clamped to exactly -100 is shown as null rather than a number.
            if (strRssi.equals("(-100)")) {
                strRssi = "null";
            }
            tabelViewCell.tv_rssi.setText(strRssi);
            tabelViewCell.pb_rssi.setProgress(100 + rssi);

            return view;
        }
    }

    // 搜索动作
    class MyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // btnScan starts a scan and btnStop stops it.
            if (v.getId() == R.id.btnScan) {
                share.scan();
            } else if (v.getId() == R.id.btnStop) {
                share.stopSearch();
            }
        }
    }

}
