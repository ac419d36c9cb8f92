/*
 * Checks two dialogs that block the caller until they are answered: the home screen's delete
 * confirmation for the label named in the title, and the choice DialogMore.Sync returns. Each test
 * passes the action that raises a dialog to BlockingDialogs.open, which returns that dialog.
 * BlockingDialogs.answer then presses a button by view id, and the test asserts what followed. In
 * instrumentation-test looper mode, activities are built and torn down inside runOnMainSync. The
 * home controller is kept in a field so stopServer can close the screen before ServerStandIn
 * stops.
 */
package com.brabevia.kmeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.db.ModelDatabase;
import com.brabevia.kmeditor.dialog.DialogMore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

import app.util.PrefsHelper;
import standin.server.ServerStandIn;

/** The home screen's delete (iv_trash) asks in a blocking dialog; the label row and its file go only after "确认". */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class MainActivityDeleteTest {
    /**
     * Set only by the delete test. JUnit makes a new instance for each test, so it stays null in
     * the DialogMore test, which tears down its own activity.
     */
    private ActivityController<MainActivity> home;

    @After
    public void stopServer() throws Exception {
        // The screen goes through pause, stop and destroy before the server is stopped, so it is
        // closed while everything it uses is still up.
        if (home != null) // the user leaves the home screen
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> home.pause().stop().destroy());
        ServerStandIn.stop();
    }

    @Test
    public void theCurrentLabelAndItsFileAreDeletedOnlyAfterConfirming() throws Exception {
        // An absolute path keeps the server and content folders in one place whatever the working
        // directory is.
        File dir = new File("target/home-delete-test").getAbsoluteFile();
        ServerStandIn.start(ServerStandIn.PORT, new File(dir, "server"), new File(dir, "content"));
        ShadowEnvironment.addExternalDir("storage");
        // Empties every stored preference so the home screen starts as on a fresh install; commit
        // writes the empty state.
        PrefsHelper.getInstance().enteredit().clear();
        PrefsHelper.getInstance().commit();
        Application app = RuntimeEnvironment.getApplication();
        // Maps this uid to the app's package and grants every permission listed in its package
        // info, so startup needs no permission answers.
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // setup drives create, start and resume; the controller lands in the field that stopServer
        // reads.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() ->
                home = Robolectric.buildActivity(MainActivity.class).setup());
        MainActivity activity = home.get();
        TextView titleView = activity.findViewById(R.id.tv_title);
        // Polls at most 50 times with 100 ms sleeps, about 5 s, idling the main looper each round
        // so posted work can set the title; the loop ends once the title contains a colon.
        for (int i = 0; i < 50 && !titleView.getText().toString().contains(":"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String title = titleView.getText().toString();
        // The digits before the colon are a position in activity.models; for example, "2:…" picks
        // the model at position 2.
        BeanModel current = activity.models.getModelByPos(Integer.parseInt(title.substring(0, title.indexOf(':'))));
        // The list size before any delete, so the final check can expect exactly one row fewer.
        int shown = activity.models.getList().size();
        File file = new File(current.getFilePath());
        assertTrue(file.exists());

        // Moves the clock 2 s before each press so the second press is not dropped as a quick
        // repeat of the first.
        Runnable trash = () -> {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            activity.findViewById(R.id.iv_trash).performClick();
        };
        Dialog ask = BlockingDialogs.open(trash);
        // The message text identifies the dialog as the delete confirmation rather than some other
        // dialog.
        assertEquals("删除后不可恢复哟\n确定要删除吗？", shadowOf((AlertDialog) ask).getMessage().toString());
        // button2 is an AlertDialog's negative button; declining must leave the label's row in the
        // database.
        BlockingDialogs.answer(ask, android.R.id.button2);
        assertNotNull(ModelDatabase.findModel(current.modelid));

        // button1 is the positive button; only this answer removes the row, shortens the list by
        // one and deletes the file.
        BlockingDialogs.answer(BlockingDialogs.open(trash), android.R.id.button1);
        assertNull(ModelDatabase.findModel(current.modelid));
        assertEquals(shown - 1, activity.models.getList().size());
        assertFalse(file.exists());
    }

    @Test
    public void theMoreDialogReturnsTheTappedChoice() throws Exception {
        // One-element arrays let the lambdas store the controller and the returned choice.
        ActivityController<?>[] shown = new ActivityController<?>[1];
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> shown[0] = Robolectric.buildActivity(Activity.class).setup());
        // Starts at 0, which neither answer returns, so each assertion shows that Sync really
        // returned a value.
        int[] chosen = {0};
        // btnCancel must make Sync return -1.
        BlockingDialogs.answer(BlockingDialogs.open(() -> chosen[0] = DialogMore.Sync("更多")), R.id.btnCancel);
        assertEquals(-1, chosen[0]);
        // btn1 must make Sync return 1.
        BlockingDialogs.answer(BlockingDialogs.open(() -> chosen[0] = DialogMore.Sync("更多")), R.id.btn1);
        assertEquals(1, chosen[0]);
        // This test tears down its own plain activity, since the home field stays null here.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> shown[0].pause().stop().destroy());
    }
}
