/*
 * Checks that starting the monitor server connects, with no user step, to the printer saved as the
 * previous session's printer. lastSessionPrinter pairs a PrinterStandIn printer, writes its name,
 * address and SPP address type under the PREV keys and then initialises the environment. Only
 * after that does the test start the server and wait for the connection.
 */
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

    /** Pairs the stand-in printer of this name, records it as the last session's printer and sets up the printing globals on act. */
    static PrinterStandIn lastSessionPrinter(Activity act, String name, String outDir) {
        PrinterStandIn printer = PrinterStandIn.pairBluetooth(name, new File(outDir));
        // The name and address must match the paired printer, because the test later expects
        // getPrinterName to return this same name.
        KMini.getInstance().putStr("PREVPrinterName", name).putStr("PREVPrinterMac", PrinterStandIn.DEFAULT_ADDRESS)
                .putEnum("PREVAddressType", AddressType.SPP).commit();
        kmhelperGlobal.getInstance().initEnvironmenet(act);
        return printer;
    }

    /** At start the monitor connects the printer of the last session by itself. */
    @Test
    public void lastPrinterIsConnectedAtStart() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        PrinterStandIn printer = lastSessionPrinter(act, "T20-0006", "target/standin/monitor");
        // Nothing is connected before initServer, so any connection seen later comes from starting
        // the server.
        assertFalse(kmhelperGlobal.getInstance().isConnected());
        kmhelperGlobal.getInstance().initServer(act);
        try {
            // runUntil is given a 10000 ms limit, and the assert after it fails if the wait ends
            // with no connection.
            runUntil(() -> kmhelperGlobal.getInstance().isConnected(), 10000);
            assertTrue(kmhelperGlobal.getInstance().isConnected());
            assertEquals("T20-0006", kmhelperGlobal.getPrintSync().getPrinterName());
        } finally {
            // The server, the printer session and the paired printer are shut down in finally, so
            // a failed assert leaves none of them running for the next test.
            kmhelperGlobal.stopServer();
            kmhelperGlobal.getPrintSync().closePrinter();
            printer.close();
        }
    }
}
