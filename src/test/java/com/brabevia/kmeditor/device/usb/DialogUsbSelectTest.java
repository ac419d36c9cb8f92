/*
 * Drives the USB connect path under Robolectric with native graphics. PrinterStandIn attaches a
 * USB printer, and DialogConnectMode's USB choice lists its port. A click on that row connects it
 * through kmhelperGlobal's print sync. A bitmap printed synchronously then comes out as one page
 * file. runUntil moves the main looper forward in 50 ms steps of simulated time while some real
 * time also passes between steps. The finally block stops the server, closes the printer and
 * closes the PrinterStandIn, whether or not an assertion failed.
 */
package com.brabevia.kmeditor.device.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.dialog.DialogConnectMode;
import com.brabevia.kmlib.dialog.DialogWaiting;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.printer.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogUsbSelectTest {

    /** Runs the main looper and lets the clock go on (the program's delayed steps) until done. */
    public static void runUntil(BooleanSupplier done, long ms) throws InterruptedException {
        // A wall-clock deadline. On timeout runUntil just returns, so callers assert afterwards.
        // Each pass advances the looper 50 ms and sleeps 10 ms, so a 5000 ms limit runs at most
        // 500 passes, up to 25 s of looper time.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** The USB printer picked in the list is probed over its port, then connected, and a page prints. */
    @Test
    public void pickedUsbPrinterConnectsAndPrints() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);   // openPrinter asks for it, whatever the link
        // The environment and server are set up on this activity before any connection is tried;
        // stopServer in the finally block ends the server.
        kmhelperGlobal.getInstance().initEnvironmenet(act);
        kmhelperGlobal.getInstance().initServer(act);
        // A USB printer of type T20 with address PRN0001; the pages it prints are written under
        // target/standin/usb.
        PrinterStandIn printer = PrinterStandIn.attachUsb("T20-USB", "PRN0001", new File("target/standin/usb"), act);
        try {
            DialogConnectMode.show(act);
            // Picking USB in the connect dialog fills bluetoothselectcontent with a port list,
            // which is added later, hence the wait below.
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choose_type_usb).performClick();
            ViewGroup content = ShadowDialog.getLatestDialog().findViewById(R.id.bluetoothselectcontent);
            runUntil(() -> content.getChildCount() > 0, 5000);
            ListView ports = (ListView) content.getChildAt(0);
            // Only the one attached printer may be listed.
            assertEquals(1, ports.getCount());
            ports.performItemClick(null, 0, 0);     // connect broadcast; the receiver probes the printer's type, the monitor connects it
            // Waits for both conditions, because the printer can be open while the waiting dialog
            // is still up.
            runUntil(() -> kmhelperGlobal.getPrintSync().isPrinterOpen() && DialogWaiting.dlg == null, 10000);
            assertTrue(kmhelperGlobal.getPrintSync().isPrinterOpen());
            assertEquals(null, DialogWaiting.dlg);                               // "connecting" is hidden once connected
            // The type, link kind and address of the connected device must match what attachUsb
            // announced.
            assertEquals(PrinterType.T20, kmhelperGlobal.getInstance().getDevice().getType());
            assertEquals(AddressType.USB, kmhelperGlobal.getInstance().getDevice().getAddressType());
            assertEquals("PRN0001", kmhelperGlobal.getInstance().getDevice().getAddr());

            // A 384 x 120 white page.
            Bitmap page = Bitmap.createBitmap(384, 120, Bitmap.Config.ARGB_8888);
            page.eraseColor(Color.WHITE);
            // Ink reaches the bottom row, so the height check below fails if any of the 120 rows
            // is lost.
            new Canvas(page).drawRect(20, 20, 360, 120, new Paint());   // ink down to the last row
            assertTrue(kmhelperGlobal.getPrintSync().m_printer.printSynchronous(page, kmhelperGlobal.getInstance().getPrintParam(1, 0, -1)));
            assertEquals(1, printer.pages.size());
            // The page file decodes to a bitmap whose height is compared with the 120 rows sent.
            assertEquals(120, BitmapFactory.decodeFile(printer.pages.get(0).getPath()).getHeight());
        } finally {
            kmhelperGlobal.stopServer();
            kmhelperGlobal.getPrintSync().closePrinter();
            printer.close();
        }
    }
}
