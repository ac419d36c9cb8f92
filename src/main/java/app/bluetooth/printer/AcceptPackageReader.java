/*
 * Turns a byte stream into PacketCodec data packets that begin with 0x1E, passing each parsed
 * packet and the end of the stream to a PrinterConnectionFactory. StreamReader feeds bytes one at
 * a time to onByte, which gathers them in the buffer and count it shares with StreamReader. A
 * packet ends when a parse of the gathered bytes succeeds or when the next 0x1E arrives.
 */
package app.bluetooth.printer;

import app.util.MessageLog;

import java.io.InputStream;

/* 读取以 0x1E 起始的数据包 */
public class AcceptPackageReader extends StreamReader {
    
    private PrinterConnectionFactory listener;
    
    public AcceptPackageReader(InputStream in, PrinterConnectionFactory listener) {
        super(in);
        this.listener = listener;
    }

    @Override
    protected void onByte(byte b) {
        MessageLog.logPlain("ACCEPT--" + String.valueOf(b));
        long now = System.currentTimeMillis();
        // A byte arriving no later than lastTime, or any byte other than 0x1E while nothing is
        // gathered, is dropped and moves lastTime 400 ms ahead. Dropping therefore goes on until
        // more than 400 ms pass with no input, even for a following 0x1E.
        if (now <= lastTime || (count<=0 && b != (byte)0x1E)) {
            lastTime = now + 400;
            return;
        }

        if(b == 0x1E && count > 0) { // Reset and analyse
            if(count>=2){
                if(buffer[count-2] == b && buffer[count-1] == 1) {
                    // 以 1E 01 结尾时先把当前的 1E 加入包中再解析
                    append(b);
                    final PacketCodec.DataPacket result = PacketCodec.DataPacket.parse(buffer, count);
                    if(result!=null) {
                        listener.onDataPacket(result);
                    }
                    count = 0;
                }
            }

            final PacketCodec.DataPacket result = PacketCodec.DataPacket.parse(buffer, count);
            if(result!=null) {
                listener.onDataPacket(result);
            }
            count = 0;
        }

        if (buffer == null) {
            buffer = new byte[512];
            count = 0;
        }
        append(b);

        // From three bytes on, every byte triggers a parse; a non-null result is delivered at once
        // and empties the buffer, while null keeps gathering.
        if(count>=3) {
            final PacketCodec.DataPacket result = PacketCodec.DataPacket.parse(buffer, count);
            if(result!=null) {
                listener.onDataPacket(result);
                count = 0;
            }
        }
    }
    
    @Override
    protected void onEnd() {
        listener.onStreamEnd();
    }

}
