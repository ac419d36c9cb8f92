/*
 * Base activity that recolors the status bar every time content is set. On API 23 and above, it
 * picks light or dark status icons from the color's luminance. Subclasses change the color by
 * overriding defaultStatusBarColor.
 */
package com.brabevia.kmeditor.setting;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;

public class StatusBarActivity extends AppCompatActivity {

    //非常浅的颜色才算亮色
    private boolean isLightColor(int color) {
        // Compares relative luminance, which ranges from 0 to 1: white gives 1.0 and counts as
        // light, black gives 0 and does not.
        return ColorUtils.calculateLuminance(color) >= 0.5;
    }

    protected int defaultStatusBarColor() {
        return Color.WHITE;
    }

    protected void applyStatusBarColor(int color) {
        // The block is skipped below API 23, so the status bar is left unchanged on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 首先要清除FLAG_TRANSLUCENT_STATUS这个flag，否则无法改变状态栏背景色
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(color);

            if (isLightColor(color)) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                // Passing 0 clears every system UI visibility flag on the decor view, not just the
                // light status bar flag.
                getWindow().getDecorView().setSystemUiVisibility(0);
            }
        }
    }


    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Applied after super has set the content, so each layout change reapplies the subclass's
        // color.
        applyStatusBarColor(defaultStatusBarColor());
    }


    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        applyStatusBarColor(defaultStatusBarColor());
    }
}
