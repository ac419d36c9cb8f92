/*
 * Lets the user pick a Bluetooth serial printer from a list and reports the choice to a Handler.
 * Show stores the context and handler in static fields. If the adapter is off, it shows a waiting
 * dialog, asks for Bluetooth to be enabled, and waits for mBluetoothReceiver to see STATE_ON
 * before listing. doSearchSppBlueDevice fills a ListView with bonded devices, starts a discovery
 * whose receiver appends newly found devices, and shows the list in an AlertDialog. A tap stops
 * discovery, sends a PrinterDevice in a message with what 1, unregisters the discovery receiver
 * and closes the dialog. Cancelling does the same but sends no message.
 */
package com.brabevia.kmlib.dialog;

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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtils;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.AddressType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogSPPSelect {

    /**
     * Holds one selection dialog at a time. Hide dismisses it and clears the field.
     */
    private static Dialog dlg;
    private static Context m_context;
    /**
     * Receiver for discovery results, replaced on each listing. The cancel and item-click paths
     * unregister it.
     */
    private static BroadcastReceiver mReceiver;
    /**
     * Receives the selection as a message. It may be null, and then a tap only closes the dialog.
     */
    private static Handler selectHandler ;


    public static void Hide(){
        if (dlg !=null){
            dlg.dismiss();
            dlg = null;
        }
    }

    /**
     * When Bluetooth is off, context is cast to Activity to request enabling, so it must be an
     * Activity on that path. The call then returns at once, and the list appears later, after the
     * state broadcast.
     */
    public static void Show(Context context, Handler _handler){
        m_context = context;
        selectHandler = _handler;

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter==null){
            KMToast.show("本机无蓝牙设备");
            return;
        }

        if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            DialogWaiting.Show("蓝牙关闭中，现打开...", m_context, true, false, null);
            IntentFilter btfilter = new IntentFilter();
            btfilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); //蓝牙状态改变的广播
            m_context.registerReceiver(mBluetoothReceiver, btfilter);

            // The list is started by the state broadcast handled below, not by the result of this
            // call.
            BluetoothUtils.bluetoothAdapterOpen((Activity) m_context, 201);
            return;
        }

        doSearchSppBlueDevice();
    }

    //蓝牙状态改变的广播接收器 ，包括打开蓝牙BT，或关闭BT
    private static BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) return;

            String btAction = intent.getAction();
            if (btAction == null) return;

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(btAction)) {
                // A missing extra yields ERROR, which matches no case and is ignored.
                final int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (btState) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        KMToast.show("--SP蓝牙正在打开中");
                        break;
                    case BluetoothAdapter.STATE_ON: //已打开
                        KMToast.show("--蓝牙被打开");
                        // On STATE_ON the waiting dialog closes, this receiver stops listening and
                        // the list is built. An exception from either step is caught here, and no
                        // list appears.
                        DialogWaiting.Hide();
                        try {
                            m_context.unregisterReceiver(mBluetoothReceiver);
                            doSearchSppBlueDevice();
                        } catch (Exception e) {

                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        KMToast.show("--蓝牙正在关闭中");
                        break;
                    // If Bluetooth ends up off, the waiting dialog closes and no list is shown.
                    case BluetoothAdapter.STATE_OFF:
                        KMToast.show("--蓝牙被关闭");
                        DialogWaiting.Hide();
                        try {
                            m_context.unregisterReceiver(mBluetoothReceiver);
                        } catch (Exception e) {

                        }
                        break;
                }
            }
        }
    };

    /**
     * 当本机打开时，弹框列出局域网中的设备
     */
    private static void doSearchSppBlueDevice() {
        View dialogView = LayoutInflater.from(m_context).inflate(R.layout.dialog_select_spp, null);
        LinearLayout contentView = (LinearLayout) dialogView.findViewById(R.id.bluetoothselectcontent);

        boolean isdata = loadbluetoothlist(contentView, m_context);
        if (isdata == false) {
            return;
        }
        // An earlier selection dialog is dismissed only after the new list has been built.
        Hide();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(m_context);
        alertDialog.setView(dialogView);

        dlg = alertDialog.create();
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        // The back key or an outside touch stops discovery and unregisters the discovery receiver.
        // The handler gets no message.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface backDialog) { //点外部关闭窗口
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                try {
                    m_context.unregisterReceiver(mReceiver);
                } catch (Exception e) {

                }
                Hide();
            }
        });
        dlg.show();
        setDlgSize(dlg);
    }

    /**
     * Places the dialog 150 pixels below the top edge, centred horizontally, at a fixed 1000 by
     * 1200 pixels with 0.89 alpha. These sizes are not scaled to the screen.
     */
    private static void setDlgSize(Dialog dlg) {
        Window win = dlg.getWindow();
        if (win != null) {
            win.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            WindowManager.LayoutParams lp = win.getAttributes();

            lp.x = 0; // X坐标
            lp.y = 150; // Y坐标
            lp.width = 1000;
            lp.height = 1200;
            lp.alpha = 0.89f; //    -- 控件透明度
            win.setAttributes(lp);
        }
    }


    private static boolean loadbluetoothlist(LinearLayout contentView, Context _context) {

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        List<BeanPrinter> data = null;

        // Bonded devices come first. A null result becomes an empty list so that discovery can
        // still add to it.
        data = BluetoothUtils.ListBondedDevices(mBluetoothAdapter);
        if(data == null){
            data = new ArrayList<>();
        }
        KMPrinterAdapter printerAdapter = new KMPrinterAdapter(m_context);
        printerAdapter.setData(data);

        // The ListView is created in code and replaces whatever the content layout held.
        ListView listview = new ListView(m_context);
        listview.setAdapter(printerAdapter);
        listview.setDividerHeight(0);
        listview.setOnItemClickListener(onItemClicker);

        // The adapter and the discovery receiver share data, so devices found later show up in
        // this list.
        searchSPPdevices(_context, mBluetoothAdapter, data, printerAdapter);

        contentView.removeAllViews();
        contentView.addView(listview);
        return true;
    }


    static private AdapterView.OnItemClickListener onItemClicker = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
            ListView listView = (ListView) parent;
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mBluetoothAdapter.cancelDiscovery(); // 停止搜索

            // Items are BeanPrinter objects taken from the adapter. The address is the
            // colon-separated device address string.
            BeanPrinter bp = (BeanPrinter) listView.getItemAtPosition(index);
            String address = bp.address;
            String name = bp.name;

            // The choice is wrapped as an SPP-type PrinterDevice, which becomes msg.obj for the
            // handler.
            PrinterDevice printer = new PrinterDevice(name, address, AddressType.SPP); //address: 00:11:22:33:44:55
            if (selectHandler != null) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = printer;
                selectHandler.sendMessage(msg);
            }

            if(m_context != null)
                m_context.unregisterReceiver(mReceiver);
            Hide();
        }
    };

    /**
     * 将json数组转换为list
     */
    static List<Map<String, Object>> getData(JSONArray array) throws JSONException {
        // Maps each JSON object to a map holding its name and address strings plus the printer1
        // image. JSONObject.getString throws JSONException when either key is missing, which ends
        // the whole conversion.
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0, size = array.length(); i < size; i++) {
            JSONObject json = array.getJSONObject(i);
            Map<String, Object> map = new HashMap<>();
            map.put("name", json.getString("name"));
            map.put("address", json.getString("address"));
            map.put("img", R.drawable.printer1);

            list.add(map);
        }
        return list;
    }

    private static void searchSPPdevices(Context _context, BluetoothAdapter mBluetoothAdapter, List<BeanPrinter> data, KMPrinterAdapter printerAdapter) {
        // The previous discovery receiver is unregistered before its reference is replaced.
        if (mReceiver != null) {
            try {
                _context.unregisterReceiver(mReceiver);
            } catch (Exception e) {

            }
        }
        // Filters found devices. It skips a null device, one with no name, one whose getType()
        // returns 2, and any whose name and address both match an entry already listed. For
        // example, a bonded printer seen again during discovery is not added twice, but the same
        // address under another name is added.
        mReceiver  = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    if (btDevice == null) return;
                    if (btDevice.getName() == null) return;
                    if (btDevice.getType() == 2) return;
                    for (int i = 0; i < data.size(); i++) {
                        if ((btDevice.getName().equals(data.get(i).name) && (btDevice.getAddress().equals(data.get(i).address)))) {
                            return;
                        }
                    }
                    BeanPrinter prt = new BeanPrinter();
                    prt.name = btDevice.getName();
                    prt.address = btDevice.getAddress();
                    prt.img = R.drawable.printer2;
                    data.add(prt);
                    printerAdapter.notifyDataSetChanged();
                }
            }
        };

        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        _context.registerReceiver(mReceiver, filter);
        // Any running discovery is cancelled first so that a fresh scan starts.
        mBluetoothAdapter.cancelDiscovery();
        mBluetoothAdapter.startDiscovery();

    }

}
