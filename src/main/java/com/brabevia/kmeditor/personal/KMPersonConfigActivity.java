/*
 * A settings screen of seven on/off icons, each backed by one boolean in PrefsHelper. bindViews
 * finds the icons, attaching the shared itemClickListener, and then calls loadSettings, which
 * paints each icon from its stored value using a per-key default. A tap flips the stored value,
 * repaints that icon teal (on) or white (off) and commits at once. The "_S_LEVEL" toggle also
 * mirrors its new value into AppConfig.sLevelEnabled.
 */
package com.brabevia.kmeditor.personal;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.util.PrefsHelper;

public class KMPersonConfigActivity extends BaseActivity {
    //系统参数配置

    @Override
    protected int getLayoutId() {
        return R.layout.activity_kmperson_config;
    }

    ImageView batteryIcon;
    ImageView statusIcon;
    ImageView dotFontIcon;

    //保持打印机联机
    ImageView keepConnectionIcon;

    //保存打印历史
    ImageView saveHistoryIcon;


    //保持高等级开关
    ImageView highMoreIcon;

    ImageView studentIcon;


    /**
     * A null icon is skipped without error; otherwise teal means enabled and white means disabled.
     */
    public void setSwitchState(ImageView switchObj,boolean enable){
        if(switchObj == null) return;
        switchObj.setImageResource((enable) ? R.drawable.pcircle_teal:R.drawable.pcircle_white);
    }


    private void bindViews(){
        // Each call registers itemClickListener on the view with the given id and returns that
        // view, which is kept as the icon field.
        statusIcon = (ImageView) ViewUtil.setOnClickListener(this,R.id.chkstatus, itemClickListener);
        batteryIcon = (ImageView) ViewUtil.setOnClickListener(this,R.id.chkbattery, itemClickListener);
        dotFontIcon = (ImageView) ViewUtil.setOnClickListener(this,R.id.chkusedotfont, itemClickListener);
        keepConnectionIcon = (ImageView) ViewUtil.setOnClickListener(this,R.id.keepconnection, itemClickListener);//保持打印机联机
        saveHistoryIcon = (ImageView) ViewUtil.setOnClickListener(this,R.id.chksaveprinthis, itemClickListener);
        highMoreIcon = (ImageView)ViewUtil.setOnClickListener(this,R.id.chkusehighmore, itemClickListener);
        studentIcon = (ImageView) ViewUtil.setOnClickListener(this,R.id.iv_student, itemClickListener);

        // Has to come after all the fields are assigned, or setSwitchState would see null icons
        // and leave them unpainted.
        loadSettings();//加载并设置所有控件状态
    }

    private void loadSettings(){
        PrefsHelper sharedPreferences = PrefsHelper.getInstance();
        // 提取数据
        setSwitchState(studentIcon, sharedPreferences.getBoolean("APPRUNMODE", false));
        setSwitchState(highMoreIcon, sharedPreferences.getBoolean("_S_LEVEL", false));
        setSwitchState(batteryIcon, sharedPreferences.getBoolean("PRINTER_CHKBATTERY", false));
        setSwitchState(statusIcon, sharedPreferences.getBoolean("PRINTER_CHKSTATUS", true));
        setSwitchState(keepConnectionIcon, sharedPreferences.getBoolean("KEEPCONNECTION", true));//保持连接开关
        setSwitchState(saveHistoryIcon, sharedPreferences.getBoolean("SAVEPRINTHIS", true));
        setSwitchState(dotFontIcon, sharedPreferences.getBoolean("_E_DOT", true));
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each case reads the current value, negates it, stores it and repaints. For example,
            // if PRINTER_CHKSTATUS was never saved, it reads as true, false is stored, and the
            // icon turns white.
            final PrefsHelper SP = PrefsHelper.getInstance();
            boolean checked = false;
            switch (v.getId()){
                case R.id.iv_student://学生模式
                    checked = !SP.getBoolean("APPRUNMODE", false);
                    SP.putBoolean("APPRUNMODE",checked);
                    setSwitchState(studentIcon,checked);
                    break;
                case R.id.chkbattery:
                    checked = !SP.getBoolean("PRINTER_CHKBATTERY", false);
                    SP.putBoolean("PRINTER_CHKBATTERY",checked);
                    setSwitchState(batteryIcon,checked);
                    break;
                case R.id.chkstatus:
                    checked = !SP.getBoolean("PRINTER_CHKSTATUS", true);
                    SP.putBoolean("PRINTER_CHKSTATUS",checked);
                    setSwitchState(statusIcon,checked);
                    break;
                case R.id.chksaveprinthis:
                case R.id.keepconnection:
                {
                    // The two ids share one block: the key and the icon are chosen by id, and both
                    // keys default to true.
                    String key = (v.getId() == R.id.keepconnection)? "KEEPCONNECTION":"SAVEPRINTHIS";
                    checked = !SP.getBoolean(key, true);
                    SP.putBoolean(key, checked);
                    setSwitchState((v.getId() == R.id.keepconnection)?keepConnectionIcon:saveHistoryIcon,checked);
                }
                break;
                case R.id.chkusehighmore:
                    checked = !SP.getBoolean("_S_LEVEL",false);
                    setSwitchState(highMoreIcon,checked);
                    // Updates the in-memory AppConfig flag as well, so running code sees the
                    // change without rereading preferences.
                    AppConfig.sLevelEnabled = checked;
                    SP.putBoolean("_S_LEVEL", checked);
                    break;
                case R.id.chkusedotfont:
                    // Here checked holds the old value, so the inverse is stored and shown; with
                    // the default true, the first tap stores false.
                    checked = SP.getBoolean("_E_DOT",true);
                    SP.putBoolean("_E_DOT", !checked);
                    setSwitchState(dotFontIcon,!checked);
                break;
                default:
                    // An unknown id returns before commit, so nothing is written.
                    return;
            }
            // Commit runs after every handled case, so each toggle is persisted immediately.
            SP.commit();//系统设置则立即提交
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViews();
        setHeaderTitle("系统参数配置");
    }

}
