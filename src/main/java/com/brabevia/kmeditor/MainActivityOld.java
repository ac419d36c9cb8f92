/*
 * Hosts the bottom navigation and chooses which tab to show from the launching intent. onCreate
 * wires the tab views in init and picks a first tab from the int extra "id". onResume runs after
 * it, picks again from the string extra "ids" and then removes that extra, so its choice wins and
 * later resumes fall back to home. enterFragment is the single switch point: it recolors labels,
 * adds each fragment once (tracked by flags) and afterwards only hides and shows. Static helpers
 * create or clear the KMConfig label, history, recent-editor and template folders.
 */
package com.brabevia.kmeditor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.kmeditor.core.KMPermissions;
import com.brabevia.kmeditor.fragment.Fragment_HomePage;
import com.brabevia.kmeditor.fragment.Fragment_Mall;
import com.brabevia.kmeditor.fragment.Fragment_New;
import com.brabevia.kmeditor.personal.KMPersonalActivity;
import com.brabevia.kmeditor.ui.KMBaseMainActivity;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;

import java.io.File;

/**
 * Main screen with bottom tabs. Tabs 1, 2 and 4 are fragments kept in frame_main and switched by
 * hide/show. Tab 3 opens KMPersonalActivity instead.
 */
public class MainActivityOld extends KMBaseMainActivity implements View.OnClickListener {
    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * is always outside the two-second window.
     */
    private long mExitTime;
    private FragmentManager FM = getSupportFragmentManager();

    public SharedPreferences preferences;

    /**
     * Created once per activity instance and reused. enterFragment adds each one to frame_main at
     * most once and then only hides or shows it.
     */
    public Fragment_HomePage homePageFragment = new Fragment_HomePage();
    public Fragment_New newFragment = new Fragment_New();
    public Fragment_Mall mallFragment = new Fragment_Mall();


    /**
     * One Bundle is shared by all mall navigations. Keys are overwritten, never cleared, so a
     * "content" put by onResume is still there when the mall tab is clicked later with "isPape" 3.
     */
    public Bundle bundle = new Bundle();

    public ImageView iv_fist_show;
    public ImageView iv_homepage;
    public ImageView iv_newpage;
    public ImageView iv_personal;
    public ImageView iv_mall;
    public TextView tv_homepage;
    public TextView tv_modelpage;
    public TextView tv_personal;
    public TextView tv_mall;
    /**
     * Per-instance flags saying whether the matching fragment has been added. fragmentthree is
     * never set, because tab 3 starts an activity instead.
     */
    boolean fragmentone = false;
    boolean fragmenttwo = false;
    boolean fragmentthree = false;
    boolean fragmentfour = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_old);
        // After recreation the flags are false again and the fragment fields are new instances.
        // Fragments the system restored into frame_main are therefore removed first, so
        // enterFragment does not add fresh copies on top of them.
        if (savedInstanceState != null) {
            FragmentTransaction restored = FM.beginTransaction();
            for (Fragment f : FM.getFragments()) {
                if (f.getId() == R.id.frame_main) {
                    restored.remove(f);
                }
            }
            restored.commit();
        }

        KMPermissions.verifyPermissions(this);

        KMApplication.setMain(this);

        kmhelperGlobal.getInstance().initEnvironmenet(this);//初始环境
        kmhelperGlobal.getInstance().initServer(this);

        // init must run before any enterFragment call, since enterFragment dereferences the tab
        // views that init looks up.
        init();

        Intent intent = this.getIntent();
        // An "id" extra of 1 hides the splash image and launches the personal screen. Any other
        // value, including the default 0 when the extra is absent, shows the home tab.
        int ID = intent.getIntExtra("id", 0);
        if (ID == 1) {
            iv_fist_show.setVisibility(View.GONE);
            enterFragment(3);
        } else {
            enterFragment(1);
        }
    }


    /**
     * Only the ll_* containers receive clicks, all routed to onClick. The icons and labels are
     * looked up here so enterFragment can recolor them.
     */
    public void init() {
        iv_fist_show = (ImageView) findViewById(R.id.iv_fist_show);
        iv_homepage = (ImageView) findViewById(R.id.iv_homepage);
        iv_newpage = (ImageView) findViewById(R.id.iv_newpage);
        iv_personal = (ImageView) findViewById(R.id.iv_personal);
        iv_mall = (ImageView) findViewById(R.id.iv_mall);
        tv_homepage = (TextView) findViewById(R.id.tv_homepage);
        tv_modelpage = (TextView) findViewById(R.id.tv_newpage);
        tv_personal = (TextView) findViewById(R.id.tv_personal);
        tv_mall = (TextView) findViewById(R.id.tv_mall);
        findViewById(R.id.ll_homepage).setOnClickListener(this);
        findViewById(R.id.ll_new).setOnClickListener(this);
        findViewById(R.id.ll_mall).setOnClickListener(this);
        findViewById(R.id.ll_personal).setOnClickListener(this);

    }

    /**
     * new Handler() binds to the calling thread's looper. Called from onResume, it hides the
     * splash image on the main thread 1000 ms later.
     */
    public void postTime() {
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                iv_fist_show.setVisibility(View.GONE);
            }
        };
        handler.postDelayed(r, 1000);//延迟1秒
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_homepage:
                enterFragment(1);
                break;
            case R.id.ll_new:
                enterFragment(2);
                break;
            case R.id.ll_personal:
                enterFragment(3);
                break;
            case R.id.ll_mall:
                // Marks the mall as opened from its own tab ("3"). The arguments go to the same
                // fragment instance whichever route opened it before.
                bundle.putString("isPape", "3");
                mallFragment.setArguments(bundle);
                enterFragment(4);
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 双击返回关闭应用
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A press more than 2000 ms after the recorded one only warns and restarts the window.
            // For example, presses at t=10000 and t=11500 show the toast and then end the process,
            // while t=10000 and t=12500 show the toast twice.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {

                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                // System.exit ends the whole process, not only this activity.
                System.exit(0);
            }
            // Returning true consumes the back key, so the default handling does not finish the
            // activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {


        // Routes by the string extra "ids". null shows home and schedules the splash to hide. "1"
        // and "2" open the mall with that value as "isPape" plus the "content" extra. "3" opens
        // the new tab, "33" the mall with its arguments unchanged, "4" the personal screen, and
        // anything else shows home.
        Intent it = getIntent();
        String ids = it.getStringExtra("ids");
        if (ids == null) {
            enterFragment(1);
            postTime();
        } else if (ids.equals("1")) {
            iv_fist_show.setVisibility(View.GONE);
            String id = it.getStringExtra("content");
            bundle.putString("isPape", "1");
            bundle.putString("content", id);
            mallFragment.setArguments(bundle);
            enterFragment(4);
        } else if (ids.equals("2")) {
            iv_fist_show.setVisibility(View.GONE);
            String id = it.getStringExtra("content");
            bundle.putString("isPape", "2");
            bundle.putString("content", id);
            mallFragment.setArguments(bundle);
            enterFragment(4);
        } else if (ids.equals("3")) {
            iv_fist_show.setVisibility(View.GONE);
            enterFragment(2);
        } else if (ids.equals("33")) {
            iv_fist_show.setVisibility(View.GONE);
            enterFragment(4);
        } else if (ids.equals("4")) {
            iv_fist_show.setVisibility(View.GONE);
            enterFragment(3);
        } else {
            iv_fist_show.setVisibility(View.GONE);
            enterFragment(1);
        }
        // Removing the extra makes the next resume, such as returning from the personal screen,
        // take the null branch and show home again.
        it.removeExtra("ids");
        super.onResume();
    }

    //切换fragment
    public void enterFragment(int num) {
        // Every icon is reset to the same drawable. Only the label color marks the chosen tab:
        // orange for num, white for the rest.
        iv_homepage.setImageDrawable(ContextCompat.getDrawable(MainActivityOld.this, R.drawable.homepages));
        tv_homepage.setTextColor(getResources().getColor(num == 1 ? R.color.colorOrange : R.color.colorWhite));
        iv_newpage.setImageDrawable(ContextCompat.getDrawable(MainActivityOld.this, R.drawable.newpage));
        tv_modelpage.setTextColor(getResources().getColor(num == 2 ? R.color.colorOrange : R.color.colorWhite));
        iv_personal.setImageDrawable(ContextCompat.getDrawable(MainActivityOld.this, R.drawable.personal));
        tv_personal.setTextColor(getResources().getColor(num == 3 ? R.color.colorOrange : R.color.colorWhite));
        iv_mall.setImageDrawable(ContextCompat.getDrawable(MainActivityOld.this, R.drawable.mall_whit));
        tv_mall.setTextColor(getResources().getColor(num == 4 ? R.color.colorOrange : R.color.colorWhite));
        // One transaction per call, committed at the end even when it holds no operations, as
        // happens for tab 3.
        FragmentTransaction transaction = FM.beginTransaction();
        switch (num) {
            case 1:
                // The first call only adds home to the container without hiding anything. Later
                // calls hide the mall and new fragments and show home.
                if (!fragmentone) {
                    transaction.add(R.id.frame_main, homePageFragment);
                    fragmentone = true;
                } else {
                    transaction.hide(mallFragment);
                    transaction.hide(newFragment);
                    transaction.show(homePageFragment);
                }
                break;
            case 2:
                if (!fragmenttwo) {
                    transaction.hide(mallFragment);
                    transaction.hide(homePageFragment);
                    transaction.add(R.id.frame_main, newFragment);
                    transaction.show(newFragment);
                    fragmenttwo = true;
                } else {
                    transaction.hide(mallFragment);
                    transaction.hide(homePageFragment);
                    transaction.show(newFragment);
                }
                break;
            case 3:
                // Tab 3 has no fragment. It starts KMPersonalActivity and leaves the current
                // fragment in place, though the label is still colored as selected.
                Intent toPersonal = new Intent();
                toPersonal.setClass(MainActivityOld.this, KMPersonalActivity.class);
                startActivity(toPersonal);
                break;
            case 4:
                if (!fragmentfour) {
                    transaction.hide(newFragment);
                    transaction.hide(homePageFragment);
                    transaction.add(R.id.frame_main, mallFragment);
                    transaction.show(mallFragment);

                    fragmentfour = true;
                } else {
                    transaction.hide(newFragment);
                    transaction.hide(homePageFragment);
                    transaction.show(mallFragment);
                }
                break;
        }
        transaction.commit();
    }


    //创建SD文件路径
    public void getsdPath() {
        // If the label folder is missing it is created; if it exists, the plain files directly
        // inside the label and history folders are deleted. The recent-editors folder is only ever
        // created. The template folder is created or emptied in the same way as the label folder.
        File file = new File(KMConfig.getLabelPath());
        File recentEditorsDir = new File(KMConfig.recenteditors);
        File templateDir = new File(KMConfig.getTemplatePath());
        if (!file.exists() && !file.isDirectory()) {
            // mkdir creates only the last path segment, so the parent folders must already exist
            // or the folder is not made.
            file.mkdir();
        } else {
            deleteDir(KMConfig.getLabelPath());
            deleteDir(KMConfig.getHistoryPath());
        }

        if (!recentEditorsDir.exists() && !recentEditorsDir.isDirectory()) {
            recentEditorsDir.mkdir();
        }

        if (!templateDir.exists() && !templateDir.isDirectory()) {
            templateDir.mkdir();
        } else {
            deleteDir(KMConfig.getTemplatePath());
        }
    }


    //删除SD卡文件夹
    public static void deleteDir(String directoryPath) {
        // The folder itself is kept; only its contents are affected, as deleteDirWihtFile decides.
        File dir = new File(directoryPath);
        deleteDirWihtFile(dir);
    }


    //删除SD卡中的文件
    public static void deleteDirWihtFile(File dir) {
        // Returns quietly for a null, missing or non-folder path, and when listFiles returns null,
        // such as on an I/O error.
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        File[] files = dir.listFiles();
        if (files == null)
            return;
        // Only regular files at the top level are deleted. Subfolders and their contents stay, and
        // a failed delete goes unnoticed because its result is not checked.
        for (File file : files) {
            if (file.isFile())
                file.delete();
        }
    }
}
