/*
 * Tests exporting an app from its detail screen and importing the package again. exportApp logs in
 * u8, stores two records of item i2 in app a2's database, and registers the item and app in
 * ChainManager and AppCache. It then sets ProjectSession.projectAct so that home 应用链 reopens
 * AppInfoDetailActivity, and clicks export. The import tests remove the app, queue the exported
 * file as a pending import, and pause and resume the same screen to process it. One checks that
 * both rows come back; the other cuts the file in half and expects a failure toast and no app. A
 * third checks that the ids survive a recreate.
 */
package com.brabevia.kmeditor.appchain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.MainActivity;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.project.AppCache;
import com.brabevia.kmeditor.appchain.project.ChainManager;
import com.brabevia.kmeditor.appchain.project.ChainProject;
import com.brabevia.kmeditor.appchain.project.ProjectSession;
import com.brabevia.kmeditor.share.ImportQueue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.table.DataTable;

@RunWith(RobolectricTestRunner.class)
public class AppInfoDetailFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept in a field so the import tests can pause and resume the same screen that did the
     * export.
     */
    private ActivityController<AppInfoDetailActivity> c;

    @After
    public void close() throws Exception {
        FromHome.close();
    }

    /** App a2 (文具) with two records in item i2, exported from its detail screen, which home 应用链 reopens. */
    private File[] exportApp() throws Exception {
        MainActivity home = FromHome.launch(tmp.newFolder());
        ChainTests.login("u8");
        ItemDetailBrowserFragmentTest.storeRecords("a2", "i2", new String[]{"B01", "纸"}, new String[]{"B02", "笔"});
        ChainManager.items.add(ItemDetailBrowserFragmentTest.openItem("a2", "i2"));
        ChainProject app = new ChainProject("a2");
        app.name = "文具";
        app.isLoaded = true;
        AppCache.appsById.put("a2", app);

        // home 应用链 reopens the chain where the user left it: the app's detail
        ProjectSession.projectAct = "PROJECT";
        c = Robolectric.buildActivity(AppInfoDetailActivity.class, FromHome.tap(home, R.id.ll_chain)).setup();
        c.get().findViewById(R.id.btn_export).performClick();
        File[] exported = new File(AppConfig.getTempDir()).listFiles();
        // One export yields one file in the temp folder, and the tests use its path.
        assertEquals(1, exported.length);
        return exported;
    }

    @Test
    public void exportedAppPackageImportsTheSameRecords() throws Exception {
        File[] exported = exportApp();

        // Another phone: neither the app nor its records are there; the package comes in as a pending import.
        File db = new File(AppConfig.getDatabasePath("u8", "a2"));
        // The size is taken before the delete, so the wait below ends once the import has written
        // back a database of the same length.
        long size = db.length();
        db.delete();
        AppCache.appsById.clear();
        ImportQueue.addPendingFile(exported[0].getPath());
        // Pausing and resuming the detail screen makes it pick up the pending import.
        c.pause().resume();
        // waitFor stops after about 5 s without failing; the table checks below then fail instead.
        ChainTests.waitFor(() -> db.length() == size);

        DataTable table = new DataTable();
        // Opened the way storeRecords wrote it. With rows B01/纸 and B02/笔, row 1 column 1 is 笔.
        table.open(db.getPath(), "i2", 0);
        table.loadData();
        assertEquals(2, table.getRowCount());
        assertEquals("笔", table.getRow(1).getValue(1));
    }

    /** A package that breaks off in its records: no half of the app is kept, and the user is told. */
    @Test
    public void aPackageThatBreaksOffIsNotKeptAndTheUserIsTold() throws Exception {
        File exported = exportApp()[0];
        // Keeps only the first half of the bytes, using integer division: a 1001-byte file keeps
        // 500.
        Files.write(exported.toPath(), Arrays.copyOf(Files.readAllBytes(exported.toPath()), (int) exported.length() / 2));
        AppCache.appsById.clear();
        ImportQueue.addPendingFile(exported.getPath());
        c.pause().resume();
        // The toast reads 导入失败 followed by the file's path.
        ChainTests.waitFor(() -> ShadowToast.showedToast("导入失败" + exported.getPath()));

        assertTrue(ShadowToast.showedToast("导入失败" + exported.getPath()));
        // AppCache must not hold a2, so no part of the broken package is kept as an app.
        assertFalse(AppCache.appsById.containsKey("a2"));
    }

    @Test
    public void afterARotationTheFloatingButtonOpensTheItemsOfTheSameApp() throws Exception {
        FromHome.launch(tmp.newFolder());
        ChainProject app = new ChainProject("a2");
        app.isLoaded = true;
        AppCache.appsById.put("a2", app);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppInfoDetailActivity.class)
                .putExtra("PROJECTGROUPID", "g1").putExtra("PROJECTID", "a2");
        // This local c is separate from the field, which only the export tests use.
        ActivityController<AppInfoDetailActivity> c = Robolectric.buildActivity(AppInfoDetailActivity.class, intent).setup();

        // recreate destroys and rebuilds the activity with the same intent, as a rotation does.
        c.recreate(); // the screen turned
        c.get().findViewById(R.id.fab).performClick();
        Intent items = shadowOf(c.get()).getNextStartedActivity();
        // After the rebuild, the fab must still pass the group and app ids from the original
        // intent.
        assertEquals("g1", items.getStringExtra("PROJECTGROUPID"));
        assertEquals("a2", items.getStringExtra("PROJECTID"));
    }
}
