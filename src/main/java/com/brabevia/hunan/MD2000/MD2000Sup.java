/*
 * Adapts a ReaderStub to DeviceBase and posts results to m_handler as HunanSup messages.
 * Continuous inventory is not offered: searchRfidStart reports false, and searchRfidStop only
 * resets the inventory.
 */
package com.brabevia.hunan.MD2000;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.brabevia.hunan.HunanSup;
import com.brabevia.hunan.deviceBase.DeviceBase;
import com.rscja.team.qcom.deviceapi.a;

import model.TagData;
import reader.ReaderStub;

/**
 * 一体机内置的超高频模块。结果以消息发给m_handler：961单个标签，991读取结果。
 */
public class MD2000Sup extends DeviceBase {
    private ReaderStub m_reader = a.F();

    public MD2000Sup(Activity activity, Handler handler) {
        super(activity, handler);
    }

    @Override
    public void initDevice() {
        m_reader.init(parentActivity.getApplicationContext());
    }

    @Override
    public void searchSingleRfid() {
        TagData info = m_reader.getLastTag();
        // No message is sent when there is no last tag.
        if (info != null) {
            m_handler.sendMessage(m_handler.obtainMessage(HunanSup.MSG_FLAG_UHFINFO, info));
        }
    }

    // 模块只提供单次盘存
    @Override
    public boolean searchRfidStart() {
        return false;
    }

    @Override
    public void searchRfidStop() {
        m_reader.resetInventory();
    }

    @Override
    public void connectDevice() {
        // Only mirrors the reader's current state; nothing is opened here.
        m_onConnected = m_reader.isConnected();
    }

    @Override
    public void disconnectDevice() {
        m_onConnected = false;
    }

    @Override
    public void setBright(String bright) {
        // A non-empty bright takes readRfid's writeTag path with bank 32, pointer 0x60 and count
        // 1; a null or empty one just reads address 4, length 1.
        readRfid("4", "1", "00000000", 0, bright, 32, 0x60, 1);
    }

    @Override
    public void readRfid(String mAddr, String mLenth, String card, int dior, String filterStr, int filterBank, int ptr, int cnt) {
        // A null or empty filter picks readTag and anything else picks writeTag; a non-numeric
        // mAddr or mLenth throws NumberFormatException before any message is sent.
        String strs = filterStr == null || filterStr.isEmpty()
                ? m_reader.readTag(card, dior, Integer.parseInt(mAddr), Integer.parseInt(mLenth))
                : m_reader.writeTag(card, cnt, filterBank, ptr, filterStr, dior, Integer.parseInt(mAddr), Integer.parseInt(mLenth));
        Message msg = m_handler.obtainMessage(HunanSup.MSG_READDATA);
        // arg1 is 1 only for a non-empty result; obj still carries the string, which may be null.
        msg.arg1 = strs == null || strs.isEmpty() ? 0 : 1;
        msg.obj = strs;
        m_handler.sendMessage(msg);
    }

    @Override
    public void writeRfid() {
    }

    @Override
    public void free() {
    }
}
