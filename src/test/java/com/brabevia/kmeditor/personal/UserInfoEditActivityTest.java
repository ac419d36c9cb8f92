/*
 * Robolectric tests of the user-info screen and of unregistering an account, run against a
 * ServerStandIn server whose tables live in a temporary folder. login() starts that server, signs
 * a phone number in and stores the folder in data, so each test must call it before reading tables
 * or SMS codes. One test saves name and email and checks they survive a reload of the user info;
 * another walks from home through 我 and the info screen to unregistering with a picture code and
 * an SMS code. The last one checks that the SMS answer is shown as a toast and that its worker
 * thread ends.
 */
package com.brabevia.kmeditor.personal;

import static com.brabevia.kmeditor.personal.Accounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.personal.login.CaptchaGenerator;
import com.brabevia.kmeditor.personal.login.UnRegisterActivity;
import com.brabevia.kmlib.kmwidget.KMEDTextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.util.KMApplication;
import standin.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class UserInfoEditActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by login(); stays null until it runs, and later tests get a new folder.
     */
    private File data;

    @After
    public void stopServer() throws Exception {
        ServerStandIn.stop();
    }

    /**
     * Starts a new server on a new folder and returns the id of the user logged in with this
     * number.
     */
    private String login(String number) throws Exception {
        data = tmp.newFolder();
        ServerStandIn.start(ServerStandIn.PORT, data, tmp.newFolder());
        return Accounts.loginOnServer(data, number);
    }

    @Test
    public void editedNameAndEmailAreSavedAndKeptAfterARestart() throws Exception {
        String userId = login("13800000003");
        UserInfoEditActivity act = Robolectric.buildActivity(UserInfoEditActivity.class).setup().get();
        ((KMEDTextView) act.findViewById(R.id.tv_uname)).setText("小李");
        ((KMEDTextView) act.findViewById(R.id.tv_email)).setText("li@example.com");
        act.findViewById(R.id.btn_save).performClick();
        // The save finishes on another thread, so the test waits until the email shows up in the
        // user info's certificate field.
        waitFor(() -> "li@example.com".equals(KMApplication.getInstance().getUserInfo().getCertificate()));

        assertEquals("li@example.com", Accounts.table(data, "users").getAsJsonObject(userId).get("email").getAsString());
        // Blanking the two fields first means the values checked after loadUserInfo can only come
        // from what was stored, not from the object the save filled in.
        KMApplication.getInstance().getUserInfo().setCertificate("");
        KMApplication.getInstance().getUserInfo().setReleaseNotes("");
        KMApplication.getInstance().loadUserInfo();
        assertEquals("li@example.com", KMApplication.getInstance().getUserInfo().getCertificate());
        assertEquals("小李", KMApplication.getInstance().getUserInfo().getReleaseNotes());
    }

    /** Home, 我, the user's info, 注销: the phone of the login stands in the field, and an SMS code unregisters it. */
    @Test
    public void unregisterWithAnSmsCodeRemovesTheAccountAndLogsOut() throws Exception {
        String userId = login("13800000004");
        // Accounts.open builds each next screen from the intent the previous one started,
        // following the real path from home.
        KMPersonalActivity me = Accounts.open(KMPersonalActivity.class, Accounts.tapOnHome(R.id.iv_person));
        me.findViewById(R.id.ll_login).performClick();
        UserInfoEditActivity info = Accounts.open(UserInfoEditActivity.class, shadowOf(me).getNextStartedActivity());
        info.findViewById(R.id.btn_remove).performClick();
        UnRegisterActivity act = Accounts.open(UnRegisterActivity.class, shadowOf(info).getNextStartedActivity());
        // The phone number comes from the login, not from anything typed.
        assertEquals("13800000004", ((EditText) act.findViewById(R.id.et_login_phone)).getText().toString());
        // Asking for a code shows the picture code; CaptchaGenerator holds the code shown, so the
        // test can type the right one.
        act.findViewById(R.id.button_get_verifycode).performClick();
        ((EditText) act.findViewById(R.id.et)).setText(CaptchaGenerator.getInstance().getCode());
        act.findViewById(R.id.btn_submit).performClick();
        // The server keeps SMS codes under "86|" plus the phone number; the code appears only
        // after the request thread has run.
        waitFor(() -> Accounts.smsCode(data, "86|13800000004") != null);
        ((EditText) act.findViewById(R.id.et_verify_code)).setText(Accounts.smsCode(data, "86|13800000004"));
        act.findViewById(R.id.btnunregister).performClick();
        // The logout happens when the server answers, so the test waits for it before checking.
        waitFor(() -> !KMApplication.getInstance().isLoggedIn());

        assertFalse(KMApplication.getInstance().isLoggedIn());
        assertFalse(Accounts.table(data, "users").has(userId));
    }

    @Test
    public void theUnregisterSmsAnswerIsShownAndItsThreadEnds() throws Exception {
        login("13800000005");
        UnRegisterActivity act = Robolectric.buildActivity(UnRegisterActivity.class).setup().get();
        act.findViewById(R.id.button_get_verifycode).performClick();
        ((EditText) act.findViewById(R.id.et)).setText(CaptchaGenerator.getInstance().getCode());
        act.findViewById(R.id.btn_submit).performClick();
        // Both have to hold: the toast text is shown and the thread that handled the answer has
        // ended.
        waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()) && !Accounts.answering(UnRegisterActivity.class));

        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        assertFalse(Accounts.answering(UnRegisterActivity.class));
    }
}
