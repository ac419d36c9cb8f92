package com.brabevia.kmlib.kmprintSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brabevia.kmlib.kmcommon.bluetooth.PrinterBaseSync;
import com.brabevia.kmlib.kmcommon.helper.PrintResult;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;
import com.brabevia.kmlib.kmhelper.KMBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import standin.printer.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class KMPrintSyncTest {

    /** A KMPrintSync on a new activity, opened on the paired stand-in printer of this name. */
    private static KMPrintSync openOn(String name) {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        KMPrintSync sync = new KMPrintSync(act, KMBroadcastReceiver.mKMPrinterCallback);
        assertEquals(PrintResult.IsOK, sync.openPrinter(name, PrinterStandIn.DEFAULT_ADDRESS));
        return sync;
    }

    /** Printer centre queries and settings, as DialogPrinterSetting's buttons run them. */
    @Test
    public void t20QueriesAndSettingsReachThePrinter() throws Exception {
        PrinterStandIn printer = PrinterStandIn.pairBluetooth("T20-0002", new File("target/standin/q20"));
        KMPrintSync sync = openOn("T20-0002");
        PrinterBaseSync p = sync.m_printer;

        assertEquals(PrinterStatus.IsOK, p.QueryStatusSync());
        assertTrue(p.QueryBatterySync() >= 0);
        assertNotNull(p.QueryVersionSync());
        p.setPrintDensity(7);
        p.setPrintSpeed(3);
        long end = System.currentTimeMillis() + 3000;
        while ((printer.settings[0] != 7 || printer.settings[1] != 3) && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(7, printer.settings[0]);
        assertEquals(3, printer.settings[1]);

        sync.closePrinter();
        assertFalse(sync.isPrinterOpen());
        printer.close();
    }

    @Test
    public void t10AnswersVersionButHasNoBattery() throws Exception {
        PrinterStandIn printer = PrinterStandIn.pairBluetooth("T10-0002", new File("target/standin/q10"));
        KMPrintSync sync = openOn("T10-0002");

        assertEquals("1.2", sync.m_printer.QueryVersionSync());
        assertEquals(-1, sync.m_printer.QueryBatterySync());
        assertEquals(PrinterStatus.IsOK, sync.m_printer.QueryStatusSync());
        sync.closePrinter();
        printer.close();
    }

    /** A page drawn without startJob takes the size of the page of the job before it. */
    @Test
    public void pageWithoutStartJobKeepsThePageSize() throws Exception {
        PrinterStandIn printer = PrinterStandIn.pairBluetooth("T20-0005", new File("target/standin/nojob"));
        KMPrintSync sync = openOn("T20-0005");
        assertEquals(PrintResult.IsOK, sync.startJob(4, 3, 0));
        sync.drawFillRectangle(0, 0, 4, 3);
        assertEquals(PrintResult.Success, sync.commitJob());
        sync.drawFillRectangle(0, 0, 4, 3);         // opens a page, and a job, of its own
        assertEquals(PrintResult.Success, sync.endPage());
        assertEquals(2, printer.awaitPages(2, 3000));
        BufferedImage first = ImageIO.read(printer.pages.get(0)), second = ImageIO.read(printer.pages.get(1));
        assertEquals(first.getWidth() + "x" + first.getHeight(), second.getWidth() + "x" + second.getHeight());
        sync.closePrinter();
        printer.close();
    }

    /** A barcode of automatic type (60) whose content is two Codabar letters is drawn. */
    @Test
    public void autoTypeBarcodeOfTwoLettersIsDrawn() throws Exception {
        PrinterStandIn printer = PrinterStandIn.pairBluetooth("T20-0003", new File("target/standin/auto1d"));
        KMPrintSync sync = openOn("T20-0003");
        assertEquals(PrintResult.IsOK, sync.startJob(40, 30, 0));

        assertEquals(PrintResult.IsOK, sync.draw1DBarcode("AB", 60, 0, 0, 30, 10, 0));
        sync.abortJob();
        sync.closePrinter();
        printer.close();
    }

    /** A barcode with 3 mm text: the digits are printed under the bars, so the last row with ink is not a row of bars. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void barcodeTextIsPrintedUnderTheBars() throws Exception {
        PrinterStandIn printer = PrinterStandIn.pairBluetooth("T20-0006", new File("target/standin/bartext"));
        KMPrintSync sync = openOn("T20-0006");
        assertEquals(PrintResult.IsOK, sync.startJob(40, 30, 0));
        assertEquals(PrintResult.IsOK, sync.draw1DBarcode("123456", 28, 2, 2, 30, 10, 3));
        assertEquals(PrintResult.Success, sync.commitJob());
        assertEquals(1, printer.awaitPages(1, 3000));
        BufferedImage page = ImageIO.read(printer.pages.get(0));
        List<String> inkRows = new ArrayList<>();
        for (int y = 0; y < page.getHeight(); y++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < page.getWidth(); x++) row.append((page.getRGB(x, y) & 0xFFFFFF) == 0 ? '#' : ' ');
            if (row.indexOf("#") >= 0) inkRows.add(row.toString());
        }
        assertNotEquals(inkRows.get(0), inkRows.get(inkRows.size() - 1));
        // A ten-digit ISBN is drawn as EAN-13, 978 and a check digit of its own.
        assertEquals(PrintResult.IsOK, sync.startJob(40, 30, 0));
        assertEquals(PrintResult.IsOK, sync.draw1DBarcode("0306406152", 29, 2, 2, 30, 10, 0));
        sync.closePrinter();
        printer.close();
    }

    /** selectPrinter on a new instance, run on a worker thread as the printer dialogs run it, reports the dialog it cannot show as ERROR. */
    @Test
    public void selectPrinterOnANewInstanceReportsAnError() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        KMPrintSync sync = new KMPrintSync(act, KMBroadcastReceiver.mKMPrinterCallback);
        Object[] result = {null};
        Thread t = new Thread(() -> {
            try {
                result[0] = sync.selectPrinter("", true);
            } catch (RuntimeException e) {
                result[0] = e;
            }
        });
        t.start();
        t.join(5000);
        assertEquals(PrinterType.ERROR, result[0]);
    }
}
