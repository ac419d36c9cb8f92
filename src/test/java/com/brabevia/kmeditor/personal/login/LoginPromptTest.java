/*
 * A single Robolectric test in which WeChat sign-in is tried with no WeChat app installed. With
 * INSTRUMENTATION_TEST looper mode, the screen is built on the main thread through runOnMainSync,
 * while the test thread waits on the prompt through BlockingDialogs.
 */
package com.brabevia.kmeditor.personal.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.CheckBox;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brabevia.kmeditor.BlockingDialogs;
import com.brabevia.kmeditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import app.util.KMApplication;

/** WeChat sign-in on a phone without WeChat: the blocking prompt says so, and nobody is logged in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LoginPromptTest {
    @Test
    public void weChatLoginWithoutWeChatSaysSo() throws Exception {
        // A one-element array lets the main-thread lambda pass the built screen out to the test
        // thread.
        LoginRegisterActivity[] act = new LoginRegisterActivity[1];
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            act[0] = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
            ((CheckBox) act[0].findViewById(R.id.chk_agree_license)).setChecked(true);
        });
        // BlockingDialogs.open runs the click and returns the dialog it raised.
        Dialog prompt = BlockingDialogs.open(act[0].findViewById(R.id.iv_login_weixin)::performClick);
        assertEquals("授权失败-没有安装应用", shadowOf((AlertDialog) prompt).getMessage().toString());
        // button1 is the dialog's positive button.
        BlockingDialogs.answer(prompt, android.R.id.button1);
        assertFalse(KMApplication.getInstance().isLoggedIn());
    }
}
