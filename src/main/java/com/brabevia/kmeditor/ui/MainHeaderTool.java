/*
 * Connects the printer-status image in an activity's header to the connection dialogs. init makes
 * a new instance and binds it to the activity's imgPrinter view, keeping the context and the view
 * in static fields. A click then reads the device's connection status to pick the dialog. init
 * must run before any click, because the listener and the context are set there.
 */
package com.brabevia.kmeditor.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.dialog.DialogConnectMode;
import com.brabevia.kmeditor.dialog.DialogDisconnect;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;

public class MainHeaderTool implements View.OnClickListener {

    private static Context mContext;

    public static ImageView mPrintStatus;

    public static String mIpAddress;

    private static MainHeaderTool mInstance;

    private MainHeaderTool() {

    }

    /**
     * Each call replaces the instance and overwrites the static context and view with those of the
     * given activity.
     */
    public static void init(Activity context) {
        mInstance = new MainHeaderTool();
        mInstance.initView(context);
    }

    private void initView(Activity context) {
        mContext = context;
        mPrintStatus = (ImageView) context.findViewById(R.id.imgPrinter);
        // A layout without imgPrinter gets no listener, and mPrintStatus stays null.
        if (mPrintStatus != null) {
            mPrintStatus.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (kmhelperGlobal.getInstance().getDevice().getConnStatus()) {
            case Disconnected:
                // 此时已经断开连接，用户点击后显示选项列表
                DialogConnectMode.show(mContext);
                break;
            default:
                // 正在连接或已连接，点击后断开连接
                DialogDisconnect.show(mContext, null);
                break;
        }
    }

}
