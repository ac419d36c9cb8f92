/*
 * Ties an activity into KMApplication's activity tracking and handles the results it gets back
 * from overlay-permission requests, the Bluetooth-enable prompt and the code scanner. The
 * lifecycle callbacks keep KMApplication's launch, current and tracked activity up to date.
 * onResume refreshes PrinterManager. onDestroy unregisters printer receivers and detaches the
 * shared FloatWindowManager before the framework teardown. Scanned text is routed by its shape: a
 * URL opens KMBrowserActivity after confirmation, text with a hyphen is used as a Bluetooth
 * printer address, and anything else is shown in a dialog. The static helpers canDrawOverlay and
 * checkAppOp check overlay permission through AppOpsManager by reflection.
 */
package com.brabevia.kmeditor.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brabevia.kmeditor.app.FloatView;
import com.brabevia.kmlib.kmapi.KMConfig;

import java.lang.reflect.Method;

import app.bluetooth.printer.BluetoothUtils;
import printer.bluetooth.PrinterDevice;
import app.print.barcode.ConnectionType;
import app.util.KMApplication;
import app.util.MessageLog;
import app.util.ToastUtil;
import app.print.progress.ConfirmDialog;
import app.print.progress.WaitingDialog;
import app.crypto.PrinterManager;
import app.printer.bitmap.AddressTypeMapper;

/**
 * Activity kept in KMApplication's activity list from onCreate until onDestroy; it also hosts the
 * overlay view and routes scan, overlay and Bluetooth results.
 */
public class FloatWindowActivity extends AppCompatActivity
{
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    private FloatView floatView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Also records this instance as the launch activity; it becomes the current activity
        // later, in onStart.
        KMApplication.addActivity(this);
        KMApplication.setLaunchActivity(this);
    }


    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the incoming context in one whose configuration uses the application-wide locale,
        // so resources resolved by this activity follow KMApplication's locale rather than the
        // system locale; a null newBase is passed to super as null.
        Context applyText = null;
        if(newBase!=null) {
            Configuration configuration = newBase.getResources().getConfiguration();
            configuration.setLocale(KMApplication.getInstance().locale);
            applyText = newBase.createConfigurationContext(configuration);
        }
        super.attachBaseContext(applyText);
    }

    @SuppressLint("HandlerLeak")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Both overlay request codes decide by querying the permission again, not by resultCode;
        // for 1011 a failed check ends handling, while for 12 it only shows a toast and falls
        // through to the checks below.
        if (requestCode == 1011) {
            if (!canDrawOverlay(this)) {
                Toast.makeText(this, "开启悬浮窗失败", Toast.LENGTH_SHORT).show();
                return;
            }
        }else if(requestCode == 12)
        {
            if (!Settings.canDrawOverlays(this.getApplicationContext())) {
                ToastUtil.showText("权限授予失败,无法开启悬浮窗");
            }
        }

        // The Bluetooth-enable prompt always ends handling here, whatever the result; on cancel
        // the waiting dialog is dismissed as well.
        if (requestCode == KMConfig.VV_OPENADAPTER)
        {
            if (resultCode == RESULT_OK)
            {
                ToastUtil.showText("用户同意开启蓝牙");
            } else if (resultCode == RESULT_CANCELED)
            {
                ToastUtil.showText("用户拒绝开启蓝牙");
                WaitingDialog.dismissWaiting();
            }

            return;
        }

        // Every remaining request code, the scan included, needs RESULT_OK.
        if(resultCode != RESULT_OK) return;

        if (requestCode == KMConfig.VV_SCANCODE)
        {
            Bundle bundle = intent.getExtras();
            if (bundle == null)
            {
                return;
            }

            String result = bundle.getString("result");
            if(result == null || TextUtils.isEmpty(result)) return;

            if(result.contains("://"))
            {
                if(ConfirmDialog.confirm("编码:" + result + '\n' + "转该网址吗") == DialogInterface.BUTTON_POSITIVE)
                {
                    Intent browserIntent = new Intent();
                    browserIntent.setClass(this, KMBrowserActivity.class);
                    browserIntent.putExtra("url", result);
                    startActivity(browserIntent);
                }
            }else if(result.contains("-"))
            {
                ToastUtil.showTextDuration("扫码【" + result + "】： 将连接此打印机", 1);
                // A device found for the scanned text is connected over SPP by name and address;
                // otherwise the text is recorded in AddressTypeMapper as an SPP address.
                PrinterDevice bd = BluetoothUtils.findDevice(result);
                if(bd != null)
                {
                    PrinterManager.broadcastConnect(bd.getName(), bd.getAddress(), ConnectionType.SPP);
                }else
                {
                    AddressTypeMapper.Holder.getInstance().map(ConnectionType.SPP, result);
                }

            }
            else
            {
                ConfirmDialog.show("编码" + result);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the foreground, so KMApplication's current activity follows
        // whichever activity became visible last.
        KMApplication.setCurrentActivity(this);
    }

    private void addFloatView()
    {
        try
        {
            // Failures, for example a missing overlay permission or a view that is already
            // attached, are logged instead of propagated.
            windowManager.addView(floatView, layoutParams);
        }catch(Exception ex)
        {
            MessageLog.logPlain("ADD_fsv_无权限" + ex.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PrinterManager.refresh();
    }

    @Override
    protected void onStop()
    {
        // Removed from KMApplication's tracking before the framework stop runs.
        KMApplication.ignoreActivity(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Receivers are unregistered and the tracking entry removed before
        // FloatWindowManager.detach stops its polling and removes the overlay, all ahead of
        // super.onDestroy.
        PrinterManager.unregisterReceivers();
        KMApplication.removeActivity(this);
        FloatWindowManager.detach(this);
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Puts the overlay back when the activity returns from being stopped.
        addFloatView();
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean canDrawOverlay(Context context) {
        // From KitKat on, asks AppOps about the overlay operation; older versions test bit 27 of
        // the application flags, so the result is true only if the flags contain 1 << 27 =
        // 0x08000000.
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {

            final int OP_SYSTEM_ALERT_WINDOW=24;
            return checkAppOp(context,OP_SYSTEM_ALERT_WINDOW);

        } else {

            // 低版本通过应用标志位第27位判断
            if ((context.getApplicationInfo().flags & 1 << 27) == 1 << 27) {
                return true;
            } else {
                return false;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean checkAppOp(Context context, int systemAlertWindow) {
        int apiVersion = android.os.Build.VERSION.SDK_INT;
        if (apiVersion >= Build.VERSION_CODES.KITKAT) {
            // checkOp is invoked by reflection with (op, uid, package); only MODE_ALLOWED counts
            // as permitted, and any lookup or invocation failure, including a null manager, is
            // caught and returns false.
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            try {
                Class.forName(manager.getClass().getName());

                // 通过反射调用 AppOpsManager.checkOp
                Class<?>[] classes = new Class[] {int.class,
                        int.class,
                        String.class};
                Method method = manager.getClass().getDeclaredMethod("checkOp", classes);

                // Outside a binder transaction Binder.getCallingUid returns this process's own
                // uid, so the check applies to this app.
                Object[] args = new Object[]{systemAlertWindow, Binder.getCallingUid(), context.getPackageName()};
                int property = (Integer) method.invoke(manager, args);
                Log.e("399", " property: " + property);
                if (property == AppOpsManager.MODE_ALLOWED) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();

                return false;
            }
        } else {
            // canDrawOverlay calls this only on KitKat and above, so this branch is not reached
            // from it.
            Log.e("399", "Below API 19 cannot invoke!");
            return false;
        }
    }

}
