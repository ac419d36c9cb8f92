/*
 * Base screen for the editor: onCreate picks a transparent title-less window or a tinted status
 * bar, inflates the subclass layout, pads the header line below the status bar and computes two
 * paddings. After onCreate, subclasses call setHeaderTitle or setHeaderTitleWithBack to fill the
 * title and wire the shared header listener for back, chain, up-chain and mall clicks.
 */
package com.brabevia.kmeditor.ui;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.AppChainBaseActivity;
import com.brabevia.kmeditor.fragment.Activity_Mall;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import app.screen.ScreenUtil;

public abstract class BaseActivity extends com.brabevia.kmlib.kmcommon.view.BaseActivity {
    /**
     * Set by setHeaderTitleWithBack; when true, the back control opens the main activity rather
     * than finishing this one.
     */
    private boolean showBackButton;

    protected int smallPadding, largePadding;

    protected void hideChainViews() {
        // INVISIBLE rather than GONE keeps the slots' space, so the rest of the header does not
        // shift.
        ViewUtil.setVisibility(this, R.id.ll_chain, View.INVISIBLE);
        ViewUtil.setVisibility(this, R.id.ll_mall, View.INVISIBLE);
    }

    private boolean transparentWindow = false;

    /**
     * onCreate reads the flag once, so a subclass must call this before super.onCreate; a later
     * call changes nothing.
     */
    protected void enableTransparentWindow() {
        transparentWindow = true;
    }

    public void setTitleText(String txt) {
        TextView title = (TextView) findViewById(R.id.title);
        if (title != null) {
            title.setText(txt);
        }

    }

    protected void setHeaderTitle(String title) {
        setHeaderTitleWithBack(title, false);
    }

    /**
     * Looks up views of the inflated layout, so it must run after onCreate has set the content
     * view.
     */
    protected void setHeaderTitleWithBack(String title, boolean displayBack) {
        ViewUtil.setOnClickListener(this, R.id.ll_goback, headerClickListener);
        ViewUtil.setOnClickListener(this, R.id.ll_chain, headerClickListener);
        ViewUtil.setOnClickListener(this, R.id.ll_upchain, headerClickListener);
        ViewUtil.setOnClickListener(this, R.id.ll_mall, headerClickListener);
        TextView titleText = (TextView) findViewById(R.id.title);
        if (titleText != null) titleText.setText(title);
        this.showBackButton = displayBack;
    }

    private View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.ll_goback || view.getId() == R.id.goback) {  // 返回键点击事件
                AppChainBaseActivity.recordPageIfChain(BaseActivity.this);
                if (showBackButton)
                    AppKMEditor.startMainActivity(BaseActivity.this, 0);
                else finish();
            } else if (view.getId() == R.id.ll_chain) {
                // Chain and mall clicks do nothing unless AppConfig.a4Mode is set.
                if (AppConfig.a4Mode)
                    AppChainBaseActivity.launchChainActivity(BaseActivity.this);
            } else if (view.getId() == R.id.ll_upchain) {
                AppChainBaseActivity.navigateUpChain(BaseActivity.this);
            } else if (view.getId() == R.id.ll_mall) {
                if (AppConfig.a4Mode) {
                    Intent i = new Intent(BaseActivity.this, Activity_Mall.class);
                    // SINGLE_TOP reuses the mall activity if it is already on top instead of
                    // stacking a second copy.
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (transparentWindow) {
            // Transparent window without a title bar
            Window window = getWindow();
            WindowManager.LayoutParams winParams = new WindowManager.LayoutParams();
            winParams.copyFrom(window.getAttributes());
            winParams.format = PixelFormat.RGBA_8888;
            window.setBackgroundDrawableResource(R.drawable.transparent);
            window.setAttributes(winParams);
            // requestFeature has to come before the content view is set, which is why the layout
            // is inflated only after this branch.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        } else {
            StatusBarTinter.create(this).apply();
        }

        setContentView(getLayoutId());

        LinearLayout ll = (LinearLayout) findViewById(R.id.headerline);
        // Top padding is the status bar height plus 2 px, e.g. a 72 px bar gives 74 px; a layout
        // without headerline is left alone.
        if (ll != null)
            ll.setPadding(0, ScreenUtil.statusBarHeight + 2, 0, 0); // Keep the header line below the status bar

        // Common paddings in px
        smallPadding = ScreenUtil.dpToPx(9.0F);
        largePadding = ScreenUtil.dpToPx(10.0F);

    }

    /**
     * Writes into the layout's title view and skips super, so the window title is not changed.
     */
    @Override
    public void setTitle(int resId) {
        TextView title = (TextView) findViewById(R.id.title);
        if (title != null) {
            title.setText(resId);
        }
    }
}
