/*
 * Job states of a printer whose toString returns a Chinese label; DISCONNECTED shows the same text
 * as ConnectionState.Disconnected.
 */
package app.print.barcode;

public enum PrintState {
    PRINTING("正打印"),
    PAUSE("暂停"),
    TROUBLE("故障"),
    READY("就绪"),
    DISCONNECTED("未联接"),
    COMPLETE("打印完");
    private String label;

    private PrintState(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
