/*
 * Points AppConfig.initRootDir at a fresh temporary storage folder and checks that it clears old
 * temp files, creates the database folder, and makes AppPaths resolve label, data and font folders
 * under KMUserApp.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brabevia.kmeditor.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppPathsTest {

    @Test
    public void foldersLieUnderTheRootPerUserAndTheStartMakesThem() throws Exception {
        // nanoTime in the name gives each run its own folder, so leftovers from earlier runs
        // cannot affect the checks.
        File storage = new File(System.getProperty("java.io.tmpdir"), "kmpaths" + System.nanoTime());
        File old = new File(storage, "KMUserApp/temp/old.png");
        old.getParentFile().mkdirs();
        old.createNewFile();

        AppConfig.initRootDir(storage.getPath());
        String root = storage.getPath() + "/KMUserApp/";
        assertFalse(old.exists());
        assertTrue(new File(AppConfig.getDatabaseDir()).isDirectory());
        assertEquals(root + "common/labels/", AppPaths.getLabelDir(""));
        // An empty user id maps to the shared common labels folder.
        assertEquals(AppPaths.getLabelDir(""), AppPaths.getUserPath(""));
        assertEquals(root + "u7/data/", AppPaths.getDataDir("u7"));
        assertEquals(root + "fonts/", AppPaths.getFontDir());
        // An absolute URL comes back unchanged, while a path gets AppConfig.serverUrl in front.
        assertEquals("http://127.0.0.2/x", AppPaths.buildUrl("http://127.0.0.2/x"));
        assertEquals(AppConfig.serverUrl + "/appchain/item/save", AppPaths.buildUrl("/appchain/item/save"));
    }
}
