/*
 * Status and error codes for a printer, covering idle and printing states, device faults such as
 * no paper or an open cover, and Bluetooth, parameter and image errors, each printing its Chinese
 * label. Labels are not unique: KMIP_ISPRINTING and Printing both read 正在打印, and StateCodeError
 * and IsPrintSuccess share one label. As a result, toString text cannot be mapped back to a single
 * constant.
 */
package app.print.barcode;

/**
 * 打印机状态
 */
public enum PrinterStatus {
    IsOK("就绪"),
    KMIP_NOJOB("空闲"),

    KMIP_ISPRINTING("正在打印"),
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

    ERR_BTADAPTERNOTFOUND("无蓝牙适配器"),
    ERR_BTADAPTERCLOSED("蓝牙适配器关闭"),
    ERR_NOPRINTER("未选打印机"),
    ERR_BTNOFOUND("蓝牙未找到"),
    ERR_NOTSUPPORT("不支持的打印机"),
    ERR_NOADDRESS("打印机地址未获取"),
    Other("未知"),
    TIMEOUT("超时"),
    IsNoWork("空作业"),
    ERR_RUNERROR("运算错误"),
    ERR_PARAMS("参数错误"),
    ERR_BITMAP("图片文件不存在"),
    NoRespond("未响应"),
    Connecting("正在联接"),
    Connected("已经连接"),
    Printing("正在打印"),
    Working("正在工作"),
    Disconnected("打印机未联接"),
    Fail("打印失败"),
    Success("成功"),
    StateCodeError(""),
    IsPrintSuccess("");

    private String label;

    private PrinterStatus(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
