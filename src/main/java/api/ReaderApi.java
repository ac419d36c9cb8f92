/*
 * Connection-level reader contract: connection checks, connect and disconnect, state queries, scan
 * and state-change callback registration, and a count.
 */
package api;

/**
 * RFID阅读器接口
 * 定义了蓝牙连接、扫描回调和基本操作的方法
 */
public interface ReaderApi extends Countable {

    boolean isConnected();

    void setScanCallback(ScanCallback2 callback);
    /**
     * 连接蓝牙设备
     */
    void connect();

    ConnectionState getState();

    void registerCallback(String id, Callback<Object> callback);

    void disconnect();

}
