/*
 * Shows connect and print states as Chinese status text in a TextView and toggles a progress View.
 * It does not pass them on to a callback. Both public fields must be assigned before any message
 * arrives, since each on-method dereferences one of them. The connecting state shows the progress
 * view, the disconnect states hide it, and the remaining states only change the text.
 */
package com.brabevia.kmlib.kmwifi.handler;

import android.os.Message;
import android.view.View;
import android.widget.TextView;

public class MyUIHandler extends UIHandler {

    /**
     * 显示结果
     */
    public TextView mShowData;
    /**
     * 加载进度
     */
    public View mShowStatue;

    public MyUIHandler() {
        // Built with a null callback: handleMessage below shows each state itself instead of
        // forwarding it.
        super(null);
    }

    @Override
    public void handleMessage(Message msg) {
        // Codes outside the nine W_ constants are ignored.
        switch (msg.what) {
            case W_CONNECTING:
                onConnecting();
                break;
            case W_CONNECTED:
                onConnectSuccess();
                break;
            case W_CONNECTFAIL:
                onConnectError();
                break;
            case W_PRINTING:
                onPrinting();
                break;
            case W_PRINTSUCCESS:
                onPrintSuccess();
                break;
            case W_PRINTFAIL:
                onPrintError();
                break;
            case W_DISCONNECTING:
                onDisconnecting();
                break;
            case W_DISCONNECTSUCCESS:
                onDisconnectSuccess();
                break;
            case W_DISCONNECTFAIL:
                onDisconnectError();
                break;
        }
    }

    public void onConnecting() {
        // The progress view is shown only here. It stays visible through the connected and print
        // states until a disconnect message hides it.
        mShowStatue.setVisibility(View.VISIBLE);
        mShowData.setText("连接中");
    }

    public void onConnectSuccess() {
        mShowData.setText("连接成功");
    }

    public void onConnectError() {
        mShowData.setText("连接失败");
    }

    public void onPrinting() {
        mShowData.setText("打印中");
    }

    public void onPrintSuccess() {
        mShowData.setText("打印成功");
    }

    public void onPrintError() {
        mShowData.setText("打印失败");
    }

    public void onDisconnecting() {
        // The text keeps the last connect or print status, because disconnect messages only hide
        // the progress view.
        mShowStatue.setVisibility(View.GONE);
    }

    public void onDisconnectSuccess() {
        mShowStatue.setVisibility(View.GONE);
    }

    public void onDisconnectError() {
        mShowStatue.setVisibility(View.GONE);
    }

}
