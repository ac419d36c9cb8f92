/*
 * Checks that FontActivity downloads an online font into AppPaths' font folder. Before the class,
 * ServerStandIn starts on its port with a content folder holding fonts/kaiti.ttf, and after the
 * class it stops. waitFor alternates running the main looper and sleeping 25 ms, at most 200 times
 * or about 5 s, then asserts the condition.
 */
package com.brabevia.kmeditor.font;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brabevia.kmeditor.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.AppPaths;
import standin.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class FontActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        File content = new File("target/server-content/FontActivityTest");
        new File(content, "fonts").mkdirs();
        // Six bytes are enough, since the test checks only that the file arrives, not its content.
        Files.write(new File(content, "fonts/kaiti.ttf").toPath(), new byte[]{0, 1, 0, 0, 0, 0});
        ServerStandIn.start(ServerStandIn.PORT, new File("target/server-data/FontActivityTest"), content);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        ServerStandIn.stop();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void onlineFontIsDownloadedIntoTheFontFolder() throws Exception {
        File font = new File(AppPaths.getFontDir(), "kaiti.ttf");
        // Removes a copy left by an earlier run, so the final check can only pass on a fresh
        // download.
        font.delete();
        FontActivity act = Robolectric.buildActivity(FontActivity.class).setup().get();
        // This click shows the online font list, which is filled later, hence the wait.
        act.findViewById(R.id.logincontent).performClick();
        ViewGroup online = act.findViewById(R.id.fontcategorylist);
        waitFor(() -> online.getChildCount() > 0);

        ListView list = (ListView) online.getChildAt(0);
        // Builds the view of row 0 from the adapter and clicks its download icon.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.ivDownload).performClick();
        waitFor(font::exists);
    }
}
