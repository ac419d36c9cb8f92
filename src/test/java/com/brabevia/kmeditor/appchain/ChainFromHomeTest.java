/*
 * Walks the app chain from home as a user would. The test creates a chain, waits until the
 * server's id replaces the 999999 placeholder, then creates an app under it and returns to the app
 * list. It then opens the app's data management and adds a table. open keeps a single
 * ActivityController in shown and pauses and stops the previous screen before building the next;
 * close stops the last one before FromHome.close. laidOut measures the window at 720×1280 so that
 * list rows exist and have heights.
 */
package com.brabevia.kmeditor.appchain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabevia.kmeditor.MainActivity;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.data.UserAppDataMngActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


/** The app chain as the home screen's 应用链 opens it: chains, their apps and items, by taps. */
@RunWith(RobolectricTestRunner.class)
public class ChainFromHomeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close() throws Exception {
        if (shown != null)
            shown.pause().stop();
        FromHome.close();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static View laidOut(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // EXACTLY specs fix the window at 720×1280 whatever the content asks for, so the lists
        // create rows for what fits on that screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return root;
    }

    /**
     * Stays null until open is first called; close checks it so that a test stopped early still
     * closes home.
     */
    private ActivityController<?> shown;

    /** Opens the screen that a tap started; the one the user leaves goes to the background, as on the phone. */
    private <T extends Activity> T open(Class<T> type, Intent started) {
        // The screen being left is paused and stopped first, so only one screen is resumed at a
        // time.
        if (shown != null)
            shown.pause().stop();
        ActivityController<T> next = Robolectric.buildActivity(type, started).setup();
        shown = next;
        return next.get();
    }

    @Test
    public void aNewChainAndItsAppAreShownUnderTheirServerIdsAndTheAppsDataIsListed() throws Exception {
        MainActivity home = FromHome.launch(tmp.newFolder());
        ChainTests.login("u8");
        Intent toChains = FromHome.tap(home, R.id.ll_chain);
        assertEquals(AppChainMainActivity.class.getName(), toChains.getComponent().getClassName());
        AppChainMainActivity chains = open(AppChainMainActivity.class, toChains);
        AppChainInfoActivity chain = open(AppChainInfoActivity.class, FromHome.tap(chains, R.id.tv_newgroup));
        ((TextView) chain.findViewById(R.id.ed_projectgroupname)).setText("Lager Süd");
        chain.findViewById(R.id.btn_save).performClick();
        // The subtitle starts with 999999 until the server's id arrives, so this waits for the
        // save to finish.
        ChainTests.waitFor(() -> !text(chain, R.id.subtitle).startsWith("999999"));
        // Dropping the dashes from the subtitle leaves the bare chain id; for example, "c1--"
        // becomes "c1".
        String chainId = text(chain, R.id.subtitle).replace("-", "");

        AppInfoAlistActivity apps = open(AppInfoAlistActivity.class, FromHome.tap(chain, R.id.fab));
        assertEquals("链:Lager Süd", text(apps, R.id.title));
        // Ids are joined with dashes; with no app chosen yet, two dashes follow the chain id.
        assertEquals(chainId + "--", text(apps, R.id.subtitle));
        AppInfoDetailActivity app = open(AppInfoDetailActivity.class, FromHome.tap(apps, R.id.iv_newer));
        ((TextView) app.findViewById(R.id.ed_projectname)).setText("Regal");
        app.findViewById(R.id.btn_save).performClick();
        // The app id field shows 999999 until the server returns the app's id.
        ChainTests.waitFor(() -> !text(app, R.id.ed_projectid).equals("999999"));
        String appId = text(app, R.id.ed_projectid);
        // Once the app is saved, its id sits between the two dashes.
        assertEquals(chainId + "-" + appId + "-", text(app, R.id.subtitle));

        // Cancel starts the app list again, which the test opens as a new screen.
        AppInfoAlistActivity apps2 = open(AppInfoAlistActivity.class, FromHome.tap(app, R.id.btn_cancel));
        RecyclerView list = apps2.findViewById(R.id.app_list);
        ChainTests.waitFor(() -> list.getAdapter().getItemCount() > 0);
        laidOut(apps2);
        // The group name carries its app count in parentheses, here (1) for the one new app.
        assertEquals("Lager Süd(1)", text(apps2, R.id.tv_groupname));
        assertEquals(1, list.getChildCount());
        assertEquals(appId, ((TextView) list.getChildAt(0).findViewById(R.id.id_text)).getText().toString());

        // 数据管理 of the app: a table added there is listed, and its fields
        list.getChildAt(0).performLongClick();
        AppInfoDetailActivity app2 = open(AppInfoDetailActivity.class, shadowOf(apps2).getNextStartedActivity());
        UserAppDataMngActivity data = open(UserAppDataMngActivity.class, FromHome.tap(app2, R.id.toappdbmng));
        data.findViewById(R.id.img_addtable).performClick();
        ListView tables = data.findViewById(R.id.lv_tables);
        laidOut(data);
        // Stays -1 if no visible row reads app_001.
        int added = -1;
        for (int i = 0; i < tables.getChildCount(); i++)
            if (((TextView) tables.getChildAt(i)).getText().toString().equals("app_001")) added = i;
        // A positive height shows the row was really laid out, not just created.
        assertTrue(tables.getChildAt(added).getHeight() > 0);
        // Clicking the table fills the field list, so the window is laid out again before it is
        // read.
        shadowOf(tables).performItemClick(added);
        ListView fields = data.findViewById(R.id.lv_fields);
        laidOut(data);
        // The newly added table lists exactly one field, and that row has a height.
        assertEquals(1, fields.getChildCount());
        assertTrue(fields.getChildAt(0).getHeight() > 0);
    }
}
