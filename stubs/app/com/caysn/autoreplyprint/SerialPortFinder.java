// Stand-in for the Caysn AutoReplyPrint SDK (vendor AAR, not served by any registry): lists the serial ports of the
// device from /proc/tty/drivers as "name (driver)".
package com.caysn.autoreplyprint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SerialPortFinder {
    public String[] getAllDevices() {
        List<String> devices = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] w = line.trim().split(" +");
                if (w.length < 5 || !"serial".equals(w[w.length - 1])) continue;
                File[] files = new File("/dev").listFiles();
                if (files == null) continue;
                for (File f : files) {
                    if (f.getAbsolutePath().startsWith(w[w.length - 4])) {
                        devices.add(f.getName() + " (" + w[0] + ")");
                    }
                }
            }
        } catch (IOException ignored) {
        }
        return devices.toArray(new String[0]);
    }
}
