package com.brabevia.kmeditor.pkgproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.personal.Accounts;
import com.brabevia.kmeditor.pkgproject.model.KeyInfo;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.AppPaths;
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
        ListView list = openWithOnePackage("%E5%BA%93%E6%88%BF");

        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("库房", ((TextView) row.findViewById(R.id.tv_package_name)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.tv_package_version)).getText().toString());
    }

    @Test
    public void theListStaysWhatItWasToldUntilTheMainThreadTakesTheReply() throws Exception {
        ListView list = openWithOnePackage("p");
        assertEquals(1, list.getCount());

        // the package is gone on the server (status 0); the reply comes while the main thread is busy
        try (InputStream in = new URL(base + "/project/delete?userId=u8&id=" + ((KeyInfo) list.getAdapter().getItem(0)).attr).openStream()) {
            in.readAllBytes();
        }
        act.findViewById(R.id.iv_refresh).performClick();
        for (int i = 0; i < 40 && list.getAdapter().getCount() == 1; i++) Thread.sleep(25);
        list.layout(0, 10, list.getWidth(), list.getHeight()); // as the pull-down moves it; throws when the rows changed untold
        waitWhile(() -> list.getAdapter().getCount() == 1);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aCopyLeavesNoRequestThreadWaitingForever() throws Exception {
        ListView list = openWithOnePackage("p");

        act.copyProject(((KeyInfo) list.getAdapter().getItem(0)).attr, "p2", "u8", "m", "T10", "2"); // 复制项目
        waitWhile(() -> list.getAdapter().getCount() < 2 || Accounts.answering(KMPkgMainActivity.class));
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(Accounts.answering(KMPkgMainActivity.class));
    }

    /** 生成项目的对接包, then 下载对接包并设为当前, from the package's menu: the pack of that package is downloaded. */
    @Test
    public void theChosenPackagesPackIsDownloaded() throws Exception {
        ListView list = openWithOnePackage("p");
        File pack = new File(AppPaths.getUserDir(KMApplication.getInstance().getUid()), "TestPack.zip");
        pack.delete();

        choose(list, R.id.tv_item2);
        waitWhile(() -> !"标记成功 正在打包 请稍后。。。".equals(ShadowToast.getTextOfLatestToast()));
        choose(list, R.id.tv_item1);
        waitWhile(() -> !"下载完成!!!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("下载完成!!!", ShadowToast.getTextOfLatestToast());
        assertTrue(pack.length() > 0);
    }

    /** A tapped package is the current one when the screen opens again: its go button opens that package. */
    @Test
    public void aTappedPackageIsTheCurrentOneWhenTheScreenOpensAgain() throws Exception {
        ListView list = openWithOnePackage("p");
        list.getAdapter().getView(0, null, list).findViewById(R.id.ll_btn_thing).performClick();

        KMPkgMainActivity again = Robolectric.buildActivity(KMPkgMainActivity.class).setup().get();
        assertEquals("2", ((TextView) again.findViewById(R.id.tv_version)).getText().toString());
        again.findViewById(R.id.iv_go).performClick();
        android.content.Intent go = shadowOf(again).getNextStartedActivity();
        assertEquals(((KeyInfo) list.getAdapter().getItem(0)).attr, go.getStringExtra("pkgId"));
        assertEquals("p", go.getStringExtra("pkgName"));
    }

    /** Long-presses the first package's row and taps a line of the menu that opens. */
    private static void choose(ListView list, int line) {
        list.getAdapter().getView(0, null, list).findViewById(R.id.ll_btn_thing).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(line).performClick();
    }

    private String base;
    private KMPkgMainActivity act;

    /** Stores one package of user u8 on the server stand-in, opens the screen and refreshes until the package is listed. */
    private ListView openWithOnePackage(String name) throws Exception {
        base = ServerStandIn.start(ServerStandIn.PORT, tmp.newFolder(), tmp.newFolder());
        try (InputStream in = new URL(base + "/pkgproject/save?userId=u8&isNew=true&projectName=" + name + "&versionNum=2&printers=T10&mark=m").openStream()) {
            in.readAllBytes();
        }
        KMApplication.getInstance().getUserInfo().setDownloadUrl("u8");

        // The upload icon spins without end: frames run only when the clock moves, a little at each wait.
        ShadowChoreographer.setPaused(true);
        act = Robolectric.buildActivity(KMPkgMainActivity.class).setup().get();
        ListView list = act.findViewById(R.id.lv_project);
        act.findViewById(R.id.iv_refresh).performClick();
        waitWhile(() -> list.getAdapter().getCount() == 0);
        return list;
    }

    /** Lets the main thread and the clock run, up to five seconds, while the condition holds. */
    private static void waitWhile(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }
}
