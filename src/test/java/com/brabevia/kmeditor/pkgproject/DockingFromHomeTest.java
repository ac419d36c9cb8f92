package com.brabevia.kmeditor.pkgproject;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.MainActivity;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.FromHome;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.ServerStandIn;

/** The docking-package jobs of the home "more" sheet: 对接包管理, 内置对接, 当前对接. */
@RunWith(RobolectricTestRunner.class)
public class DockingFromHomeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopServer() throws Exception {
        ServerStandIn.stop();
    }

    @Test
    public void builtInDockingListsThePackagesLabelTypes() throws Exception {
        MainActivity home = FromHome.launch(tmp.newFolder());
        Intent started = FromHome.more(home, 5);
        assertEquals(KMAssetListActivity.class.getName(), started.getComponent().getClassName());
        KMAssetListActivity assets = Robolectric.buildActivity(KMAssetListActivity.class, started).setup().get();
        LinearLayout buttons = assets.findViewById(R.id.ll_btns);
        assertEquals(1, buttons.getChildCount());
        assertEquals("1004", ((Button) buttons.getChildAt(0)).getText().toString());
    }
}
