package com.brabevia.kmeditor.appchain;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabevia.kmeditor.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppChainMainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopServer() throws Exception {
        ServerStandIn.stop();
    }

    @Test
    public void chainsOfTheUserComeFromTheServer() throws Exception {
        String base = ServerStandIn.start(ServerStandIn.PORT, tmp.newFolder(), tmp.newFolder());
        ChainTests.login("u8");
        ChainTests.get(base + "/appchain/chain/save?userId=u8&isNew=true&chainId=&name=%E4%BB%93%E5%BA%93&description=d");

        AppChainMainActivity act = Robolectric.buildActivity(AppChainMainActivity.class).setup().get();
        RecyclerView list = act.findViewById(R.id.project_list);
        ChainTests.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        assertEquals("仓库", ((TextView) list.getChildAt(0).findViewById(R.id.content)).getText().toString());
    }
}
