/*
 * Drives PrinterManager against printers paired through PrinterStandIn.pairBluetooth, using the
 * same broadcasts and Connector calls the app uses. Each test builds an activity, initializes the
 * singleton manager and registers its receivers. waitFor then polls until the asynchronous
 * connect, probe and status work settles. Results are read from the printer object (settings,
 * pages, badFrames), from the manager, from the static WaitingDialog.waitingDialog, and from
 * broadcasts that test receivers catch.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.print.barcode.ConnectionType;
import app.print.barcode.PrinterProperty;
import app.print.barcode.PrinterStatus2;
import app.print.progress.WaitingDialog;
import app.printer.bitmap.Connector;
import printer.bluetooth.PrinterDevice;
import standin.printer.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class PrinterControlReceiverTest {

    /**
     * Runs at most 200 rounds, each advancing the main looper by 50 ms and sleeping 20 ms so
     * background threads can progress. It returns the final check, so a timeout ends as a failed
     * assertTrue.
     */
    private static boolean waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
        return done.getAsBoolean();
    }

    /** The connect broadcast links a paired T10 printer; status, version, settings, disconnect, reconnect and a page follow. */
    @Test
    public void connectsReadsSetsAndReconnectsAT10Printer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrinterStandIn printer = PrinterStandIn.pairBluetooth("T10-0002", new File("target/standin/t10"));
        PrinterManager pm = PrinterManager.getInstance();
        pm.initialize(activity);
        // Registers the manager's receivers so it hears the connect broadcast sent below.
        pm.registerReceivers(activity);
        pm.bindStatusView(activity, null);
        String[] version = {null};
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the VERSION property reply; other property replies on the same action
                // are ignored.
                if (intent.getIntExtra("value", -1) == PrinterProperty.VERSION.ordinal()) version[0] = intent.getStringExtra("obj");
            }
        }, new IntentFilter("com.brabevia.kmlib.kmhelper.printer.respond"), Context.RECEIVER_NOT_EXPORTED);

        PrinterManager.broadcastConnect("T10-0002", PrinterStandIn.DEFAULT_ADDRESS, ConnectionType.SPP);
        assertTrue(waitFor(pm::isConnected));
        assertTrue(waitFor(() -> "1.2".equals(version[0])));
        assertTrue(waitFor(() -> pm.getPrinterStatus().getCategory() == PrinterStatus2.P_IsReady));

        // The density goes over the live connection, and the printer records it in settings[0]
        // asynchronously, hence the wait.
        PrinterManager.getPrinter().connection.setDensity(9);
        assertTrue(waitFor(() -> printer.settings[0] == 9));

        PrinterDevice device = PrinterManager.getPrinter().getDevice();
        PrinterManager.getPrinter().close();
        // close() must mark the manager disconnected at once, without polling.
        assertFalse(pm.isConnected());
        // Reconnects with the saved device through Connector instead of the broadcast path.
        assertTrue(Connector.Companion.getInstance().connect(device));
        assertTrue(waitFor(pm::isConnected));
        Bitmap page = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.BLACK);
        // An all-black page must arrive as exactly one page with no frame the printer rejected.
        assertTrue(PrinterManager.getPrinter().connection.printBitmap(page, new Bundle()));
        assertEquals(1, printer.pages.size());
        assertEquals(0, printer.badFrames);
    }

    /** A printer asked for by an address pattern with a star is found among the paired printers and its connect is broadcast. */
    @Test
    public void aStarAddressPatternFindsThePairedPrinter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrinterStandIn.pairBluetooth("T10-0003", new File("target/standin/t10star"));
        PrinterManager pm = PrinterManager.getInstance();
        pm.initialize(activity);
        pm.registerReceivers(activity);
        String[] asked = {null};
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                asked[0] = intent.getStringExtra("address");
            }
        }, new IntentFilter("com.brabevia.kmeditor.BLUEPRINTER_CONNECT"), Context.RECEIVER_NOT_EXPORTED);

        // The address carries a star in its last byte, and the broadcast caught below must carry
        // the full paired address instead of the pattern.
        assertTrue(Connector.Companion.getInstance().map(ConnectionType.SPP, "00:11:22:33:44:*"));
        assertTrue(waitFor(() -> PrinterStandIn.DEFAULT_ADDRESS.equals(asked[0])));
        // A null waitingDialog means the connecting dialog has closed after the link came up.
        assertTrue(waitFor(() -> pm.isConnected() && WaitingDialog.waitingDialog == null));
        PrinterManager.getPrinter().close();
    }

    /** The connect broadcast for a printer whose model is still unknown probes it, then links it. */
    @Test
    public void aProbedPrinterIsConnectedAfterTheProbe() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrinterStandIn.pairBluetooth("T20-0004", new File("target/standin/t20probe"));
        PrinterManager pm = PrinterManager.getInstance();
        pm.initialize(activity);
        pm.registerReceivers(activity);

        PrinterManager.broadcastConnect("T20-0004", PrinterStandIn.DEFAULT_ADDRESS, ConnectionType.SPP);
        // A model that is still unknown first opens the waiting dialog while the probe runs.
        assertTrue(waitFor(() -> WaitingDialog.waitingDialog != null));
        assertTrue(waitFor(() -> pm.isConnected() && WaitingDialog.waitingDialog == null));  // "connecting" closes once connected
        // Closes the link this test opened.
        PrinterManager.getPrinter().close();
    }
}
