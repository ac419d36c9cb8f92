/*
 * Prints through the PrintProgressDialog singleton to a paired T20 printer, then waits until the
 * printer has received the expected page count and the dialog stops running. Each page comes from
 * page(i), whose height grows with the index so the pages differ.
 */
package app.print.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.crypto.PrinterManager;
import app.print.barcode.PrinterStatus;
import app.printer.tspl.PrintBitmap;
import standin.printer.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintProgressDialogTest {

    /**
     * Allows up to 300 rounds of 50 ms main-looper time plus a 20 ms sleep, giving the job more
     * time.
     */
    private static boolean waitFor(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
        return done.getAsBoolean();
    }

    private static PrintBitmap page(int i) {
        PrintBitmap pb = new PrintBitmap();
        // Index 0 gives 160 by 80 and index 1 gives 160 by 88.
        pb.bitmap = Bitmap.createBitmap(160, 80 + 8 * i, Bitmap.Config.ARGB_8888);
        new Canvas(pb.bitmap).drawColor(Color.BLACK);
        return pb;
    }

    /** Pages and copies print through the dialog (pause, resume and cancel: HomePrintingTest). */
    @Test
    public void printsPagesAndCopies() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrinterStandIn printer = PrinterStandIn.pairBluetooth("T20-0003", new File("target/standin/progress"));
        PrinterManager pm = PrinterManager.getInstance();
        pm.initialize(activity);
        pm.bindStatusView(activity, null);
        // Connects directly by name and address, with no broadcast receivers registered.
        assertEquals(PrinterStatus.IsOK, PrinterManager.getPrinter().connect("T20-0003", PrinterStandIn.DEFAULT_ADDRESS));
        PrintProgressDialog dlg = PrintProgressDialog.getInstance();

        PrintProgressDialog.show(activity, true);
        // The two counts of 2 multiply to the 4 pages awaited below.
        dlg.startPrint(false, 0, 2, 2, PrintProgressDialogTest::page);
        // isRunning false shows the job finished, not just that four pages arrived.
        assertTrue(waitFor(() -> printer.pages.size() == 4 && !dlg.isRunning()));
    }
}
