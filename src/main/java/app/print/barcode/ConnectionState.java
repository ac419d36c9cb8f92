/*
 * Lists the states of the printer link; toString returns each constant's Chinese label rather than
 * its name.
 */
package app.print.barcode;

/**
 * 打印机的连接状态
 */
public enum ConnectionState {
    Disconnected("未联接"),
    Connecting("联接中..."),
    Connected("已联接"),
    Connected2("已联接2"),
    Disconnecting("断开中...");
    private String label;

    private ConnectionState(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
