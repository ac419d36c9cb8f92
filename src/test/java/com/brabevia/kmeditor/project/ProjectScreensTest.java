/*
 * Robolectric tests of the project screens. One test opens each older screen with a fixed set of
 * extras and checks that it has a content view; another checks that a project's ids survive a
 * recreate. The rest press save and delete buttons against a local HttpServer on
 * ServerStandIn.PORT. answer starts that server for one path with a fixed reply and records each
 * decoded form body. await runs the main looper while it polls a condition, and inCallback scans
 * every thread's stack for frames of a screen's nested classes. Each server test stops its server
 * in finally, so the port is free for the next test.
 */
package com.brabevia.kmeditor.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.db.ModelDatabase;
import com.brabevia.kmeditor.myproject.AddNewLabelActivity;
import com.brabevia.kmeditor.myproject.AddNewProjectActivity;
import com.brabevia.kmeditor.myproject.AddNewVersionActivity;
import com.brabevia.kmeditor.myproject.AddProjectFileActivity;
import com.brabevia.kmeditor.myproject.EditLabelActivity;
import com.brabevia.kmeditor.myproject.EditProjectActivity;
import com.brabevia.kmeditor.myproject.ProjectFileActivity;
import com.brabevia.kmeditor.myproject.ProjectLabelActivity;
import com.brabevia.kmeditor.myproject.ProjectMouldActivity;
import com.brabevia.kmeditor.myproject.UpProjectMouldActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ProjectScreensTest {

    /** The older project screens, which nothing in the program opens any more, still open. */
    @Test
    public void olderProjectScreensOpen() {
        // The array mixes screens from this package with screens from myproject, and every one
        // gets the same extras whether it reads them or not.
        Class<?>[] screens = {ProjectGroupAlistActivity.class, ProjectGroupDetailActivity.class, ProjectAlistActivity.class,
                ProjectDetailActivity.class, ProjectItemAlistActivity.class, ProjectItemDetailActivity.class,
                AddNewLabelActivity.class, AddNewProjectActivity.class, AddNewVersionActivity.class, AddProjectFileActivity.class,
                EditLabelActivity.class, EditProjectActivity.class, ProjectFileActivity.class, ProjectLabelActivity.class,
                ProjectMouldActivity.class, UpProjectMouldActivity.class};
        // The root directory and the database are prepared once, before the loop, so every screen
        // started in it finds them ready.
        AppConfig.initRootDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        ModelDatabase.init(RuntimeEnvironment.getApplication());
        ModelDatabase.getDatabase();
        for (Class<?> screen : screens) {
            // All four extras go on every intent, so each screen finds whichever ids it reads; the
            // key "lableType" is used as spelled.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                    .putExtra("PROJECTGROUPID", "g1").putExtra("PROJECTID", "p1").putExtra("PROJECTITEMID", "i1").putExtra("lableType", "手机");
            // The cast is needed because buildActivity takes a Class of an Activity type, while
            // the array holds Class<?>.
            @SuppressWarnings("unchecked")
            Activity act = Robolectric.buildActivity((Class<Activity>) screen, intent).setup().get();
            // The screen's simple name is the assertion message, so a failure names the screen
            // that had no content view.
            assertNotNull(screen.getSimpleName(), act.getWindow().getDecorView().findViewById(android.R.id.content));
        }
    }

    /** After a rotation the project's button still opens its item list on the same group and project. */
    @Test
    public void projectDetailKeepsItsIdsAcrossARotation() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectDetailActivity.class)
                .putExtra("PROJECTGROUPID", "g1").putExtra("PROJECTID", "p1");
        // recreate() destroys the activity and builds a new one, as a rotation does, so the click
        // below runs on the rebuilt instance.
        ProjectDetailActivity act = Robolectric.buildActivity(ProjectDetailActivity.class, intent).setup().recreate().get();
        act.findViewById(R.id.fab).performClick();
        // getNextStartedActivity gives the intent the click started, or null if it started none,
        // in which case the next line throws.
        Intent items = shadowOf(act).getNextStartedActivity();
        assertEquals("g1", items.getStringExtra("PROJECTGROUPID"));
        assertEquals("p1", items.getStringExtra("PROJECTID"));
    }

    /** A server on the program's address that answers every post to path with reply and keeps the form bodies. */
    private static HttpServer answer(String path, String reply, List<String> forms) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", ServerStandIn.PORT), 0);
        server.createContext(path, ex -> {
            // The body is URL-decoded, so a field such as type=1 can be found with contains. The
            // handler runs on the server's thread while the test reads the list, which is why
            // callers pass a CopyOnWriteArrayList.
            forms.add(URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // The declared length is the byte count of the UTF-8 reply, not its character count,
            // since the reply may hold multi-byte text.
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        return server;
    }

    /**
     * Runs at most 200 rounds of 25 ms, about five seconds, each ending with the main looper run
     * to idle. It returns early once done holds and never fails by itself, so a timeout shows up
     * in the assertions that follow.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A new project that the server accepts closes the screen without killing the thread that got the answer. */
    @Test
    public void acceptedProjectSaveDoesNotCrash() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // An exception that escapes any thread is collected here instead of only being printed, so
        // the test can assert that none occurred; the old handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        HttpServer server = answer("/project/save", "{\"status\":\"1\"}", new CopyOnWriteArrayList<>());
        try {
            AddNewProjectActivity act = Robolectric.buildActivity(AddNewProjectActivity.class).setup().get();
            act.et_project_name.setText("库房");
            act.btn_save_project.performClick();
            await(act::isFinishing);
            // The extra 300 ms gives the thread that received the answer time to throw after the
            // screen has finished, so a late crash still lands in uncaught.
            Thread.sleep(300);
            assertTrue(act.isFinishing());
            // Comparing with "[]" prints any collected exceptions in the failure message.
            assertEquals("[]", uncaught.toString());
        } finally {
            server.stop(0);
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    /** Opens the new-label screen, types 标签 with term A and saves it once. */
    private static AddNewLabelActivity saveNewLabel() {
        AddNewLabelActivity act = Robolectric.buildActivity(AddNewLabelActivity.class).setup().get();
        // Idling first lets the tasks that setup posted run before the fields are filled.
        shadowOf(Looper.getMainLooper()).idle();
        act.et_projectlabel_name.setText("标签");
        act.et_projectlabel_tremvalue_one.setText("A");
        // The conditions button is pressed before the label's save button, so term A is added
        // before the label is sent.
        act.btn_save_label_conditions.performClick();
        act.btn_save_projectlabel.performClick();
        return act;
    }

    /** A phone label the server refuses once is sent as a phone label again when saved a second time. */
    @Test
    public void refusedPhoneLabelIsResentAsPhoneLabel() throws Exception {
        List<String> forms = new CopyOnWriteArrayList<>();
        HttpServer server = answer("/label/save", "{\"status\":\"0\"}", forms);
        try {
            AddNewLabelActivity act = saveNewLabel();
            // The second press waits until the server has received the first form, so the two
            // posts arrive in order at indexes 0 and 1.
            await(() -> forms.size() == 1);
            act.btn_save_projectlabel.performClick();
            await(() -> forms.size() == 2);
            assertEquals(2, forms.size());
            // The second body doubles as the message, so a failure shows the whole form that
            // lacked type=1.
            assertTrue(forms.get(1), forms.get(1).contains("type=1"));
        } finally {
            server.stop(0);
        }
    }

    /** A label the server accepts closes the screen, and the thread that got the answer is let go. */
    @Test
    public void acceptedLabelSaveLetsTheCallbackThreadGo() throws Exception {
        HttpServer server = answer("/label/save", "{\"status\":\"1\"}", new CopyOnWriteArrayList<>());
        try {
            AddNewLabelActivity act = saveNewLabel();
            await(act::isFinishing);
            // A finishing screen is not enough: the callback thread may still be running code of
            // the screen's nested classes, so the test also waits until no stack shows such a
            // frame.
            await(() -> !inCallback(AddNewLabelActivity.class));
            assertTrue(act.isFinishing());
            assertTrue(!inCallback(AddNewLabelActivity.class));
        } finally {
            server.stop(0);
        }
    }

    /** Whether some thread is still inside a callback of the screen. */
    private static boolean inCallback(Class<?> screen) {
        // A frame belongs to a nested or anonymous class of the screen when its class name starts
        // with the screen's name plus "$", as AddNewLabelActivity$1 does; the stacks are a
        // snapshot of all live threads.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(screen.getName() + "$")) return true;
            }
        }
        return false;
    }

    /** A delete that the server answers with something other than JSON is reported as failed. */
    @Test
    public void labelDeleteAnsweredWithoutJsonIsReportedAsFailed() throws Exception {
        // A plain-text reply cannot be parsed as JSON, which is the case this test drives.
        HttpServer server = answer("/label/delete", "not found", new CopyOnWriteArrayList<>());
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditLabelActivity.class).putExtra("lableType", "手机");
            EditLabelActivity act = Robolectric.buildActivity(EditLabelActivity.class, intent).setup().get();
            act.btn_delete_projectlabel.performClick();
            // The test waits for any toast at all, then checks its text.
            await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("删除失败 请重试！！", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }
}
