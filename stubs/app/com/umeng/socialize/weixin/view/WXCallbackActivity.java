// Stand-in for the UMeng WeChat callback (a sign-in service, not served by the registry): the activity WeChat
// returns to; with no WeChat sign-in here it has nothing to hand on and closes.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
