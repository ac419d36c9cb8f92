// Stand-in for the GReader UHF reader SDK (vendor jar, not served by any registry): the link to a reader over TCP
// ("ip:port") or an Android serial port ("/dev/ttyS1:115200"); the reader commands themselves are not used.
package com.gg.reader.api.dal;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;

public class GClient {
    private Closeable link;

    public synchronized boolean openTcp(String ipPort, int timeout) {
        close();
        int colon = ipPort.lastIndexOf(':');
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(ipPort.substring(0, colon), Integer.parseInt(ipPort.substring(colon + 1))),
                    timeout > 0 ? timeout : 3000);
            link = socket;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public synchronized boolean openAndroidSerial(String portBaud, int timeout) {
        close();
        int colon = portBaud.lastIndexOf(':');
        try {
            link = new RandomAccessFile(colon > 0 ? portBaud.substring(0, colon) : portBaud, "rw");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized void close() {
        if (link == null) return;
        try {
            link.close();
        } catch (IOException ignored) {
        }
        link = null;
    }
}
