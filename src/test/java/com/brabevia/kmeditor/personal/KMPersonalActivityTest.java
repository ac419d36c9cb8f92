package com.brabevia.kmeditor.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.personal.login.LoginRegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.util.ClientInfo;
import app.util.KMApplication;

@RunWith(RobolectricTestRunner.class)
public class KMPersonalActivityTest {

    private static String next(KMPersonalActivity act, int id) {
        act.findViewById(id).performClick();
        return shadowOf(act).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsTheUserOpensTheScreensAndLogsOut() {
        ClientInfo user = KMApplication.getInstance().getUserInfo();
        user.setDownloadUrl("1001");
        user.setReleaseNotes("小王");
        user.setFileSize(15);
        KMApplication.getInstance().saveUserInfo();
        ActivityController<KMPersonalActivity> c = Robolectric.buildActivity(KMPersonalActivity.class).setup();
        KMPersonalActivity act = c.get();
        assertEquals("小王", ((TextView) act.findViewById(R.id.tv_show_phone)).getText().toString());
        assertEquals("15", ((TextView) act.findViewById(R.id.tv_show_money_score)).getText().toString());
        assertEquals(UserInfoEditActivity.class.getName(), next(act, R.id.ll_login));
        assertEquals(MyOrderListActivity.class.getName(), next(act, R.id.ll_my_order));
        assertEquals(FeedBackActivity.class.getName(), next(act, R.id.ll_feedbaack));
        assertEquals(KMPersonConfigActivity.class.getName(), next(act, R.id.ll_config));
        assertEquals(HelpCenterActivity.class.getName(), next(act, R.id.ll_help_center));

        act.findViewById(R.id.btn_quit).performClick();

        assertEquals("点击登录", ((TextView) act.findViewById(R.id.tv_show_phone)).getText().toString());
        assertFalse(KMApplication.getInstance().isLoggedIn());
        KMApplication.getInstance().loadUserInfo(); // as after a restart
        assertFalse(KMApplication.getInstance().isLoggedIn());
        assertEquals(LoginRegisterActivity.class.getName(), next(act, R.id.ll_login));
    }
}
