/*
 * Drives the RFID record screen from the main RFID menu through a whole record life cycle: add,
 * edit, check, delete, export, re-import and clear, checking the screen rows against the
 * tblHunanData table. A second test prints checked records through a saved template whose RFID
 * element is bound to each record's code, and reads the EPC back from the frames the paired
 * printer receives. Both tests begin with RfidBench.bench and open the record screen through
 * open(), so they share the same way in.
 */
package com.brabevia.kmeditor.rfid;

import static com.brabevia.kmeditor.rfid.RfidBench.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.db.ModelDatabase;
import com.brabevia.kmeditor.share.KMFileImportPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import app.element.Label;
import app.element.PrintElement;
import app.element.RfidElement;
import app.element.TextSourceType;
import app.table.XlsdCodec;
import standin.printer.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RfidPrintTest {

    /**
     * Opens RfidMain, taps its print tile and builds RfidPrint from the intent that tap started,
     * so the record screen gets the same extras it would get from the menu.
     */
    static ActivityController<RfidPrint> open() {
        RfidMain main = Robolectric.buildActivity(RfidMain.class).setup().get();
        main.findViewById(R.id.tv_print).performClick();
        return Robolectric.buildActivity(RfidPrint.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    @Test
    public void recordsAreAddedEditedDeletedExportedAndImportedAgain() throws Exception {
        // bench gets no text here, so the tests start with no seeded input; the returned database
        // is used below to count rows directly.
        SQLiteDatabase db = bench("");
        ActivityController<RfidPrint> controller = open();
        RfidPrint print = controller.get();
        print.findViewById(R.id.tv_enter).performClick();
        print.findViewById(R.id.tv_add).performClick();
        print.findViewById(R.id.tv_add).performClick();
        RecyclerView list = print.findViewById(R.id.recycleview_data);
        assertEquals(2, list.getAdapter().getItemCount());
        // The codes of consecutive adds are consecutive 24-digit numbers, so the second row (index
        // 1) ends in 2.
        assertEquals("000000000000000000000002", ((TextView) row(list, 1).findViewById(R.id.tv_code)).getText().toString());

        // edit the first row in its form; 确定 runs the page's submit, which hands in "key=value;..."
        row(list, 0).performLongClick();
        // The long press opens the edit dialog; its WebView is taken before the OK button is
        // pressed so its script calls can be inspected.
        WebView form = ShadowDialog.getLatestDialog().findViewById(R.id.ed_webView);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
        // Robolectric's WebView only records the script it is asked to run, so pressing OK can
        // only be checked by its call to submitForm().
        assertTrue(shadowOf(form).getLastEvaluatedJavascript().contains("submitForm()"));
        // The test plays the page's part: it looks up the JSInterface object the dialog registered
        // and calls processFormSubmit with the "key=value;" string. setAccessible allows the call
        // even when the interface class is not public.
        Object page = shadowOf(form).getJavascriptInterface("JSInterface");
        Method submit = page.getClass().getMethod("processFormSubmit", String.class);
        submit.setAccessible(true);
        submit.invoke(page, "TEXT1=机房C;TEXT2=机柜3;CODE=E2000017AA");
        // The record is already saved in the table under the new code before the looper runs.
        assertEquals("机房C", DataItem.findByCode("E2000017AA").text1);
        // The row text is refreshed by a posted task, so the main looper is drained before the row
        // is read; tv_data joins TEXT1 and TEXT2 with "|".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("机房C|机柜3", ((TextView) row(list, 0).findViewById(R.id.tv_data)).getText().toString());

        // check and delete the second row
        row(list, 1).findViewById(R.id.iv_check).performClick();
        // Draining the looper applies the check, after which the count shows one checked row.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", ((TextView) print.findViewById(R.id.tv_num)).getText().toString());
        print.findViewById(R.id.tv_delete).performClick();
        // Only the checked second row is deleted, leaving one of the two.
        assertEquals(1, count(db, "select count(*) from tblHunanData"));

        // export, twice (the file stays), and the file is shared
        print.findViewById(R.id.tv_export).performClick();
        // A second export with the file already there must still succeed, and it leaves the
        // content of one record, not two.
        print.findViewById(R.id.tv_export).performClick();
        File exported = new File(AppConfig.getTempDir(), "hunandat.txt");
        // One record becomes one CRLF-ended line of code, TEXT1, TEXT2.
        assertEquals("E2000017AA,机房C,机柜3\r\n", new String(Files.readAllBytes(exported.toPath()), "UTF-8"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(print).getNextStartedActivity().getAction());

        // import that file: the import sheet, a local file, its preview, "导入数据库"
        print.findViewById(R.id.tv_import).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ib_local).performClick();
        Intent toPreview = shadowOf(print).getNextStartedActivity();
        // The local-file button may start other activities first, so intents are skipped until the
        // one for the preview screen.
        while (toPreview != null && !KMFileImportPreviewActivity.class.getName().equals(toPreview.getComponent().getClassName()))
            toPreview = shadowOf(print).getNextStartedActivity();
        // The record screen is paused while the preview is in front and resumed afterwards, as
        // when the user leaves and comes back; the row count is then checked after the resume.
        controller.pause();
        KMFileImportPreviewActivity preview = Robolectric.buildActivity(KMFileImportPreviewActivity.class, toPreview).setup().get();
        // Stands in for the file picker's answer: the preview receives the exported file's URI as
        // a successful result.
        shadowOf(preview).receiveResult(shadowOf(preview).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(exported)));
        preview.findViewById(R.id.ll_returnfile).performClick();
        assertTrue(preview.isFinishing());
        controller.resume();
        assertEquals(2, list.getAdapter().getItemCount());
        // Importing the exported line adds a second copy of the edited record, so two rows match
        // both the code and TEXT2.
        assertEquals(2, count(db, "select count(*) from tblHunanData where code='E2000017AA' and text2='机柜3'"));

        // clear with a row checked: no rows, so none counted
        row(list, 0).findViewById(R.id.iv_check).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clear empties the list even with a row checked, and the checked count drops back to 0.
        print.findViewById(R.id.tv_clear).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("0", ((TextView) print.findViewById(R.id.tv_num)).getText().toString());
    }

    /**
     * The print dialog keeps the main thread in its own loop until it ends by an exception, which the host's paused
     * main looper takes for a crash; here the main looper runs on its own thread, as on the phone.
     */
    @Test
    @LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
    public void checkedRecordsPrintThroughTheChosenTemplateWithTheEpcInTheRfidElement() throws Exception {
        // Only the template and the one added record feed this print.
        bench("");
        // Pairs a printer named T20-0010; the pages and extras checked at the end are read from
        // this object.
        PrinterStandIn printer = PrinterStandIn.pairBluetooth("T20-0010", new File("target/standin/rfidprint"));
        // a template whose RFID element takes the record's code
        Label label = new Label("电子标签", 40, 30);
        // rfidUse and a DATASOURCE binding to the "Code" column make the RFID element take each
        // record's code as its content.
        label.rfidUse = true;
        PrintElement rfid = RfidElement.create(label, 1, "", "");
        rfid.dataType = TextSourceType.DATASOURCE;
        rfid.bindings.add("Code");
        label.addElement(rfid);
        File file = new File(AppConfig.getTempDir(), "rfid.xml");
        file.getParentFile().mkdirs();
        XlsdCodec.saveXmlFile(label, file);
        // The saved XML is registered as model "aaaa0001" so that the template picker lists it as
        // its only entry.
        ModelDatabase.insertModel("common", "aaaa0001", "电子标签", "40x30", 0, 5, file.getPath(), "x", "", 0);

        // The arrays carry the screens and the picker intent out of the lambda, which runs on the
        // main thread and can only capture effectively final locals.
        Activity[] screens = new Activity[2];
        Intent[] toPicker = new Intent[1];
        // In INSTRUMENTATION_TEST mode the main looper runs on its own thread, so all screen work
        // is handed to it with runOnMainSync.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            RfidPrint print = open().get();
            print.findViewById(R.id.tv_enter).performClick();
            print.findViewById(R.id.tv_add).performClick();
            // Leaving edit mode before iv_all checks every row, and only checked records are
            // printed.
            print.findViewById(R.id.tv_leave).performClick();
            print.findViewById(R.id.iv_all).performClick();
            print.findViewById(R.id.tv_print).performClick();
            toPicker[0] = shadowOf(print).getNextStartedActivityForResult().intent;
            RfidModelSelActivity picker = Robolectric.buildActivity(RfidModelSelActivity.class, toPicker[0]).setup().get();
            ListView models = picker.findViewById(R.id.lv_myfiles);
            assertEquals(1, models.getAdapter().getCount());
            // Choosing the single listed model sets the picker's result, which is then passed back
            // to the record screen.
            shadowOf(models).performItemClick(0);
            screens[0] = print;
            screens[1] = picker;
        });
        // the print dialog holds the main thread until it closes: posted, and waited for with a deadline
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(screens[0]).receiveResult(toPicker[0],
                shadowOf(screens[1]).getResultCode(), shadowOf(screens[1]).getResultIntent()));

        // Waits at most 20000 ms for one printed page; the posted result above starts the print on
        // the main thread while this thread waits.
        assertEquals(1, printer.awaitPages(1, 20000));
        // The expected EPC is 12 bytes, all zero except the last, which is 1 (the code of the one
        // added record).
        byte[] epc = new byte[12];
        epc[11] = 1;
        // Some extra frame must be 17 bytes long and hold that EPC in bytes 4 through 15.
        assertTrue(printer.extras.stream().anyMatch(f -> f.length == 17 && Arrays.equals(epc, Arrays.copyOfRange(f, 4, 16))));
    }
}
