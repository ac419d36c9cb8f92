/*
 * Lists connection lifecycle states, including failure states for connecting and disconnecting;
 * toString returns the Chinese label, which is empty for Connected2.
 */
package com.brabevia.kmlib.kmcommon.helper;

/**
 * 打印机联接时的状态
 */
public enum PrinterConnStatus {
    Connecting("正在联接"),
    Connected("已经连接"),
    Connected2(""),
    ConnectFail("联接失败"),
    Disconnecting("正在断开"),
    DisconnectFail("断开失败"),
    Printing("正在打印"),
    Disconnected("未联接");
    private String desp;
    @Override
    public String toString() {
        return desp;
    }

    /**
     * 构造函数
     */
    PrinterConnStatus(String desp) {
        this.desp=desp;
    }
}
