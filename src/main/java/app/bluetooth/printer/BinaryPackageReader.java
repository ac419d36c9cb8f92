/*
 * Turns a byte stream into PacketWriter data packages that begin with 0xBB and hands each one, and
 * the end of the stream, to a ThermalPrinterConnection. Bytes collect in the buffer and count
 * inherited from StreamReader until the next 0xBB or a passing checksum closes the package.
 */
package app.bluetooth.printer;

import app.util.MessageLog;

import java.io.InputStream;

/* 读取以 0xBB 起始的数据包 */
public class BinaryPackageReader extends StreamReader {
    
    private ThermalPrinterConnection listener;
    
    public BinaryPackageReader(InputStream in, ThermalPrinterConnection listener) {
        super(in);
        this.listener = listener;
    }

    @Override
    protected void onByte(byte b) {
        long now = System.currentTimeMillis();
        // Uses the same 400 ms drop window and leading-byte rule as the 0x1E reader, here keyed on
        // 0xBB.
        if (now <= lastTime || (count<=0 && b != (byte)0xBB)) {
            lastTime = now + 400;
            return;
        }

        // A new 0xBB closes whatever was gathered: it is parsed, delivered if valid, and the
        // buffer is emptied before the 0xBB is stored as the first byte.
        if(b == (byte)0xBB && count > 0) { // Reset and analyse
            final PacketWriter.DataPackage result = PacketWriter.DataPackage.parse(buffer, count);
            if(result!=null) {
                MessageLog.logFormatted("T10-PKG:", result.toString());
                listener.onDataPackage(result);
            }
            count = 0;
        }

        if (buffer == null) {
            buffer = new byte[512];
            count = 0;
        }
        append(b);

        // A packet is also complete as soon as its checksum and its length match.
        if(PacketWriter.DataPackage.checkChecksum(buffer, count)) {
            final PacketWriter.DataPackage result = PacketWriter.DataPackage.parse(buffer, count);
            if(result!=null) {
                listener.onDataPackage(result);
                count = 0;
            }
        }
    }
    
    @Override
    protected void onEnd() {
        listener.onStreamEnd();
    }

}
