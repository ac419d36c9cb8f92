/*
 * Drives a label printer over Bluetooth or WiFi: print settings go out as single commands, and a
 * bitmap is streamed row by row while a running byte count tracks how much of the current packet
 * is used. Before a row would overflow the allowed space, the device's free buffer is queried, and
 * the reply, parsed by dealLen, decides whether counting restarts; the row is then retried. The
 * WiFi path applies stored print parameters first, wraps rows in start and end tags and merges
 * runs of blank rows into one command. All sending and reading goes through the inherited
 * mBaseCommunication, and the static mSendBytes, shared by every instance, grows on the Bluetooth
 * path, the single-argument WiFi path and each state query.
 */
package com.brabevia.kmlib.kmwifi.protocol;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;

import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmwifi.iprint.IProtocol;
import com.brabevia.kmlib.kmwifi.utils.T10ProtocolUtils;

public class T10Protocol extends BaseProtocol {
    /** 当设备使用蓝牙连接时,指定蓝牙每次传输给设备的数据包大小,规定大小为1000字节 */
    public static final int BLUETOOTH_PACKET_SIZE = 1000;
    /** 当设备使用WiFi连接时,指定WiFi每次传输给设备的数据包大小,规定大小为1000字节 */
    public static final int WIFI_PACKET_SIZE = 1000;
    /** 打印数据时,本次传输每块的大小 */
    public static final int PRINT_BUFFER_BLOCK_SIZE = 512;
    /** 打印数据时,本次传输每块的大小2^9,左移9位,相当于乘以512,与PRINT_BUFFER_BLOCK_SIZE保持一致 */
    public static final int PRINT_BUFFER_BLOCK_OFFSET = 9;
    /** 已发送的字节数 */
    public static int mSendBytes;
    /** 连接方式,蓝牙或WiFi */
    public boolean mIsBlueTooth;

    public T10Protocol(Context context, IProtocol.ConnectType connectType, PrinterDevice mBluetoothDevice) {
        super(context, connectType, mBluetoothDevice);
        // Fixed at construction; print() reads it to pick the Bluetooth or WiFi path.
        mIsBlueTooth = mConnectType == IProtocol.ConnectType.BLUETOOTH;
    }


    /**
     * 设置打印浓度
     * @param param 打印参数(1-20)
     */
    public void setPrintDensity(int param) {
        if (param < 1 || param > 20)
            return;
        // The device takes a zero-based level, so 1..20 goes out as 0..19; a value outside the
        // range sends nothing at all.
        mBaseCommunication.write(T10ProtocolUtils.cmdOrder(T10ProtocolUtils.CMD_PRINT_DENSITY, param - 1));
    }

    /**
     * 设置打印质量
     * @param param 打印参数(1-3)
     */
    public void setPrintQuality(int param) {
        if (param < 1 || param > 3)
            return;
        // Levels 1..3 are sent as 0..2.
        mBaseCommunication.write(T10ProtocolUtils.cmdOrder(T10ProtocolUtils.CMD_PRINT_QUALITY, param - 1));
    }

    /**
     * 设置打印速度
     * @param param 打印参数(1-5)
     */
    public void setPrintSpeed(int param) {
        if (param < 1 || param > 5)
            return;
        // Levels 1..5 are sent as 0..4.
        mBaseCommunication.write(T10ProtocolUtils.cmdOrder(T10ProtocolUtils.CMD_PRINT_SPEED, param - 1));
    }

    /**
     * 设置间隙大小
     * @param param 打印参数(0-3)
     */
    public void setPrintGap(int param) {
        if (param > 3 || param < 0)
            return;
        // Unlike the other setters, the gap value is sent unchanged, as 0..3.
        mBaseCommunication.write(T10ProtocolUtils.cmdOrder(T10ProtocolUtils.CMD_PRINT_GAP, param));
    }

    /**
     * 根据图片数据打印图标、二维码、条码等
     * @param bm 要打印的bitmap对象
     */
    @Override
    public synchronized void print(Bitmap bm) {
        if (mIsBlueTooth) {//根据连接方式调用不同打印方法,蓝牙或WiFi
            printByBlueTooth(bm);
        } else {
            // The Bundle overload is the one used here, so stored printer parameters are applied
            // before the image.
            printByWifi(bm, mPrinterParam);
        }
    }

    /**
     * 根据图片数据打印图标、二维码、条码等
     * 该方法仅支持蓝牙连接,WiFi打印应使用printByWifi方法
     * @param bm 要打印的bitmap对象
     */
    private void printByBlueTooth(Bitmap bm) {
        // Each element is one row command as a hex string, two characters per byte, so its byte
        // length is half its string length.
        String[] orderArray = T10ProtocolUtils.bitmapParseStringArray(bm);
        // 完整一行数据不能跨包,剩余空间不够时先查询设备缓冲区
        int remain = 0;
        int temp;
        // remain counts free device space and starts at 0, so the first row always triggers a
        // buffer query.
        for (int i = 0; i < orderArray.length; i++) {
            temp = (orderArray[i].length() >> 1);// 计算二进制数据长度
            // The row goes out only if 5 bytes stay spare after it; e.g. with remain 1024 a
            // 1020-byte row fails (1020 + 5 > 1024) and triggers a query.
            if (remain >= temp + 5) {//剩余空间足够传送一整行数据(预留5个字节)
                mBaseCommunication.write(writeValue(orderArray[i]));
                remain -= temp;
                mSendBytes += temp;
            } else {//不能传送一行数据,发送查缓冲区指令
                mBaseCommunication.write(writeValue("AA770088"));
                String result = mBaseCommunication.read();
                // remain is replaced by the reported free space, not added to, and i-- makes the
                // loop retry the same row; it keeps querying until the device reports room.
                remain = dealLen(result);
                mSendBytes += 4;//发送的字节数加4
                //重新处理本行数据
                i--;
            }
        }
    }

    /**
     * 根据图片数据打印图标、二维码、条码等
     * 该方法仅支持WiFi连接,蓝牙打印应使用printByBlueTooth方法
     * @param bm 要打印的bitmap对象
     */
    private void printByWifi(Bitmap bm) {
        String[] orderArray = T10ProtocolUtils.bitmapParseStringArray(bm);
        // 完整一行数据不能跨包,每次传输给设备的数据包大小不超过1000字节
        int remain = 0;
        int temp;
        // Here remain counts bytes already placed in the current packet, upward from 0, unlike the
        // Bluetooth path, where it counts free space downward.
        for (int i = 0; i < orderArray.length; i++) {
            temp = (orderArray[i].length() >> 1);// 计算二进制数据长度
            if (remain + temp <= WIFI_PACKET_SIZE) {//说明可以传送一整行数据
                mBaseCommunication.write(writeValue(orderArray[i]));
                remain = remain + temp;
                mSendBytes += temp;
            } else {//不能传送一行数据,发送查缓冲区指令
                mBaseCommunication.write(writeValue("AA770088"));
                String result = mBaseCommunication.read();
                mSendBytes += 4;//发送的字节数加4
                // Counting restarts only when more than a packet is free; otherwise remain is
                // kept, the row is retried and the buffer is queried again.
                if (dealLen(result) > WIFI_PACKET_SIZE) {//设备缓冲区足够,重新计数
                    remain = 0;
                }
                //重新处理本行数据
                i--;
            }
        }
    }
    // 根据返回的设备串,解析出数据长度
    private int dealLen(String value) {
        int intLen;
        try {
            // Characters 6 and 7 of the hex reply hold the free buffer in 512-byte blocks; e.g.
            // the digits 03 there give 3 << 9 = 1536 bytes.
            intLen = Integer.valueOf(value.substring(6, 8), 16);
        } catch (Exception e) {
            // A null, short or non-hex reply reads as 0 free bytes, which makes the callers query
            // again.
            return 0;
        }
        return intLen << PRINT_BUFFER_BLOCK_OFFSET;
    }

    /**
     * 根据图片数据打印图标、二维码、条码等
     * 该方法仅支持WiFi连接,蓝牙打印应使用printByBlueTooth方法
     * @param bm 要打印的bitmap对象
     * @param parma 打印参数
     */
    private void printByWifi(Bitmap bm, Bundle parma) {
        //获取打印参数
        if (mPrinterParam != null) {
            // Settings are read from mPrinterParam and written before START_TAG, ahead of the
            // image data.
            dealPrinterParam();
        }
        // Starts at 30 rather than 0, so the first packet counts as partly used by the header sent
        // next.
        int remain = 30;//本包已写入的字节数
        //数据包开头
        mBaseCommunication.write(T10ProtocolUtils.START_TAG);
        mBaseCommunication.write(new byte[]{(byte) 0xAA, (byte) 0x27, (byte) 0x01, (byte) 0x30, (byte) 0xA7});
        //打印区域高度
        mBaseCommunication.write(T10ProtocolUtils.cmdOrder(T10ProtocolUtils.CMD_PRINT_HEIGHT, bm.getHeight()/8));

        int count = 0;
        byte[] tmpBuffer = null;
        int i = 0;
        while (i < bm.getHeight()) {
            // tmpBuffer stays set while a row waits for buffer space, so a retried row is not
            // rebuilt.
            if (tmpBuffer == null)
                tmpBuffer = T10ProtocolUtils.bitmapRowToByteArray(bm, i);
            //行数据为CMD_PRINT_LINE命令时只累计行数
            if (tmpBuffer[1] == T10ProtocolUtils.CMD_PRINT_LINE) {
                count++;
                i++;
                tmpBuffer = null;
                continue;
            }
            // A pending run of blank rows must go out before the next printed row to keep row
            // order.
            if (count != 0) {
                //先发送累计的行数
                remain = writeBlankRows(count, remain);
                count = 0;
            }
            // The continue below leaves i and tmpBuffer unchanged, so the same row is retried
            // after each query until remain is reset.
            if (remain + tmpBuffer.length > WIFI_PACKET_SIZE) {
                //超出本包大小，发送查缓冲区命令，缓冲区不够时继续等待
                mBaseCommunication.write(T10ProtocolUtils.BUFFER_SIZE_ORDER);
                String result = mBaseCommunication.read();
                int len = dealLen(result);
                if (len > WIFI_PACKET_SIZE) {//设备缓冲区足够,重新计数
                    remain = 0;
                }
                continue;
            }
            //打印数据
            mBaseCommunication.write(tmpBuffer);
            remain = remain + tmpBuffer.length;
            tmpBuffer = null;
            i++;
        }
        // Blank rows at the bottom are otherwise never sent, since the loop flushes a run only
        // before a non-blank row.
        if (count != 0) {
            //发送末尾累计的空白行数
            writeBlankRows(count, remain);
        }
        mBaseCommunication.write(T10ProtocolUtils.END_TAG);
    }

    /**
     * Sends a run of count blank rows as one merged command (the count holds extra repeats: a run
     * of n blank rows goes out as n - 1). While the command does not fit in the packet, the device
     * buffer is queried, and the byte count restarts once more than a packet is free. Returns the
     * bytes written to the packet afterwards.
     */
    private int writeBlankRows(int count, int remain) {
        byte[] printXBuffer = T10ProtocolUtils.cmdOrder(T10ProtocolUtils.CMD_PRINT_LINE, count - 1);
        while (remain + printXBuffer.length > WIFI_PACKET_SIZE) {
            mBaseCommunication.write(T10ProtocolUtils.BUFFER_SIZE_ORDER);
            if (dealLen(mBaseCommunication.read()) > WIFI_PACKET_SIZE) {//设备缓冲区足够,重新计数
                remain = 0;
            }
        }
        mBaseCommunication.write(printXBuffer);
        // The packet's new byte total, which the caller stores back as its remain.
        return remain + printXBuffer.length;
    }


    /**
     * 解析十六进制字符串,转换为字节数据
     * @param tempValue 要解析的字符串数据
     * @return 返回解析后的字节数据
     */
    private byte[] writeValue(String tempValue) {
        char[] temp = tempValue.toCharArray();
        int length = temp.length;
        // Each pair of hex characters becomes one byte, e.g. "0A1B" gives {0x0A, 0x1B}; length >>
        // 1 rounds down, so an odd trailing character is dropped, and a non-hex pair throws
        // NumberFormatException.
        byte[] values = new byte[length >> 1];
        for (int i = 0, k = 0; i < values.length; i++, k = k + 2) {
            String hexPair = String.format("%c%c", temp[k], temp[k + 1]);
            int value = Integer.valueOf(hexPair, 16);
            values[i] = (byte) (value & 0xFF);
        }
        return values;
    }

    /**
     * 查询打印机状态,直到打印机返回就绪状态
     * @return 是否可以继续执行下一步打印
     */
    @Override
    public boolean checkPrinterState() {

        boolean isCheck = true;
        String out;
        // Polls every 100 ms until the reply starts with the ready prefix, treating a null reply
        // as not ready, so the method blocks until then and only ever returns true.
        while (isCheck) {
            mBaseCommunication.write(T10ProtocolUtils.PRINT_STATE);
            mSendBytes += 4;
            out = mBaseCommunication.read();
            if (out != null && out.startsWith("BB700100")) {
                isCheck = false;
            } else {
                SystemClock.sleep(100);
            }
        }
        return true;
    }

    /**
     * 处理打印机设备参数
     */
    private void dealPrinterParam() {
        int para;
        // 设置打印质量
        para = mPrinterParam.getInt("PRINT_QUALITY", -1);
        setPrintQuality(para);
        // 设置打印浓度
        para = mPrinterParam.getInt("PRINT_DENSITY", -1);
        setPrintDensity(para);
        // 设置间隙类型
        para = mPrinterParam.getInt("GAP_TYPE", -1);
        setPrintGap(para);
        //设置打印速度
        para = mPrinterParam.getInt("PRINT_SPEED", -1);
        setPrintSpeed(para);
    }

    /**
     * 将字节数组转换成字符串
     * @param printByte 字节数组
     * @param length 转换长度
     * @return 返回转换后的字符串
     */
    @Override
    public String byteToString(byte[] printByte, int length) {
        StringBuffer txt = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // The & 0xFF stops negative bytes from sign-extending, e.g. (byte) 0xFF formats as FF,
            // not FFFFFFFF; length must not exceed printByte.length.
            txt.append(String.format("%02X", (printByte[i] & 0xFF)));
        }
        return txt.toString();
    }

}
