package com.brabevia.kmlib.kmwifi.handler;

import android.view.View;
import android.widget.TextView;

/**
 * Shows connection and print state in a text view and a progress view; both fields must be
 * assigned before any of these methods runs.
 */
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
        // Built with a null callback, so the parent's handleMessage has no callback to forward to.
        super(null);
    }

    public void onConnecting() {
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

    /**
     * All three disconnect outcomes only hide the progress view.
     */
    public void onDisconnecting() {
        mShowStatue.setVisibility(View.GONE);
    }

    public void onDisconnectSuccess() {
        mShowStatue.setVisibility(View.GONE);
    }

    public void onDisconnectError() {
        mShowStatue.setVisibility(View.GONE);
    }

}
