package com.brabevia.kmeditor.rfid.reader;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.brabevia.kmeditor.rfid.base.InventoryBase;

import com.rscja.team.qcom.deviceapi.a;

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

    @Override
    public void connect() {
        resetReader();
    }

    @Override
    public boolean isConnected() {
        return reader.isOpen();
    }

    public boolean resetReader() {
        return reader.isReady();
    }

    @Override
    public void poll() {
        reader.getLastTag();
    }

    @Override
    public void stop() {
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

    }

    @Override
    public void reset() {

    }

    @Override
    public void inventory(String data, int count) {
        readTag("4", "1", "00000000", 00, data, 32, 96, 1);
    }

    public void readTag(String mem, String adr, String apass, int wordnum, String wdata, int bitLen,
                        int rpc, int epc) {
        String tag;
        if (!wdata.isEmpty()) {
            tag = reader.writeTag(apass, epc, bitLen, rpc, wdata, wordnum,
                    Integer.parseInt(mem), Integer.parseInt(adr));
        } else {
            tag = reader.readTag(apass, wordnum, Integer.parseInt(mem),
                    Integer.parseInt(adr));
        }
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
