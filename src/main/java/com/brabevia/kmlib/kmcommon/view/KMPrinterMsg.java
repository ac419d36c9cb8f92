/*
 * Static broadcast channel for short messages. init stores a context and registers one receiver
 * for an action built from a fixed prefix plus a tag. sendMsg broadcasts a string under that
 * action, and the receiver shows it as a toast prefixed "MMM:". end unregisters the receiver and
 * clears the stored state. init must run before sendMsg, and end before the stored context is
 * dropped.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.brabevia.kmlib.kmcommon.common.KMToast;

public class KMPrinterMsg {
    private static Context m_cntxt;
    private static ImageView m_msgView;
    private static final String INTERNAL_ACTION_MSGHEAD = "action.message_ACTION.";
    public static String MESSAGE_ACTION;

    static private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the current MESSAGE_ACTION is shown, so broadcasts still carrying an earlier
            // tag's action are ignored.
            if (action.equals(MESSAGE_ACTION)) {
                String tip = intent.getStringExtra("msg");
                KMToast.show("MMM:" + tip);
            }
        }
    };

    static public void init(String tg, Context cntxt, ImageView msgView, ScrollView msgScroll) {

        if (cntxt != null) {
            // The receiver registered on the earlier context is released first.
            end();
            m_cntxt = cntxt;
            m_msgView = msgView;
        }

        // With a null cntxt, the earlier context is kept and the receiver is registered on it
        // again under the new action name.
        m_Tag = tg;

        MESSAGE_ACTION = INTERNAL_ACTION_MSGHEAD + m_Tag;

        // 注册消息广播接收器
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MESSAGE_ACTION);
        if (m_cntxt != null) {
            m_cntxt.registerReceiver(mRefreshBroadcastReceiver, intentFilter);
        }
    }

    static public void end() {
        if (m_cntxt != null) {
            m_cntxt.unregisterReceiver(mRefreshBroadcastReceiver);
        }
        m_cntxt = null;
        m_msgView = null;
    }

    static public void sendMsg(String msg) {
        if (m_cntxt != null) {
            // Runs only once init has stored a context; otherwise the message is dropped without
            // notice.
            Intent i = new Intent(MESSAGE_ACTION).putExtra("msg", msg);
            m_cntxt.sendBroadcast(i);
        }
    }

    private static String m_Tag = "kmprinter";
}
