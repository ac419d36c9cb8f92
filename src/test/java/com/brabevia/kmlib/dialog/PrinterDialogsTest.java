/*
 * Drives the printer dialogs under Robolectric: the connect-mode pickers, the printer centre
 * (DialogPrinterSetting), the choice list, text entry and number entry. Assertions read the shared
 * kmhelperGlobal device, the print session and the settings saved in KMini. Printers come from
 * PrinterStandIn objects paired over BLE or SPP, each writing under its own target/standin
 * directory. Tests that pair a printer close it in a finally block. The tap helper and runUntil
 * let a step click a view in the newest dialog, then pump the main looper until an asynchronous
 * scan, probe or connection shows up.
 */
package com.brabevia.kmlib.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.brabevia.kmlib.R;
import com.brabevia.kmeditor.dialog.DialogConnectMode;
import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.printer.PrinterStandIn;

import static com.brabevia.kmeditor.device.usb.DialogUsbSelectTest.runUntil;

@RunWith(RobolectricTestRunner.class)
public class PrinterDialogsTest {

    /**
     * Clicks the view with this id in the newest dialog, then returns whatever dialog is newest
     * after the click. A following findViewById therefore searches the dialog that the click
     * opened, if it opened one.
     */
    private static Dialog tap(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** The BLE and SPP pickers hand the chosen printer to the connect broadcast; the printer centre lists, sets and connects it. */
    @Test
    public void pickersAndPrinterCentreChooseSetAndConnect() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        PrinterStandIn ble = PrinterStandIn.pairBle("T20-BLE", new File("target/standin/pick-ble"));
        PrinterStandIn spp = PrinterStandIn.pairBluetooth("T20-0003", new File("target/standin/pick-spp"));
        kmhelperGlobal.getInstance().initEnvironmenet(act);
        // Only this test starts the server, and its finally block stops it again.
        kmhelperGlobal.getInstance().initServer(act);
        // The global device is fetched once, and every later check reads this same object as the
        // pickers write into it.
        PrinterDevice device = kmhelperGlobal.getInstance().getDevice();
        try {
            DialogConnectMode.show(act);
            // Choosing BLE opens a scan dialog whose list fills asynchronously, so the test waits
            // for at least one entry before it clicks the first.
            ListView found = tap(com.brabevia.kmeditor.R.id.dialog_choose_type_blebluetooth).findViewById(R.id.listview);
            runUntil(() -> found.getCount() > 0, 5000);
            found.performItemClick(null, 0, 0);
            // The picker passes its choice on through the connect broadcast, so the address type
            // changes only after the looper has run.
            runUntil(() -> device.getAddressType() == AddressType.BLE, 5000);
            assertEquals(PrinterStandIn.BLE_ADDRESS, device.getAddr());

            DialogConnectMode.show(act);
            // On the SPP page, the bonded devices sit in a ListView that is the first child of
            // bluetoothselectcontent.
            ViewGroup content = tap(com.brabevia.kmeditor.R.id.dialog_choose_type_sppbluetooth).findViewById(R.id.bluetoothselectcontent);
            ((ListView) content.getChildAt(0)).performItemClick(null, 0, 0);   // the bonded T20-0003; its type is probed
            // Waits, for up to 10 s, for both the name and the probed type T20 to arrive on the
            // shared device.
            runUntil(() -> "T20-0003".equals(device.getName()) && device.getType() == PrinterType.T20, 10000);
            assertEquals(AddressType.SPP, device.getAddressType());
            assertTrue(DialogWaiting.dlg != null && DialogWaiting.dlg.isShowing());                          // "connecting" until a connection is up

            DialogPrinterSetting.show(act);
            Dialog centre = ShadowDialog.getLatestDialog();
            ListView printers = centre.findViewById(R.id.pr_list);
            // The centre lists the printer just chosen in the SPP picker as its first entry.
            assertEquals("T20-0003", ((BeanPrinter) printers.getItemAtPosition(0)).name);
            centre.findViewById(R.id.btn_printdensity).performClick();
            // Item index 6 of the density list gives density 5, as the assertion shows, so list
            // positions are not the density values themselves.
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(6);
            assertEquals(5, kmhelperGlobal.getInstance().getDensity());
            // The switch opens the printer asynchronously. DialogWaiting.dlg goes back to null
            // only once the connection is up, so the wait checks both conditions.
            centre.findViewById(R.id.switch_open).performClick();
            runUntil(() -> kmhelperGlobal.getPrintSync().isPrinterOpen() && DialogWaiting.dlg == null, 10000);
            assertTrue(kmhelperGlobal.getPrintSync().isPrinterOpen());
            assertEquals(null, DialogWaiting.dlg);                               // hidden once connected
            // Density and printer name reach KMini only when the centre is closed through its
            // title icon, which is why both reads come after this click.
            centre.findViewById(R.id.title_mainicon).performClick();            // closing saves the settings
            assertEquals(5, KMini.getInstance().getInt("PrintDensity", -1));
            assertEquals("T20-0003", KMini.getInstance().getString("PREVPrinterName", ""));
        } finally {
            // Stopping the server, closing the print session and closing both paired printers here
            // means a failed assertion still leaves no connection open.
            kmhelperGlobal.stopServer();
            kmhelperGlobal.getPrintSync().closePrinter();
            spp.close();
            ble.close();
        }
    }

    /** The printer centre, opened on an activity whose printer is the SPP printer of this name at the stand-in's address. */
    private static Dialog printerCentre(String name) {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        kmhelperGlobal.getInstance().initEnvironmenet(act);
        // The centre takes its printer from the global device, so the device is assigned before
        // show is called.
        kmhelperGlobal.getInstance().getDevice().assign(new PrinterDevice(name, PrinterStandIn.DEFAULT_ADDRESS, AddressType.SPP));
        DialogPrinterSetting.show(act);
        return ShadowDialog.getLatestDialog();
    }

    /** The printer centre's BLE page stores the chosen printer as a BLE printer. */
    @Test
    public void printerCentreChoosesABlePrinter() throws Exception {
        // The BLE printer is paired before the centre opens so that the centre's scan can find it.
        PrinterStandIn ble = PrinterStandIn.pairBle("T20-BLE", new File("target/standin/centre-ble"));
        try {
            Dialog centre = printerCentre("T20-0003");
            PrinterDevice device = kmhelperGlobal.getInstance().getDevice();
            // img_ble switches the centre to its BLE page, which scans and fills pr_list
            // asynchronously.
            centre.findViewById(R.id.img_ble).performClick();
            ListView printers = centre.findViewById(R.id.pr_list);
            runUntil(() -> printers.getCount() > 0, 5000);
            printers.performItemClick(null, 0, 0);
            runUntil(() -> device.getAddressType() == AddressType.BLE, 5000);
            assertEquals(AddressType.BLE, device.getAddressType());
            assertEquals(PrinterStandIn.BLE_ADDRESS, device.getAddr());
            centre.findViewById(R.id.title_mainicon).performClick();
        } finally {
            ble.close();
        }
    }

    /** The printer centre's switch opens the printer, closes it and opens it again. */
    @Test
    public void printerCentreSwitchReopensAClosedPrinter() throws Exception {
        PrinterStandIn spp = PrinterStandIn.pairBluetooth("T20-0004", new File("target/standin/centre-spp"));
        try {
            Dialog centre = printerCentre("T20-0004");
            // The first click opens the printer asynchronously, hence the wait. The second closes
            // it synchronously, as the immediate assertFalse shows. The third must open it again
            // from the closed state.
            centre.findViewById(R.id.switch_open).performClick();
            runUntil(() -> kmhelperGlobal.getPrintSync().isPrinterOpen(), 10000);
            centre.findViewById(R.id.switch_open).performClick();
            assertFalse(kmhelperGlobal.getPrintSync().isPrinterOpen());
            centre.findViewById(R.id.switch_open).performClick();
            runUntil(() -> kmhelperGlobal.getPrintSync().isPrinterOpen(), 10000);
            assertTrue(kmhelperGlobal.getPrintSync().isPrinterOpen());
            centre.findViewById(R.id.title_mainicon).performClick();
        } finally {
            kmhelperGlobal.getPrintSync().closePrinter();
            spp.close();
        }
    }

    /** The choice list hands the value of the tapped item to its handler; text entry hands back the typed text. */
    @Test
    public void choiceAndTextEntryReturnTheAnswer() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous handler store its result, because a captured
        // local variable must be effectively final.
        int[] chosen = {0};
        // Labels and values are parallel arrays. The current value 30 is the third value, so
        // position 2 starts out checked.
        DialogSelect.Async(act, "对齐", new String[]{"左", "中", "右"}, new int[]{10, 20, 30}, 30, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                chosen[0] = msg.arg1;
            }
        });
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, list.getListView().getCheckedItemPosition());     // the current value is checked
        // Clicking position 1 delivers the value at that same index, 20, in msg.arg1, rather than
        // the position itself.
        shadowOf(list).clickOnItem(1);
        // The handler's message is posted to the main looper, so the looper must be idled before
        // chosen is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20, chosen[0]);

        String[] typed = {null};
        // The callback returns true, and the isShowing check below shows that this lets the dialog
        // close after saving.
        DialogEditText edit = new DialogEditText(act, "字段名", "旧值", v -> {
            typed[0] = v;
            return true;
        });
        edit.show();
        ((EditText) edit.findViewById(R.id.text_content)).setText("新值");
        edit.findViewById(R.id.btn_save).performClick();
        assertEquals("新值", typed[0]);
        assertFalse(edit.isShowing());
    }

    /** A number typed past the limit of the number dialog shows the limit once the field is left, also when the value is there already. */
    @Test
    public void numberEntryShowsTheLimitForANumberPastIt() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        DialogEditNum num = new DialogEditNum(act, "份数", 1000, v -> true);
        num.show();
        // The number picker's first child is taken to be its text field.
        EditText field = (EditText) ((ViewGroup) num.findViewById(R.id.numberpicker)).getChildAt(0);
        // The limit is applied when the field loses focus, so focus is requested before typing and
        // cleared afterwards. 2000 is past the limit of 1000, so the field ends up showing 1000.
        field.requestFocus();
        field.setText("2000");
        field.clearFocus();
        assertEquals("1000", field.getText().toString());
    }
}
