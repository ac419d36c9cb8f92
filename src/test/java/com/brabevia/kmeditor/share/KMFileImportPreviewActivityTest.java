/*
 * Checks two ways files reach the import preview screen: confirming a local file import over a
 * label file of the same name, and downloading a table from a URL whose last path segment has no
 * extension. The second test starts the local HTTP server with ServerStandIn and the @After method
 * stops it after every test.
 */
package com.brabevia.kmeditor.share;

import static com.brabevia.kmeditor.BlockingDialogs.answer;
import static com.brabevia.kmeditor.BlockingDialogs.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.personal.Accounts;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.AppPaths;
import app.util.KMApplication;
import standin.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class KMFileImportPreviewActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopServer() throws Exception {
        // Runs after every test, including the one that never starts the server.
        ServerStandIn.stop();
    }

    @Test
    public void importingAFileOfAnExistingNameReplacesItAfterConfirming() throws Exception {
        File mine = tmp.newFile("shelf.csv");
        Files.write(mine.toPath(), "new".getBytes(StandardCharsets.UTF_8));
        // ASLABELFILE sends the import into the user's label directory, where a file with the same
        // name already exists.
        ImportQueue.importType = ImportQueue.ImportType.ASLABELFILE;
        File kept = new File(AppPaths.getLabelDir(KMApplication.getInstance().getUid()), "shelf.csv");
        kept.getParentFile().mkdirs();
        // The kept file holds "old" so that the replacement can be seen in its content.
        Files.write(kept.toPath(), "old".getBytes(StandardCharsets.UTF_8));

        Intent intent = new Intent(Intent.ACTION_CALL).setClass(RuntimeEnvironment.getApplication(), KMFileImportPreviewActivity.class)
                .putExtra("data", mine.getPath());
        // The intent names the file to import through the "data" extra.
        KMFileImportPreviewActivity act = Accounts.open(KMFileImportPreviewActivity.class, intent);
        // The import asks before overwriting; pressing button1 (the dialog's positive button)
        // confirms, and only then is "old" replaced by "new".
        answer(open(act.findViewById(R.id.ll_returnfile)::performClick), android.R.id.button1);
        assertEquals("new", new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aTableAtAUrlWithoutAnExtensionIsDownloadedAndPreviewed() throws Exception {
        File content = tmp.newFolder();
        new File(content, "tables").mkdirs();
        // The table is served at content/tables/price-list, a name with no extension.
        Files.write(new File(content, "tables/price-list").toPath(), "A01;苹果".getBytes(StandardCharsets.UTF_8));
        ServerStandIn.start(ServerStandIn.PORT, tmp.newFolder(), content);
        Activity host = Accounts.open(Activity.class, new Intent());
        // downloadFile is called on the main thread, while the download reply comes on another
        // thread.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> ImportQueue.downloadFile(host, null, false,
                "http://127.0.0.1:" + ServerStandIn.PORT + "/content/tables/price-list"));
        // The preview is started once the download is done, so the test waits until an activity
        // has been started.
        Accounts.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent preview = shadowOf(host).getNextStartedActivity();
        assertNotNull(preview);
        // The preview gets the path of the downloaded file in "data", and that file must exist.
        assertTrue(new File(preview.getStringExtra("data")).exists());
    }
}
