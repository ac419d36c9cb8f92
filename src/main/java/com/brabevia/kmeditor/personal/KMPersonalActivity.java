/*
 * Personal center screen that binds the profile header to the application's login state and sends
 * each menu row to its screen. onResume calls checkLogined, which reads the application user info
 * and shows either the name, score and avatar or the login prompt. onClick reads the same user
 * info to decide whether login-only rows go ahead or show a toast. Logging out clears both the
 * stored userid and the in-memory uid and then refreshes the header. Clearing the cache asks for
 * confirmation before it deletes app data and the configured directories.
 */
package com.brabevia.kmeditor.personal;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.app.CacheCleaner;
import com.brabevia.kmeditor.font.FontActivity;
import com.brabevia.kmeditor.dialog.DialogSelectLanguage;
import com.brabevia.kmeditor.personal.login.LoginRegisterActivity;
import com.brabevia.kmeditor.personal.file.KMLocalFileActivity;
import com.brabevia.kmeditor.pkgproject.KMPkgMainActivity;
import com.brabevia.kmeditor.ui.KMBaseActivity;
import com.brabevia.kmeditor.ui.KMBrowserActivity;
import com.brabevia.kmeditor.update.VersionChecker;
import com.brabevia.kmlib.dialog.DialogPrompt;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmcommon.common.KMDirectory;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmcommon.common.TUserInfo;
import com.brabevia.kmlib.kmcommon.view.KMView;

/**
 * 个人中心 - 主页
 */
public class KMPersonalActivity extends KMBaseActivity implements View.OnClickListener, View.OnTouchListener {


    private ImageView iv_user;//头像
    private TextView tv_show_phone;
    /**
     * Score text, filled from the user info once the user is logged in.
     */
    private TextView tv_show_money_score;
    private TextView tv_show_code;
    /**
     * Logout button, made visible only while the user is logged in.
     */
    private Button btn_quit;
    /**
     * Header row that opens either login or the profile editor, depending on the uid.
     */
    private LinearLayout ll_login;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // No setContentView is called here; getLayoutId supplies R.layout.activity_personal, and
        // views are looked up straight after super.onCreate.
        super.onCreate(savedInstanceState);

        iv_user = (ImageView) findViewById(R.id.iv_user);//用户头像
        tv_show_phone = (TextView) findViewById(R.id.tv_show_phone);//手机号码


        tv_show_money_score = (TextView) findViewById(R.id.tv_show_money_score);//余额、积分
        btn_quit = (Button) findViewById(R.id.btn_quit);
        btn_quit.setOnClickListener(this);
        tv_show_code = (TextView) findViewById(R.id.tv_show_code);
        // The current-version row shows the version name reported by VersionChecker.
        tv_show_code.setText(VersionChecker.getVersionName(this));
        //点击登陆用户头像
        ll_login = (LinearLayout) findViewById(R.id.ll_login);
        ll_login.setOnClickListener(this);

        //我的项目模板
        findViewById(R.id.ll_my_model).setOnClickListener(this);
        //我的标签
        findViewById(R.id.ll_my_label).setOnClickListener(this);
        //我的项目
        findViewById(R.id.ll_my_project).setOnClickListener(this);
        //我的订单
        findViewById(R.id.ll_my_order).setOnClickListener(this);
        //字库管理
        findViewById(R.id.ll_font_management).setOnClickListener(this);
        //语言切换
        findViewById(R.id.ll_language_switching).setOnClickListener(this);
        //帮助中心
        findViewById(R.id.ll_help_center).setOnClickListener(this);
        //当前版本
        findViewById(R.id.ll_current_version).setOnClickListener(this);
        //个人设置
        findViewById(R.id.ll_config).setOnClickListener(this);
        //清除缓存
        findViewById(R.id.ll_clear_cache).setOnClickListener(this);
        //意见反馈
        findViewById(R.id.ll_feedbaack).setOnClickListener(this);
        //关于我们
        findViewById(R.id.ll_about_us).setOnClickListener(this);
        //隐私政策
        findViewById(R.id.ll_protocal).setOnClickListener(this);

        setTitle("个人中心");
        setBackHome(true);
    }

    @Override
    protected int getLayoutId() {

        return R.layout.activity_personal;
    }


    /**
     * 检查登录
     */
    public void checkLogined() {
        // Called from onResume and after logout. It rewrites the header from the application user
        // info, so it relies on the views already being found in onCreate.
        TUserInfo pUser = ((AppKMEditor) getApplication()).getUserInfo();

        //检查是否已登录
        if (((AppKMEditor) getApplication()).isLogin()) {

            // Logs the uid and the two values shown below as the user's text and avatar address.
            Clog.v("已登录：" + "用户=,"
                    + pUser.getUid() + "," + pUser.getReleaseNotes() + "," + pUser.getPackageName());

            //登录后显示用户名称和积分
            tv_show_phone.setText(pUser.getReleaseNotes());
            tv_show_money_score.setText(String.valueOf(pUser.getFileSize()));
            String pic = pUser.getPackageName();

            // A null or empty photo URL falls back to the app logo.
            if (!TextUtils.isEmpty(pic)) {
                // Glide loads the image asynchronously into the avatar view and ties the request
                // to this activity's lifecycle.
                Glide.with(this).load(pic).into(iv_user);
            } else
                iv_user.setImageResource(R.drawable.logoicon);
//登录后点击头像编辑用户信息
            //登录显示退出
            btn_quit.setVisibility(View.VISIBLE);
        } else {
            // In the logged-out branch only the phone text, the avatar and the quit button are
            // reset.
            tv_show_phone.setText("点击登录");
            //退出后显示用户登录
            iv_user.setImageResource(R.drawable.logoicon);
            //退出不显示
            btn_quit.setVisibility(View.GONE);
        }
        //屏蔽的功能
        KMView.setVisibility(this, R.id.ll_userscore, View.GONE);
    }


    @Override
    public void onClick(View v) {

        // The login checks below read only this in-memory uid.
        TUserInfo pUser = ((AppKMEditor) getApplication()).getUserInfo();

        // Each row id maps to one action; a click on an id with no case does nothing.
        switch (v.getId()) {
            //用户登陆
            case R.id.ll_login:
                // An empty uid opens login and any other uid opens the profile editor. getUid must
                // be non-null here, because isEmpty is called on it.
                startActivity(new Intent(this, pUser.getUid().isEmpty() ? LoginRegisterActivity.class : UserInfoEditActivity.class));
                break;
            //我的标签
            case R.id.ll_my_label:
                // The extras mark the personal center as the caller and pass type "2" for labels.
                // The template row passes "1" to the same activity.
                Intent labelsIntent = new Intent(this, KMLocalFileActivity.class);
                labelsIntent.putExtra("from", "person");
                labelsIntent.putExtra("type", "2");
                startActivity(labelsIntent);
                break;
            // 我的项目模板
            case R.id.ll_my_model:
                // isEmpty also treats a null uid as logged out. The branches that call equals on
                // the uid need it to be non-null.
                if (TextUtils.isEmpty(pUser.getUid())) {
                    KMToast.show("请先登录");
                    return;
                }
                Intent templatesIntent = new Intent(this, KMLocalFileActivity.class);
                templatesIntent.putExtra("from", "person");
                templatesIntent.putExtra("type", "1");
                startActivity(templatesIntent);
                break;

            //我的项目
            case R.id.ll_my_project:

                // A non-empty uid is required; otherwise a short toast asks the user to log in.
                if (!pUser.getUid().equals("")) {
                    Intent intent = new Intent(this, KMPkgMainActivity.class);
                    startActivity(intent);
                } else {
                    KMToast.show("请先登录", Toast.LENGTH_SHORT).show();
                }
                break;
            //我的我的订单
            case R.id.ll_my_order:

                // Same login rule as the project row. The order list also receives from=person.
                if (!pUser.getUid().equals("")) {
                    Intent intent = new Intent(this, MyOrderListActivity.class);
                    intent.putExtra("from", "person");
                    startActivity(intent);
                } else {
                    KMToast.show("请先登录", Toast.LENGTH_SHORT).show();
                }
                break;

            //字库管理
            case R.id.ll_font_management:
                startActivity(new Intent(this, FontActivity.class));
                break;
            //语言切换
            case R.id.ll_language_switching:
                // Passes the choice saved under "language" in the private "language" preferences,
                // or an empty string if none was saved.
                DialogSelectLanguage.show(this, getSharedPreferences("language", MODE_PRIVATE).getString("language", ""));
                break;

            //当前版本
            case R.id.ll_current_version:
                VersionChecker.checkVersionWithPermission(this, false);
                break;

            //帮助中心
            case R.id.ll_help_center:
                startActivity(new Intent(this, HelpCenterActivity.class));
                break;

            //系统设置
            case R.id.ll_config:
                startActivity(new Intent(this, KMPersonConfigActivity.class));
                break;


            case R.id.ll_clear_cache:
                // Only a dialog result of -1 goes on to delete; any other result returns.
                if (DialogPrompt.YesNo("要删除本地所有缓存") != -1)
                    return;
                // Application data, then the data, label, font, template and temp directories are
                // deleted. Local labels are lost as well.
                CacheCleaner.clearAppData(this, false);
                KMDirectory.delete(KMConfig.getDataPath());
                KMDirectory.delete(KMConfig.getLabelPath());
                KMDirectory.delete(KMConfig.getFontPath());
                KMDirectory.delete(KMConfig.getTemplatePath());
                KMDirectory.delete(KMConfig.getTempPath());
                // The completion prompt appears after every deletion call has been made.
                DialogPrompt.Prompt("本地缓存已清除");
                break;
            //意见反馈
            case R.id.ll_feedbaack:
                // Feedback also requires a non-empty uid.
                if (!pUser.getUid().equals("")) {
                    startActivity(new Intent(this, FeedBackActivity.class));

                } else {
                    KMToast.show("请先登录");
                }

                break;
            //隐私协议
            case R.id.ll_protocal:
                Intent privacyIntent = new Intent(this, KMBrowserActivity.class);
                // The browser screen receives the page address built by KMConfig.serverUrl, plus
                // the title shown above it.
                privacyIntent.putExtra("url", KMConfig.serverUrl("http://203.0.113.10:8085/html/PrivacyPolicy.html"));
                privacyIntent.putExtra("title", "隐私协议");
                startActivity(privacyIntent);
                break;
            //关于我们
            case R.id.ll_about_us:
                Intent aboutIntent = new Intent(this, KMBrowserActivity.class);
                aboutIntent.putExtra("url", KMConfig.serverUrl("http://203.0.113.10:8085/html/CompanyInfo.html"));
                aboutIntent.putExtra("title", "关于我们");
                startActivity(aboutIntent);
                break;
            //退出登录
            case R.id.btn_quit:
                // Both the stored userid and the in-memory uid are cleared, so the checks above
                // see a logged-out user.
                KMini mini = new KMini(KMApplication.getAppName());
                // Writes an empty userid into the settings named after the app; commit persists
                // the change.
                mini.putStr("userid", "");
                mini.commit();

                ((AppKMEditor) getApplication()).getUserInfo().setUid("");

                // checkLogined already sets the text and hides the quit button. The next lines
                // repeat that and re-enable the login click, which checkLogined never does.
                checkLogined();//更新视图

                tv_show_phone.setText("点击登录");
                btn_quit.setVisibility(View.GONE);
                ll_login.setOnClickListener(this);
                break;
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch event delivered to this listener.
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Runs each time the screen is shown, so a login or logout elsewhere is reflected.
        checkLogined();
    }

}
