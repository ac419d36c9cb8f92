/*
 * Logs every broadcast action it receives and, for Bluetooth connection-state changes, also logs
 * the new state as a short Chinese label; nothing else is done with the event.
 */
package com.brabevia.kmlib.kmwifi.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class MyBroadCastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.i(getClass().getSimpleName(), action);
        // The action is matched case-insensitively; other actions are only logged.
        if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
            Bundle extras = intent.getExtras();
            // The state is read from the extras as an Integer and unboxed by the switch; states
            // without a case fall to default and log nothing.
            Integer state = (Integer) extras.get(BluetoothAdapter.EXTRA_CONNECTION_STATE);
            switch (state) {
                case BluetoothAdapter.STATE_DISCONNECTED:
                    Log.i(getClass().getSimpleName(), "已断开");
                    break;
                case BluetoothAdapter.STATE_CONNECTED:
                    Log.i(getClass().getSimpleName(), "已连接");
                    break;
                case BluetoothAdapter.STATE_DISCONNECTING:
                    Log.i(getClass().getSimpleName(), "断开中");
                    break;
                case BluetoothAdapter.STATE_CONNECTING:
                    Log.i(getClass().getSimpleName(), "连接中");
                    break;
                default:
                    break;

            }
        }
    }
}
