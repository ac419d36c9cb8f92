/*
 * Contract shared by printer connections: open, close, connection state, and byte writes and
 * reads.
 */
package com.brabevia.kmlib.kmcommon.device;

/**
 * 打印机端口：蓝牙、Wi-Fi、串口、USB共用的打开、关闭、读写
 */
public interface BasePrinterPort {
    boolean open();

    boolean open(String ip, int port);

    void close();

    boolean connected();

    int write(byte[] buffer);

    int read(byte[] buffer);

    int read(byte[] buffer, int timeout);
}
