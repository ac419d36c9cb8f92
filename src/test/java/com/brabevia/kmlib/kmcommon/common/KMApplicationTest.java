/*
 * Tests KMApplication.setLanguage, which maps a language label to a Locale and stores it in both
 * m_locale and locale as well as making it the JVM default. The JVM default locale is saved first
 * and restored at the end.
 */
package com.brabevia.kmlib.kmcommon.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class KMApplicationTest {

    @Test
    public void languageLabelChoosesTheLocaleOfBothGenerations() {
        Locale saved = Locale.getDefault();
        try {
            KMApplication app = (KMApplication) RuntimeEnvironment.getApplication();
            assertTrue(app.setLanguage("英语"));
            assertEquals(Locale.ENGLISH, app.m_locale);
            assertEquals(Locale.ENGLISH, app.locale);
            assertEquals(Locale.ENGLISH, Locale.getDefault());

            // This label gives the three-part locale th_TH_TH. A label the method does not know
            // falls back to simplified Chinese, and an empty label returns false.
            app.setLanguage("泰语");
            assertEquals(new Locale("th", "TH", "TH"), app.locale);
            app.setLanguage("火星文");
            assertEquals(Locale.SIMPLIFIED_CHINESE, app.locale);
            assertFalse(app.setLanguage(""));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
