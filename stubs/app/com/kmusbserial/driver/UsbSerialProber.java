// Stand-in for the usb-serial-for-android library (not served by the registry; the app carries it as
// com.kmusbserial.driver): finds the attached USB devices and offers each as a serial driver with one port.
package com.kmusbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values())
            drivers.add(new UsbSerialDriver(device));
        return drivers;
    }
}
