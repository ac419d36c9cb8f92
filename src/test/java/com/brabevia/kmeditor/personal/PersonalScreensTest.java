/*
 * Robolectric tests of the personal-centre screens: the feedback form posting to the server that
 * ServerStandIn runs, the student switch showing its state again after the settings screen is
 * rebuilt, the print-history list opening a review screen, and the web pages loading their
 * addresses. Tests that need the server start it on ServerStandIn.PORT with a temporary data
 * folder, and Accounts.table reads the stored records back from that folder. The @After method
 * stops the server after every test.
 */
package com.brabevia.kmeditor.personal;

import static com.brabevia.kmeditor.personal.Accounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.KMEditorPrintReviewActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import app.database.DatabaseManager;
import standin.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class PersonalScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopServer() throws Exception {
        // Runs after every test, also after tests that never started a server.
        ServerStandIn.stop();
    }

    @Test
    public void feedbackSendsTheAdviceWithTheContact() throws Exception {
        File data = tmp.newFolder();
        // The first folder is where the server keeps its tables, which Accounts.table reads below;
        // the login makes the app's current user the one with this phone number.
        ServerStandIn.start(ServerStandIn.PORT, data, tmp.newFolder());
        String userId = Accounts.loginOnServer(data, "13800000005");
        FeedBackActivity act = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) act.findViewById(R.id.et_get_feed)).setText("打印太淡");
        ((EditText) act.findViewById(R.id.et_get_email)).setText("wang@example.com");
        act.findViewById(R.id.btn_feedback).performClick();
        // The click sends the feedback while this thread keeps running, so the test polls the
        // server's table until a record appears.
        waitFor(() -> Accounts.table(data, "feedback").size() > 0);

        // One feedback record is expected, so the first entry is taken whatever its key is.
        JsonObject kept = Accounts.table(data, "feedback").entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals(userId, kept.get("userId").getAsString());
        assertEquals("打印太淡", kept.get("advice").getAsString());
        assertEquals("wang@example.com", kept.get("email").getAsString());
    }

    @Test
    public void studentModeSwitchIsShownAgainWhenTheSettingsReopen() {
        // The click changes the stored switch, and the screen is then destroyed, so the second
        // screen can only show teal by reading the stored value back.
        ActivityController<KMPersonConfigActivity> first = Robolectric.buildActivity(KMPersonConfigActivity.class).setup();
        first.get().findViewById(R.id.iv_student).performClick();
        first.pause().stop().destroy();

        KMPersonConfigActivity again = Robolectric.buildActivity(KMPersonConfigActivity.class).setup().get();
        ImageView student = again.findViewById(R.id.iv_student);
        // getCreatedFromResId names the resource the drawable was loaded from, which tells the
        // switch's state without comparing pixels.
        assertEquals(R.drawable.pcircle_teal, shadowOf(student.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void printHistoryListsTheRecordAndOpensItsReview() throws Exception {
        Accounts.started();
        // A single history row with uuid p-1, so the list must show exactly one item and that item
        // must carry p-1.
        DatabaseManager.getDatabase().execSQL("insert into tblprinthis (uuid, keyid, printtime, printdevice) values (?, ?, ?, ?)",
                new Object[]{"p-1", "L1", "1767348000000", "T10-0001"});
        KMPersonPrintHisActivity act = Robolectric.buildActivity(KMPersonPrintHisActivity.class).setup().get();
        ListView list = act.findViewById(R.id.lv_myfiles_swipe);
        assertEquals(1, list.getAdapter().getCount());

        // Clicking row 0 must start the review screen with the row's uuid as the printid extra.
        shadowOf(list).performItemClick(0);
        Intent review = shadowOf(act).getNextStartedActivity();
        assertEquals(KMEditorPrintReviewActivity.class.getName(), review.getComponent().getClassName());
        assertEquals("p-1", review.getStringExtra("printid"));
    }

    @Test
    public void helpAboutAndAgreementPagesLoadFromTheServer() {
        HelpCenterActivity help = Robolectric.buildActivity(HelpCenterActivity.class).setup().get();
        // The help and about screens build their own addresses, so only the page name at the end
        // is checked.
        assertTrue(shadowOf((android.webkit.WebView) help.findViewById(R.id.wv_show_hardware_instructions)).getLastLoadedUrl()
                .endsWith("/T10_Instructions"));
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertTrue(shadowOf((android.webkit.WebView) about.findViewById(R.id.wv_show_about_us)).getLastLoadedUrl().endsWith("/CompanyInfo"));
        // The agreement screen takes its address from the "url" extra, and the full address must
        // come back unchanged from the web view.
        Intent policy = new Intent(RuntimeEnvironment.getApplication(), AgreementAndPolicyActivity.class).putExtra("url", "http://127.0.0.1:" + ServerStandIn.PORT + "/PrivacyPolicy");
        AgreementAndPolicyActivity page = Robolectric.buildActivity(AgreementAndPolicyActivity.class, policy).setup().get();
        assertEquals("http://127.0.0.1:" + ServerStandIn.PORT + "/PrivacyPolicy", shadowOf(page.webView).getLastLoadedUrl());
    }
}
