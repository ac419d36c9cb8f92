/*
 * Shows a dialog listing paired classic Bluetooth (SPP) devices and those found by a new
 * discovery, then broadcasts a connect request for the one the user taps. Show needs the adapter
 * on: when it is, the dialog opens at once; otherwise a waiting dialog shows, a static receiver
 * waits for the state change, and the dialog opens on STATE_ON. loadbluetoothlist puts the bonded
 * list into a KMPrinterAdapter and hands that same list to loadData, whose discovery receiver
 * appends new devices to it. The context, dialog, adapter and receivers sit in static fields
 * shared by every step, so each Show replaces the previous state.
 */
package com.brabevia.kmeditor.device.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.dialog.BeanPrinter;
import com.brabevia.kmlib.dialog.DialogWaiting;
import com.brabevia.kmlib.dialog.KMPrinterAdapter;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtils;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogSPPSelect {
    private static Context m_context;
    private static Dialog dlg;
    /**
     * Assigned in loadbluetoothlist and used later by the cancel listener and the item click to
     * stop discovery.
     */
    private static BluetoothAdapter bluetoothAdapter;

    /**
     * Current discovery receiver; loadData unregisters the old one before replacing it, and cancel
     * or selection unregisters it again.
     */
    private static BroadcastReceiver mReceiver;
    //超时未接受蓝牙开启事件
    private static Handler handlerTimeOut = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DialogWaiting.Hide();
            KMToast.show("--蓝牙被拒绝");
            try {
                m_context.unregisterReceiver(mBluetoothOpenReceiver);
            }catch (Exception e){

            }
        }
    };
    public static void Show(Context context) {
        m_context = context;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            KMToast.show("本机无蓝牙设备");
            return;
        }
        // Only STATE_ON opens the list directly; TURNING_ON and the other states go through the
        // enable path.
        if (adapter.getState() == BluetoothAdapter.STATE_ON) {
            doSearchBlueDevice();
        } else {
            DialogWaiting.Show(m_context.getString(R.string.open_bluetooth_tip),m_context, true, false, null);
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            m_context.registerReceiver(mBluetoothOpenReceiver,filter);

            // The cast means Show must be given an Activity whenever the adapter is off.
            BluetoothUtils.bluetoothAdapterOpen((Activity) m_context,KMConfig.VV_OPENADAPTER);
        }
    }
    private static void doSearchBlueDevice() {
        View view = LayoutInflater.from(m_context).inflate(R.layout.dialog_bluetooth_select, null);
        // loadbluetoothlist returns true on its only return, so the dialog is built whenever
        // loading completes.
        if (!loadbluetoothlist((LinearLayout) view.findViewById(R.id.bluetoothselectcontent), m_context)) {
            return;
        }

        // Any earlier dialog is dismissed before dlg is overwritten.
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
                // Cancelling stops discovery and removes its receiver so results stop reaching a
                // closed dialog.
                bluetoothAdapter.cancelDiscovery();
                unregisterFoundReceiver(m_context);
                Hide();
            }
        });
    }

    public static void Hide() {
        if(dlg!=null) {
            dlg.dismiss();
            dlg= null;
        }
    }
    //蓝牙开启后进一步处理的广播接受器
    static BroadcastReceiver mBluetoothOpenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED://monitor any changes for the bluetooth status
                    // EXTRA_STATE defaults to 0, which none of the cases match.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            KMToast.show("--SPP蓝牙正在打开中");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            KMToast.show("--蓝牙已经打开");
                            DialogWaiting.Hide();
                            try {
                                // Unregistered before the dialog is built so further state changes
                                // do not open it again; exceptions from either call are swallowed.
                                m_context.unregisterReceiver(mBluetoothOpenReceiver);
                                doSearchBlueDevice();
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
    private static AdapterView.OnItemClickListener onItemClicker = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped row is read as a map holding address and title keys.
            HashMap<String, String> item = (HashMap<String, String>) parent.getItemAtPosition(position);
            String address = item.get("address");
            String name = item.get("title");

            // 取消发现周边设备
            bluetoothAdapter.cancelDiscovery();
            // Discovery is stopped first because a running discovery slows classic Bluetooth
            // connections; the request goes out with the SPP address type.
            kmhelperGlobal.sendBroadcastConnect(name,address,AddressType.SPP);
            if (m_context != null) {
                // Stops further discovery results from reaching the list once a choice is made.
                m_context.unregisterReceiver(mReceiver);
            }
            Hide();
        }
    };
    static boolean loadbluetoothlist(LinearLayout listcontrol, Context context) {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // 获取已配对列表
        List<BeanPrinter> mData = BluetoothUtils.ListBondedDevices(bluetoothAdapter);

        // The adapter and ListView are built on kmhelperGlobal's activity; the context argument is
        // used only to register the discovery receiver.
        KMPrinterAdapter adapter = new KMPrinterAdapter(kmhelperGlobal.getInstance().theActivity);
        // The same mData list goes to loadData, so devices appended there show up in this adapter
        // after notifyDataSetChanged.
        adapter.setData(mData);

        ListView lstData = new ListView(kmhelperGlobal.getInstance().theActivity);
        lstData.setAdapter(adapter);
        lstData.setDividerHeight(0);
        lstData.setOnItemClickListener(onItemClicker);
        loadData(context,bluetoothAdapter,mData,adapter);

        // The list replaces whatever the content container held before.
        listcontrol.removeAllViews();
        listcontrol.addView(lstData);
        return true;
    }
    /**
     * Turns a JSON array of objects holding name and address into rows keyed title, address and
     * img; an empty array gives an empty list, and a missing key makes getString throw
     * JSONException.
     */
    static List<Map<String, Object>> getData(JSONArray jsonArray) throws JSONException {
        List<Map<String, Object>> mData = new ArrayList<>();
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {

            //创建json对象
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
     * Unregisters the discovery receiver set by loadData, if any. The exception for a receiver
     * that is no longer registered is swallowed.
     */
    private static void unregisterFoundReceiver(Context context) {
        if (mReceiver == null) return;
        try {
            context.unregisterReceiver(mReceiver);
        } catch (Exception e) {

        }
    }
    /**
     * Registers an ACTION_FOUND receiver and restarts discovery; each named device whose address
     * is not already in mData becomes a BeanPrinter row with the printer icon.
     */
    protected static void loadData(Context m_context, BluetoothAdapter bluetoothAdapter, List<BeanPrinter> mData, KMPrinterAdapter adapter) {
        // Removes the receiver from any earlier call so two receivers never append to the list at
        // once.
        unregisterFoundReceiver(m_context);
        // 注册蓝牙广播接收者，接收并处理搜索结果
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                //找到设备
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // 从intent中获取设备
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // Devices without a name are ignored and never listed.
                    if(device == null)
                        return;
                    else if (device.getName() == null)
                        return;
                    if (mData != null) {
                        for (int i=0 ;i < mData.size() ; i++){
                            BeanPrinter mTemp;
                            mTemp = mData.get(i);
                            // Matching by address covers both bonded and newly found entries, so
                            // the same device is never added twice.
                            if ((device.getAddress()).equals(mTemp.address))
                                return;
                        }
                    }

                    BeanPrinter btDev = new BeanPrinter();
                    btDev.name = device.getName();
                    btDev.address = device.getAddress();
                    btDev.img = R.drawable.print2;
                    mData.add(btDev);
                    adapter.notifyDataSetChanged();
                }
            }
        };
        // 添加一个意图过滤器用来处理蓝牙搜索到设备
        IntentFilter filter = new IntentFilter(
                BluetoothDevice.ACTION_FOUND);
        // 注册广播信息
        m_context.registerReceiver(mReceiver, filter);
        // 取消当前搜索信息
        bluetoothAdapter.cancelDiscovery();
        // 搜索设备信息,会有广播接收通知搜索到设备
        bluetoothAdapter.startDiscovery();
    }
}
