package com.brabevia.kmlib.kmhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmcommon.helper.AddressType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.printer.PrinterStandIn;

import static com.brabevia.kmeditor.device.usb.DialogUsbSelectTest.runUntil;

@RunWith(RobolectricTestRunner.class)
public class ThreadAutoMonitorPrinterTest {

    /** At start the monitor connects the printer of the last session by itself. */
    @Test
    public void lastPrinterIsConnectedAtStart() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        PrinterStandIn printer = PrinterStandIn.pairBluetooth("T20-0006", new File("target/standin/monitor"));
        KMini.getInstance().putStr("PREVPrinterName", "T20-0006").putStr("PREVPrinterMac", PrinterStandIn.DEFAULT_ADDRESS)
                .putEnum("PREVAddressType", AddressType.SPP).commit();
        kmhelperGlobal.getInstance().initEnvironmenet(act);
        assertFalse(kmhelperGlobal.getInstance().isConnected());
        kmhelperGlobal.getInstance().initServer(act);
        try {
            runUntil(() -> kmhelperGlobal.getInstance().isConnected(), 10000);
            assertTrue(kmhelperGlobal.getInstance().isConnected());
            assertEquals("T20-0006", kmhelperGlobal.getPrintSync().getPrinterName());
        } finally {
            kmhelperGlobal.stopServer();
            kmhelperGlobal.getPrintSync().closePrinter();
            printer.close();
        }
    }
}
