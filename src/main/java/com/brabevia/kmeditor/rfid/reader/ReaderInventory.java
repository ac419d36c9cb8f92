/*
 * Inventory front end that drives the reader obtained from a.F(). poll() forwards the reader's
 * last tag to the handler, inventory() and readTag() write or read a tag and report the outcome,
 * and stop() resets the reader's inventory. connect() clears the paused and polling flags and
 * cancels the base polling timer. isConnected() sets polling and starts the activity's inventory
 * thread when the reader is open. Results reach the UI as handler messages 961, 991 and 112.
 */
package com.brabevia.kmeditor.rfid.reader;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.brabevia.kmeditor.rfid.RfidInventory;
import com.brabevia.kmeditor.rfid.base.InventoryBase;

import com.rscja.team.qcom.deviceapi.a;

import model.TagData;
import reader.ReaderStub;

public class ReaderInventory extends InventoryBase {
    ReaderStub reader = a.F();
    private boolean ready = false;

    public ReaderInventory(Activity activity, Handler mHandler) {
        super(activity, mHandler);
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
        resetReader();
    }

    // 开始盘存：模块盘存的标签由盘存线程取出
    @Override
    public boolean isConnected() {
        // A closed reader returns false without touching polling, so the inventory thread is
        // started only for an open reader.
        if (!reader.isOpen()) return false;
        polling = true;
        ((RfidInventory) activity).startInventoryThread();
        return true;
    }

    public boolean resetReader() {
        return reader.isReady();
    }

    @Override
    public void poll() {
        TagData tag = reader.getLastTag();
        // Nothing is sent when no tag is available, so a poll that reads nothing stays silent.
        if (tag != null) handler.sendMessage(handler.obtainMessage(961, tag));
    }

    @Override
    public void stop() {
        // Reset failures are printed and swallowed, so running is still cleared and message 112 is
        // still sent.
        try {
            if (reader != null) {
                reader.resetInventory();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        running = false;
        if (handler != null)
            handler.sendMessage(handler.obtainMessage(112));
    }

    @Override
    public void release() {
        cancelTimer();
    }

    @Override
    public void reset() {

    }

    @Override
    public void inventory(String data, int count) {
        // Fixed arguments: mem 4, adr 1, word count 0, bit length 32, rpc 96, epc 1. Non-empty
        // data is written; empty data triggers a read instead.
        readTag("4", "1", "00000000", 00, data, 32, 96, 1);
    }

    public void readTag(String mem, String adr, String apass, int wordnum, String wdata, int bitLen,
                        int rpc, int epc) {
        String tag;
        // wdata must be non-null. mem and adr must be decimal strings, or parseInt throws
        // NumberFormatException; for example "4" and "1" become 4 and 1.
        if (!wdata.isEmpty()) {
            tag = reader.writeTag(apass, epc, bitLen, rpc, wdata, wordnum,
                    Integer.parseInt(mem), Integer.parseInt(adr));
        } else {
            tag = reader.readTag(apass, wordnum, Integer.parseInt(mem),
                    Integer.parseInt(adr));
        }
        // A null or empty reply counts as failure. arg1 carries 1 or 0, and obj carries the raw
        // reply, which may be null.
        boolean success = tag != null && tag.length() > 0;
        Message m = handler.obtainMessage(991);
        m.arg1 = success ? 1 : 0;
        m.obj = tag;
        handler.sendMessage(m);
    }

    @Override
    public void onStop() {

    }
}
