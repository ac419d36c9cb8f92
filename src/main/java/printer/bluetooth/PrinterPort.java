/*
 * The byte transport a printer link provides: open, check, close, timed read and write.
 */
package printer.bluetooth;

public interface PrinterPort {
    boolean open();

    boolean isConnected();

    void close();

    int read(byte[] buffer, int timeout);

    int write(byte[] bytes);
}
