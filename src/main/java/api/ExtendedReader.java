/*
 * Combines reader operations, tag listing and connection control, and adds a release call.
 */
package api;

/**
 * RFID阅读器接口
 * 定义了蓝牙连接、扫描回调和基本操作的方法
 */
public interface ExtendedReader extends ReaderOps, TagListing, ReaderApi {
    void release();
}
