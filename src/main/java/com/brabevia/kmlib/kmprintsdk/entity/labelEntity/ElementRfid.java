/*
 * Turns the element's digit string into one binary RFID command for the printer. buildCPCL keeps
 * only the digits of data, packs up to 24 of them two per byte, and frames them with a fixed
 * three-byte header, the rfidtype byte and a one-byte checksum.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

import java.util.ArrayList;
import java.util.List;

public class ElementRfid extends ElementBase {


    @LabelAnnotation(name = "rfidtype", type = "Integer", def = "0")
    public int rfidtype = 2;
    @LabelAnnotation(name = "rfidpswd", type = "String")
    public String rfidpswd = "";

    public static ElementBase newElementRfid(ModelLabel owner, int type, String data, String pswd) {
        return new ElementRfid(owner, type, data, pswd);
    }

    public ElementRfid(ModelLabel owner) {
        super(owner, ELEMENTTYPE.RFID, "", 0, 0, 1, 1, 1);
    }

    public ElementRfid(ModelLabel owner, int type, String data, String pswd) {
        super(owner, ELEMENTTYPE.RFID, "", 0, 0, 0, 0, 1);
        this.content = data;
        this.rfidtype = type;
        this.rfidpswd = pswd;
    }

    @Override
    public List<byte[]> buildCPCL() {
        List<byte[]> rcpcls = new ArrayList<>();

        // up to 24 digits; unused slots stay at 0xff
        byte[] dd = new byte[24];
        byte wp = 0;
        for (int i = 0; i < 24; i++) {
            dd[i] = (byte) 0xff;
        }

        int nn = 0;
        for (int i = 0; i < data.length(); i++) {

            int ii = data.charAt(i);
            // Non-digits are skipped, so "12a3" gives digits 1, 2, 3; any digit after the 24th is
            // dropped.
            if (Character.isDigit((char) ii)) {
                ii -= 0x30;
                dd[nn++] = (byte) ii;
                if (nn >= 24) {
                    break;
                }
            }
        }

        byte[] ii = new byte[17];
        ii[0] = 25;
        ii[1] = 0;
        ii[2] = 13;

        ii[wp + 3] = (byte) rfidtype;
        byte chk = ii[3];
        // pack two digits per byte and accumulate the checksum
        for (int i = 0; i < 12; i++) {
            // Slots with no digit keep 0xff, whose low nibble is 0xF, so "123" packs to 0x12,
            // 0x3F, then ten 0xFF bytes.
            byte zz = (byte) ((dd[i * 2] << 4 & 0xf0) | (dd[i * 2 + 1]) & 0x0f);
            ii[i + 4] = zz;
            // The compound add wraps modulo 256: type 2 with "123" sums 2+0x12+0x3F+10*0xFF =
            // 2633, stored as 0x49.
            chk += zz & 0xff;
        }
        ii[16] = chk;
        rcpcls.add(ii);

        return rcpcls;
    }
}
