/*
 * Checks that the test application is AppKMEditor, registered as both KMApplication singletons,
 * and that a login saved through saveUserInfo is restored by loadUser and dropped by
 * reloadUserInfo once the stored userid is blank.
 */
package com.brabevia.kmeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.ClientInfo;
import app.util.KMApplication;
import app.util.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class AppKMEditorTest {

    @Test
    public void startsAsTheApplicationOfBothGenerations() {
        AppKMEditor app = (AppKMEditor) RuntimeEnvironment.getApplication();
        assertSame(app, KMApplication.getInstance());
        assertTrue(app instanceof com.brabevia.kmlib.kmcommon.common.KMApplication);
        assertEquals(AppConfig.serverUrl + "/UploadServlet", app.withSuffix("/UploadServlet"));
    }

    @Test
    public void loginIsStoredLoadedAgainAndCleared() {
        AppKMEditor app = AppKMEditor.getInstance();
        ClientInfo info = app.getUserInfo();
        info.setLatestVersion("7");
        info.setDownloadUrl("U100");
        app.saveUserInfo();

        info.setLatestVersion("");
        info.setDownloadUrl("");
        // Blanking the in-memory fields alone makes isLoggedIn false, and loadUser then reads the
        // saved copy back.
        assertFalse(app.isLoggedIn());
        app.loadUser();
        assertTrue(app.isLoggedIn() && app.isLogin());
        // The value set as the download URL comes back from getUserId_2, and the latest version
        // from getUid.
        assertEquals("U100", app.getUserId_2());
        assertEquals("7", app.getUid());

        new PrefsHelper(KMApplication.getAppLabel()).putString("userid", "");
        app.reloadUserInfo();
        assertFalse(app.isLoggedIn());
    }
}
