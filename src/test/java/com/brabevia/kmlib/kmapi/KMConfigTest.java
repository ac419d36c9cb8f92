/*
 * Tests KMConfig.serverUrl, which moves a URL onto the server named by the kmeditor.server system
 * property. The property is saved before the test and restored afterwards, so other tests keep
 * their own value.
 */
package com.brabevia.kmlib.kmapi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KMConfigTest {

    @Test
    public void serverSettingReplacesSchemeHostAndPortOnly() {
        String saved = System.getProperty("kmeditor.server");
        try {
            // With the property cleared, every URL comes back unchanged.
            System.clearProperty("kmeditor.server");
            assertEquals("http://203.0.113.10:8085/file/list", KMConfig.serverUrl("http://203.0.113.10:8085/file/list"));

            System.setProperty("kmeditor.server", "http://127.0.0.1:18085/");
            // Only the scheme, host and port are replaced and the path is kept. The setting's
            // trailing slash is not doubled, a URL with no path gets none, and a bare path with no
            // host is returned as it is.
            assertEquals("http://127.0.0.1:18085/file/list", KMConfig.serverUrl("http://203.0.113.10:8085/file/list"));
            assertEquals("http://127.0.0.1:18085/android/a_V.html", KMConfig.serverUrl("http://www.vendor.example/android/a_V.html"));
            assertEquals("http://127.0.0.1:18085", KMConfig.serverUrl("http://203.0.113.10:8085"));
            assertEquals("/file/list", KMConfig.serverUrl("/file/list"));
        } finally {
            if (saved == null) System.clearProperty("kmeditor.server");
            else System.setProperty("kmeditor.server", saved);
        }
    }
}
