package com.brabevia.kmlib.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.TextView;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmcommon.helper.PrintResult;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;
import com.brabevia.kmlib.kmprintsdk.entity.LabelDocumentTest;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ModelLabel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import app.crypto.PrinterManager;
import app.printer.engine.PrintEngineImpl;
import standin.printer.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogPrintProgressTest {

    public static void idleUntil(java.util.function.BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An earlier class in this sandbox (e.g. the editor's preview print) may leave the app's own printer engine
     * connected, its reader on that class's socket; when that socket breaks, its "connection" broadcast (with the
     * app's PrinterDevice) reaches this test's dialog. A new process has no such engine: close it first.
     */
    @Before
    public void closeTheAppsPrinterEngine() {
        PrintEngineImpl engine = ReflectionHelpers.getField(PrinterManager.getInstance(), "printerDevice");
        if (engine != null) engine.close();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The editor's print path: pages queued in the progress dialog go out through the SPP driver. */
    void printLabelTo(String printerName, int rows) throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        PrinterStandIn printer = PrinterStandIn.pairBluetooth(printerName, new File("target/standin/" + printerName));
        kmhelperGlobal.getInstance().initEnvironmenet(act);
        assertEquals(PrintResult.IsOK, kmhelperGlobal.getPrintSync().openPrinter(printerName, PrinterStandIn.DEFAULT_ADDRESS));

        ModelLabel label = LabelDocumentTest.labelWithEveryElement();
        DialogPrintProgress dlg = DialogPrintProgress.getInstance();
        dlg.Show(act, true);
        dlg.prepareStart();
        dlg.addBitmap(label.buildBitmapFromLabel(printerName), label.buildRFIDCmdsFromLabel(printerName), 1);
        dlg.prepareComplete();
        dlg.startPrint();

        Dialog shown = ShadowDialog.getLatestDialog();
        TextView curpage = shown.findViewById(R.id.tv_curpage);
        idleUntil(() -> "打印完成".contentEquals(curpage.getText()), 30000);

        assertEquals("打印完成", curpage.getText().toString());
        assertEquals(1, printer.pages.size());
        byte[] png = java.nio.file.Files.readAllBytes(printer.pages.get(0).toPath());
        assertEquals(rows, BitmapFactory.decodeByteArray(png, 0, png.length).getHeight());
        assertEquals(0, printer.badFrames);
        shown.findViewById(R.id.btn_complete).performClick();   // the user closes the finished job
        kmhelperGlobal.getPrintSync().closePrinter();
        printer.close();
    }

    @Test
    public void t10PrinterPrintsTheLabel() throws Exception {
        printLabelTo("T10-0001", 40 * 8);
    }

    /** The T20 driver sends no blank rows below the last ink; the label's last row holds only near-white (252) pixels. */
    @Test
    public void t20PrinterPrintsTheLabelWithItsRfidFrame() throws Exception {
        printLabelTo("T20-0001", 40 * 8 - 1);
    }

    /** Cancel while the printer still prints the first page: the cancel goes out and the job stops at once. */
    @Test
    public void cancelStopsTheJob() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        PrinterStandIn printer = PrinterStandIn.pairBluetooth("T20-0005", new File("target/standin/cancel"));
        printer.holdPages = true;
        kmhelperGlobal.getInstance().initEnvironmenet(act);
        assertEquals(PrintResult.IsOK, kmhelperGlobal.getPrintSync().openPrinter("T20-0005", PrinterStandIn.DEFAULT_ADDRESS));
        ModelLabel label = LabelDocumentTest.labelWithEveryElement();
        DialogPrintProgress dlg = DialogPrintProgress.getInstance();
        dlg.Show(act, true);
        dlg.prepareStart();
        dlg.addBitmap(label.buildBitmapFromLabel("T20-0005"), null, 2);
        dlg.prepareComplete();
        dlg.startPrint();
        idleUntil(() -> printer.pages.size() == 1, 30000);

        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        idleUntil(() -> kmhelperGlobal.getPrintSync().m_printer.getPrinterConnStatus() == PrinterConnStatus.Connected, 5000);
        assertEquals(PrinterConnStatus.Connected, kmhelperGlobal.getPrintSync().m_printer.getPrinterConnStatus());
        assertEquals(1, printer.cancels);
        assertEquals(1, printer.pages.size());
        kmhelperGlobal.getPrintSync().closePrinter();
        printer.close();
    }
}
