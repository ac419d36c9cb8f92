/*
 * Builds a Wi-Fi printer connection dialog behind static show and hide calls. Each show creates a
 * new dialog with the address and port fields prefilled. One button opens the system Wi-Fi picker.
 * Connect stores the IP in MainHeaderTool.mIpAddress, sets up PrintSDK for the T10 protocol over
 * Wi-Fi with the entered address and port, attaches the broadcast callback, opens the printer and
 * hides the dialog.
 */
package com.brabevia.kmeditor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.MainHeaderTool;
import com.brabevia.kmlib.kmhelper.KMBroadcastReceiver;
import com.brabevia.kmlib.kmwifi.PrintSDK;
import com.brabevia.kmlib.kmwifi.iprint.IProtocol;

public class DialogWifi {

    private static Dialog mDialog = null;

    public static void show(final Context context) {
        initDialog(context);
        mDialog.show();
    }

    /**
     * Requires an earlier show(), since mDialog is null until initDialog first runs.
     */
    public static void hide() {
        mDialog.hide();
    }

    private static void initDialog(final Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_wifi, null);

        Button openWifiEdit = (Button) view
                .findViewById(R.id.dialog_wifi_open_wifi);
        final EditText ipEdit = (EditText) view
                .findViewById(R.id.dialog_wifi_ip);
        final EditText portEdit = (EditText) view
                .findViewById(R.id.dialog_wifi_port);
        Button connectEdit = (Button) view
                .findViewById(R.id.dialog_wifi_connect);
        builder.setView(view);
        // Each call replaces mDialog with a new dialog, so hide() acts only on the one built most
        // recently.
        mDialog = builder.create();

        ipEdit.setText("10.10.100.254");
        portEdit.setText("8899");

        openWifiEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // This is the platform's Wi-Fi picker action; startActivity throws
                // ActivityNotFoundException if no activity on the device handles it.
                intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                context.startActivity(intent);

            }
        });

        connectEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 重连设备
                String ip_address = ipEdit.getText().toString();
                MainHeaderTool.mIpAddress = ip_address;
                // An empty or non-numeric port throws NumberFormatException here, after the IP is
                // stored but before any printer call.
                int port = Integer.parseInt(portEdit.getText().toString());

                // The broadcast callback is set before the printer is opened, so that the connect
                // thread's first states reach it.
                PrintSDK.getInstance().initPrinter(context, ip_address, port, IProtocol.ProtocolType.T10, IProtocol.ConnectType.WIFI);
                PrintSDK.getInstance().setMessageHandler(KMBroadcastReceiver.mKMPrinterCallback);
                PrintSDK.getInstance().openPrinter();

                hide();
            }
        });
    }
}
