/*
 * Exercises the UHF BLE reader test screen: the reader is connected through the device picker,
 * then single, looped and timed inventories and the LED command run against the tags given to
 * bench. Connect, disconnect and reconnect use the same connect button, and pickReader is shared
 * by any test that needs a connected reader.
 */
package com.brabevia.kmeditor.rfid.UHFble;

import static com.brabevia.kmeditor.rfid.RfidBench.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.rscja.team.qcom.deviceapi.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UHFbleTestActivityTest {
    /**
     * A tag code used both as the second tag seen by the reads and as the tag the light button is
     * expected to target.
     */
    static final String LED = "00000000000000000000000C";

    static String text(android.app.Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** The connect button opens the device picker; the reader found by the scan is connected. */
    static UHFbleDeviceSelectActivity pickReader(UHFbleTestActivity bench) {
        bench.findViewById(R.id.btn_connect).performClick();
        Intent toPicker = shadowOf(bench).getNextStartedActivityForResult().intent;
        UHFbleDeviceSelectActivity picker = Robolectric.buildActivity(UHFbleDeviceSelectActivity.class, toPicker).setup().get();
        ListView devices = picker.findViewById(R.id.list_devices);
        // The first listed device must have the address a.ADDRESS before it is clicked.
        assertEquals(a.ADDRESS, ((TextView) devices.getAdapter().getView(0, null, devices).findViewById(R.id.address)).getText());
        shadowOf(devices).performItemClick(0);
        // Feeds the picker's own result code and intent back to the test screen, as the system
        // would after the picker finishes.
        shadowOf(bench).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return picker;
    }

    @Test
    public void readsTagsSinglyInALoopAndTimedAndLightsOne() throws Exception {
        // bench gets two lines: the E1 tag, and the LED tag with a value of -40.00.
        bench(E1 + "\n" + LED + ",-40.00\n");
        UHFbleTestActivity bench = Robolectric.buildActivity(UHFbleTestActivity.class).setup().get();
        pickReader(bench);
        assertTrue(text(bench, R.id.tvAddress).endsWith("(" + a.ADDRESS + ")\nconnected"));
        // Once connected, the connect button reads 断开 and toggles to disconnect.
        assertEquals("断开", text(bench, R.id.btn_connect));

        bench.findViewById(R.id.btInventory).performClick();
        // A single inventory finds only one tag, so the count is 1.
        idleUntil(() -> text(bench, R.id.tv_count).equals("1"));
        assertEquals(1, ((ListView) bench.findViewById(R.id.LvTags)).getAdapter().getCount());

        bench.findViewById(R.id.InventoryLoop).performClick();
        // The clear button stays disabled while the loop runs; the loop sees both tags, so the
        // count reaches 2.
        idleUntil(() -> text(bench, R.id.tv_count).equals("2") && !bench.findViewById(R.id.btClear).isEnabled());
        bench.findViewById(R.id.btStop).performClick();
        idleUntil(() -> bench.findViewById(R.id.btClear).isEnabled());
        // The total counts every read, not distinct tags, so a single read plus a loop that has
        // seen two tags gives at least 3.
        assertTrue(Integer.parseInt(text(bench, R.id.tv_total)) >= 3);

        bench.findViewById(R.id.btnLight).performClick();
        assertEquals(LED, a.lit.get(0));

        // timed: the battery level goes to the log file at once
        bench.findViewById(R.id.btInventoryPerMinute).performClick();
        File dir = new File(Environment.getExternalStorageDirectory(), "BluetoothReader");
        // The timed inventory writes its log under BluetoothReader in external storage; the test
        // waits for the first file to appear there.
        idleUntil(() -> dir.list() != null && dir.list().length > 0);
        assertTrue(new String(Files.readAllBytes(dir.listFiles()[0].toPath()), "UTF-8").contains("电量：100%"));
        bench.findViewById(R.id.btStop).performClick();

        // disconnect; the picker then offers the reader used last
        bench.findViewById(R.id.btn_connect).performClick();
        // After disconnecting, the button goes back to 联接.
        idleUntil(() -> text(bench, R.id.btn_connect).equals("联接"));
        bench.findViewById(R.id.btn_connect).performClick();
        UHFbleDeviceSelectActivity again = Robolectric.buildActivity(UHFbleDeviceSelectActivity.class,
                shadowOf(bench).getNextStartedActivityForResult().intent).setup().get();
        // The picker's history line ends with the address of the reader used last.
        assertTrue(text(again, R.id.tv_history).endsWith("/" + a.ADDRESS));
    }
}
