/*
 * Robolectric tests of the docking-package jobs reached from the home "more" sheet, each starting
 * the app through FromHome.launch with a temporary folder, in which the server keeps its tables
 * under "server". FromHome.more and FromHome.tap return the intent a sheet item or a tap started,
 * and each test builds the next screen from that intent. Work that finishes on other threads is
 * awaited by polling with short sleeps and idling the main looper. FromHome.close ends every test.
 */
package com.brabevia.kmeditor.pkgproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.BlockingDialogs;
import com.brabevia.kmeditor.MainActivity;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.FromHome;
import com.brabevia.kmeditor.personal.Accounts;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import androidx.test.platform.app.InstrumentationRegistry;
import app.util.KMApplication;
import app.util.Stopwatch;
import standin.printer.PrinterStandIn;

/** The docking-package jobs of the home "more" sheet: 对接包管理, 内置对接, 当前对接. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DockingFromHomeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close() throws Exception {
        // Runs after every test so the next launch starts from nothing.
        FromHome.close();
    }

    @Test
    public void aSavedPackageShowsInTheListAndItsEntityScreenOpens() throws Exception {
        MainActivity home = FromHome.launch(tmp.newFolder());
        KMApplication.getInstance().getUserInfo().setDownloadUrl("u8"); // logged in
        // The upload icon spins without end: frames run only when the clock moves.
        ShadowChoreographer.setPaused(true);
        // Item 4 of the sheet is the package list; the returned intent is what the tap started.
        Intent started = FromHome.more(home, 4);
        KMPkgMainActivity packages = Robolectric.buildActivity(KMPkgMainActivity.class, started).setup().get();
        KMPkgMainDetailActivity detail = Robolectric.buildActivity(KMPkgMainDetailActivity.class,
                FromHome.tap(packages, R.id.iv_new)).setup().get();
        ((TextView) detail.findViewById(R.id.ed_pkgname)).setText("库房");
        detail.findViewById(R.id.btnsave).performClick();
        ListView list = packages.findViewById(R.id.lv_project);
        // Polls up to 200 times at 25 ms, about 5 seconds, and taps refresh each round because the
        // save finishes on another thread.
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(25);
            FromHome.tap(packages, R.id.iv_refresh);
        }
        View screen = packages.getWindow().getDecorView();
        // A ListView makes its child rows only when it is laid out, so the window is measured and
        // laid out at 720 by 1280 before the child count and row height are checked.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, list.getChildCount());
        assertTrue(list.getChildAt(0).getHeight() > 0);

        // The detail screen built above is still alive, so its new-entity button can start the
        // entity screen.
        Intent toEntity = FromHome.tap(detail, R.id.iv_new_entity);
        assertNotNull(Robolectric.buildActivity(KMPkgEntity_NewActivity.class, toEntity).setup().get().findViewById(R.id.btn_save_conditions));
    }

    /** An entity saved as a computer ("0") opens with 电脑 chosen, so saving it keeps that type. */
    @Test
    public void aComputerEntityOpensAsAComputer() throws Exception {
        // The second argument is the saved type; "0" must give 电脑 as entityType.
        assertEquals("电脑", openEntity(tmp.newFolder(), "0").entityType);
    }

    /** Adding a model (its screen makes it on the server) and coming back lists it on the entity's screen. */
    @Test
    public void aModelAddedToAnEntityIsListedOnReturn() throws Exception {
        File dir = tmp.newFolder();
        KMPkgEntity_EditActivity entity = openEntity(dir, "1");
        Intent add = FromHome.tap(entity, R.id.tv_addmodel);
        Robolectric.buildActivity(KMPkgModelEdit_Activity.class, add).setup();
        // Waits up to about 5 seconds for the model screen to write models.json on the server
        // side.
        for (int i = 0; i < 200 && !new File(dir, "server/models.json").isFile(); i++) Thread.sleep(25);
        // A cancelled result is delivered on purpose: the entity screen must list the model
        // whatever result it gets back.
        shadowOf(entity).receiveResult(add, Activity.RESULT_CANCELED, null);
        for (int i = 0; i < 200 && entity.modelList.isEmpty(); i++) {
            Thread.sleep(25);
            // Idling the main looper runs the callbacks the entity screen posted while reloading
            // its list.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, entity.modelList.size());
    }

    /** The screen of entity e1 of package p1, saved with the given type ("1" phone, "0" computer). */
    private static KMPkgEntity_EditActivity openEntity(File dir, String type) throws Exception {
        MainActivity home = FromHome.launch(dir);
        Intent edit = new Intent(home, KMPkgEntity_EditActivity.class).putExtra("pkgId", "p1")
                .putExtra("entityId", "e1").putExtra("entityName", "库房").putExtra("entityType", type);
        KMPkgEntity_EditActivity entity = Robolectric.buildActivity(KMPkgEntity_EditActivity.class, edit).setup().get();
        // Lets the screen's posted start-up work run before the test reads its fields.
        shadowOf(Looper.getMainLooper()).idle();
        return entity;
    }

    /** The version screen of version 3 with 2 typed in its name field, then 删除: version 3 goes and 2 stays. */
    @Test
    public void deletingAVersionDeletesTheOneTheScreenShows() throws Exception {
        File dir = tmp.newFolder();
        MainActivity home = FromHome.launch(dir);
        // The project is made on the server first; its id is what the version screen gets as
        // edit_version_pid.
        String pid = Accounts.get("/pkgproject/save?userId=u8&isNew=true&projectName=p&versionNum=2&printers=T10&mark=m").get("id").getAsString();
        Accounts.get("/version/save?isNew=true&pid=" + pid + "&version=3&mark=m&userId=u8");
        Intent edit = new Intent(home, KMPkgVersionEditActivity.class).putExtra("edit_version_pid", pid)
                .putExtra("version_name", "3").putExtra("version_mark", "m");
        KMPkgVersionEditActivity version = Robolectric.buildActivity(KMPkgVersionEditActivity.class, edit).setup().get();
        ((EditText) version.findViewById(R.id.et_edit_projectversion_name)).setText("2");
        version.findViewById(R.id.btn_delete_edit_projectversion).performClick();
        Accounts.waitFor(version::isFinishing);

        // Versions are keyed as project id, "/" and version number.
        JsonObject versions = Accounts.table(new File(dir, "server"), "versions");
        assertTrue(versions.has(pid + "/2"));
        assertFalse(versions.has(pid + "/3"));
    }

    @Test
    public void builtInDockingListsThePackagesLabelTypes() throws Exception {
        MainActivity home = FromHome.launch(tmp.newFolder());
        // Item 5 of the sheet opens the built-in docking list.
        Intent started = FromHome.more(home, 5);
        assertEquals(KMAssetListActivity.class.getName(), started.getComponent().getClassName());
        KMAssetListActivity assets = Robolectric.buildActivity(KMAssetListActivity.class, started).setup().get();
        LinearLayout buttons = assets.findViewById(R.id.ll_btns);
        // One button is expected, showing the label type 1004.
        assertEquals(1, buttons.getChildCount());
        assertEquals("1004", ((Button) buttons.getChildAt(0)).getText().toString());
    }

    /** 当前对接 prints the package's test record through its label: the preview dialog, then 打印. */
    @Test
    @LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
    public void currentDockingPrintsItsTestLabel() throws Exception {
        // Pages the app prints are collected in printer.pages.
        PrinterStandIn printer = PrinterStandIn.pairBluetooth("T10-0001", new File("target/standin/docking"));
        File dir = tmp.newFolder();
        GridView[] sheet = new GridView[1];
        // In INSTRUMENTATION_TEST mode the screens must be built on the main thread; a failure
        // there is rethrown as an AssertionError so the test fails.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            try {
                sheet[0] = FromHome.moreSheet(FromHome.launch(dir));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Position 6 and id 6 pick the 当前对接 item of the sheet.
        Dialog preview = BlockingDialogs.open(() -> sheet[0].performItemClick(null, 6, 6));
        ArrayList<View> print = new ArrayList<>();
        preview.getWindow().getDecorView().findViewsWithText(print, "打印", View.FIND_VIEWS_WITH_TEXT);
        // The 打印 button is found by its text and given an id so BlockingDialogs.answer can click
        // it.
        print.get(0).setId(R.id.btn_print);
        // the dialog closes itself a second after the printer reports the page
        new Thread(() -> {
            // Waits up to 5000 ms for the first page, then moves the clock 20 times by 200 ms, 4
            // seconds in all, with a Stopwatch.sleep of 100 ms between steps, so the one-second
            // close can happen.
            printer.awaitPages(1, 5000);
            for (int i = 0; i < 20; i++) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(200));
                Stopwatch.sleep(100);
            }
        }).start();
        BlockingDialogs.answer(preview, R.id.btn_print);
        // Exactly one page must have reached the printer.
        assertEquals(1, printer.pages.size());
        printer.close();
    }
}
