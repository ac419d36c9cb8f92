/*
 * Serves as the base for the app's AppCompat screens. Subclasses supply their layout through
 * getLayoutId, and onCreate sets up the window, forces the app locale, sets that layout and pads
 * the header below the status bar. The lifecycle callbacks report each start, resume, stop and
 * destroy to KMApplication. setBackHome attaches one shared listener to the header buttons: back
 * returns to the project screen and then either opens the main screen or finishes, depending on
 * the flag given.
 */
package com.brabevia.kmeditor.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.fragment.Activity_Mall;
import com.brabevia.kmeditor.project.ProjectBaseActivity;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmcommon.view.KMView;

abstract public class KMBaseActivity extends AppCompatActivity {
    /**
     * This flag is read only in onCreate, so a subclass must call setNoTitle before super.onCreate
     * for it to take effect.
     */
    private boolean bNoTitle = false;
    private View.OnClickListener onHomeClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both ids count as back, so layouts that use either header id get the same behaviour.
            if(v.getId()==R.id.ll_goback || v.getId()==R.id.goback) {
                // The project screen is notified before either branch runs, whichever choice
                // backMain makes.
                ProjectBaseActivity.backProjectActivity(KMBaseActivity.this);
                if (backMain) {
                    AppKMEditor.gotoMain(KMBaseActivity.this, 0);
                }else{
                    finish();
                }
            }
            else if(v.getId()==R.id.ll_chain){
                if (KMConfig.bDEBUG) {
                    ProjectBaseActivity.DispatchProjectActivity(KMBaseActivity.this);
                }else{
                    KMToast.show("尚未实现");
                }
            } else if (v.getId()==R.id.ll_upchain) {
                ProjectBaseActivity.upProjectActivity(KMBaseActivity.this);
            } else if (v.getId()==R.id.ll_mall) {
                if (KMConfig.bDEBUG) {
                    Intent intent = new Intent(KMBaseActivity.this, Activity_Mall.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }else{
                    KMToast.show("尚未实现");
                }
            }
        }
    };

    /**
     * Set by setBackHome; the default of false makes back finish this screen.
     */
    private boolean backMain;

    /**
     * Hold 9dp and 10dp converted to pixels; they are assigned at the end of onCreate and are zero
     * before that.
     */
    protected int padding, padding2;

    protected abstract int getLayoutId();
    protected void setNoTitle() {
        this.bNoTitle = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        KMApplication.appAddActivity(this);

        if (bNoTitle) {
            Window window = getWindow();
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(window.getAttributes());
            params.format = PixelFormat.RGBA_8888;
            window.setBackgroundDrawableResource(R.drawable.transparent);
            window.setAttributes(params);
            // requestFeature has to come before setContentView, which is why it runs here, ahead
            // of the layout being set.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }else{
            StatusBarTinter
                    .create(this)
                    .apply();
        }

        //重新加载语言配置
        Resources resources = this.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        // Applies the app's chosen locale to this activity's resources before the layout is
        // inflated, so strings resolved from the layout use that language.
        config.setLocale(AppKMEditor.getInstance().m_locale);
        resources.updateConfiguration(config, dm);

        setContentView(getLayoutId());

        LinearLayout headerline=(LinearLayout)findViewById(R.id.headerline);
        if(headerline!=null) {
            // Sets the top padding to the status bar height plus 2 pixels, so the header sits
            // below the status bar.
            headerline.setPadding(0, UnitConvert.mStatusBarHeight + 2, 0, 0);
        }

        padding = UnitConvert.dip2px(9.0F);
        padding2 = UnitConvert.dip2px(10.0F);
    }

    @Override
    protected void onStart() {
        super.onStart();
        KMApplication.appStartActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the activity again on resume, so the start event fires on every return to the
        // foreground and not only at start.
        KMApplication.appStartActivity(this);
    }

    @Override
    protected void onDestroy() {
        KMApplication.appDestroyActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        KMApplication.appStopActivity(this);
        super.onStop();
    }

    @Override
    public void setTitle(int titleId) {
        final TextView title = (TextView) findViewById(R.id.title);
        if (title != null) {
            title.setText(titleId);
        }
    }
    public void setTitle(String titleText) {
        final TextView title = (TextView) findViewById(R.id.title);
        if (title != null) {
            title.setText(titleText);
        }
    }

    /**
     * Returns the view, or null when the id is not found, in which case it logs the missing id.
     */
    protected View ViewSetOnClick(int viewId, View.OnClickListener clicker)
    {
        View btn = findViewById(viewId);
        if (btn != null) {
            btn.setOnClickListener(clicker);
        } else {
            Clog.v("RID " + viewId + " 未找到");
        }
        return btn;
    }

    /**
     * Shows a null text as empty and swallows any exception, such as a ClassCastException when the
     * id is not a TextView.
     */
    protected void ViewSetText(int viewId,String text) {
        try {
            TextView tv = (TextView) findViewById(viewId);
            if(tv!=null){
                if(text==null)
                    tv.setText("");
                else
                    tv.setText(text);
            }
        }catch(Exception e){
        }
    }

    /**
     * Returns "" when the view is missing or is not a TextView.
     */
    protected String ViewGetText(int viewId) {
        View view = findViewById(viewId);
        if(!(view instanceof TextView))return "";
        CharSequence text=((TextView) view).getText();
        return text==null?"":text.toString();
    }

    protected void setBackHome(){
        setBackHome(false);
    }

    /**
     * Calling this again re-attaches the same listener and overwrites backMain.
     */
    protected void setBackHome(boolean backMain) {
        KMView.setOnclicker(this, R.id.ll_goback, onHomeClicker);
        KMView.setOnclicker(this, R.id.ll_chain, onHomeClicker);
        KMView.setOnclicker(this, R.id.ll_upchain, onHomeClicker);
        KMView.setOnclicker(this, R.id.ll_mall, onHomeClicker);
        this.backMain=backMain;
    }
    /**
     * INVISIBLE hides these buttons but keeps their space in the header.
     */
    protected void hideBackHome(){
        KMView.setVisibility(this, R.id.ll_chain, View.INVISIBLE);
        KMView.setVisibility(this, R.id.ll_mall, View.INVISIBLE);
    }
}
