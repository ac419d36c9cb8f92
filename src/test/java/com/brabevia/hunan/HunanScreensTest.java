package com.brabevia.hunan;

import static com.brabevia.kmeditor.rfid.RfidBench.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.brabevia.kmeditor.BlockingDialogs;
import com.brabevia.kmeditor.MainActivity;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.project.ProjectBaseActivity;
import com.brabevia.kmeditor.rfid.UHFble.UHFbleTestActivity;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmpresent.KMPrintHelper;
import com.rscja.team.qcom.deviceapi.a;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import app.printer.ui.PrintStatus;
import app.util.PrefsHelper;

import standin.printer.PrinterStandIn;

/** The older copy of the RFID screens: the hub opens the record list, the reader test and the inventory. */
@RunWith(RobolectricTestRunner.class)
public class HunanScreensTest {
    static final String CODE = "000000000000000000000001";

    /**
     * No leftovers for the later classes of this sandbox: the settings that the launcher's start stored (PrefsHelper
     * keeps the first application's), and the roots that FileProvider took from this test's folders on the first share.
     */
    @After
    public void forget() throws Exception {
        closeLauncher();
        PrefsHelper.getInstance().enteredit().clear();
        PrefsHelper.getInstance().commit();
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void hubOpensTheRecordListTheReaderTestAndTheInventory() throws Exception {
        SQLiteDatabase db = bench("");
        db.execSQL("insert into tblHunanData(uuid,id,code,text1,text2) values('u1',1,?,'机房','机柜')", new Object[]{CODE});
        HunanMain main = Robolectric.buildActivity(HunanMain.class).setup().get();

        main.findViewById(R.id.tv_print).performClick();
        HunanPrint print = Robolectric.buildActivity(HunanPrint.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(1, ((RecyclerView) print.findViewById(R.id.recycleview_data)).getAdapter().getItemCount());

        main.findViewById(R.id.tv_test).performClick();
        assertEquals(UHFbleTestActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.tv_query).performClick();
        HunanQuery query = Robolectric.buildActivity(HunanQuery.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(1, ((RecyclerView) query.findViewById(R.id.lstResource)).getAdapter().getItemCount());
        query.findViewById(R.id.btnTest).performClick();   // the test tag, a registered code
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, query.lstScan.size());
        assertEquals("机房", query.lstScan.get(0).data);
    }

    /** 删除: the count of selected records goes back to 0 once they are deleted. */
    @Test
    public void deletingTheSelectedRecordsResetsTheCount() throws Exception {
        bench("").execSQL("insert into tblHunanData(uuid,id,code,text1,text2) values('u1',1,?,'机房','机柜')", new Object[]{CODE});
        HunanMain main = Robolectric.buildActivity(HunanMain.class).setup().get();
        main.findViewById(R.id.tv_print).performClick();
        HunanPrint print = Robolectric.buildActivity(HunanPrint.class, shadowOf(main).getNextStartedActivity()).setup().get();
        print.findViewById(R.id.tv_all).performClick();
        print.findViewById(R.id.tv_delete).performClick();
        assertEquals(0, ((RecyclerView) print.findViewById(R.id.recycleview_data)).getAdapter().getItemCount());
        assertEquals("0", ((TextView) print.findViewById(R.id.tv_num)).getText().toString());
    }

    /** Started after the launcher, as the project dispatcher starts it: export, import of that file, submit of the scans. */
    @Test
    public void recordsAreExportedImportedAndTheScansSubmitted() throws Exception {
        SQLiteDatabase db = bench("");
        db.execSQL("insert into tblHunanData(uuid,id,code,text1,text2) values('u1',1,?,'机房','机柜')", new Object[]{CODE});
        MainActivity home = launcher();
        ProjectBaseActivity.DispatchProjectActivity(home);
        HunanMain main = Robolectric.buildActivity(HunanMain.class, shadowOf(home).getNextStartedActivity()).setup().get();
        main.findViewById(R.id.tv_print).performClick();
        HunanPrint print = Robolectric.buildActivity(HunanPrint.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // the export lies under the app's root and is shared
        print.findViewById(R.id.tv_export).performClick();
        File exported = new File(KMConfig.getTempPath(), "hunandat.txt");
        assertTrue(exported.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertEquals(CODE + ",机房,机柜\r\n", new String(Files.readAllBytes(exported.toPath()), "UTF-8"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(print).getNextStartedActivity().getAction());

        // the import preview hands the chosen file on by broadcast
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.brabevia.kmeditor.importfile").putExtra("path", exported.getPath()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((RecyclerView) print.findViewById(R.id.recycleview_data)).getAdapter().getItemCount());
        assertEquals(2, count(db, "select count(*) from tblHunanData where text2='机柜'"));

        main.findViewById(R.id.tv_query).performClick();
        HunanQuery query = Robolectric.buildActivity(HunanQuery.class, shadowOf(main).getNextStartedActivity()).setup().get();
        query.findViewById(R.id.btnTest).performClick();   // logged on first sight, a registered code
        shadowOf(Looper.getMainLooper()).idle();
        query.findViewById(R.id.tv_submit).performClick();
        assertEquals(2, count(db, "select count(*) from tblHunanLog where epc='" + CODE + "'"));
    }

    /** 充电器: the reader behind the TCP link typed in the connect dialog reads singly and continuously and lights a tag. */
    @Test
    public void chargerReaderReadsOverItsLink() throws Exception {
        bench(E1 + "\n" + E2 + "\n");
        try (ServerSocket link = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            HunanMain main = Robolectric.buildActivity(HunanMain.class).setup().get();
            ((Spinner) main.findViewById(R.id.spinner)).setSelection(1);
            shadowOf(Looper.getMainLooper()).idle();
            main.findViewById(R.id.tv_query).performClick();
            HunanQuery query = Robolectric.buildActivity(HunanQuery.class, shadowOf(main).getNextStartedActivity()).setup().get();

            query.findViewById(R.id.tv_connect).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog connect = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) connect.findViewById(R.id.tcp_param)).setText("127.0.0.1:" + link.getLocalPort());
            connect.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TextView state = query.findViewById(R.id.connect_param);
            idleUntil(() -> state.getText().toString().endsWith("Success"));
            assertTrue(query.m_dev.isConnect());

            query.findViewById(R.id.tv_single).performClick();
            idleUntil(() -> query.lstScan.size() == 1);
            query.findViewById(R.id.tv_start).performClick();
            idleUntil(() -> query.lstScan.size() == 2);
            query.findViewById(R.id.tv_start).performClick();
            assertEquals(2, query.lstScan.size());

            row(query.findViewById(R.id.lstScan), 1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            query.findViewById(R.id.btn_light).performClick();
            assertEquals(E2, a.lit.get(0));
        }
    }

    /**
     * 打印: the selected record goes through the shipped label type (PrintType jkyhc) to the preview and then to the
     * printer. The preview holds the main thread in its own loop, so the main looper runs on its own thread here.
     */
    @Test
    @LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void selectedRecordPrintsThroughTheShippedLabelType() throws Exception {
        printTheSelectedRecord("机房", "hunanprint");
        assertEquals("打印成功", ShadowToast.getTextOfLatestToast());
    }

    /** A record whose text holds an ampersand (R&D) still reaches the preview and prints. */
    @Test
    @LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recordWithAnAmpersandPrints() throws Exception {
        printTheSelectedRecord("R&D机房", "hunanprint-amp");
    }

    /** A direct print, without the preview and so without its views, sends the page and ends in SUCCESS. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void directPrintWithoutPreviewPrints() throws Exception {
        bench("");
        PrinterStandIn printer = PrinterStandIn.pairBluetooth("T10-0011", new File("target/standin/hunanprint-direct"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Object[] result = new Object[1];
        Thread caller = new Thread(() -> {
            Looper.prepare();
            try {
                result[0] = new KMPrintHelper(activity).LabelPrintWithoutPreView("<?xml version=\"1.0\" encoding=\"utf-8\" ?><Data><Print>"
                        + "<PrintType>jkyhc</PrintType><Code>" + CODE + "</Code><Text>机房</Text><Text>机柜</Text></Print></Data>");
            } catch (Throwable e) {
                result[0] = e;
            }
        });
        caller.start();
        caller.join(20000);
        assertEquals(PrintStatus.SUCCESS, result[0]);
        assertEquals(1, printer.awaitPages(1, 5000));
        printer.close();
    }

    /** 打印 with one record of the given room selected; the printer gets one page. */
    private void printTheSelectedRecord(String room, String folder) throws Exception {
        bench("").execSQL("insert into tblHunanData(uuid,id,code,text1,text2) values('u1',1,?,?,'机柜')", new Object[]{CODE, room});
        PrinterStandIn printer = PrinterStandIn.pairBluetooth("T10-0011", new File("target/standin/" + folder));
        HunanPrint[] print = new HunanPrint[1];
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            HunanMain main = Robolectric.buildActivity(HunanMain.class).setup().get();
            main.findViewById(R.id.tv_print).performClick();
            print[0] = Robolectric.buildActivity(HunanPrint.class, shadowOf(main).getNextStartedActivity()).setup().get();
            print[0].findViewById(R.id.tv_all).performClick();
        });
        Dialog preview = BlockingDialogs.open(() -> print[0].findViewById(R.id.tv_print).performClick());
        // the preview's 打印 button, made in code without an id: found by its word, given one to be tapped by
        ArrayList<View> buttons = new ArrayList<>();
        preview.getWindow().getDecorView().findViewsWithText(buttons, "打印", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).setId(View.generateViewId());
        BlockingDialogs.answer(preview, buttons.get(0).getId());
        assertEquals(1, printer.awaitPages(1, 20000));
        printer.close();
    }
}
