/*
 * Lists the USB serial ports found on the device in a dialog. When a port is tapped, the dialog
 * closes and a connect request is broadcast with the port's serial number as the address. Show
 * inflates the layout, keeps its content container in the static ll and starts a background scan.
 * The dialog appears at once, and the scan fills ll with a list about a second later. All state is
 * static, so each Show replaces the dialog and the container that Hide and the scan's callback
 * work on.
 */
package com.brabevia.kmeditor.device.usb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;
import com.kmusbserial.driver.UsbSerialDriver;
import com.kmusbserial.driver.UsbSerialPort;
import com.kmusbserial.driver.UsbSerialProber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Dialog_usb_select {
    static String TAG="USB";
    private static List<Map<String, Object>> mData;
    private static ArrayAdapter<UsbSerialPort> mAdapter;
    private static UsbManager mUsbManager;
    private static BroadcastReceiver mReceiver;
    /**
     * Dialog created by the latest Show. Hide dismisses it, and a new Show dismisses it before
     * replacing it.
     */
    static Dialog _builder=null;
    /**
     * Container in the latest inflated layout. The scan's onPostExecute puts its list here, so
     * this must be set before the scan starts.
     */
    static LinearLayout ll;


    public static void Show(Context context){

        LayoutInflater factory = LayoutInflater.from(context);
        View layout = factory.inflate(R.layout.dialog_usb_select, null);
        ll=layout.findViewById(R.id.bluetoothselectcontent);
        // As shown, loadusblist always returns true, so the dialog is always built.
        if(!loadusblist(context))
        {
            return;
        }
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setView(layout);

        // Closes any dialog left from an earlier Show, so only one picker is on screen.
        Hide();
        _builder=builder.create();
        _builder.show();
        _builder.setCancelable(true);
        _builder.setCanceledOnTouchOutside(true);

    }

    /**
     * Dismisses the dialog from the latest Show. The reference is kept, so calling this again does
     * nothing harmful.
     */
    public static void Hide(){
        if(_builder!=null){
            _builder.dismiss();
        }

    }


    /**
     * Stores the UsbManager that the background probe reads, then starts the asynchronous refresh
     * and returns without waiting for it.
     */
    static boolean loadusblist(Context context) {
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        refreshDeviceList();
        return true;
    }


    private static void refreshDeviceList() {
        new AsyncTask<Void, Void, List<Map<String, Object>>>() {
            @Override
            protected List<Map<String, Object>> doInBackground(Void... params) {
                Log.d(TAG, "Refreshing device list ...");
                // This runs on the AsyncTask worker thread, so the one-second pause delays only
                // the list and not the UI.
                SystemClock.sleep(1000);


                final List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);

                final List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
                for (final UsbSerialDriver driver : drivers) {
                    final List<UsbSerialPort> ports = driver.getPorts();

                    for (int i=0;i<ports.size();i++) {

                        final String nameFormat = "%s_port%d";
                        // For example, a driver with two ports yields "<driver>_port0" and
                        // "<driver>_port1", where the driver part is the driver's toString text.
                        final String title = String.format(nameFormat,driver,i);
                        // one entry per port
                        Map<String, Object> item = new HashMap<String, Object>();
                        item.put("usb", ports.get(i));
                        item.put("name", title);

                        result.add(item);
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(List<Map<String, Object>> result) {
                List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
                mData.addAll(result);
                // Each row map holds only "name" and "usb", so "name" is the one listed key with a
                // value. The list is built on the activity held by kmhelperGlobal, not on the
                // context passed to Show.
                SimpleAdapter adapter=new SimpleAdapter(kmhelperGlobal.getInstance().theActivity,mData, R.layout.bluetootchlist, new String[]{"name","address","img"},new int[]{R.id.bluetootchlist_devicename,R.id.bluetoothlist_address,R.id.bluetootchlist_icon});
                final ListView lstview=new ListView(kmhelperGlobal.getInstance().theActivity);
                lstview.setAdapter(adapter);

                lstview.setDividerHeight(0);
                lstview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        final ListView lv=(ListView)parent;
                        // Each row is the HashMap built in doInBackground, so these casts match
                        // the "name" and "usb" entries put there.
                        final HashMap<String, Object> tmppar=(HashMap<String, Object>)lv.getItemAtPosition(position);
                        final String name=(String)tmppar.get("name");
                        final UsbSerialPort usb=(UsbSerialPort)tmppar.get("usb");

                        // The picker is dismissed before the broadcast goes out.
                        Dialog_usb_select.Hide();

                        kmhelperGlobal.sendBroadcastConnect(name,usb.getSerial(), AddressType.USB);


                    }
                });

                // Replaces whatever the container held, so a repeated refresh shows one list and
                // not several.
                ll.removeAllViews();
                ll.addView(lstview);
            }
        }.execute((Void) null);
    }
}
