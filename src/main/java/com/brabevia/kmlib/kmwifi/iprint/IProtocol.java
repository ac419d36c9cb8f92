package com.brabevia.kmlib.kmwifi.iprint;

import android.graphics.Bitmap;

import com.brabevia.kmlib.kmwifi.LockEvent;

/**
 * 打印协议
 */
public interface IProtocol {
    /**
     * 连接打印机
     */
    int HANDLER_CONNECT = 0x00;
    /**
     * 打印文件
     */
    int HANDLER_PRINT = 0x01;
    /**
     * 断开连接
     */
    int HANDLER_DISCONNECT = 0x02;

    /**
     * 连接状态
     * RECONNECT_TIME:
     * 连接失败，重连次数
     */
    int STATE_CONNECT = 1;
    /**
     * States are bit flags (1, 2, 4) tested by checkIncludeState, so one OR-ed mask can test
     * several, e.g. STATE_CONNECT | STATE_RECONNECT = 3.
     */
    int STATE_RECONNECT = 2;
    int STATE_DISCONNECT = 4;
    /**
     * Connection attempts per connect call, spaced one second apart by the communication classes.
     */
    int RECONNECT_TIME = 5;

    /**
     * 打印锁
     */
    LockEvent PRINTLOCK = new LockEvent();

    /**
     * 发送消息到打印线程
     * @param what 消息类型
     * @param obj 消息内容
     */
    void sendMessage(int what, Object obj);

    /**
     * 中断连接
     */
    void abortConnect();

    /**
     * 打印
     * @param bitmap 图片
     */
    void print(Bitmap bitmap);

    /**
     * 关闭锁，销毁资源
     */
    void quit();

    /**
     * 比较状态
     * @param state 状态
     * @return 是否包含该状态
     */
    boolean checkIncludeState(int state);

    /**
     * 判断打印机状态
     * @return 打印机是否可用
     */
    boolean checkPrinterState();

    /**
     * 数据转字符
     * @param buffer 数据
     * @param readBytes 长度
     * @return 字符串
     */
    String byteToString(byte[] buffer, int readBytes);

    enum ProtocolType {
        T10,

        COMMON,
    }

    enum ConnectType {
        BLUETOOTH,// blue tooth
        WIFI,// wifi net
    }
}
