/*
 * Enumerates printer and job states; each carries a display label that toString returns instead of
 * the constant name. Two static mappers turn numeric status codes into constants using different
 * tables, and any code that a table does not list maps to Other. StateCodeError and IsPrintSuccess
 * have empty labels, so their toString returns an empty string.
 */
package app.print.barcode;

import app.util.Logger;

public enum PrinterStatus2 {
    P_IsReady("就绪"),
    P_IsPrinting("正在打印"),
    P_IsRotating("正在旋转"),
    P_NOPAPER("缺纸"),
    P_VOLTOOLOW("电压太低"),
    P_VOLTOOHIGH("电压太高"),
    P_TPHNOTFOUND("打印头未找到"),
    P_TPHTOOHOT("打印头太热"),
    P_COVEROPENED("盖子打开"),
    P_TPHOPENED("打印头未锁定"),
    ERR_BTADAPTER("蓝牙适配器有问题"),
    ERR_BTNOFOUND("无蓝牙"),
    ERR_NOPRINTER("未选择打印机"),
    ERR_NOTSUPPORT("不支持的打印机"),


    Disconnected("未联接"),
    Other("未知"),
    TIMEOUT("超时"),

    KMIP_NOJOB("空闲"),
    KMIP_PAGENOTREADY("打印页未准备好"),
    KMIP_ENVNOTREADY("封面未准备好"),
    IsNoWork("空作业"),
    ERR_RUNERROR("运算错误"),
    ERR_PARAMS("参数错误"),
    ERR_BITMAP("图片文件不存在"),

    NoRespond("未响应"),
    Connecting("正在联接"),
    Connected("已经连接"),
    Working("正在工作"),
    Fail("打印失败"),
    Success("成功"),
    StateCodeError(""),
    IsPrintSuccess("");

    private String label;

    PrinterStatus2(String label) {
        this.label = label;
    }

    // 根据 int 值获取对应的枚举
    public static PrinterStatus2 fromCode(int code) {
        // Every path of the switch, including default, assigns t, so this starting value never
        // reaches the return.
        PrinterStatus2 t = PrinterStatus2.P_IsPrinting;
        // Codes 0 to 2 map to device states, 10, 11 and 20 to job states, and 30 to 36 to faults.
        // For example, 35 gives P_NOPAPER, while 3 or 99 give Other.
        switch (code) {
            case 0:
                t = PrinterStatus2.P_IsReady;
                break;
            case 1:
                t = PrinterStatus2.P_IsPrinting;
                break;
            case 2:
                t = PrinterStatus2.P_IsRotating;
                break;
            case 10:
                t = PrinterStatus2.KMIP_NOJOB;
                break;
            case 11:
                t = PrinterStatus2.KMIP_PAGENOTREADY;
                break;
            case 20:
                t = PrinterStatus2.KMIP_ENVNOTREADY;
                break;

            case 30:
                t = PrinterStatus2.P_VOLTOOLOW;
                break;
            case 31:
                t = PrinterStatus2.P_VOLTOOHIGH;
                break;
            case 32:
                t = PrinterStatus2.P_TPHNOTFOUND;
                break;
            case 33:
                t = PrinterStatus2.P_TPHTOOHOT;
                break;
            case 34:
                t = PrinterStatus2.P_COVEROPENED;
                break;
            case 35:
                t = PrinterStatus2.P_NOPAPER;
                break;
            case 36:
                t = PrinterStatus2.P_TPHOPENED;
                break;

            default:
                t = PrinterStatus2.Other;
                break;
        }
        // Because of the assignments above, only code 1 writes this log line.
        if (t == PrinterStatus2.P_IsPrinting) {
            Logger.logPlain("fromT10:" + t.toString());
        }
        return t;
    }

    // 根据 int 值获取对应的枚举
    public static PrinterStatus2 fromSimpleCode(int code) {
        // Uses a separate table: here 1 means P_NOPAPER, whereas fromCode maps 1 to P_IsPrinting,
        // so callers must pick the mapper that matches where the code came from.
        PrinterStatus2 t = PrinterStatus2.P_IsPrinting;
        switch (code) {
            case 0:
                t = PrinterStatus2.P_IsReady;
                break;

            case 1:
                t = PrinterStatus2.P_NOPAPER;
                break;
            case 2:
                t = PrinterStatus2.P_TPHTOOHOT;
                break;
            case 4:
                t = PrinterStatus2.P_TPHOPENED;
                break;
            case 5:
                t = PrinterStatus2.P_COVEROPENED;
                break;

            // Code 3, anything above 5 and any negative code all fall to Other.
            default:
                t = PrinterStatus2.Other;
                break;
        }
        return t;
    }

    @Override
    public String toString() {
        return label;
    }
}
