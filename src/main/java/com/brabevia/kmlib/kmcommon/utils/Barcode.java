package com.brabevia.kmlib.kmcommon.utils;

import java.nio.charset.StandardCharsets;

/**
 * A receipt-printer barcode command: GS k m n d1..dn (m = symbology, n = data length).
 */
public class Barcode {
    private final byte type;
    private final String content;

    public Barcode(byte type, String content) {
        this.type = type;
        this.content = content;
    }

    public byte[] getBarcodeData() {
        byte[] data = content.getBytes(StandardCharsets.US_ASCII);
        byte[] cmd = new byte[4 + data.length];
        cmd[0] = 0x1D;
        cmd[1] = 0x6B;
        cmd[2] = type;
        cmd[3] = (byte) data.length;
        System.arraycopy(data, 0, cmd, 4, data.length);
        return cmd;
    }
}
