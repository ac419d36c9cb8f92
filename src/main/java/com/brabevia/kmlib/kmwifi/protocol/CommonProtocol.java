/*
 * Implements a generic printer protocol. Each print turns the bitmap into bytes with
 * CommonProtocolUtils and writes them over the current link, replies are decoded as GBK text, and
 * the printer is always reported ready.
 */
package com.brabevia.kmlib.kmwifi.protocol;

import android.content.Context;
import android.graphics.Bitmap;

import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmwifi.iprint.IProtocol;
import com.brabevia.kmlib.kmwifi.utils.CommonProtocolUtils;

import java.io.UnsupportedEncodingException;

/**
 * 一般打印机
 */
public class CommonProtocol extends BaseProtocol {

    public CommonProtocol(Context context, IProtocol.ConnectType connectType, PrinterDevice address) {
        super(context, connectType, address);
    }

    @Override
    public void print(Bitmap bitmap) {
        byte[] bytes = CommonProtocolUtils.bitmapParseByteArray(bitmap);
        mBaseCommunication.write(bytes);
    }

    @Override
    public String byteToString(byte[] buffer, int readBytes) {
        try {
            // Decodes only the first readBytes bytes and returns null if the GBK charset is
            // unavailable.
            return new String(buffer, 0, readBytes, "gbk");
        } catch (UnsupportedEncodingException e) {
        }
        return null;
    }

    @Override
    public boolean checkPrinterState() {
        // Always true, so printBitmap's check rests on the connection state alone.
        return true;
    }
}
