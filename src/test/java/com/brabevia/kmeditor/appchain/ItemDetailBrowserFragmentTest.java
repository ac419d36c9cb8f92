package com.brabevia.kmeditor.appchain;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.MainActivity;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.project.ChainItem;
import com.brabevia.kmeditor.appchain.project.ChainManager;
import com.brabevia.kmeditor.appchain.project.ChainProject;
import com.brabevia.kmeditor.appchain.project.ProjectSession;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.crypto.PrinterManager;
import app.print.progress.PrintProgressDialog;
import app.element.Label;
import app.element.PrintElement;
import app.element.TextElement;
import app.element.TextSourceType;
import app.print.barcode.PrinterStatus;
import app.table.DataTable;
import app.table.Record;
import app.table.Settings2;
import app.table.XlsdCodec;
import standin.printer.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemDetailBrowserFragmentTest {

    /** The records of an item as the item settings leave them: the app's database, a table named after the item. */
    static void storeRecords(String appId, String itemId, String[]... values) {
        String db = AppConfig.getDatabasePath("u8", appId);
        new File(db).getParentFile().mkdirs();
        DataTable table = new DataTable();
        table.open(db, itemId, 0);
        table.setColumns(Arrays.asList(new Settings2("code"), new Settings2("name")));
        List<Record> rows = new ArrayList<>();
        for (String[] v : values) {
            Record r = new Record();
            for (int i = 0; i < v.length; i++) r.setValue(i, v[i]);
            rows.add(r);
        }
        table.setRows(rows);
        table.save();
    }

    /** The item as the item list hands it over: loaded, and the current one of the session. */
    static ChainItem openItem(String appId, String itemId) {
        ProjectSession.restore();
        ChainItem item = new ChainItem();
        item.projectId = appId;
        item.itemId = itemId;
        item.name = "货品";
        item.isLoaded = true;
        ChainManager.itemsById.put(itemId, item);
        ChainProject.setCurrentProjectId(appId);
        ChainItem.setCurrentChainId(itemId);
        return item;
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close() throws Exception {
        FromHome.close();
    }

    /** Home 应用链 reopens the chain where the user left it: here the item's records (the session as the item list leaves it). */
    private static ActivityController<AppItemDetailActivity> openFromHome(MainActivity home) {
        ProjectSession.projectAct = "ITEM";
        return Robolectric.buildActivity(AppItemDetailActivity.class, FromHome.tap(home, R.id.ll_chain)).setup();
    }

    @Test
    public void recordsArePagedAndThePrintPositionSet() throws Exception {
        MainActivity home = FromHome.launch(tmp.newFolder());
        ChainTests.login("u8");
        storeRecords("a1", "i1", new String[]{"A01", "苹果"}, new String[]{"A02", "梨"}, new String[]{"A03", "桃"});
        ChainItem item = openItem("a1", "i1");

        ActivityController<AppItemDetailActivity> c = openFromHome(home);
        AppItemDetailActivity act = c.get();
        ListView list = act.findViewById(R.id.lv_datasource);
        TextView pos = act.findViewById(R.id.tv_pos);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("1[0]/3", pos.getText().toString());

        act.findViewById(R.id.btn_next).performClick();
        act.findViewById(R.id.btn_next).performClick();
        assertEquals("3[0]/3", pos.getText().toString());
        act.findViewById(R.id.btn_next).performClick();
        assertEquals("3[0]/3", pos.getText().toString());

        act.findViewById(R.id.btn_prev).performClick();
        act.findViewById(R.id.btn_pos).performClick();
        assertEquals("2[1]/3", pos.getText().toString());
        assertEquals(1, item.printIndex);
        act.findViewById(R.id.btn_first).performClick();
        assertEquals("1[1]/3", pos.getText().toString());
        c.pause().stop(); // the print receiver is counted in a static field, which the next test shares
    }

    @Test
    public void recordAtThePrintPositionPrintsThroughTheItemsLabel() throws Exception {
        MainActivity home = FromHome.launch(tmp.newFolder());
        ChainTests.login("u8");
        PrinterStandIn printer = PrinterStandIn.pairBluetooth("T20-0008", new File("target/standin/appchain"));
        storeRecords("a3", "i3", new String[]{"C01", "桃"}, new String[]{"C02", "李"});
        // The item's label: one text bound to the column "name".
        Label label = new Label("货签", 40, 30);
        label.modelId = "m-i3"; // as AppItemDetailFragment gives an item's label (the print record needs it)
        PrintElement text = TextElement.createConstant(label, "name", 1);
        text.dataType = TextSourceType.DATASOURCE;
        text.bindings.add("name");
        label.addElement(text);
        File labelFile = new File(AppConfig.getAppChainDir("u8"), "i3.xml");
        XlsdCodec.saveXmlFile(label, labelFile);
        ChainItem item = openItem("a3", "i3");
        item.tagValue = labelFile.getPath();

        AppItemDetailActivity act = openFromHome(home).get();
        assertEquals(PrinterStatus.IsOK, PrinterManager.getPrinter().connect("T20-0008", PrinterStandIn.DEFAULT_ADDRESS));
        shadowOf(Looper.getMainLooper()).idle(); // the home screen learns of the link before the print, as after a user's connect
        act.findViewById(R.id.btn_print).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        ChainTests.waitFor(() -> printer.pages.size() == 1 && item.printIndex == 1);

        assertEquals(1, printer.pages.size());
        assertEquals("2[1]/2", ((TextView) act.findViewById(R.id.tv_pos)).getText().toString());
        // the job ends once the printer reports the page, and its progress dialog closes 2 s later (else the next
        // print reuses this job's dialog and state)
        for (int i = 0; i < 100 && (progress.isShowing() || PrintProgressDialog.getInstance().isRunning()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }
}
