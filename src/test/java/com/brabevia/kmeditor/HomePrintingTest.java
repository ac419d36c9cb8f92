package com.brabevia.kmeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brabevia.kmeditor.appchain.FromHome;
import com.brabevia.kmeditor.db.ModelDatabase;
import com.brabevia.kmeditor.report.SyncService;
import com.brabevia.kmeditor.ui.KMEditorPrintPreviewActivity;
import com.brabevia.kmeditor.ui.LabelEditActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.crypto.PrinterManager;
import app.print.barcode.ConnectionType;
import app.print.progress.PrintProgressDialog;
import app.util.PrefsHelper;
import printer.bluetooth.BleService;
import standin.printer.PrinterStandIn;
import standin.server.ServerStandIn;

/**
 * Printing from the home screen as a user does it: the launcher, the printer bar, the printer dialog, the print button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomePrintingTest {
    private final File dir = new File("target/print-home-test").getAbsoluteFile();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PrinterStandIn printer;
    private Dialog settings;

    @Before
    public void freshInstall() throws Exception {
        deleteTree(dir);
        AppConfig.initRootDir(android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
        PrefsHelper.getInstance().enteredit().clear();
        PrefsHelper.getInstance().commit();
        ServerStandIn.start(ServerStandIn.PORT, new File(dir, "server"), new File(dir, "content"));
        printer = PrinterStandIn.pairBluetooth("T10-0001", new File(dir, "printer"));
        FromHome.phone();
    }

    @After
    public void close() throws Exception {
        if (PrintProgressDialog.getInstance().isRunning()) PrintProgressDialog.getInstance().stopPrint();
        idle();
        if (controller != null) controller.pause().stop().destroy();           // the monitor ends with it
        if (settings != null && settings.isShowing()) settings.cancel();    // closed as a user does, by a tap beside it
        idle();
        if (PrinterManager.getInstance().isConnected()) PrinterManager.getPrinter().close();   // as the dialog's close button
        // the next fresh install has no printer chosen, as the app's start selects when none is saved (it keeps it in a static)
        PrinterManager.getPrinter().selectDevice("", "", ConnectionType.SPP);
        SyncService.stopService();
        printer.close();
        ServerStandIn.stop();
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children) deleteTree(c);
        f.delete();
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the printer and the job's threads work for up to seconds, until done says so; returns done. */
    private static boolean await(double seconds, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            idle();
        }
        return done.getAsBoolean();
    }

    /** Taps a view, two seconds after the previous tap (the app ignores quick repeats). */
    private static void tap(View root, int id) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        root.findViewById(id).performClick();
        idle();
    }

    /** Opens the printer dialog from the printer bar and picks the first printer of its SPP or BLE list. */
    private Dialog pickPrinter(boolean ble) throws InterruptedException {
        tap(activity.getWindow().getDecorView(), R.id.rr_connect);
        settings = ShadowDialog.getLatestDialog();
        if (ble) tap(settings.getWindow().getDecorView(), R.id.img_ble);
        RecyclerView printers = settings.findViewById(R.id.pr_recycleview);
        await(10, () -> printers.getAdapter().getItemCount() > 0);
        printers.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        printers.layout(0, 0, 800, 600);
        printers.getChildAt(0).performClick();
        idle();                                  // the link of an earlier printer is closed
        PrinterManager pm = PrinterManager.getInstance();
        assertTrue(await(20, () -> pm.isConnected() && pm.getPrinterInfo().startsWith(ble ? "T20-BLE" : "T10-0001")));
        return settings;
    }

    /** Picks item of the list that a setting button of the printer dialog opens. */
    private static void choose(Dialog settings, int button, int item) {
        tap(settings.getWindow().getDecorView(), button);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        idle();
    }

    @Test
    public void eachPrinterSettingReachesThePrinterAsThatSetting() throws Exception {
        launch();
        Dialog settings = pickPrinter(false);
        choose(settings, R.id.btn_printdensity, 4);
        choose(settings, R.id.btn_printspeed, 3);
        choose(settings, R.id.btn_printquality, 2);
        choose(settings, R.id.btn_gaptype, 2);
        // density, speed, quality, gap type: each list position less one
        assertTrue(await(5, () -> printer.settings[3] >= 0));
        assertEquals("[3, 2, 1, 1]", java.util.Arrays.toString(printer.settings));
    }

    @Test
    public void aPausedJobHoldsUntilResumedOrCancelledAndEachPagePrintsOnce() throws Exception {
        launch();
        pickPrinter(false);
        View home = activity.getWindow().getDecorView();
        for (int i = 1; i < 8; i++) tap(home, R.id.iv_number_plus);
        printer.holdPages = true;                // a printer that takes its time over each page
        tap(home, R.id.rr_printing);
        PrintProgressDialog job = PrintProgressDialog.getInstance();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(await(20, () -> printer.pages.size() == 1));
        tap(progress.getWindow().getDecorView(), R.id.btn_pause);
        printer.holdPages = false;               // the page being printed when the user paused comes out once
        assertFalse(await(4, () -> printer.pages.size() > 1));
        assertTrue(job.isRunning());
        tap(progress.getWindow().getDecorView(), R.id.btn_resume);
        assertTrue(await(40, () -> !progress.isShowing()));     // the job has ended and closed its dialog
        assertEquals(8, printer.pages.size());

        // a pause tapped before the job's print thread starts holds too; cancel ends the job
        home.findViewById(R.id.rr_printing).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pause).performClick();
        assertFalse(await(4, () -> printer.pages.size() > 8));
        assertTrue(job.isRunning());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertFalse(job.isRunning());
        assertFalse(await(2, () -> printer.pages.size() > 8));
    }

    @Test
    public void theMonitorConnectsTheScannedPrinterAfterTheHomeScreenWasReopened() throws Exception {
        launch();
        controller.pause().stop().destroy();
        launch();
        if (PrinterManager.getInstance().isConnected()) PrinterManager.getPrinter().close();   // a link left by an earlier test
        tap(activity.getWindow().getDecorView(), R.id.iv_scan);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(scan, android.app.Activity.RESULT_OK, new Intent().putExtra("result", "T10-0001"));
        PrinterManager pm = PrinterManager.getInstance();
        assertTrue(await(20, () -> pm.isConnected() && pm.getPrinterInfo().startsWith("T10-0001")));
    }

    @Test
    public void aNewNeverSavedLabelPrintsAndKeepsItsPrintRecord() throws Exception {
        launch();
        pickPrinter(false);
        tap(activity.getWindow().getDecorView(), R.id.iv_newer);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_confirm).performClick();
        LabelEditActivity editor = Robolectric.buildActivity(LabelEditActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        idle();
        tap(editor.getWindow().getDecorView(), R.id.iv_printer);
        KMEditorPrintPreviewActivity preview = Robolectric.buildActivity(KMEditorPrintPreviewActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        idle();
        tap(preview.getWindow().getDecorView(), R.id.iv_printer);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(await(20, () -> !progress.isShowing()));     // the job has ended and closed its dialog
        assertEquals(1, printer.pages.size());
        android.database.Cursor record = ModelDatabase.getDatabase().rawQuery(
                "select modelid from tblprinthis where modelid=?", new String[]{editor.editorView.label.labelId});
        assertTrue(record.moveToFirst());
        record.close();
    }

    @Test
    public void theDialogListsABlePrinterAndConnectsItThroughBleService() throws Exception {
        PrinterStandIn ble = PrinterStandIn.pairBle("T20-BLE", new File(dir, "ble"));
        Application app = RuntimeEnvironment.getApplication();
        BleService service = Robolectric.setupService(BleService.class);      // the system binds the app's own service
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.onBind(null));
        launch();
        pickPrinter(true);
        assertEquals(ConnectionType.BLE, PrinterManager.getInstance().getPrinterStatus().getConnectionType());
        assertTrue(BleService.bluetoothGatt != null);
        ble.close();
    }
}
