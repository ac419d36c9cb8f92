/*
 * Holds the printer states shown to the user when an error occurs, also usable to enable or
 * disable interface actions. Its constants largely match PrintResult, but it has a single
 * ERR_BTADAPTER for adapter errors and no ERR_NOADDRESS or Printing. fromT10 and fromT20 decode
 * numeric state codes with the same tables PrintResult uses, so a code maps to the same-named
 * constant in both enums.
 */
package com.brabevia.kmlib.kmcommon.helper;

import com.brabevia.kmlib.kmcommon.common.Clog;

/**
 * 打印机返回给我们的状态，
 * 当有异常错误时，根据此将异常状态显示给用户。
 * 同时，也能在用户操作界面用其来进行一些操作，如禁用与使能某些功能。
 */
public enum  PrinterStatus {
    IsOK("就绪"),
    KMIP_ISPRINTING("正在打印"),
    KMIP_ISROTATING("正在旋转"),
    KMIP_NOJOB("空闲"),
    KMIP_PAGENOTREADY("打印页未准备好"),
    KMIP_ENVNOTREADY("封面未准备好"),
    KMIP_VOLTOOLOW("电压太低"),
    KMIP_VOLTOOHIGH("电压太高"),
    KMIP_TPHNOTFOUND("打印头未找到"),
    KMIP_TPHTOOHOT("打印头太热"),
    KMIP_COVEROPENED("盖子打开"),
    KMIP_TPHOPENED("打印头未锁定"),
    KMIP_NOPAPER("缺纸"),

    ERR_BTADAPTER("蓝牙适配器错误"),
    ERR_BTNOFOUND("蓝牙未找到"),
    ERR_NOTSUPPORT("不支持的打印机"),
    ERR_NOPRINTER("未选择打印机"),
    Other("未知"),

    Disconnected("未联接"),
    TIMEOUT("超时"),
    IsNoWork("空作业"),
    ERR_RUNERROR("运算错误"),
    ERR_PARAMS("参数错误"),
    ERR_BITMAP("图片文件不存在"),

    NoRespond("未响应"),
    Connecting("正在联接"),
    Connected("已经连接"),
    Connected2(""),
    Working("正在工作"),
    Fail("打印失败"),
    Success("成功"),
    StateCodeError(""),
    IsPrintSuccess("");

    private String desp;

    PrinterStatus(String desp)
    {
        this.desp=desp;
    }
    /**
     * Returns the Chinese label rather than the constant name; Connected2, StateCodeError and
     * IsPrintSuccess yield an empty string.
     */
    @Override
    public String toString() {
        return desp;
    }

    /**
     * Decodes a T10 state code; for example 33 gives KMIP_TPHTOOHOT, 36 gives KMIP_TPHOPENED, and
     * gaps such as 3 or 12 fall through to Other.
     */
    public static PrinterStatus fromT10(int statecode){
        switch(statecode){
            case 0: return IsOK;
            case 1: {
                // Logs only for the busy-printing code, using the label text.
                Clog.v("fromT10:"+KMIP_ISPRINTING.toString());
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
     * The T20 table is separate from T10: 4 means head not locked and 5 cover open here, whereas
     * under fromT10 those numbers give Other; 3 and anything unlisted also give Other.
     */
    public static PrinterStatus fromT20(int statecode){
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
