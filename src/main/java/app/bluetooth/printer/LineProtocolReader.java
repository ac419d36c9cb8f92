/*
 * Splits an input stream into items and hands them to the subclass through onPackage and
 * onCommand. Binary response packets are recognised by ResponsePacket from a first byte of 0x1E or
 * 0xBB; text commands end with a NUL, CR or LF byte. onByte wraps accumulate with a timing guard
 * kept in ignoreUntil: a partial item older than ten seconds is dropped, and after invalid input,
 * bytes are discarded until one second passes with no input. buffer2 and length hold the item in
 * progress.
 */
package app.bluetooth.printer;

import android.os.SystemClock;
import android.text.TextUtils;

import app.printer.bitmap.ResponsePacket;
import app.util.HexUtils;
import app.util.StringUtils;

import java.io.InputStream;
import java.io.InvalidObjectException;

/* 读取行协议的数据包 */
public abstract class LineProtocolReader extends StreamReader {

    protected final byte[] buffer2 = new byte[512];

    protected int length = 0;
    /**
     * Zero means normal reading; a positive value is the deadline for a partial item; a negative
     * value is the negated time before which bytes are discarded.
     */
    protected long ignoreUntil = 0;

    public LineProtocolReader(InputStream in) {
        super(in);
    }

    @Override
    protected void onByte(byte b) {
        long now = SystemClock.uptimeMillis();
        if (ignoreUntil != 0) {
            if (ignoreUntil > 0) {
                if (now >= ignoreUntil) {
                    if (length != 0) {
                        logger.info("忽略: " + HexUtils.toHexRange(buffer2, 0, length));
                        length = 0;
                    }
                    // A byte arriving within one second after the deadline is also dropped and
                    // opens a one-second quiet window; later bytes start a fresh item.
                    if (now < ignoreUntil + 1000) {
                        logger.info("忽略: 0x" + HexUtils.toHexString(b));
                        ignoreUntil = -now - 1000;
                        return;
                    }
                }
            } else if (now < -ignoreUntil) {
                logger.info("忽略: 0x" + HexUtils.toHexString(b));
                // Every dropped byte pushes the window on, so it only closes after a full second
                // without input.
                ignoreUntil = -now - 1000;
                return;
            }
        }

        if(accumulate(b)){
            if(length>0){
                ignoreUntil = now + 10000;
            } else {
                ignoreUntil = 0;
            }
        } else{
            // Invalid input clears the buffer and starts a quiet window, for example a failure at
            // 5000 ms gives -6000, a byte at 5500 is dropped and moves it to -6500, and a byte at
            // 7000 is read normally.
            ignoreUntil = -now - 1000;
            length = 0;
        }
    }

    protected boolean accumulate(byte b){
        // 报文以 0x1E 或 0xBB 起始，命令以纯文本起始
        if (length >= buffer2.length) {
            logger.info("输入包长度溢出!");
            return false;
        }
        buffer2[length++] = b;

        if(buffer2[0]==(byte)0x1E){
            try {
                ResponsePacket ack = ResponsePacket.parseType1(buffer2, 0, length);
                if (ack != null) {
                    if (logger.isErrorEnabled()) {
                        logger.error("onReadPackage: " + HexUtils.toHexRange(buffer2, 0, length));
                    }
                    onPackage(ack);
                    length = 0;
                }
                return true; // 包未完整时继续接收
            } catch (InvalidObjectException e) {
                logger.info("Invalid package: " + HexUtils.toHexRange(buffer2, 0, length));
                return false;
            }
        } else if(buffer2[0]==(byte)0xBB){
            try {
                ResponsePacket ack = ResponsePacket.parseType2(buffer2, 0, length);
                if (ack != null) {
                    if (logger.isErrorEnabled()) {
                        logger.error("onReadPackage: " + HexUtils.toHexRange(buffer2, 0, length));
                    }
                    onPackage(ack);
                    length = 0;
                }
                return true; // 包未完整时继续接收
            } catch (InvalidObjectException e) {
                logger.info("Invalid package: " + HexUtils.toHexRange(buffer2, 0, length));
                return false;
            }
        } else if(buffer2[0]>=0 && buffer2[0]<127){
            if(b!=0 && b!='\r' && b!='\n')
                return true;
            // A terminator with nothing before it is skipped quietly; a command that trims to
            // empty is also not delivered but still clears the buffer.
            if(length<=1){ // 忽略空命令
                length = 0; 
                return true;
            }
            String cmd = StringUtils.bytesToUtf8Range(buffer2, 0, length);
            if(cmd!=null) {
                cmd = cmd.trim();
                if(!TextUtils.isEmpty(cmd)) {
                    if (logger.isErrorEnabled()) {
                        logger.error("onReadCommand: " + cmd);
                    }
                    onCommand(cmd);
                }
                length = 0;
                return true;
            } else {
                logger.info("Invalid command: " + HexUtils.toHexRange(buffer2, 0, length));
                return false;
            }
        } else {
            logger.info("Invalid leading byte: " + HexUtils.toHexRange(buffer2, 0, length));
            return false;
        }
    }

    protected abstract void onCommand(String cmd);
    protected abstract void onPackage(ResponsePacket p);
}
