/*
 * Base main screen built on KMActivity. After creation it hides the title back icon and sets the
 * launcher icon. Back presses become a two-press exit: with an empty back stack, the first press
 * shows a toast and opens a 2000 ms window, and a second press inside that window exits.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmcommon.common.KMToast;

public class KMMainActivity extends KMActivity {

    boolean duringBackPressed = false;

    @Override
    protected void kmPostCreate(Bundle savedInstanceState) {
        View v = KMView.findViewById(this, R.id.title_backicon);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        // 设置图标
        setTitleIcon(R.drawable.ic_launcher);
    }

    @Override
    protected void onDestroy() {
        // 关闭连续按下返回键时的提示
        KMToast.hide();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Pending fragment transactions are popped first, so the exit toast appears only once the
        // back stack is empty.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else if (!duringBackPressed) {
            duringBackPressed = true;
            final Toast t = KMToast.show(KMMainActivity.this, R.string.kmview_back_quit_toast, Toast.LENGTH_LONG, this);
            // After 2000 ms on the main handler, this clears the flag so a later press starts
            // over, and cancels the toast if show returned one.
            KMHandler.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    KMMainActivity.this.duringBackPressed = false;
                    if (t != null) {
                        t.cancel();
                    }
                }
            }, 2000);
        } else {
            // A second press inside the window hides the toast before super finishes the activity.
            KMToast.hide();
            super.onBackPressed();
        }
    }
}
