/*
 * Asks the user to confirm disconnecting from the current printer and, on confirmation, tears down
 * the connection in the way its address type needs. show stores the handler, rebuilds the dialog
 * through initDialog into the static dlg field and displays it. hide dismisses whatever dlg holds,
 * so it needs a prior show. Both buttons finish by calling hide.
 */
package com.brabevia.kmeditor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmhelper.KMPrinter;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;
import com.brabevia.kmlib.kmprintAsync.IKMPrinterAsync;
import com.brabevia.kmlib.kmwifi.PrintSDK;

public class DialogDisconnect {
    /**
     * Shared by show, hide and both button listeners; each initDialog call replaces it.
     */
    private static Dialog dlg;
    static Handler _handler;
    public static void show(Context context, Handler handler)
    {
        _handler=handler;
        initDialog(context);
        dlg.show();
    }

    public static void hide()
    {
        dlg.dismiss();
    }

    /**
     * A fresh dialog is built on every show, so the prompt names the device connected at that
     * moment; getDevice must return a device here.
     */
    private static void initDialog(Context context) {

        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.dialog_disconnect, null);
        TextView txt_txt = rootView.findViewById(R.id.tvPrinter);
        Button btn_cancel = rootView.findViewById(R.id.dialog_disconnect_cancel);
        Button btn_confirm = rootView.findViewById(R.id.dialog_disconnect_disconnect);
        txt_txt.setText("是否要断开"+ kmhelperGlobal.getInstance().getDevice().getName());
        builder.setView(rootView);
        dlg = builder.create();
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogDisconnect.hide();
            }
        });
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SPP printers of the T20 serial kind first stop printing and close the
                // synchronous link, then also run the asynchronous disconnect; other SPP printers
                // get only the asynchronous disconnect.
                if (kmhelperGlobal.getInstance().getDevice().getAddressType() == AddressType.SPP) {
                    if (kmhelperGlobal.getInstance().getDevice().isT20Serial()) {
                        //SPP 与T20的Serial
                        KMPrinter.canPrinting = false;
                        kmhelperGlobal.getPrintSync().m_printer.disconnectSynchronous();
                        IKMPrinterAsync.Factory.getInstance().do_disconnect();
                    } else { //SPP
                        IKMPrinterAsync.Factory.getInstance().do_disconnect();
                    }

                }else if(kmhelperGlobal.getInstance().getDevice().getAddressType() == AddressType.BLE){
                    // BLE printers stop printing and close only the synchronous link.
                    KMPrinter.canPrinting = false;
                    kmhelperGlobal.getPrintSync().m_printer.disconnectSynchronous();
                } else if(kmhelperGlobal.getInstance().getDevice().getAddressType() == AddressType.WiFi){
                    // Wi-Fi printers are closed through the Wi-Fi SDK; any other address type
                    // disconnects nothing but the dialog is still hidden below.
                    PrintSDK.getInstance().closePrinter();
                }
                DialogDisconnect.hide();
            }
        });
    }
}
