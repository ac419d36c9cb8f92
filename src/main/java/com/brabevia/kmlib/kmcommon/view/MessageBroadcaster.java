/*
 * Sends text messages as broadcasts. sendMessage wraps msg in an intent under the static action
 * and broadcasts it through the context that KMApplication returned when the class loaded.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brabevia.kmlib.kmcommon.common.KMApplication;

import app.util.ToastUtil;

public class MessageBroadcaster{
    static {
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action=intent.getAction();
                if(action.equals(MessageBroadcaster.action)){
                    ToastUtil.showText("MMM:"+intent.getStringExtra("msg"));
                }
            }
        };
    }
    private static Context context = KMApplication.getContext();
    public static String action;

    public static void sendMessage(String msg){
        // If no context existed at class load, every message is dropped, since context is never
        // reassigned.
        if(context != null){
            Intent intent=new Intent(action).putExtra("msg", msg);
            context.sendBroadcast(intent);
        }
    }
}
