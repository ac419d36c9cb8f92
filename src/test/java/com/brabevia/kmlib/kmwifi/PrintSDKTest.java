/*
 * Exercises printing over Wi-Fi to a PrinterStandIn printer listening on a local TCP port, along
 * four paths. They are: the Wi-Fi dialog followed by PrintSDK drawing, PrintSDK opened directly
 * with initPrinter, a T10Protocol reporting its connection to a MyUIHandler, and a PrinterInstance
 * sending a bitmap as a T20 page. The printer keeps each page it receives as an image file, and
 * height decodes that file so page length can be checked against label length at 8 dots per mm.
 * Each test closes its connection and the printer at the end.
 */
package com.brabevia.kmlib.kmwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.dialog.DialogWifi;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;
import com.brabevia.kmlib.kmwifi.handler.MyUIHandler;
import com.brabevia.kmlib.kmwifi.iprint.IProtocol;
import com.brabevia.kmlib.kmwifi.protocol.T10Protocol;
import com.brabevia.kmlib.kmprintSync.PrinterInstance;
import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.printer.PrinterStandIn;

import static com.brabevia.kmlib.dialog.DialogPrintProgressTest.idleUntil;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintSDKTest {

    /**
     * Decodes the whole page image only to read its row count. If decodeFile cannot read the file
     * it returns null, and the getHeight call then throws.
     */
    static int height(File png) {
        return BitmapFactory.decodeFile(png.getPath()).getHeight();
    }

    /** The Wi-Fi dialog connects the T10 protocol to the printer's TCP port; a 30 mm label prints with its density. */
    @Test
    public void wifiDialogConnectsAndThePageKeepsItsHeight() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // The environment must exist before the dialog, since the connection is read back
        // afterwards from kmhelperGlobal's device.
        kmhelperGlobal.getInstance().initEnvironmenet(act);
        // Port 0 is passed here and the actual port is read back with port(), and that port is
        // what the dialog's port field receives.
        PrinterStandIn printer = PrinterStandIn.listenWifi(0, "T10-WIFI", new File("target/standin/wifi"));

        DialogWifi.show(act);
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.dialog_wifi_ip)).setText("127.0.0.1");
        ((EditText) dlg.findViewById(R.id.dialog_wifi_port)).setText(String.valueOf(printer.port()));
        dlg.findViewById(R.id.dialog_wifi_connect).performClick();
        // The click only starts connecting. idleUntil is given 10000 ms to see the device reach
        // Connected, and the assert after it fails otherwise.
        idleUntil(() -> kmhelperGlobal.getInstance().getDevice().getConnStatus() == PrinterConnStatus.Connected, 10000);
        assertEquals(PrinterConnStatus.Connected, kmhelperGlobal.getInstance().getDevice().getConnStatus());

        // There is no initPrinter call here: the test expects the PrintSDK singleton to print over
        // the connection the dialog made.
        PrintSDK sdk = PrintSDK.getInstance();
        Bundle param = new Bundle();
        param.putInt("PRINT_DENSITY", 5);
        sdk.setPrintParam(param);
        // A 40 x 30 mm label, so the page must come out 30 * 8 = 240 rows high.
        sdk.startJob(40, 30, 0);
        sdk.drawText("Wi-Fi 标签", 2, 2, 36, 8, 5, 0);
        sdk.draw1DBarCode("123456", BarcodeFormat.CODE_128, 2, 12, 36, 10, 0);
        sdk.drawLine(0, 29, 40, 1, 0);                  // ink on the last rows, so every blank run is inside the page
        sdk.commitJob();                                // status query (AA 70) until ready, then the page

        assertEquals(1, printer.awaitPages(1, 10000));
        assertEquals(30 * 8, height(printer.pages.get(0)));
        assertEquals(4, printer.settings[0]);           // density 5 goes out zero-based
        assertEquals(0, printer.badFrames);
        sdk.closePrinter();
        printer.close();
    }

    /** A label whose last rows are blank keeps its height over Wi-Fi (the blank run at the end goes out too). */
    @Test
    public void wifiPageWithBlankBottomKeepsItsHeight() throws Exception {
        PrinterStandIn printer = PrinterStandIn.listenWifi(0, "T10-WIFI", new File("target/standin/wifiblank"));
        PrintSDK sdk = PrintSDK.getInstance();
        // Here the protocol and connection type are passed directly, with no dialog and no
        // environment set up first.
        sdk.initPrinter(Robolectric.buildActivity(Activity.class).setup().get(), "127.0.0.1", printer.port(),
                IProtocol.ProtocolType.T10, IProtocol.ConnectType.WIFI);
        sdk.startJob(40, 30, 0);
        sdk.drawLine(0, 2, 40, 1, 0);                   // ink near the top only
        sdk.commitJob();

        assertEquals(1, printer.awaitPages(1, 10000));
        // The page is still 240 rows high even though everything below the line near the top is
        // blank.
        assertEquals(30 * 8, height(printer.pages.get(0)));
        sdk.closePrinter();
        printer.close();
    }

    /** A handler that shows the state in a text view shows the Wi-Fi connection's outcome. */
    @Test
    public void textHandlerShowsTheWifiConnection() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        PrinterStandIn printer = PrinterStandIn.listenWifi(0, "T10-WIFI", new File("target/standin/wifiui"));
        // The handler writes the connection state into these views, so both are set before any
        // message can arrive.
        MyUIHandler ui = new MyUIHandler();
        ui.mShowData = new TextView(act);
        ui.mShowStatue = new View(act);
        T10Protocol protocol = new T10Protocol(act, IProtocol.ConnectType.WIFI, new PrinterDevice("127.0.0.1", printer.port()));
        protocol.setMessageHandler(ui);
        // The connect is requested through a message. Its outcome reaches the handler, and the
        // test gives the text 连接成功 up to 10000 ms to appear.
        protocol.sendMessage(IProtocol.HANDLER_CONNECT, null);
        idleUntil(() -> "连接成功".equals(ui.mShowData.getText().toString()), 10000);
        assertEquals("连接成功", ui.mShowData.getText().toString());
        // quit ends the protocol before the printer is closed.
        protocol.quit();
        printer.close();
    }

    /** The port printer over WiFiPort: opened on the printer's TCP port, a T20 page goes out. */
    @Test
    public void wifiPortPrintsAT20Page() throws Exception {
        PrinterStandIn printer = PrinterStandIn.listenWifi(0, "T20-WIFI", new File("target/standin/wifiport"));
        List<Integer> states = new ArrayList<>();
        // Messages are delivered on the main looper, so the list only fills once that looper is
        // idled. Only each message's what value is kept.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                states.add(msg.what);
            }
        };
        PrinterInstance.freeInstance();
        PrinterInstance port = PrinterInstance.getWifiInstance("127.0.0.1", printer.port(), handler);
        assertTrue(port.openConnection());

        Bitmap page = Bitmap.createBitmap(384, 160, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        // A default Paint fills in black, so the rectangle is the page's only ink and the rest
        // stays white.
        new Canvas(page).drawRect(40, 20, 340, 150, new android.graphics.Paint());
        assertTrue(port.printT20Label(page, 1, 0, null));

        assertEquals(1, printer.awaitPages(1, 10000));
        // Waits up to 1000 ms for the first state message to be handled.
        idleUntil(() -> !states.isEmpty(), 1000);
        assertEquals(Integer.valueOf(101), states.get(0));  // opened
        // The received page keeps the bitmap's 160 rows.
        assertEquals(160, height(printer.pages.get(0)));
        port.closeConnection();
        printer.close();
    }
}
