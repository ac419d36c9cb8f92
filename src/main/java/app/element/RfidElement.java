/*
 * Keeps an RFID type and password and turns the hex digits of displayText into one 17-byte frame.
 * The frame is three fixed header bytes, the type, 12 data bytes and a checksum, returned as the
 * only entry of the list.
 */
package app.element;

import app.zennovan.XmlFieldAlias;

import java.util.ArrayList;
import java.util.List;

/**
 * RFID 元素.
 */
public class RfidElement extends PrintElement {

    @XmlFieldAlias(name = "rfidtype", def = "0", type = "Integer")
    public int rfidType;
    
    // RFID 密码
    @XmlFieldAlias(name = "rfidpswd", type = "String")
    public String rfidPassword;

    public RfidElement(Label label) {
        super(label, ElementType2.RFID, "", 0, 0, 1, 1, 1);
        this.rfidPassword = "";
        this.rfidType = 1;
    }

    public RfidElement(Label label, int rfidType, String content, String password) {
        super(label, ElementType2.RFID, "", 0, 0, 0, 0, 1);
        this.content = content;
        this.rfidType = rfidType;
        this.rfidPassword = password;

    }

    public static PrintElement create(Label label, int rfidType, String content, String password) {
        return new RfidElement(label, rfidType, content, password);
    }

    /**
     * 由显示文本中的十六进制字符构建 RFID 数据帧, 末字节为校验和.
     */
    public List<byte[]> buildRfidPayload(String key) {
        List<byte[]> messages = new ArrayList<>();

        int[] nibbles = new int[24];
        for (int i = 0; i < 24; i++) {
            nibbles[i] = -1;
        }

        // 将显示文本中的十六进制字符转换为 nibbles[]
        int nibbleIndex = 0;
        // Only 0-9 and uppercase A-F count; lowercase and other characters are skipped, and
        // reading stops after 24 digits.
        for (int pIdx = 0; pIdx < displayText.length() && nibbleIndex < 24; pIdx++) {
            char currentChar = displayText.charAt(pIdx);
            if (currentChar >= '0' && currentChar <= '9') {
                nibbles[nibbleIndex++] = currentChar - '0';
            } else if (currentChar >= 'A' && currentChar <= 'F') {
                nibbles[nibbleIndex++] = currentChar - 'A' + 10;
            }
        }

        byte[] frame = new byte[17]; // 4 + 12 + 1
        frame[0] = 25;
        frame[1] = 0;
        frame[2] = 13;

        byte checksum;
        int checksumIdx;
        frame[3] = (byte) rfidType;

        checksum = frame[3];
        // 每两个半字节合成一个字节, 共 12 字节
        for (checksumIdx = 0; checksumIdx < 12; checksumIdx++) {
            // Unfilled slots stay -1, which the masks turn into F, so missing digit pairs become
            // 0xFF. For example, "12AB" gives 0x12, 0xAB and ten 0xFF bytes, and a lone "1" gives
            // 0x1F.
            int highNibble = (nibbles[checksumIdx * 2] << 4) & 0xFF;
            int lowNibble = nibbles[checksumIdx * 2 + 1] & 0xF;
            byte b = (byte) (highNibble | lowNibble);
            frame[4 + checksumIdx] = b;
            // The checksum is the low 8 bits of the sum of the type and data bytes. For example,
            // type 1 with the "12AB" bytes sums to 2740, stored as 180 (0xB4).
            checksum = (byte) (checksum + (b & 0xFF));
        }

        frame[16] = checksum;
        messages.add(frame);

        return messages;
    }
}
// end class
