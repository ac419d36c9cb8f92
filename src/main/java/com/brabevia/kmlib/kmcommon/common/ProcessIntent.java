/*
 * Fans one Message out to every registered Handler, so several receivers, each on its own
 * Handler's thread, see the same event. Every sendBroadcast overload builds a Message with
 * Message.obtain and passes it to the synchronized sendBroadcast(Message), which holds the same
 * lock as registration.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class ProcessIntent {
    /**
     * Registration order is delivery order; adding the same Handler twice makes it receive each
     * broadcast twice, and unregisterReceiver removes one entry at a time.
     */
    protected ArrayList<Handler> mHandlers = new ArrayList<Handler>();

    public synchronized void registerReceiver(Handler handler) {
        if (handler != null) {
            mHandlers.add(handler);
        }
    }

    public synchronized void unregisterReceiver(Handler handler) {
        if (handler != null) {
            mHandlers.remove(handler);
        }
    }

    public synchronized void unregisterAllReceiver() {
        mHandlers.clear();
    }

    /**
     * Each handler is sent the result of KMMessage.obtain(msg) rather than msg itself; false means
     * only that no receiver was registered, since the results of Handler.sendMessage are ignored.
     */
    public synchronized boolean sendBroadcast(Message msg) {
        if (mHandlers.size() <= 0) {
            return false;
        }
        for (Handler mHandler : mHandlers) {
            mHandler.sendMessage(KMMessage.obtain(msg));
        }
        return true;
    }

    public boolean sendBroadcast(int what) {
        return (sendBroadcast(Message.obtain(null, what)));
    }

    public boolean sendBroadcast(Object obj) {
        return (sendBroadcast(Message.obtain(null, 0, 0, 0, obj)));
    }

    public boolean sendBroadcast(int what, Object obj) {
        return (sendBroadcast(Message.obtain(null, what, 0, 0, obj)));
    }

    public boolean sendBroadcast(int what, int arg1) {
        return (sendBroadcast(Message.obtain(null, what, arg1, 0)));
    }

    public boolean sendBroadcast(int what, int arg1, int arg2) {
        return (sendBroadcast(Message.obtain(null, what, arg1, arg2)));
    }

    public boolean sendBroadcast(int what, int arg1, int arg2, Object obj) {
        return (sendBroadcast(Message.obtain(null, what, arg1, arg2, obj)));
    }

    @Override
    public String toString() {
        return "ProcessIntent [mHandlers=" + mHandlers + "]";
    }
}
