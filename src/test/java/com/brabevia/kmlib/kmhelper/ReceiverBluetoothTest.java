package com.brabevia.kmlib.kmhelper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmprintSync.PrinterInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.printer.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReceiverBluetoothTest {

    /** Another paired device, such as a headset, drops its link; the printer stays connected. */
    @Test
    public void otherDeviceDisconnectKeepsThePrinter() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        PrinterStandIn printer = PrinterStandIn.pairBluetooth("T20-0008", new File("target/standin/acl"));
        KMini.getInstance().putStr("PREVPrinterName", "T20-0008").putStr("PREVPrinterMac", PrinterStandIn.DEFAULT_ADDRESS)
                .putEnum("PREVAddressType", AddressType.SPP).commit();
        kmhelperGlobal.getInstance().initEnvironmenet(act);
        PrinterInstance instance = PrinterInstance.getBluetoothInstance(kmhelperGlobal.getInstance().getDevice(), null,
                KMBroadcastReceiver.mKMPrinterCallback);
        try {
            assertTrue(instance.openConnection());
            BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
            new ReceiverBluetooth(null).onReceive(act,
                    new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
            assertNotNull(PrinterInstance.getInstance());
        } finally {
            instance.closeConnection();
            PrinterInstance.freeInstance();
            printer.close();
        }
    }
}
