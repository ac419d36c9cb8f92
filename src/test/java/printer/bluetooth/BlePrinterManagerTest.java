/*
 * Robolectric tests of the BLE printer path through shared singletons. The first test sends a
 * connect broadcast through PrinterManager, waits until the printer model is known and the link is
 * ready, then prints one page over GATT. The second calls BlePrinterManager's private receiver
 * directly with a disconnect from an unrelated device and reads isWritable afterwards. Because
 * both managers come from getInstance, each test clears a link an earlier test may have left, or
 * resets the fields it set. Work on other threads is awaited with waitFor, which keeps advancing
 * the main looper so posted callbacks can run.
 */
package printer.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import app.crypto.PrinterManager;
import app.print.barcode.ConnectionType;
import app.print.barcode.PrinterModel;
import app.print.barcode.PrinterStatus2;
import standin.printer.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class BlePrinterManagerTest {

    /**
     * Polls at most 300 times, and the whole wait is about 6 s of real sleep (300 × 20 ms) plus 15
     * s of looper time (300 × 50 ms). Each round runs due main-looper tasks and then sleeps so
     * pool threads can progress. The final check means a condition that turns true during the last
     * round still passes.
     */
    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    /** A BLE printer's connect broadcast binds BleService and links GATT; the status answer and a page travel over it. */
    @Test
    public void connectsAndPrintsOverGatt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrinterStandIn printer = PrinterStandIn.pairBle("T20-BLE", new File("target/standin/ble"));
        Application app = RuntimeEnvironment.getApplication();
        BleService service = Robolectric.setupService(BleService.class);      // the system binds the app's own service
        // Registers this instance's binder so that when the app binds to BleService it connects to
        // this service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.onBind(null));
        PrinterManager pm = PrinterManager.getInstance();
        pm.initialize(activity);
        pm.registerReceivers(activity);
        pm.bindStatusView(activity, null);
        if (pm.isConnected()) PrinterManager.getPrinter().close();     // a link left by an earlier test
        // Clearing the model means the wait below succeeds only after the probe really sets T20,
        // not because of a value left by an earlier run.
        pm.getPrinterStatus().setModel(PrinterModel.NOPRINTER);

        PrinterManager.broadcastConnect("T20-BLE", PrinterStandIn.BLE_ADDRESS, ConnectionType.BLE);
        // the receiver probes the model over GATT (a status answer means T20); the monitor then reconnects
        assertTrue(waitFor(() -> pm.getPrinterStatus().getModel() == PrinterModel.T20));
        // Reconnect runs on a pool thread so the test thread stays free to drive the main looper
        // through waitFor.
        CompletableFuture.runAsync(() -> PrinterManager.getPrinter().reconnect());
        assertTrue(waitFor(pm::isConnected));
        assertTrue(waitFor(() -> pm.getPrinterStatus().getCategory() == PrinterStatus2.P_IsReady));
        assertEquals(BlePrinterManager.mtuSize, BlePrinterManager.chunkSize);   // the MTU asked after discovery

        Bitmap page = Bitmap.createBitmap(96, 40, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.BLACK);
        // Printing also runs off the test thread. The test polls isDone and only then calls get(),
        // so get() does not block the looper that the print may need.
        CompletableFuture<Boolean> printed = CompletableFuture.supplyAsync(
                () -> PrinterManager.getPrinter().connection.printBitmap(page, new Bundle()));
        assertTrue(waitFor(printed::isDone));
        assertTrue(printed.get());
        // The printer object recorded exactly one page, so the bitmap was sent once.
        assertEquals(1, printer.pages.size());
        PrinterManager.getPrinter().close();
    }

    /** A headset's link going down leaves the connected printer's write channel in place. */
    @Test
    public void anotherDeviceDisconnectingKeepsThePrinterWritable() {
        BlePrinterManager mgr = BlePrinterManager.getInstance();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Builds the connected state by hand, with a device at the printer's address and a write
        // characteristic, without opening any GATT link.
        mgr.device = adapter.getRemoteDevice(PrinterStandIn.BLE_ADDRESS);
        mgr.gattStore.writeCharacteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        // The receiver is private, so it is read by reflection and called directly; its work then
        // runs synchronously on the test thread.
        BroadcastReceiver receiver = ReflectionHelpers.getField(mgr, "gattReceiver");
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:77")));
        boolean writable = mgr.isWritable();
        // The singleton's fields are reset before the assert, so a failing test still leaves no
        // device or characteristic behind for other tests.
        mgr.gattStore.writeCharacteristic = null;
        mgr.device = null;
        assertTrue(writable);
    }
}
