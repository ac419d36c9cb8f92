/*
 * Inventory front end for a reader linked over Bluetooth, reached through ReaderProvider's shared
 * SingletonReader. A device chosen for request code 1 arrives in onActivityResult, which registers
 * a connection callback. That callback keeps connected in step with the reader and reports 111 or
 * 112 to the handler. isConnected() starts the activity's inventory thread only when connected is
 * true and the reader is open; poll() forwards the last tag, readTag() reads or writes and posts
 * 991, and stop() drops the link.
 */
package com.brabevia.kmeditor.rfid.uhf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.rfid.RfidInventory;
import com.brabevia.kmeditor.rfid.base.InventoryBase;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import api.ConnectionState;
import model.TagData;

public class InventoryPresenter extends InventoryBase {

    /**
     * Written by the connection callback and by stop(). Read by isConnected() and stop() to decide
     * whether a link exists.
     */
    public boolean connected = false;

    public InventoryPresenter(Activity activity, Handler mHandler) {
        super(activity, mHandler);
        ImageView iv_status = ViewUtil.findViewSafe(activity, R.id.iv_status);
        TextView tv_add = ViewUtil.findViewSafe(activity, R.id.tv_address);
    }

    @Override
    public void onStart() {

    }

    // 停止盘存：结束盘存线程和定时盘存
    @Override
    public void connect() {
        paused = false;
        polling = false;
        cancelTimer();
        ReaderProvider.getReader().isReady();
    }

    // 开始盘存：联接后读写器盘存的标签由盘存线程取出
    @Override
    public boolean isConnected() {
        // Both checks are needed: the flag reflects the last callback state, while isOpen() asks
        // the reader itself.
        if (!connected || !ReaderProvider.getReader().isOpen()) return false;
        polling = true;
        ((RfidInventory) activity).startInventoryThread();
        return true;
    }

    @Override
    public void poll() {
        TagData tag = ReaderProvider.getReader().getLastTag();
        if (tag != null) handler.sendMessage(handler.obtainMessage(961, tag));
    }

    // 设备选择的结果：联接选中的读写器
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK and a non-null Intent is handled; any other result is
        // ignored.
        if (requestCode != 1 || resultCode != Activity.RESULT_OK || data == null) return;
        // The device comes from the EXTRA_DEVICE extra, read as a string. Each state change
        // updates connected and sends 111 when connected, 112 otherwise.
        ReaderProvider.getReader().registerCallback(data.getStringExtra(BluetoothDevice.EXTRA_DEVICE), (state, device) -> {
            connected = state == ConnectionState.CONNECTED;
            handler.sendEmptyMessage(connected ? 111 : 112);
        });
    }

    @Override
    public void stop() {
        if (connected) {
            // The flag is cleared after the call, so a second stop() takes the not-connected
            // branch.
            ReaderProvider.getReader().connect();   // 读写器接口的connect即断开联接
            connected = false;
            if (handler != null)
                handler.sendEmptyMessage(112);
        } else {
            // Without a link, only message 117 with a not-connected text is sent, and connected
            // stays false.
            if (handler != null)
                handler.obtainMessage(117, "未联接").sendToTarget();
        }
    }

    @Override
    public void release() {
        cancelTimer();
    }

    @Override
    public void reset() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void inventory(String data, int count) {
        // Same fixed arguments as ReaderInventory: mem 4, adr 1, word count 0, bit length 32, rpc
        // 96, epc 1. Non-empty data is written; empty data triggers a read.
        readTag("4", "1", "00000000", 00, data, 32, 96, 1);
    }

    public void readTag(String mem, String adr, String apass, int wordnum, String wdata, int bitLen,
                        int rpc, int epc) {
        String tag;
        if (!wdata.isEmpty()) {
            tag = ReaderProvider.getReader().writeTag(apass, epc, bitLen, rpc, wdata, wordnum,
                    Integer.parseInt(mem), Integer.parseInt(adr));
        } else {
            tag = ReaderProvider.getReader().readTag(apass, wordnum, Integer.parseInt(mem),
                    Integer.parseInt(adr));
        }
        Message m = handler.obtainMessage(991);
        // arg1 is 1 only for a non-null, non-empty reply.
        m.arg1 = tag != null && tag.length() > 0 ? 1 : 0;
        m.obj = tag;
        handler.sendMessage(m);
    }

}
