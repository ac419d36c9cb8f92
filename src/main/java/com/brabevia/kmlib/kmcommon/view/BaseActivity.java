/*
 * Base activity that keeps KMApplication's activity registry in step with the lifecycle. An
 * activity is added in onCreate, marked current in onStart and onResume, ignored in onStop and
 * removed in onDestroy. onCreate also applies KMApplication's locale to the resources and
 * registers a launcher whose result continues the storage permission flow.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.Locale;

import app.permission.StoragePermission;
import app.util.KMApplication;
import app.util.MessageLog;

public abstract class BaseActivity extends androidx.appcompat.app.AppCompatActivity {
    public ActivityResultLauncher<Intent> permissionLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KMApplication.addActivity(this);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        Locale locale = KMApplication.getInstance().locale;
        conf.setLocale(locale);
        // Done here so that resources a subclass reads after super.onCreate use the app locale
        // instead of the system one.
        res.updateConfiguration(conf, dm);
        // Registered in onCreate because result launchers must be registered before the activity
        // is started; any screen launched through permissionLauncher reports back to this
        // callback.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Below API 30 the result is ignored. On API 30 and up, all-files access being granted
            // leads to a retry of the storage permission request.
            if (Build.VERSION.SDK_INT >= 30) {
                if (Environment.isExternalStorageManager()) {
                    MessageLog.logPlain("有了公共区权限，继续申请私有区权限");
                    StoragePermission.retryStoragePermission(BaseActivity.this);
                }else{
                    MessageLog.logDebug("权限判断--------》","获取权限失败");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        KMApplication.removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        KMApplication.setCurrentActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        KMApplication.setCurrentActivity(this);
    }

    @Override
    protected void onStop() {
        KMApplication.ignoreActivity(this);
        super.onStop();
    }

    protected abstract int getLayoutId();
}
