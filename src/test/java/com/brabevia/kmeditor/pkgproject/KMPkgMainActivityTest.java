package com.brabevia.kmeditor.pkgproject;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.InputStream;
import java.net.URL;

import app.util.KMApplication;
import standin.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class KMPkgMainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopServer() throws Exception {
        ServerStandIn.stop();
    }

    @Test
    public void packagesOfTheUserAreListed() throws Exception {
        String base = ServerStandIn.start(ServerStandIn.PORT, tmp.newFolder(), tmp.newFolder());
        try (InputStream in = new URL(base + "/pkgproject/save?userId=u8&isNew=true&projectName=%E5%BA%93%E6%88%BF&versionNum=2&printers=T10&mark=m").openStream()) {
            in.readAllBytes();
        }
        KMApplication.getInstance().getUserInfo().setDownloadUrl("u8");

        // The upload icon spins without end: frames run only when the clock moves, which this test never does.
        ShadowChoreographer.setPaused(true);
        KMPkgMainActivity act = Robolectric.buildActivity(KMPkgMainActivity.class).setup().get();
        act.findViewById(R.id.iv_refresh).performClick();
        ListView list = act.findViewById(R.id.lv_project);
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("库房", ((TextView) row.findViewById(R.id.tv_package_name)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.tv_package_version)).getText().toString());
    }
}
