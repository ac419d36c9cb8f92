/*
 * Sends ACTION_ACL_DISCONNECTED intents straight to ReceiverBluetooth.onReceive and checks how the
 * printer session reacts. A disconnect from another device leaves the PrinterInstance singleton in
 * place, while one from the printer's own address frees it. Both tests set up the printer through
 * ThreadAutoMonitorPrinterTest.lastSessionPrinter. The second also measures how much CPU the
 * static receive thread of PrinterInstance uses after the instance is freed.
 */
package com.brabevia.kmlib.kmhelper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.brabevia.kmlib.kmprintSync.PrinterInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import standin.printer.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReceiverBluetoothTest {

    /** Another paired device, such as a headset, drops its link; the printer stays connected. */
    @Test
    public void otherDeviceDisconnectKeepsThePrinter() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        PrinterStandIn printer = ThreadAutoMonitorPrinterTest.lastSessionPrinter(act, "T20-0008", "target/standin/acl");
        // The instance is built for the global device and reports through the callback of
        // KMBroadcastReceiver.
        PrinterInstance instance = PrinterInstance.getBluetoothInstance(kmhelperGlobal.getInstance().getDevice(), null,
                KMBroadcastReceiver.mKMPrinterCallback);
        try {
            assertTrue(instance.openConnection());
            // This address differs from DEFAULT_ADDRESS, so the receiver has to tell the two
            // devices apart by address.
            BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
            new ReceiverBluetooth(null).onReceive(act,
                    new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
            assertNotNull(PrinterInstance.getInstance());
        } finally {
            // Closing the connection, freeing the singleton and closing the printer here keep a
            // failed assertion from leaving the session open.
            instance.closeConnection();
            PrinterInstance.freeInstance();
            printer.close();
        }
    }

    /** The printer's own link drops: its instance is closed and freed, and the receive thread then waits instead of spinning. */
    @Test
    public void printerDisconnectLeavesTheReceiveThreadIdle() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        PrinterStandIn printer = ThreadAutoMonitorPrinterTest.lastSessionPrinter(act, "T20-0009", "target/standin/acl-own");
        assertTrue(PrinterInstance.getBluetoothInstance(kmhelperGlobal.getInstance().getDevice(), null,
                KMBroadcastReceiver.mKMPrinterCallback).openConnection());
        BluetoothDevice own = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PrinterStandIn.DEFAULT_ADDRESS);
        new ReceiverBluetooth(null).onReceive(act,
                new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, own));
        // A freed instance shows up as getInstance returning null.
        assertNull(PrinterInstance.getInstance());

        // The thread is read by reflection from the static field thread, because the instance that
        // used it has been freed.
        Thread receiver = ReflectionHelpers.getStaticField(PrinterInstance.class, "thread");
        ThreadMXBean cpu = ManagementFactory.getThreadMXBean();
        Thread.sleep(2500);                             // the read under way ends at its 2 s timeout
        // CPU time is sampled across one second. Under 200 ms means the thread blocks while it
        // waits, rather than looping.
        long start = cpu.getThreadCpuTime(receiver.threadId());
        Thread.sleep(1000);
        long usedMs = (cpu.getThreadCpuTime(receiver.threadId()) - start) / 1000000;
        assertTrue("receive thread's CPU time in one second: " + usedMs + " ms", usedMs < 200);
        printer.close();
    }
}
