/*
 * Checks how AppInitializer.initApp copies the bundled asset folders. The first run fills the
 * font, data and label directories and sets SYS_DATA_INITED. A second run leaves a deleted font
 * missing. Once the stored APPVERSIONCODE is reset to 0, the next run copies again. The sync
 * service that the app starts is stopped after each test.
 */
package com.brabevia.kmeditor.app;

import android.app.Activity;

import com.brabevia.kmeditor.report.SyncService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.AppPaths;
import app.util.PrefsHelper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {
    static {
        // Set in a static block so that kmeditor.server already points at the local ServerStandIn
        // port before any test method or app code of this class runs.
        System.setProperty("kmeditor.server", "http://127.0.0.1:" + standin.server.ServerStandIn.PORT);
    }

    @After
    public void tearDown() {
        SyncService.stopService();
    }

    @Test
    public void assetFoldersAreCopiedOnceAndAgainAfterAnUpdate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppInitializer.initApp(activity);
        File font = new File(AppPaths.getFontDir(), "SIMHEI.TTF");
        assertTrue(font.exists());
        assertTrue(new File(AppPaths.getDataDir(""), "sample.csv").exists());
        assertTrue(new File(AppPaths.getLabelDir("")).list().length > 0);
        assertTrue(PrefsHelper.getInstance().getBoolean("SYS_DATA_INITED", false));

        // With the stored version unchanged, initApp must skip the copy. A second copy here would
        // bring the font back and fail the assertFalse below.
        font.delete();
        AppInitializer.initApp(activity);
        assertFalse(font.exists());

        // A stored version code of 0 no longer matches the installed app, so the next initApp
        // counts as the first run after an update and copies the folders again.
        PrefsHelper.getInstance().putLong2("APPVERSIONCODE", 0L).commit();
        AppInitializer.initApp(activity);
        assertTrue(font.exists());
    }
}
