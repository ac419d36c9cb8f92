/*
 * Base activity that sets its content through data binding and runs the ActivityHelper hooks once
 * per onCreate: handleIntent with the launching intent if there is one, then initViews,
 * initListeners and initData. Permission results are forwarded to PermissionUtils so pending
 * requests get their callbacks.
 */
package app.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.util2.PermissionUtils;

public abstract class BindingActivity<T extends ViewDataBinding> extends Activity implements ActivityHelper {

    protected T binding;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // binding is assigned before any hook runs, so every hook can use it.
        binding = DataBindingUtil.setContentView(this, getLayoutId());
        Intent intent = getIntent();
        if (intent != null){
            handleIntent(intent);
        }
        initViews();
        initListeners();
        initData();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState, PersistableBundle persistentState)
    {
        // This overload only passes through to super; the hooks run only from the one-argument
        // onCreate.
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
