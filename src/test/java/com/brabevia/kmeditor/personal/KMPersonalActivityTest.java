/*
 * Tests KMPersonalActivity. The first test fills the app's ClientInfo, then checks the shown name
 * and score, the screen each menu row starts, and logging out, including after a reload from
 * storage. The second lays the screen out with native graphics for a user whose photo is 1000 x
 * 1000 pixels. It checks the photo view is 64 dp high and the menu row is still inside the window.
 * The third runs under the instrumentation looper mode and confirms clearing the cache through
 * BlockingDialogs, then checks files in the common label and data folders are deleted.
 */
package com.brabevia.kmeditor.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.kmeditor.BlockingDialogs;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.personal.login.LoginRegisterActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;

import androidx.test.platform.app.InstrumentationRegistry;

import app.AppPaths;
import app.util.ClientInfo;
import app.util.KMApplication;
import com.bumptech.glide.Glide;

@RunWith(RobolectricTestRunner.class)
public class KMPersonalActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Clicks the view and returns the class of the screen it started. getNextStartedActivity takes
     * that intent off the queue, so each call sees only its own click's intent.
     */
    private static String next(KMPersonalActivity act, int id) {
        act.findViewById(id).performClick();
        return shadowOf(act).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsTheUserOpensTheScreensAndLogsOut() {
        // The setters used are the ones whose values the screen shows: the setReleaseNotes value
        // in tv_show_phone and setFileSize's 15 in tv_show_money_score.
        ClientInfo user = KMApplication.getInstance().getUserInfo();
        user.setDownloadUrl("1001");
        user.setReleaseNotes("小王");
        user.setFileSize(15);
        KMApplication.getInstance().saveUserInfo();
        ActivityController<KMPersonalActivity> c = Robolectric.buildActivity(KMPersonalActivity.class).setup();
        KMPersonalActivity act = c.get();
        assertEquals("小王", ((TextView) act.findViewById(R.id.tv_show_phone)).getText().toString());
        assertEquals("15", ((TextView) act.findViewById(R.id.tv_show_money_score)).getText().toString());
        // While logged in, ll_login opens UserInfoEditActivity; after logging out it opens
        // LoginRegisterActivity, as checked at the end.
        assertEquals(UserInfoEditActivity.class.getName(), next(act, R.id.ll_login));
        assertEquals(MyOrderListActivity.class.getName(), next(act, R.id.ll_my_order));
        assertEquals(FeedBackActivity.class.getName(), next(act, R.id.ll_feedbaack));
        assertEquals(KMPersonConfigActivity.class.getName(), next(act, R.id.ll_config));
        assertEquals(HelpCenterActivity.class.getName(), next(act, R.id.ll_help_center));

        act.findViewById(R.id.btn_quit).performClick();

        assertEquals("点击登录", ((TextView) act.findViewById(R.id.tv_show_phone)).getText().toString());
        assertFalse(KMApplication.getInstance().isLoggedIn());
        // Reading the user back from storage shows the logout was saved, not only changed in
        // memory.
        KMApplication.getInstance().loadUserInfo(); // as after a restart
        assertFalse(KMApplication.getInstance().isLoggedIn());
        assertEquals(LoginRegisterActivity.class.getName(), next(act, R.id.ll_login));
    }

    /** Home, 我, for a user with a large photo: the photo stays small and the menu under it on the screen. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLargePhotoLeavesTheMenuOnTheScreen() throws Exception {
        // A 1000 x 1000 PNG, far larger than the view it is shown in.
        File photo = tmp.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Accounts.started();
        ClientInfo user = KMApplication.getInstance().getUserInfo();
        user.setDownloadUrl("1001");
        user.setLatestVersion("U1001");
        // The photo's file path goes in through setPackageName, then the user is saved before the
        // screens start.
        user.setPackageName(photo.getAbsolutePath());
        KMApplication.getInstance().saveUserInfo();
        Glide.tearDown(); // a process singleton: one left from an earlier test belongs to that test's application
        // Builds the screen from the intent a tap on the home screen's person view starts, as on a
        // phone.
        Intent me = Accounts.tapOnHome(R.id.iv_person);
        // visible() attaches the screen to a window, so layout runs and the sizes read below are
        // real.
        KMPersonalActivity act = Robolectric.buildActivity(KMPersonalActivity.class, me).setup().visible().get();
        ImageView iv = act.findViewById(R.id.iv_user);
        Accounts.waitFor(() -> iv.getDrawable() != null && iv.getDrawable().getIntrinsicWidth() != 96); // the logo, until the photo comes

        // 64 dp in pixels, rounded: at density 1.0 that is 64, at 2.0 it is 128.
        assertEquals(Math.round(64 * act.getResources().getDisplayMetrics().density), iv.getHeight());
        View menu = act.findViewById(R.id.ll_my_label);
        int[] at = new int[2];
        menu.getLocationInWindow(at);
        // The menu row must have a height and end at or above the bottom of the window's decor
        // view.
        assertTrue(menu.getHeight() > 0 && at[1] + menu.getHeight() <= act.getWindow().getDecorView().getHeight());
    }

    /** 我, 清除缓存, 确认: the whole local store goes, the labels and data of the common folder too. */
    @Test
    @LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
    public void clearingTheCacheDeletesTheCommonLabelsAndData() throws Exception {
        // One file each in the common label and data folders (the empty folder name).
        // createNewFile returning true shows neither existed before.
        File label = new File(AppPaths.getLabelDir(""), "mine.xlsd");
        File data = new File(AppPaths.getDataDir(""), "mine.xls");
        for (File f : new File[]{label, data}) {
            f.getParentFile().mkdirs();
            assertTrue(f.createNewFile());
        }
        ActivityController<?>[] shown = new ActivityController<?>[1];
        // In this looper mode the main looper runs on its own thread, so the screen is built
        // through runOnMainSync.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> shown[0] = Robolectric.buildActivity(KMPersonalActivity.class).setup());
        View clear = ((KMPersonalActivity) shown[0].get()).findViewById(R.id.ll_clear_cache);
        // Opens the confirmation with the click, answers tv_ok, and returns the dialog shown next;
        // by then both files must be gone.
        Dialog done = BlockingDialogs.answerThenNext(BlockingDialogs.open(clear::performClick), R.id.tv_ok);
        assertFalse(label.exists());
        assertFalse(data.exists());
        // Closes the dialog shown after clearing.
        BlockingDialogs.answer(done, R.id.tv_ok);
        // The screen is torn down on the main thread, as it was built.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> shown[0].pause().stop().destroy());
    }
}
