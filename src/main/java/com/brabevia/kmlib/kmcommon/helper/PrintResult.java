/*
 * Enumerates outcomes reported to the caller: printer state codes, Bluetooth and setup errors,
 * generic command errors and connection states. Each constant holds a Chinese label that toString
 * returns in place of the constant name. fromT10 and fromT20 each turn a numeric state code into a
 * constant by their own table and fall back to Other for codes they do not list.
 */
package com.brabevia.kmlib.kmcommon.helper;

import com.brabevia.kmlib.kmcommon.common.Clog;

/**
 * 打印时的结果
 * 打印机发送过来的消息存放
 */
public enum PrintResult {
    IsOK("就绪"),
    KMIP_NOJOB("空闲"),
    KMIP_ISPRINTING("正在打印"),//忙状态
    KMIP_ISROTATING("正在旋转"),
    KMIP_PAGENOTREADY("打印页未准备好"),
    KMIP_ENVNOTREADY("封面未准备好"),
    KMIP_VOLTOOLOW("电压太低"),
    KMIP_VOLTOOHIGH("电压太高"),
    KMIP_TPHNOTFOUND("打印头未找到"),
    KMIP_TPHTOOHOT("打印头太热"),
    KMIP_COVEROPENED("盖子打开"),
    KMIP_TPHOPENED("打印头未锁定"),
    KMIP_NOPAPER("缺纸"),

    //打印机初始化错误，如BTAdapter不存在等
    ERR_BTADAPTERNOTFOUND("无蓝牙适配器"),
    ERR_BTADAPTERCLOSED("蓝牙适配器关闭"),
    ERR_NOPRINTER("未选打印机"),//需要重新选择打印机

    ERR_BTNOFOUND("蓝牙未找到"),//打印机没在范围内，或者未开机等原因导致

    ERR_NOTSUPPORT("不支持的打印机"),//直接不支持
    ERR_NOADDRESS("打印机地址未获取"),//BT没有连接过，或者IP地址没有输入等

    Other("未知"),
    //通用指令
    TIMEOUT("超时"),
    IsNoWork("空作业"),
    ERR_RUNERROR("运算错误"),
    ERR_PARAMS("参数错误"),
    ERR_BITMAP("图片文件不存在"),

    NoRespond("未响应"),
    Connecting("正在联接"),
    Connected("已经连接"),
    Connected2(""),
    Printing("正在打印"),
    Working("正在工作"),
    Disconnected("打印机未联接"),
    Fail("打印失败"),
    Success("成功"),
    StateCodeError(""),
    IsPrintSuccess("");

    private String desp;

    PrintResult(String desp)
    {
        this.desp=desp;
    }
    /**
     * Returns the label, not the name, so Connected2, StateCodeError and IsPrintSuccess print as
     * an empty string; use name() when the identifier is needed.
     */
    @Override
    public String toString() {
        return desp;
    }

    /**
     * Maps a T10 code: 0 ready, 1 printing, 2 rotating, 10 and 11 for job and page, 20 for cover,
     * 30 to 36 for voltage, head, cover and paper faults; for example 35 gives KMIP_NOPAPER and 3
     * gives Other.
     */
    public static PrintResult fromT10(int statecode){
        switch(statecode){
            case 0: return IsOK;
            case 1: {
                // Only this case logs, writing the printing label through Clog before returning.
                Clog.v("PrintResult:"+KMIP_ISPRINTING.toString());
                return KMIP_ISPRINTING;
            }
            case 2: return KMIP_ISROTATING;
            case 10: return KMIP_NOJOB;
            case 11: return KMIP_PAGENOTREADY;
            case 20: return KMIP_ENVNOTREADY;
            case 30: return KMIP_VOLTOOLOW;
            case 31: return KMIP_VOLTOOHIGH;
            case 32: return KMIP_TPHNOTFOUND;
            case 33: return KMIP_TPHTOOHOT;
            case 34: return KMIP_COVEROPENED;
            case 35: return KMIP_NOPAPER;
            case 36: return KMIP_TPHOPENED;
            default: return Other;
        }
    }

    /**
     * Uses a different table from fromT10, so the same number means different things: here 1 is no
     * paper and 2 head too hot, while 3 or any other unlisted code gives Other.
     */
    public static PrintResult fromT20(int statecode){
        switch(statecode){
            case 0: return IsOK;
            case 1: return KMIP_NOPAPER;
            case 2: return KMIP_TPHTOOHOT;
            case 4: return KMIP_TPHOPENED;
            case 5: return KMIP_COVEROPENED;
            default: return Other;
        }
    }
}
