/*
 * Shows a dialog that scans for Bluetooth Low Energy printers and lets the user pick one. Show
 * checks the default adapter: if it is off, a static state receiver is registered and the adapter
 * is asked to turn on, and on STATE_ON a new instance runs showAndScan. showAndScan builds the
 * dialog, installs scan callbacks that feed deviceFound, and starts scanning on the shared
 * PrinterBLE instance, whose bleDevicelist is also the list adapter's data. A tapped row stops the
 * search and goes to selectHandler when one was given, or else out as a connect broadcast. The
 * activity, dialog and handler sit in static fields, so each Show replaces the state of the
 * previous one.
 */
package com.brabevia.kmeditor.device.bluetooth;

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
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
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
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.dialog.DialogWaiting;
import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtils;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.device.PrinterBLE;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogBLESelect {
    /**
     * Set by Show before the state receiver is registered, because the receiver and the scan
     * callbacks reach the activity only through this field.
     */
    private static Activity m_context;
    /**
     * The open picker dialog; initViewer calls Hide before replacing it, so a second Show does not
     * stack another dialog on top.
     */
    private static Dialog dlg;
    /**
     * Null when the picker is opened through the one-argument Show, in which case a selection is
     * broadcast instead of sent as a message.
     */
    private static Handler selectHandler = null;

    /**
     * Discovery receiver created by loadData; each call replaces the reference.
     */
    private static BroadcastReceiver mReceiver;
    //蓝牙开启后进一步处理的广播接受器
    static BroadcastReceiver mBluetoothOpenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_STATE_CHANGED is registered for this receiver, so the switch handles
            // that action alone.
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED://monitor any changes for the bluetooth status
                    // EXTRA_STATE falls back to 0 when missing, which matches none of the cases,
                    // so such an intent does nothing.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            KMToast.show("--蓝牙正在打开中");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            KMToast.show("--蓝牙已经打开");
                            DialogWaiting.Hide();
                            try {
                                // Unregistered first so later state changes do not reopen the
                                // picker; the receiver is static, so a new instance is created to
                                // run showAndScan with its own view fields. Any exception from
                                // either call is swallowed.
                                m_context.unregisterReceiver(mBluetoothOpenReceiver);
                                new DialogBLESelect().showAndScan();
                            }catch(Exception e){

                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            KMToast.show("--蓝牙正在关闭中");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            KMToast.show("--蓝牙已经关闭");
                            DialogWaiting.Hide();
                            try {
                                // Turning off only ends the wait and removes the receiver; no
                                // dialog is shown.
                                m_context.unregisterReceiver(mBluetoothOpenReceiver);

                            }catch(Exception e){

                            }
                            break;
                    }
                    break;
            }
        }
    };
    private ListView lv_devices;
    private MyListAdapter adapter;
    /**
     * Scanner obtained from getInstance; its bleDevicelist and bleDeviceaddrs hold the found
     * devices that the adapter, the click listener and deviceFound all read.
     */
    private PrinterBLE share = PrinterBLE.getInstance();
    /**
     * Opens the picker without a handler, so a chosen device goes out through
     * kmhelperGlobal.sendBroadcastConnect.
     */
    public static void Show(Activity m_context) {
        DialogBLESelect dlg = new DialogBLESelect();
        dlg.Show(m_context,null);
    }
    public void Show(Activity m_context,Handler hand) {
        DialogBLESelect.m_context = m_context;
        selectHandler = hand;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            KMToast.show("无蓝牙设备");
            return;
        } else {
            // Any state other than STATE_ON, including TURNING_ON, takes the enable path: a
            // waiting dialog shows and scanning starts only once the receiver sees STATE_ON.
            if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                DialogWaiting.Show("正在搜索...",m_context, true, false, null);
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                m_context.registerReceiver(mBluetoothOpenReceiver,filter);
                BluetoothUtils.bluetoothAdapterOpen(m_context,1);
            } else {//no need to enable bluetooth
                showAndScan();
            }
        }
    }
    /**
     * The view and adapter must exist before scanning starts, because deviceFound calls
     * adapter.notifyDataSetChanged; the callbacks are assigned before share.scan() is called.
     */
    private void showAndScan(){
        initViewer();
        setBLECallBack();
        share.scan();
    }
    private void initViewer(){
        View view = LayoutInflater.from(m_context).inflate(R.layout.dialog_select_ble, null);
        ((Button)view.findViewById(R.id.btnScan)).setOnClickListener(new MyClickListener());
        ((Button)view.findViewById(R.id.btnStop)).setOnClickListener(new MyClickListener());
        lv_devices = (ListView) view.findViewById(R.id.listview);
        // The adapter reads share.bleDevicelist directly and keeps no data of its own.
        adapter = new MyListAdapter(m_context, ( LayoutInflater )m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        lv_devices.setAdapter(adapter);
        lv_devices.setOnItemClickListener(onItemClicker);

        // Dismisses a dialog left from an earlier Show before the static dlg reference is
        // overwritten.
        Hide();
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
        builder.setView(view);
        dlg = builder.create();

        dlg.show();
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Hide();
            }
        });

        Window window= dlg.getWindow();
        if(window!=null)
        {
            // The dialog takes 80% of the screen width and 60% of its height, pinned to the top
            // center and moved 200 pixels down; on a 1080 by 1920 display that is 864 by 1152
            // pixels.
            Display defaultDisplay=  m_context.getWindowManager().getDefaultDisplay();
            Point point=new Point();
            defaultDisplay.getSize(point);
            window.setGravity(Gravity.TOP|Gravity.CENTER);
            WindowManager.LayoutParams params=window.getAttributes();
            params.height =(int)(point.y*0.6);
            params.width=(int)(point.x*0.8);
            params.x=0;
            params.y=200;
            params.alpha=0.89f;
            window.setAttributes(params);
        }
    }
    /**
     * Does nothing when no dialog is open, so the cancel, selection and rebuild paths can all call
     * it.
     */
    public static void Hide() {
        if(dlg!=null) {
            dlg.dismiss();
            dlg= null;
        }
    }
    /**
     * Turns a JSON array of objects holding name and address into rows keyed title, address and
     * img, each with the same printer icon. An empty array gives an empty list; an element lacking
     * either key makes getString throw JSONException, so no partial list is returned.
     */
    static List<Map<String, Object>> getData(JSONArray jsonArray) throws JSONException {
        List<Map<String, Object>> mData = new ArrayList<>();
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            Map<String, Object> map = new HashMap<>();
            map.put("title", jsonObject.getString("name"));
            map.put("address", jsonObject.getString("address"));
            map.put("img", R.drawable.print2);
            mData.add(map);
        }
        return mData;
    }
    /**
     * Registers an ACTION_FOUND receiver and restarts classic discovery; each found device with a
     * name that is not yet in mData becomes a row, and the SimpleAdapter is invalidated so the
     * list redraws.
     */
    protected static void loadData(Context m_context, BluetoothAdapter bluetoothAdapter, List<Map<String, Object>> mData, SimpleAdapter adapter) {
        // 注册蓝牙广播接收者，接收并处理搜索结果
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    if(device == null)
                        return;
                    else if (device.getName() == null)
                        return;
                    // 名称已在列表中的设备不再重复添加
                    if (mData != null) {
                        for (int i=0 ;i < mData.size() ; i++){
                            if ((device.getName()).equals(mData.get(i).get("title")))
                                return;
                        }
                    }

                    Map<String, Object> map = new HashMap<>();
                    map.put("title", device.getName());
                    map.put("address", device.getAddress());
                    map.put("img", R.drawable.print2);
                    mData.add(map);
                    adapter.notifyDataSetInvalidated();
                }
            }
        };
        IntentFilter filter = new IntentFilter(
                BluetoothDevice.ACTION_FOUND);
        m_context.registerReceiver(mReceiver, filter);
        // Cancelling before starting restarts any discovery already under way instead of leaving
        // it running.
        bluetoothAdapter.cancelDiscovery();
        bluetoothAdapter.startDiscovery();
    }
    private AdapterView.OnItemClickListener onItemClicker = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The scan stops first so the list no longer grows while the choice is handled; the
            // position indexes bleDevicelist because the adapter serves that same list.
            share.stopSearch();
            PrinterDevice btDev = share.bleDevicelist.get(position);
            String address = btDev.getAddr();
            String name = btDev.getName();
            // The record passed on holds only name, address and the BLE address type, not the
            // signal strength.
            PrinterDevice dev = new PrinterDevice(name,address,AddressType.BLE);
            if (selectHandler != null) {
                Message msg = new Message();
                // A selection reaches the handler as what = 1 with the PrinterDevice in obj.
                msg.what = 1;
                msg.obj = dev;
                selectHandler.sendMessage(msg);
            }else{
                kmhelperGlobal.sendBroadcastConnect(name, address, AddressType.BLE);
            }
            Hide();
        }
    };
    // used to handle look and feel
    public class MyListAdapter extends BaseAdapter {
        /**
         * Obtained from getInstance in the same way as the dialog's own field.
         */
        private PrinterBLE share = PrinterBLE.getInstance();
        private Context mContext;
        private LayoutInflater mInflator;

        public MyListAdapter(Context mContext, LayoutInflater mInflator) {
            super();
            this.mContext = mContext;
            this.mInflator = mInflator;
        }

        @Override
        public int getCount() {
            // The count follows the shared list; deviceFound changes it on the UI thread and then
            // calls notifyDataSetChanged.
            return share.bleDevicelist.size();
        }

        @Override
        public Object getItem(int position) {
            return share.bleDevicelist.get(position);
        }

        /**
         * View holder kept in each row's tag, so a recycled row skips the findViewById lookups.
         */
        class TabelViewCell {
            TextView tv_name;
            TextView tv_addr;
            TextView tv_rssi;
            ProgressBar pb_rssi;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            TabelViewCell cell;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.listitem_ble, null);
                cell = new TabelViewCell();
                cell.tv_name = (TextView) view.findViewById(R.id.tv_name);
                cell.tv_addr = (TextView) view.findViewById(R.id.tv_addr);
                cell.tv_rssi = (TextView) view.findViewById(R.id.tv_rssi);
                cell.pb_rssi = (ProgressBar) view.findViewById(R.id.pb_rssi);
                view.setTag(cell);
            } else {
                cell = (TabelViewCell) view.getTag();
            }

            PrinterDevice device = share.bleDevicelist.get(position);
            String name = device.getName();
            String addr = device.getAddr();
            int rssi = device.getRssi();
            // A null or empty name or address is replaced by fixed fallback text.
            if (name != null && name.length() > 0) {
                cell.tv_name.setText(name);
            } else {
                cell.tv_name.setText("h1");
            }
            if (addr != null && addr.length() > 0) {
                cell.tv_addr.setText(addr);
            } else {
                cell.tv_addr.setText("h2");
            }

            // RSSI is clamped to -100..0. At or below -100 the text turns red and reads null;
            // above 0 it shows as (0). The bar maps the clamped value to 0..100: -60 gives (-60)
            // and progress 40, -120 gives null and progress 0.
            if (rssi <= -100){
                cell.tv_rssi.setTextColor(Color.RED);
                rssi = -100;
            }else
                if (rssi > 0){
                    cell.tv_rssi.setTextColor(Color.GRAY);
                    rssi = 0;
                }else {
                    cell.tv_rssi.setTextColor(Color.GRAY);
                }

            String strRssi = "("+rssi+")";
            if (strRssi.equals("(-100)"))
                strRssi = "null";
            cell.tv_rssi.setText(strRssi);

            cell.pb_rssi.setProgress(rssi+100);
            return view;
        }
    }
    /**
     * Counts repeat reports across all known devices together, not per device.
     */
    private int theSameCount = 0;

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
    /**
     * API 21 and up get a ScanCallback and API 18 to 20 a LeScanCallback; below 18 neither field
     * is set. Both pass the device and its RSSI to deviceFound.
     */
    private void setBLECallBack() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// 5.0 相关
            share.scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    BluetoothDevice device = result.getDevice();
                    int rssi = result.getRssi();
                    deviceFound(device,rssi);
                }
            };
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {// 4.3 相关
            share.leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    deviceFound(device,rssi);
                }
            };
        }
    }
    private void deviceFound(BluetoothDevice device,int rssi){
        // An address already in bleDeviceaddrs is a repeat report. Only when the shared counter
        // passes 30, on the 31st repeat, is the RSSI of the device that triggered it refreshed and
        // the counter reset; other repeats are dropped.
        if (share.bleDevicelist.size() > 0 && share.bleDeviceaddrs.contains(device.getAddress())) {
            //for update:Update the data every 30 cycles
            theSameCount++;
            if (theSameCount > 30) {
                theSameCount = 0;
                // The index is looked up now and captured, so the posted update uses the position
                // held at this moment.
                final int index = share.bleDeviceaddrs.indexOf(device.getAddress());
                m_context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //rssi change only
                        share.bleDevicelist.get(index).setDetail(device, rssi);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            return;
        }
        // A device not yet known is wrapped with its RSSI, added through share.addDevice on the UI
        // thread, and the list is refreshed.
        m_context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PrinterDevice btDev = new PrinterDevice(device,rssi);
                share.addDevice(btDev);
                adapter.notifyDataSetChanged();
            }
        });
    }
}
