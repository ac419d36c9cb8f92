/*
 * Tests the chain list screen against ServerStandIn. chainListOfAUser starts the server, logs in
 * u8 and saves one chain through the server's save URL, as another client would. It then builds
 * AppChainMainActivity, waits until the list adapter holds an item, and lays the list out so its
 * rows exist. The tests check the single listed name, that 进入 on the shared tab starts nothing for
 * a chain picked on the private tab, and that a long press opens AppChainInfoActivity, whose home
 * button leads back to the list.
 */
package com.brabevia.kmeditor.appchain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.fakes.RoboMenuItem;

import standin.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppChainMainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopServer() throws Exception {
        // Every test starts the server on the same ServerStandIn.PORT, so it is stopped after each
        // one.
        ServerStandIn.stop();
    }

    @Test
    public void chainsOfTheUserComeFromTheServer() throws Exception {
        RecyclerView list = chainListOfAUser().findViewById(R.id.project_list);
        assertEquals(1, list.getAdapter().getItemCount());
        // getChildAt(0) only returns a row because chainListOfAUser measured and laid out the
        // list; a RecyclerView that was never laid out has no child views.
        assertEquals("仓库", ((TextView) list.getChildAt(0).findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void aChainSelectedOnOneTabIsNotOpenedFromAnother() throws Exception {
        AppChainMainActivity act = chainListOfAUser();
        ((RecyclerView) act.findViewById(R.id.project_list)).getChildAt(0).performClick();
        // the shared tab, which lists none of the user's chains, then 进入
        act.findViewById(R.id.tv_share).performClick();
        act.findViewById(R.id.btngo).performClick();
        // No next started activity means 进入 did nothing, because the chain was selected on the
        // private tab and the shared tab lists none of the user's chains.
        assertNull(shadowOf(act).getNextStartedActivity());
        act.findViewById(R.id.tv_private).performClick(); // the tab is kept in a static field, which the next test shares
    }

    @Test
    public void upFromAnOpenedChainReturnsToTheList() throws Exception {
        AppChainMainActivity act = chainListOfAUser();
        ((RecyclerView) act.findViewById(R.id.project_list)).getChildAt(0).performLongClick();
        // The long press both starts the chain's detail screen and finishes the list, which the
        // isFinishing check confirms.
        Intent detail = shadowOf(act).getNextStartedActivity();
        assertTrue(act.isFinishing());

        // The intent the list started is handed to a new AppChainInfoActivity, as the system would
        // do.
        AppChainInfoActivity info = Robolectric.buildActivity(AppChainInfoActivity.class, detail).setup().get();
        // A RoboMenuItem with android.R.id.home plays the action bar's up arrow.
        info.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(info).getNextStartedActivity();
        // Up must start the list screen again, matched here by class name.
        assertEquals(AppChainMainActivity.class.getName(), up.getComponent().getClassName());
    }

    /** The chain screen of a user who saved the chain 仓库 on the server, its list laid out. */
    private AppChainMainActivity chainListOfAUser() throws Exception {
        // Fresh temporary folders for each test, so each server run works on files of its own.
        String base = ServerStandIn.start(ServerStandIn.PORT, tmp.newFolder(), tmp.newFolder());
        ChainTests.login("u8");
        // isNew=true with an empty chainId saves a new chain for u8; the name parameter is
        // URL-encoded.
        ChainTests.get(base + "/appchain/chain/save?userId=u8&isNew=true&chainId=&name=%E4%BB%93%E5%BA%93&description=d");

        AppChainMainActivity act = Robolectric.buildActivity(AppChainMainActivity.class).setup().get();
        RecyclerView list = act.findViewById(R.id.project_list);
        // The list fills from a server reply that arrives on the main looper. waitFor idles it up
        // to 200 times at 25 ms each, about 5 s, and does not fail on its own; the assertions in
        // the tests do.
        ChainTests.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Measuring and laying out a 1000 by 1000 box creates the row views that the tests read
        // with getChildAt.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        return act;
    }
}
