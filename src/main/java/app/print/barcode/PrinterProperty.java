/*
 * Printer properties and protocol fields, such as battery, density, buffer size and the
 * verification steps, each printing its Chinese label via toString; each label is fixed by the
 * constructor.
 */
package app.print.barcode;

public enum PrinterProperty {
    ACK("ACK应答"),
    VERSION("版本"),
    NAME("名称"),
    BATTERY("电量"),
    STYLE("型号"),
    DENSITY("浓度"),
    SPEED("速度"),
    QUALITY("质量"),
    GAPTYPE("纸张类型"),
    DATASIZE("打印字节数"),
    BUFFERENOUGH("缓存够否"),
    BUFFERSIZE("缓存字节数"),
    PASSCODE("验证申请"),
    PASSOK("验证通过"),
    UUID("UUID"),
    MMB("MMB"),
    CANCELED("打印取消"),
    TOTALBYTE("期望总字节");
    private String label;

    private PrinterProperty(String e) {
        label = e;
    }

    @Override
    public String toString() {
        return label;
    }
}
