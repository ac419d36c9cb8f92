/*
 * Checks screens of the older login, register and cloud parts. ServerStandIn is started by each
 * test that needs it, on fresh temp folders, and stopServer stops it after every test. opens
 * builds a screen with string extras given as key and value pairs, and fails, naming the screen,
 * if it finishes itself during setup. The login tests type into the screens' fields, then compare
 * with the server's tables read through Accounts, with SharedPreferences or with KMini.
 */
package com.brabevia.kmeditor.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.cloud.KMTemplateActivity;
import com.brabevia.kmeditor.login.LogInRegisterActivity;
import com.brabevia.kmeditor.login.LogInSecondaryVerificationActivity;
import com.brabevia.kmeditor.login.LoginActivity;
import com.brabevia.kmeditor.login.LoginForpasswordActivity;
import com.brabevia.kmeditor.personal.login.CaptchaGenerator;
import com.brabevia.kmeditor.personal.login.LoginThirdBindActivity;
import com.brabevia.kmeditor.tagdetails.ConsultWebActivity;
import com.brabevia.kmeditor.tagdetails.ModelDetailsActivity;
import com.brabevia.kmeditor.tagdetails.SearchForActivity;
import com.brabevia.kmlib.kmcommon.common.KMini;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.server.ServerStandIn;

/** The older screens of the account/cloud part, which nothing in the newer screens opens, still open. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopServer() throws Exception {
        ServerStandIn.stop();
    }

    private static void opens(Class<? extends Activity> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // Extras are taken two at a time. ("TYPE", "One") gives one extra, and an odd last key
        // would be skipped because i + 1 must stay below the length.
        for (int i = 0; i + 1 < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        Activity act = Robolectric.buildActivity(screen, intent).setup().get();
        assertFalse(screen.getSimpleName(), act.isFinishing());
    }

    @Test
    public void olderScreensOpen() throws Exception {
        // Empty data and content folders, so the server starts with no users.
        ServerStandIn.start(ServerStandIn.PORT, tmp.newFolder(), tmp.newFolder());
        Accounts.started();
        opens(LogInRegisterActivity.class);
        opens(LogInSecondaryVerificationActivity.class);
        opens(LoginActivity.class);
        opens(LoginForpasswordActivity.class);
        // Two screens of the same simple name from different packages, each given its own TYPE
        // value.
        opens(com.brabevia.kmeditor.login.OtherCountriesPhoneActivity.class, "TYPE", "One");
        opens(com.brabevia.kmeditor.personal.login.OtherCountriesPhoneActivity.class, "TYPE", "Two");
        opens(LoginThirdBindActivity.class);
        opens(RegisterActivity.class);
        opens(com.brabevia.kmeditor.personal.login.RegisterActivity.class);
        opens(KMLocalFileActivity.class, "from", "person", "type", "2");
        opens(ChangeUserActivity.class);
        opens(KMPersonPrintHisDetailActivity.class);
        opens(KMTemplateActivity.class);
        opens(ConsultWebActivity.class);
        opens(ModelDetailsActivity.class, "id", "1");
        opens(SearchForActivity.class, "type", "2", "sarchefor", "纸");
    }

    @Test
    public void theOlderLoginSendsTheTypedAccount() throws Exception {
        ServerStandIn.start(ServerStandIn.PORT, tmp.newFolder(), tmp.newFolder());
        // The account is registered on the server first, so the login below has one to match.
        Accounts.get("/register?uLogin=wang5&uPswd=pw123&uPhone=13800000008&email=w5%40mail.test");
        com.brabevia.kmeditor.ui.LoginActivity act = Robolectric.buildActivity(com.brabevia.kmeditor.ui.LoginActivity.class).setup().get();
        ((EditText) act.findViewById(R.id.EditText01)).setText("wang5");
        ((EditText) act.findViewById(R.id.editText1)).setText("pw123");
        // The click sends the typed account; the screen finishing marks the end of the login,
        // waited for up to about 10 s.
        act.findViewById(R.id.button1).performClick();
        Accounts.waitFor(act::isFinishing);
        // The typed login must be saved as UserID in the UserInfo preferences.
        assertEquals("wang5", act.getSharedPreferences("UserInfo", 0).getString("UserID", ""));
    }

    @Test
    public void thePhoneLoginSignsInWithTheSmsCodeSentToThatPhone() throws Exception {
        File data = tmp.newFolder();
        ServerStandIn.start(ServerStandIn.PORT, data, tmp.newFolder());
        Accounts.started();
        LoginActivity act = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) act.findViewById(R.id.et_phone)).setText("13800000006");
        // Asks the server for a code; the wait below ends once its codes table has an entry under
        // 86|13800000006.
        act.findViewById(R.id.btn_timing).performClick();
        Accounts.waitFor(() -> Accounts.smsCode(data, "86|13800000006") != null);
        ((EditText) act.findViewById(R.id.et_verification)).setText(Accounts.smsCode(data, "86|13800000006"));
        act.findViewById(R.id.ll_logining).performClick();
        Accounts.waitFor(act::isFinishing);

        assertTrue(act.isFinishing());
        // The data folder is fresh and only this phone logs in, so the first key of the users
        // table is the new user's id, which KMini must hold as userid.
        assertEquals(Accounts.table(data, "users").keySet().iterator().next(), KMini.getInstance().getString("userid", ""));
    }

    @Test
    public void theOlderSmsLoginSignsInAndTheThreadsOfItsAnswersEnd() throws Exception {
        File data = tmp.newFolder();
        ServerStandIn.start(ServerStandIn.PORT, data, tmp.newFolder());
        Accounts.started();
        LogInRegisterActivity act = Robolectric.buildActivity(LogInRegisterActivity.class).setup().get();
        ((EditText) act.findViewById(R.id.et_login_phone)).setText("13800000007");
        // Requests a captcha, whose code is then read from CaptchaGenerator's instance and typed
        // before submitting.
        act.findViewById(R.id.button_get_verifycode).performClick();
        ((EditText) act.findViewById(R.id.et)).setText(CaptchaGenerator.getInstance().getCode());
        // Submitting the captcha makes the server store an SMS code for the phone, waited for
        // below.
        act.findViewById(R.id.btn_submit).performClick();
        Accounts.waitFor(() -> Accounts.smsCode(data, "86|13800000007") != null);
        ((EditText) act.findViewById(R.id.et_verify_code)).setText(Accounts.smsCode(data, "86|13800000007"));
        act.findViewById(R.id.button_login).performClick();
        // Waits both for the screen to finish and for no thread to be left inside an onData or
        // onResponse of its inner classes.
        Accounts.waitFor(() -> act.isFinishing() && !Accounts.answering(LogInRegisterActivity.class));

        assertTrue(act.isFinishing());
        assertFalse(Accounts.answering(LogInRegisterActivity.class));
    }

    @Test
    public void aNameTypedInChineseIsClearedFromTheLoginField() {
        RegisterActivity act = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        EditText login = act.findViewById(R.id.et_register_uLogin);
        // The field is empty right after setText, so the Chinese name is cleared within that call.
        login.setText("张三");
        assertEquals("", login.getText().toString());
    }
}
