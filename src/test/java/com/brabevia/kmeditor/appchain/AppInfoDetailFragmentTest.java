package com.brabevia.kmeditor.appchain;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Environment;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.project.AppCache;
import com.brabevia.kmeditor.appchain.project.ChainManager;
import com.brabevia.kmeditor.appchain.project.ChainProject;
import com.brabevia.kmeditor.share.ImportQueue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import app.table.DataTable;
import app.util.KMApplication;
import standin.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppInfoDetailFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopServer() throws Exception {
        ServerStandIn.stop();
    }

    @Test
    public void exportedAppPackageImportsTheSameRecords() throws Exception {
        ServerStandIn.start(ServerStandIn.PORT, tmp.newFolder(), tmp.newFolder());
        ChainTests.login("u8");
        AppConfig.initRootDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        KMApplication.setLaunchActivity(Robolectric.setupActivity(Activity.class));
        ItemDetailBrowserFragmentTest.storeRecords("a2", "i2", new String[]{"B01", "纸"}, new String[]{"B02", "笔"});
        ChainManager.items.add(ItemDetailBrowserFragmentTest.openItem("a2", "i2"));
        ChainProject app = new ChainProject("a2");
        app.name = "文具";
        app.isLoaded = true;
        AppCache.appsById.put("a2", app);

        ActivityController<AppInfoDetailActivity> c = Robolectric.buildActivity(AppInfoDetailActivity.class).setup();
        c.get().findViewById(R.id.btn_export).performClick();
        File[] exported = new File(AppConfig.getTempDir()).listFiles();
        assertEquals(1, exported.length);

        // Another phone: neither the app nor its records are there; the package comes in as a pending import.
        File db = new File(AppConfig.getDatabasePath("u8", "a2"));
        long size = db.length();
        db.delete();
        AppCache.appsById.clear();
        ImportQueue.addPendingFile(exported[0].getPath());
        c.pause().resume();
        ChainTests.waitFor(() -> db.length() == size);

        DataTable table = new DataTable();
        table.open(db.getPath(), "i2", 0);
        table.loadData();
        assertEquals(2, table.getRowCount());
        assertEquals("笔", table.getRow(1).getValue(1));
    }
}
