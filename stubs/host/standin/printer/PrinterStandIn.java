// Stand-in for the label printer (a device): plays the printer at the other end of the Bluetooth SPP socket (under
// Robolectric), of a Bluetooth LE GATT link (Robolectric's GATT shadows), of the Wi-Fi TCP port (127.0.0.1) and of a
// USB cable (bulk endpoints). It reads the T10 (AA frames) and T20 (raw ESC bytes) commands
// that the program's drivers send, answers status, battery, version and parameter queries, and writes each page
// raster it receives as a PNG.
package standin.printer;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public final class PrinterStandIn {
    public static final String DEFAULT_ADDRESS = "00:11:22:33:44:55";
    public static final String BLE_ADDRESS = "00:11:22:33:44:66";

    public final String name;
    public final String address;
    public final File outDir;
    /** PNG files of the pages printed so far, in order. */
    public final List<File> pages = Collections.synchronizedList(new ArrayList<>());
    /** Extra frames that came before a page (RFID frames, TSPL/CPCL text), as received. */
    public final List<byte[]> extras = Collections.synchronizedList(new ArrayList<>());
    /** T10 frames whose checksum did not match. */
    public volatile int badFrames;
    /** Last values set by the host: density, speed, quality, gap type (T10 command bytes) or -1. */
    public final int[] settings = {-1, -1, -1, -1};
    /** Cancel commands received. */
    public volatile int cancels;
    /** While set, a page is printed but its "page printed" answer is held back (a slow printer; a T10 reports printing). */
    public volatile boolean holdPages;

    private volatile boolean running = true;
    private ServerSocket server;
    // One printer serves the Robolectric socket at a time; pairing a new one retires the old.
    private static PrinterStandIn bluetooth;

    private PrinterStandIn(String name, String address, File outDir) {
        this.name = name;
        this.address = address;
        this.outDir = outDir;
        outDir.mkdirs();
    }

    /**
     * Puts a paired printer named name into the Robolectric Bluetooth adapter (enabled, the Bluetooth
     * permissions granted as a user grants them) and serves the SPP socket that the program opens to it.
     */
    public static PrinterStandIn pairBluetooth(String name, File outDir) {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter sa = Shadows.shadowOf(adapter);
        sa.setEnabled(true);
        PrinterStandIn p = new PrinterStandIn(name, DEFAULT_ADDRESS, outDir);
        if (bluetooth != null) bluetooth.close();
        bluetooth = p;
        BluetoothDevice device = adapter.getRemoteDevice(p.address);
        ShadowBluetoothDevice sd = Shadows.shadowOf(device);
        sd.setName(name);
        sd.setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(device);
        sa.setBondedDevices(bonded);
        Thread t = new Thread(p::serveBluetooth, "printer-standin-bt");
        t.setDaemon(true);
        t.start();
        return p;
    }

    /**
     * Puts a Bluetooth LE printer named name at BLE_ADDRESS (the adapter enabled, permissions granted as for
     * pairBluetooth), found by LE scans. Each GATT connection the program opens to it comes up after connectGatt returns; it offers the
     * printer service 18F0 with 2AF0 (notify: the printer's answers) and 2AF1 (write: the host's bytes), and serves the
     * written bytes like the Bluetooth socket.
     */
    public static PrinterStandIn pairBle(String name, File outDir) {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        PrinterStandIn p = new PrinterStandIn(name, BLE_ADDRESS, outDir);
        BluetoothDevice device = adapter.getRemoteDevice(BLE_ADDRESS);
        ShadowBluetoothDevice sd = Shadows.shadowOf(device);
        sd.setName(name);
        sd.setType(BluetoothDevice.DEVICE_TYPE_LE);                // an LE-only device, as the system reports it
        sd.setGattConnectionInterceptor(p::serveGatt);
        Shadows.shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));   // it advertises
        return p;
    }

    private static UUID uuid16(int n) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", n));
    }

    private void serveGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt sg = Shadow.extract(gatt);
        BluetoothGattCallback host = sg.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(uuid16(0x18F0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic answer = new BluetoothGattCharacteristic(uuid16(0x2AF0),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        answer.addDescriptor(new BluetoothGattDescriptor(uuid16(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic input = new BluetoothGattCharacteristic(uuid16(0x2AF1),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(answer);
        service.addCharacteristic(input);
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(answer);
        PipedOutputStream toPrinter = new PipedOutputStream();
        OutputStream notifier = new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                answer.setValue(java.util.Arrays.copyOfRange(b, off, off + len));
                host.onCharacteristicChanged(gatt, answer);
            }
        };
        sg.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                host.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                host.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                host.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                host.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                try {
                    if (c == input) {
                        toPrinter.write(c.getValue());
                        toPrinter.flush();
                    }
                } catch (IOException e) {
                    status = BluetoothGatt.GATT_FAILURE;
                }
                host.onCharacteristicWrite(g, c, status);
            }
        });
        try {
            PipedInputStream printerIn = new PipedInputStream(toPrinter, 65536);
            Thread t = new Thread(() -> new Session(printerIn, notifier, () -> !sg.isClosed()).run(), "printer-standin-ble");
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The link comes up after connectGatt has returned the gatt to the program, as the system reports it.
        new Handler(Looper.getMainLooper()).post(() -> sg.notifyConnection(address));
    }

    /**
     * Listens on 127.0.0.1:port (0 picks a free port; see {@link #port()}) and serves each TCP connection.
     */
    public static PrinterStandIn listenWifi(int port, String name, File outDir) throws IOException {
        PrinterStandIn p = new PrinterStandIn(name, "127.0.0.1", outDir);
        p.server = new ServerSocket(port, 4, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (p.running) {
                try (Socket s = p.server.accept()) {
                    p.new Session(s.getInputStream(), s.getOutputStream(), () -> !s.isClosed()).run();
                } catch (IOException e) {
                    // server closed
                }
            }
        }, "printer-standin-wifi");
        t.setDaemon(true);
        t.start();
        return p;
    }

    /**
     * Plugs the printer in as a USB device with a bulk interface and the serial number serial, granted to the app as
     * a user grants it. The UsbManager of the application and of each given context (the program asks them for
     * USB_SERVICE) opens it as a link to this printer: each opened connection is served like the Bluetooth socket.
     */
    public static PrinterStandIn attachUsb(String name, String serial, File outDir, Context... contexts) {
        PrinterStandIn p = new PrinterStandIn(name, serial, outDir);
        UsbInterface intf = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        intf.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "printer", 0, 50);
        config.setInterfaces(new UsbInterface[]{intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5720, 0, 0, 0, "standin", name, "1.0",
                new UsbConfiguration[]{config}, serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        Application app = RuntimeEnvironment.getApplication();
        UsbManager manager = new UsbManager(app, null) {
            @Override
            public UsbDeviceConnection openDevice(UsbDevice d) {
                return hasPermission(d) && d.getDeviceName().equals(device.getDeviceName()) ? p.new UsbLink(d) : null;
            }
        };
        ((ShadowUsbManager) Shadow.extract(manager)).addOrUpdateUsbDevice(device, true);
        List<Context> asked = new ArrayList<>(java.util.Arrays.asList(contexts));
        asked.add(app);
        for (Context c : asked) {
            while (c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            ((ShadowContextImpl) Shadow.extract(c)).setSystemService(Context.USB_SERVICE, manager);
        }
        return p;
    }

    /** One USB connection: OUT transfers go to a session of the printer, IN transfers read its answers. */
    private final class UsbLink extends UsbDeviceConnection {
        private final PipedOutputStream toPrinter = new PipedOutputStream();
        private final PipedInputStream fromPrinter = new PipedInputStream(65536);
        private volatile boolean open = true;

        UsbLink(UsbDevice device) {
            super(device);
            try {
                PipedInputStream printerIn = new PipedInputStream(toPrinter, 65536);
                PipedOutputStream printerOut = new PipedOutputStream(fromPrinter);
                Thread t = new Thread(() -> new Session(printerIn, printerOut, () -> open).run(), "printer-standin-usb");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
            return bulkTransfer(ep, buf, 0, len, timeout);
        }

        @Override
        public int bulkTransfer(UsbEndpoint ep, byte[] buf, int off, int len, int timeout) {
            try {
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    toPrinter.write(buf, off, len);
                    toPrinter.flush();
                    return len;
                }
                long end = System.currentTimeMillis() + timeout;
                while (open && fromPrinter.available() == 0 && System.currentTimeMillis() < end) sleep(2);
                int n = fromPrinter.available();
                return n == 0 ? -1 : fromPrinter.read(buf, off, Math.min(len, n));
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public void close() {
            open = false;
            super.close();
        }
    }

    public int port() {
        return server == null ? -1 : server.getLocalPort();
    }

    public void close() {
        running = false;
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
    }

    /** Waits until count pages have been printed or timeoutMs passes; returns the page count. */
    public int awaitPages(int count, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (pages.size() < count && System.currentTimeMillis() < end) sleep(20);
        return pages.size();
    }

    // The Robolectric device hands out one shared socket; the next createRfcommSocketToServiceRecord must get a fresh
    // one once the program has connected it (it may close it and at once open another) or closed it, so the socket is
    // taken out as soon as it is connected, and a closed one is dropped.
    private void serveBluetooth() {
        while (running) {
            BluetoothSocket socket;
            synchronized (ShadowBluetoothDevice.class) {
                socket = ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
                if (socket != null && (socket.isConnected() || isClosed(Shadows.shadowOf(socket))))
                    ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
                else
                    socket = null;
            }
            if (socket == null) {
                sleep(5);
                continue;
            }
            ShadowBluetoothSocket ss = Shadows.shadowOf(socket);
            if (socket.isConnected()) {
                new Session(ss.getOutputStreamSink(), ss.getInputStreamFeeder(), socket::isConnected).run();
            }
        }
    }

    private static boolean isClosed(ShadowBluetoothSocket ss) {
        Object state = ReflectionHelpers.getField(ss, "state");
        return state != null && state.toString().equals("CLOSED");
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    private interface Alive {
        boolean get();
    }

    /** One connection: reads the host's bytes, answers, and prints pages. */
    private final class Session {
        private final InputStream in;
        private final OutputStream out;
        private final Alive alive;
        private int pageNo;

        Session(InputStream in, OutputStream out, Alive alive) {
            this.in = in;
            this.out = out;
            this.alive = alive;
        }

        void run() {
            try {
                int first = next();
                if (first < 0) return;
                if (first == 0xAA) runT10();
                else runT20(first);
            } catch (IOException | RuntimeException e) {
                // connection gone
            }
        }

        // Reads one byte; polls so that a piped stream whose writer thread ended is not taken as closed.
        private int next() throws IOException {
            while (running && alive.get()) {
                int n;
                try {
                    n = in.available();
                } catch (IOException e) {
                    return -1;
                }
                if (n > 0) return in.read();
                if (!(in instanceof java.io.PipedInputStream)) return in.read();
                sleep(2);
            }
            return -1;
        }

        private int must() throws IOException {
            int b = next();
            if (b < 0) throw new IOException("closed");
            return b;
        }

        private void send(int... bytes) {
            byte[] b = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) b[i] = (byte) bytes[i];
            send(b);
        }

        private void send(byte[] b) {
            try {
                out.write(b);
                out.flush();
            } catch (IOException ignored) {
            }
        }

        // ---------------------------------------------------------------- T10: AA cmd len data sum
        private List<byte[]> rows;
        private int rowBytes;

        void runT10() throws IOException {
            int b = 0xAA;
            while (true) {
                if (b != 0xAA) {
                    b = next();
                    if (b < 0) return;
                    continue;
                }
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                int cmd = must();
                frame.write(cmd);
                int l1 = must();
                frame.write(l1);
                int len = l1;
                if (l1 >= 0xC0) {
                    int l2 = must();
                    frame.write(l2);
                    len = ((l1 & 0x3F) << 8) | l2;
                }
                byte[] data = new byte[len];
                for (int i = 0; i < len; i++) data[i] = (byte) must();
                frame.write(data, 0, len);
                int sum = must();
                if (sum != t10Sum(frame.toByteArray())) badFrames++;
                else t10Command(cmd, data);
                b = next();
                if (b < 0) return;
            }
        }

        private int t10Sum(byte[] b) {
            int s = 0;
            for (byte x : b) s += x & 0xFF;
            return ~s & 0xFF;
        }

        // Values >= 0x40 go in the two-byte form, which both EBV readers of the drivers decode.
        private void t10Reply(int cmd, byte[] data) {
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(cmd);
            if (data.length < 0xC0) f.write(data.length);
            else {
                f.write(0xC0 | (data.length >> 8));
                f.write(data.length & 0xFF);
            }
            f.write(data, 0, data.length);
            byte[] body = f.toByteArray();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            all.write(0xBB);
            all.write(body, 0, body.length);
            all.write(t10Sum(body));
            send(all.toByteArray());
        }

        private byte[] ebv(int v) {
            return v < 0x40 ? new byte[]{(byte) v} : new byte[]{(byte) (0xC0 | (v >> 8)), (byte) v};
        }

        private int[] readEbv(byte[] d, int pos) {
            int b = d[pos] & 0xFF;
            if (b >= 0xC0 && pos + 1 < d.length) return new int[]{((b & 0x3F) << 8) | (d[pos + 1] & 0xFF), pos + 2};
            return new int[]{b, pos + 1};
        }

        private void t10Command(int cmd, byte[] d) {
            switch (cmd) {
                case 0x70: t10Reply(cmd, new byte[]{(byte) (holdPages ? 1 : 0)}); break;   // status: printing or ready
                case 0x71: t10Reply(cmd, ebv(203)); break;                 // dpi
                case 0x72: t10Reply(cmd, ebv(384)); break;                 // width in dots
                case 0x77: t10Reply(cmd, ebv(64)); break;                  // free buffer, 512-byte units
                case 0x78: t10Reply(cmd, new byte[]{0x10}); break;         // device type
                case 0x79: t10Reply(cmd, name.getBytes(StandardCharsets.US_ASCII)); break;
                case 0x7A: t10Reply(cmd, new byte[]{0x12}); break;         // version 1.2
                case 0x7C: t10Reply(cmd, "1.0.0".getBytes(StandardCharsets.US_ASCII)); break;
                case 0x7D: t10Reply(cmd, new byte[]{0x10}); break;
                case 0x43: case 0x44: case 0x46: case 0x42: case 0x45: case 0x47: case 0x48: case 0x49: {
                    int idx = cmd == 0x43 ? 0 : cmd == 0x44 ? 1 : cmd == 0x46 ? 2 : cmd == 0x42 ? 3 : -1;
                    if (d.length > 0 && idx >= 0) settings[idx] = readEbv(d, 0)[0];
                    int v = idx >= 0 && settings[idx] >= 0 ? settings[idx] : (cmd == 0x45 ? 3 : 1);
                    t10Reply(cmd, ebv(v));
                    break;
                }
                case 0x52: case 0x57: case 0x59: t10Reply(cmd, new byte[]{0, 1, 2}); break;
                case 0x4F: t10Reply(cmd, new byte[]{0}); break;            // commit
                case 0x20: rows = new ArrayList<>(); rowBytes = 0; break;  // page start
                case 0x23: if (d.length > 0 && d[0] == 2) cancels++; break; // page control: stop
                case 0x26: case 0x25: break;                               // height, stats
                case 0x27: rowBytes = readEbv(d, 0)[0]; break;
                case 0x21: {                                               // ink row
                    int[] r = readEbv(d, 0);
                    int[] z = readEbv(d, r[1]);
                    byte[] row = new byte[Math.max(rowBytes, z[0] + d.length - z[1])];
                    System.arraycopy(d, z[1], row, z[0], d.length - z[1]);
                    for (int i = 0; i <= r[0]; i++) if (rows != null) rows.add(row);
                    break;
                }
                case 0x22: {                                               // blank rows
                    int[] r = readEbv(d, 0);
                    for (int i = 0; i <= r[0]; i++) if (rows != null) rows.add(new byte[rowBytes]);
                    break;
                }
                case 0x28:                                                 // page end
                    if (rows != null) writePage(rows, 0, rowBytes);
                    rows = null;
                    break;
                default:
                    break;
            }
        }

        // ---------------------------------------------------------------- T20: raw bytes, 1E replies
        void runT20(int b) throws IOException {
            while (b >= 0) {
                switch (b) {
                    case 0x10: t20Query(); break;
                    case 0x1D: t20Gs(); break;
                    case 0x17: t20Page(); break;
                    case 0x19: {                                           // RFID frame 19 00 0D type + 12 + sum
                        byte[] f = new byte[17];
                        f[0] = 0x19;
                        for (int i = 1; i < 17; i++) f[i] = (byte) must();
                        extras.add(f);
                        break;
                    }
                    case 0x1B: must(); break;                              // ESC x (reset ESC @)
                    default: {                                             // text commands up to the line end
                        if (b < 0x20 || b > 0x7E) break;                   // stray byte
                        ByteArrayOutputStream t = new ByteArrayOutputStream();
                        t.write(b);
                        int c;
                        while ((c = next()) >= 0 && c != '\n' && c != 0x0C) t.write(c);
                        extras.add(t.toByteArray());
                        if (c == 0x0C || new String(t.toByteArray(), StandardCharsets.US_ASCII).startsWith("PRINT"))
                            send(0x1E, 0x01, ++pageNo & 0xFF);
                    }
                }
                b = next();
            }
        }

        private void t20Query() throws IOException {
            int a = must();
            if (a == 0x04) {
                must();
                send(0x1E, 0x02, 0x00, 0x00);                              // status ready
            } else if (a == 0x05) {
                must();
                cancels++;
                send(0x1E, 0x05, 0x00);                                    // cancelled
            } else if (a == 0x07) {
                int w = must();
                byte[] n = name.getBytes(StandardCharsets.US_ASCII);
                ByteArrayOutputStream r = new ByteArrayOutputStream();
                r.write(0x1E);
                if (w == 0x03) {                                           // version, 00-terminated
                    r.write(0x0A);
                    r.write("T20_1_0_A_B_C".getBytes(StandardCharsets.US_ASCII), 0, 13);
                    r.write(0);
                } else {                                                   // name / style: len + text
                    r.write(w == 0x04 ? 0x08 : 0x06);
                    r.write(n.length);
                    r.write(n, 0, n.length);
                }
                send(r.toByteArray());
            } else if (a == 0x1B) {                                        // 10 1B 10 1B 20 16 09 30 k 10 code
                for (int i = 0; i < 6; i++) must();
                int k = must();
                must();
                int code = must();
                for (int i = 0; k == 0x06 && i < 4; i++) must();
                switch (code) {
                    case 0x50: send(0x1E, 0x03, 0x00, 0x40); break;        // buffer
                    case 0x52: send(0x1E, 0x09, 0x05); break;              // battery level 5
                    case 0x53: send(0x1E, 0x0E, settings[0] < 0 ? 5 : settings[0]); break;
                    case 0x54: send(0x1E, 0x0B, settings[1] < 0 ? 1 : settings[1]); break;
                    case 0x55: send(0x1E, 0x0C, settings[3] < 0 ? 2 : settings[3]); break;
                    case 0x56: send(0x1E, 0x0D, 0, 0, 0, 0); break;
                    case 0x57: send(0x1E, 0xFF, 0, 0x10, 0, 0); break;
                    case 0x58: send(0x1E, 0x07, 0x12, 0x34, 0x56, 0x78); break;
                    case 0x59: send(0x1E, 0x20, 0x01); break;        // upgrade key: cannot be checked here (hidden), refused
                    default: break;
                }
            }
        }

        private void t20Gs() throws IOException {
            int a = must();
            if (a == 0x28) {                                               // 1D 28 4B|48 ..
                int k = must();
                int l1 = must(), l2 = must();
                if (k == 0x4B) {                                           // set: 4B 00 03 n 48 v / 4B 03 00 3x 30 v
                    int n = must();
                    must();
                    int v = must();
                    int which = l1 == 0x03 ? n - 0x30 : n == 0x48 ? 0 : n == 0x49 ? 1 : n == 0x50 ? 2 : n == 0x51 ? 3 : -1;
                    if (which >= 0 && which < 4) settings[which] = v;
                } else {                                                   // query 48 02 00 3x 30
                    int q = must();
                    must();
                    if (q == 0x32) send(0x1E, 0x09, 0x05);
                }
            } else if (a == 0x69) {                                        // GS i: firmware upgrade
                int c = must();
                if (c == 0x51) {
                    int len = must() | (must() << 8);
                    for (int i = 0; i < len; i++) must();
                } else {
                    for (int i = 0; i < 4; i++) must();
                    send(0x1E, 0x20, 0x00);
                }
            }
        }

        // 17 lines(2) blank(2) width anchor density speed total(4), then the rows, then 0C
        private void t20Page() throws IOException {
            int[] h = new int[12];
            for (int i = 0; i < 12; i++) h[i] = must();
            int blank = h[2] | (h[3] << 8);
            List<byte[]> lines = new ArrayList<>();
            while (true) {
                int b = must();
                if (b == 0x0C) break;
                if (b == 0x16) {                                           // raster row
                    int k = must();
                    byte[] row = new byte[k];
                    for (int i = 0; i < k; i++) row[i] = (byte) must();
                    lines.add(row);
                } else if (b == 0x15) {                                    // n blank rows
                    int n = must();
                    for (int i = 0; i < n; i++) lines.add(new byte[0]);
                } else if (b == 0x18) {                                    // run-length row ending in 00
                    ByteArrayOutputStream row = new ByteArrayOutputStream();
                    int c;
                    while ((c = must()) != 0) {
                        if ((c & 0x80) != 0) {
                            int v = must();
                            for (int i = 0; i < (c & 0x7F); i++) row.write(v);
                        } else {
                            for (int i = 0; i < c; i++) row.write(must());
                        }
                    }
                    lines.add(row.toByteArray());
                }
            }
            writePage(lines, blank, h[4]);
            if (!holdPages) send(0x1E, 0x01, ++pageNo & 0xFF);
        }
    }

    // The page width is the widest of the header's width (bytes, or mm for the app's T20 driver) and the rows.
    private synchronized void writePage(List<byte[]> rows, int blankTop, int headerWidth) {
        int widthBytes = Math.max(1, headerWidth);
        for (byte[] r : rows) widthBytes = Math.max(widthBytes, r.length);
        int w = widthBytes * 8;
        int h = Math.max(1, blankTop + rows.size());
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, 0xFFFFFF);
        for (int y = 0; y < rows.size(); y++) {
            byte[] r = rows.get(y);
            for (int x = 0; x < r.length * 8; x++) {
                if ((r[x / 8] & (0x80 >> (x % 8))) != 0) img.setRGB(x, blankTop + y, 0);
            }
        }
        File f = new File(outDir, String.format("page-%03d.png", pages.size() + 1));
        try {
            ImageIO.write(img, "png", f);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        pages.add(f);
    }
}
