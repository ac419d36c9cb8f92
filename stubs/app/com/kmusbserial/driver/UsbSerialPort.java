// Stand-in for the usb-serial-for-android library (not served by the registry): a port of a USB device,
// named by the device's serial number (its device name when the serial cannot be read).
package com.kmusbserial.driver;

import android.hardware.usb.UsbDevice;

public class UsbSerialPort {
    private final UsbDevice device;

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
}
