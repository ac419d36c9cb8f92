package com.brabevia.kmeditor.appchain;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.project.ChainItem;
import com.brabevia.kmeditor.appchain.project.ChainManager;
import com.brabevia.kmeditor.appchain.project.ChainProject;
import com.brabevia.kmeditor.appchain.project.ProjectSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.table.DataTable;
import app.table.Record;
import app.table.Settings2;
import app.util.KMApplication;

@RunWith(RobolectricTestRunner.class)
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

    @Test
    public void recordsArePagedAndThePrintPositionSet() {
        ChainTests.login("u8");
        KMApplication.setLaunchActivity(Robolectric.setupActivity(Activity.class));
        storeRecords("a1", "i1", new String[]{"A01", "苹果"}, new String[]{"A02", "梨"}, new String[]{"A03", "桃"});
        ChainItem item = openItem("a1", "i1");

        AppItemDetailActivity act = Robolectric.buildActivity(AppItemDetailActivity.class).setup().get();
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
    }
}
