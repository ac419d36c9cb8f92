/*
 * Robolectric tests of the login screens against a ServerStandIn server keeping its tables in a
 * temporary folder. The SMS flow goes through askSmsCode: it starts the server, accepts the
 * license, types a fixed number, shows the picture code and answers it rightly or wrongly, after
 * which tests wait for the SMS code to appear in the server's table. Other tests cover WeChat
 * sign-in being cancelled, password login on the older screen through logInOnTheOlderScreen, and
 * binding a Weibo sign-in to a phone. Every test leaves the server stopped through the @After
 * method.
 */
package com.brabevia.kmeditor.personal.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.personal.Accounts;
import com.brabevia.kmeditor.login.LoginForpasswordActivity;
import com.brabevia.kmeditor.personal.KMPersonalActivity;
import com.brabevia.kmeditor.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.util.KMApplication;
import app.util.PrefsHelper;
import standin.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginRegisterActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by the helper that started the server; tests read SMS codes and tables from it.
     */
    private File data;

    @After
    public void stopServer() throws Exception {
        ServerStandIn.stop();
    }

    /**
     * Returns the screen after the picture code was submitted; the SMS request, if any, is still
     * running.
     */
    private LoginRegisterActivity askSmsCode(boolean rightPicture) throws Exception {
        data = tmp.newFolder();
        ServerStandIn.start(ServerStandIn.PORT, data, tmp.newFolder());
        Accounts.started();
        LoginRegisterActivity act = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        ((CheckBox) act.findViewById(R.id.chk_agree_license)).setChecked(true);
        ((EditText) act.findViewById(R.id.et_login_phone)).setText("13800000001");
        act.findViewById(R.id.button_get_verifycode).performClick();
        String shown = CaptchaGenerator.getInstance().getCode();
        ((EditText) act.findViewById(R.id.et)).setText(rightPicture ? shown : shown.equals("0000") ? "1111" : "0000");
        act.findViewById(R.id.btn_submit).performClick();
        return act;
    }

    @Test
    public void logsInWithPictureAndSmsCodeAndOpensThePersonalCentre() throws Exception {
        LoginRegisterActivity act = askSmsCode(true);
        // The code is stored under "86|" plus the phone number only after the server got the
        // request.
        Accounts.waitFor(() -> Accounts.smsCode(data, "86|13800000001") != null);
        ((EditText) act.findViewById(R.id.et_verify_code)).setText(Accounts.smsCode(data, "86|13800000001"));
        act.findViewById(R.id.button_login).performClick();
        // The next screen starts only when the login answer arrives, so the test polls for it
        // instead of reading it at once.
        Accounts.waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);

        assertTrue(KMApplication.getInstance().isLoggedIn());
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(KMPersonalActivity.class.getName(), next.getComponent().getClassName());
        // the login state other parts read survives a restart
        KMApplication.getInstance().getUserInfo().setDownloadUrl("");
        KMApplication.getInstance().loadUserInfo();
        assertEquals("13800000001", KMApplication.getInstance().getUserInfo().getChannel());
        assertTrue(KMApplication.getInstance().isLoggedIn());
    }

    @Test
    public void theSmsAnswerIsShownAndItsThreadEnds() throws Exception {
        askSmsCode(true);
        Accounts.waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // The toast comes first, so the end of the answer thread is waited for on its own.
        Accounts.waitFor(() -> !Accounts.answering(LoginRegisterActivity.class));

        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        assertFalse(Accounts.answering(LoginRegisterActivity.class));
    }

    @Test
    public void aWrongPictureCodeSendsNoSms() throws Exception {
        askSmsCode(false);
        // A fixed pause gives a request time to arrive that must not happen; an SMS code stored
        // now would mean the wrong picture code was let through.
        Thread.sleep(300);
        assertEquals(null, Accounts.smsCode(data, "86|13800000001"));
        assertFalse(KMApplication.getInstance().isLoggedIn());
    }

    @Test
    public void weChatLoginIsCancelledAndItsCallbackScreenCloses() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // With a package of that name installed the app sees WeChat as present, unlike in
        // LoginPromptTest, so the click goes on to a sign-in that is never answered.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        LoginRegisterActivity act = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        ((CheckBox) act.findViewById(R.id.chk_agree_license)).setChecked(true);
        act.findViewById(R.id.iv_login_weixin).performClick();

        assertFalse(KMApplication.getInstance().isLoggedIn());
        // A cancelled sign-in opens no next screen.
        assertEquals(null, shadowOf(act).getNextStartedActivity());
        // The callback screen is expected to finish at once after setup.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }

    /** Registers wang (password secret) on the server stand-in and logs in as wang on the older screen with the typed password. */
    private LoginForpasswordActivity logInOnTheOlderScreen(String typedPassword) throws Exception {
        data = tmp.newFolder();
        ServerStandIn.start(ServerStandIn.PORT, data, tmp.newFolder());
        Accounts.started();
        // Accounts.get sends the registration as a GET with its fields in the query string.
        Accounts.get("/register?uLogin=wang&uPswd=secret&uName=wang&uPhone=13800000009&email=w%40example.com");
        LoginForpasswordActivity act = Robolectric.buildActivity(LoginForpasswordActivity.class).setup().get();
        ((EditText) act.findViewById(R.id.et_login_username)).setText("wang");
        ((EditText) act.findViewById(R.id.et_login_password)).setText(typedPassword);
        act.findViewById(R.id.ll_forpassword_logining).performClick();
        return act;
    }

    @Test
    public void anAccountLogsInWithItsPasswordOnTheOlderScreen() throws Exception {
        LoginForpasswordActivity act = logInOnTheOlderScreen("secret");
        // Only a successful login finishes the screen, so finishing is the signal to wait for.
        Accounts.waitFor(act::isFinishing);

        assertTrue(act.isFinishing());
        assertTrue(KMApplication.getInstance().isLoggedIn());
        KMApplication.getInstance().loadUserInfo(); // as at the next start
        // After a reload the file size is expected to read 0.
        assertEquals(0, KMApplication.getInstance().getUserInfo().getFileSize());
    }

    @Test
    public void aWrongPasswordOnTheOlderScreenIsShownAndItsThreadEnds() throws Exception {
        LoginForpasswordActivity act = logInOnTheOlderScreen("wrong");
        Accounts.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()) && !Accounts.answering(LoginForpasswordActivity.class));

        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(Accounts.answering(LoginForpasswordActivity.class));
        // On a wrong password the screen stays open.
        assertFalse(act.isFinishing());
    }

    /** The bind screen as the Weibo sign-in opens it, with what the sign-in stored (type 13): the next sign-in finds the account. */
    @Test
    public void aWeiboAccountIsBoundAsWeibo() throws Exception {
        data = tmp.newFolder();
        ServerStandIn.start(ServerStandIn.PORT, data, tmp.newFolder());
        Accounts.started();
        // Type "13" and the openid are the two preferences the bind screen reads to know which
        // sign-in it is binding.
        PrefsHelper.getInstance().putString2("THIRD_type", "13").putString2("THIRD_openid", "wb-1").commit();
        LoginThirdBindActivity act = Robolectric.buildActivity(LoginThirdBindActivity.class).setup().get();
        ((EditText) act.findViewById(R.id.et_verification_phone)).setText("13800000002");
        act.findViewById(R.id.button_verification_getnumber).performClick();
        Accounts.waitFor(() -> Accounts.smsCode(data, "86|13800000002") != null);
        ((EditText) act.findViewById(R.id.et_verification_number)).setText(Accounts.smsCode(data, "86|13800000002"));
        act.findViewById(R.id.button_verification).performClick();
        Accounts.waitFor(act::isFinishing);

        assertTrue(KMApplication.getInstance().isLoggedIn());
        // Asking the server to log in with the same type and account must report that a phone is
        // now bound to it.
        assertTrue(Accounts.get("/user/login?type=13&account=wb-1").getAsJsonObject("data").get("phoneIsBinding").getAsBoolean());
    }
}
