/*
 * Shows a chooser for how to reach a printer: classic Bluetooth, BLE, Wi-Fi, USB or scanning a
 * code. Every option goes through the shared onClicker, which opens the matching next screen and
 * then hides the chooser. The Bluetooth pickers report their choice back through the onPicked
 * handler, which turns it into a connect broadcast. The context passed to show is kept in the
 * static mContext for these callbacks, and the BLE and scan options cast it to Activity, so show
 * needs an Activity.
 */
package com.brabevia.kmeditor.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.device.usb.Dialog_usb_select;
import com.brabevia.kmlib.dialog.DialogBLESelect;
import com.brabevia.kmlib.dialog.DialogSPPSelect;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;
import com.brabevia.kmlib.scan.view.MipcaActivityCapture;

public class DialogConnectMode {

    /**
     * Chooser currently on screen, or null after hide. Only one chooser is tracked at a time.
     */
    private static Dialog mDialog=null;
    private static Context mContext;

    public static void  show(Context context)
    {
        mContext=context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);//先得到构造器
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_device_type, null);
        TextView btnBluetooth=(TextView)layout.findViewById(R.id.dialog_choose_type_sppbluetooth);
        TextView btnbleBluetooth=(TextView)layout.findViewById(R.id.dialog_choose_type_blebluetooth);
        TextView btnScan=(TextView)layout.findViewById(R.id.dialog_choose_type_scan);
        TextView btnWifi=(TextView)layout.findViewById(R.id.dialog_choose_type_wifi);
        TextView btnUsb=(TextView)layout.findViewById(R.id.dialog_choose_type_usb);


        builder.setView(layout);




        mDialog=builder.create();

        // Cancelling by the back key or an outside touch goes through hide, so mDialog is cleared
        // as well.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                hide();
            }
        });
        btnBluetooth.setOnClickListener(onClicker);
        btnbleBluetooth.setOnClickListener(onClicker);
        btnWifi.setOnClickListener(onClicker);
        btnScan.setOnClickListener(onClicker);
        btnUsb.setOnClickListener(onClicker);

        mDialog.show();
    }

   /**
    * Dismisses and forgets the dialog. A second call finds null and does nothing.
    */
   public static void hide()
    {
        if(mDialog!=null)
        {
            mDialog.dismiss();
            mDialog =null;
        }
    }
    // The printer picked in the SPP or BLE list (what 1, obj PrinterDevice) is connected through the connect broadcast.
    static Handler onPicked = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            PrinterDevice dev = (PrinterDevice) msg.obj;
            if (msg.what == 1 && dev != null)
                kmhelperGlobal.sendBroadcastConnect(dev.getName(), dev.getAddr(), dev.getAddressType());
        }
    };
    static View.OnClickListener onClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v==null) return ;
            switch (v.getId()){
                case R.id.dialog_choose_type_sppbluetooth: {
                    // The picker gets onPicked, so its selection comes back as a message on the
                    // main looper.
                    DialogSPPSelect.Show(mContext,onPicked);
                    // hide runs after the next screen is opened, so the chooser closes once the
                    // next step is showing.
                    hide();
                    break;
                }

                case R.id.dialog_choose_type_blebluetooth:

                    DialogBLESelect bluetoothBle=new DialogBLESelect();
                    bluetoothBle.Show((Activity) mContext,onPicked);
                    hide();
                    break;
                case R.id.dialog_choose_type_wifi:
                    DialogWifi.show(mContext);
                    hide();
                    break;
                case R.id.dialog_choose_type_usb:
                    // No handler is passed here; the USB picker sends the connect broadcast itself
                    // when a port is tapped.
                    Dialog_usb_select.Show(mContext);
                    hide();
                    break;
                case R.id.dialog_choose_type_scan:
                    // Starts the scan screen for a result. The answer comes to the activity's
                    // onActivityResult with request code KMConfig.VV_SCANCODE, and the two extras
                    // are passed to MipcaActivityCapture as they are.
                    Intent it=new Intent();
                    it.putExtra("from","KMEditorMainActivity");
                    it.putExtra("action","edit");
                    it.setClass(mContext, MipcaActivityCapture.class);

                    ((Activity)mContext).startActivityForResult(it,KMConfig.VV_SCANCODE);
                    hide();
                    break;

                default:
                    break;
            }
        }
    };
}
