// Stand-in for the usb-serial-for-android library (not served by the registry): a port of a USB device,
// named by the device's serial number (its device name when the serial cannot be read); it reads and writes
// the device's bulk endpoints.
package com.kmusbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class UsbSerialPort {
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;

    UsbSerialPort(UsbDevice device) {
        this.device = device;
    }

    public String getSerial() {
        try {
            String serial = device.getSerialNumber();
            return serial != null ? serial : device.getDeviceName();
        } catch (SecurityException e) {
            return device.getDeviceName();
        }
    }

    /** Claims the first interface that has a bulk endpoint each way. */
    public void open(UsbDeviceConnection connection) throws IOException {
        if (connection == null) throw new IOException("USB device not opened (no permission?)");
        for (int i = 0; i < device.getInterfaceCount() && writeEndpoint == null; i++) {
            UsbInterface intf = device.getInterface(i);
            readEndpoint = null;
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint ep = intf.getEndpoint(j);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) readEndpoint = ep;
                else writeEndpoint = ep;
            }
            if (readEndpoint == null) writeEndpoint = null;
            else dataInterface = intf;
        }
        if (writeEndpoint == null || !connection.claimInterface(dataInterface, true)) {
            connection.close();
            throw new IOException("no bulk data interface");
        }
        this.connection = connection;
    }

    /** Bytes read within timeout ms, 0 when none came. */
    public int read(byte[] dest, int timeout) throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null) throw new IOException("port closed");
        return Math.max(0, c.bulkTransfer(readEndpoint, dest, dest.length, timeout));
    }

    public void write(byte[] src, int timeout) throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null) throw new IOException("port closed");
        if (c.bulkTransfer(writeEndpoint, src, src.length, timeout) < src.length) throw new IOException("write failed");
    }

    public void close() throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null) throw new IOException("port closed");
        connection = null;
        c.releaseInterface(dataInterface);
        c.close();
    }
}
