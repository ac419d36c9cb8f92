/*
 * Base activity that reports each lifecycle step to the application's activity tracker, applies
 * the app locale on creation, and routes activity results for permission screens, Bluetooth
 * enabling and barcode scans. A prebuilt yes/no dialog leads to openSetting, which starts a
 * permission screen with request code 11. onActivityResult re-checks that permission through
 * isFloatWindowOpAllowed and checkOp, which query the app-ops service by reflection. Scan results
 * open a browser for URLs, connect to or discover a printer for names containing a dash, or are
 * shown in a prompt. On restart it tries to add the floating view to the window manager and logs
 * any failure.
 */
package com.brabevia.kmeditor.ui;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.core.FloatingWindowView;
import com.brabevia.kmlib.dialog.DialogPrompt;
import com.brabevia.kmlib.dialog.DialogWaiting;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtils;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;
import com.brabevia.kmlib.kmprintAsync.IKMPrinterAsync;

public class KMBaseMainActivity extends AppCompatActivity {

    /**
     * Built once in onCreate and shown by requestPermission; its positive button calls
     * openSetting.
     */
    private AlertDialog dialog;
    /**
     * The window manager, layout params and floating view are set together in createFloatView and
     * used by ShowFloatingWnd to add the overlay.
     */
    private WindowManager wm=null;
    private WindowManager.LayoutParams wmParams=null;
    private FloatingWindowView fsv = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the application's tracker; onStart, onStop and onDestroy
        // report the matching transitions, so overrides in subclasses must call super.
        KMApplication.appAddActivity(this);

        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        // Applies the app-wide locale held by AppKMEditor to this activity's resources, so strings
        // loaded afterwards use it.
        config.setLocale(AppKMEditor.getInstance().m_locale);
        resources.updateConfiguration(config, dm);

        dialog = new AlertDialog.Builder(this)
                .setTitle("悬浮窗权限管理")
                .setMessage("是否去开启悬浮窗权限？")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        openSetting();
                    }
                }).setNegativeButton("否",null).create();
    }

    @Override
    protected void onStart() {
        super.onStart();
        KMApplication.appStartActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the status is refreshed each time the activity returns to the
        // foreground.
        kmhelperGlobal._showPrinterStatus(); //显示连接的蓝牙打印机状态
    }


    @Override
    protected void onDestroy() {
        // The helper server is stopped before unregistering and hiding the top window;
        // super.onDestroy runs last.
        kmhelperGlobal.stopServer();
        KMApplication.appDestroyActivity(this);        //移除添加活动到退出控制类
        TopWindowFuncs.Hide(this);    //隐藏提示信息（框）
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        KMApplication.appStopActivity(this);
       super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 11 comes from openSetting; if the overlay op is still not allowed only a toast is
        // shown and the dialog is not reopened.
        if (requestCode == 11) {
            if (!isFloatWindowOpAllowed(this)) {
                Toast.makeText(this, "开启悬浮窗失败", Toast.LENGTH_SHORT).show();
            }
        }else if (requestCode == 12) {
            // Code 12 comes from the system overlay screen started in createFloatView; below API
            // 23 no check is made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M&&!Settings.canDrawOverlays(getApplicationContext())) {
                KMToast.show("权限授予失败,无法开启悬浮窗");
            }
        }
        // This switch runs after the branches above whatever the result code; a refusal to enable
        // Bluetooth also hides the waiting dialog.
        switch (requestCode)
        {
            case KMConfig.VV_OPENADAPTER:
                if(resultCode ==RESULT_OK) KMToast.show("用户同意开启蓝牙");
                else if(resultCode ==RESULT_CANCELED){
                    KMToast.show("用户拒绝开启蓝牙");
                    DialogWaiting.Hide();
                }

                break;
        }
        // Scan results are read only when the scanner returned RESULT_OK.
        if(resultCode== RESULT_OK) {

            switch (requestCode) {
                case KMConfig.VV_SCANCODE: { //扫码
                    Bundle bundle = data.getExtras();
                    // A missing extras bundle or an empty result string ends handling with nothing
                    // shown.
                    if (bundle == null) return;
                    String scanResult = bundle.getString("result");
                    if (TextUtils.isEmpty(scanResult)) return;
                    if (scanResult.contains("://")) {
                        // Only BUTTON_POSITIVE opens KMBrowserActivity, with the scanned text
                        // passed as the url extra.
                        if (DialogPrompt.YesNo("编码:" + scanResult + "\n转该网址吗") == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent();
                            intent.setClass(this, KMBrowserActivity.class);
                            intent.putExtra("url", scanResult);
                            startActivity(intent);
                        }
                    }
                    else if (scanResult.contains("-")){   //如果扫到蓝牙设备名称
                        KMToast.show("扫码【"+scanResult+"】： 将连接此打印机",Toast.LENGTH_LONG);
                        // A printer already known by this name is connected by broadcast with its
                        // stored address over SPP; otherwise SPP discovery starts, searching for
                        // the scanned name.
                        PrinterDevice pd= BluetoothUtils.getPrinterByName(scanResult);
                        if(pd!=null)
                            kmhelperGlobal.sendBroadcastConnect(pd.getName(),pd.getAddr(),AddressType.SPP);
                        else
                            IKMPrinterAsync.Factory.getInstance().do_startDeviceDiscovery(AddressType.SPP,scanResult);
                    }
                    else  DialogPrompt.Prompt("编码" + scanResult);
                    break;
                }
            }
        }
    }

    /**
     * For two named manufacturers it shows the in-app dialog if the op is not allowed; for others
     * on API 23+ it opens the system overlay screen with code 12 when drawing over apps is not
     * granted. It then sets the shared layout params for a 100 by 100 pixel, non-focusable window
     * at the top-left and creates the view without adding it.
     */
    private void createFloatView() {
        if("Xiaomi".equals(Build.MANUFACTURER)){
            Clog.v("小米手机");
            requestPermission();
        }else if("Meizu".equals(Build.MANUFACTURER)){
            Clog.v("魅族手机");
            requestPermission();
        }else{
            Clog.v("其他手机");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){  //Android 6.0以上
                if(!Settings.canDrawOverlays(this)){
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION), 12);
                }
            }
        }
        wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wmParams = ((KMApplication)getApplication()).getMywmParams();
        /**
         * 设置WindowManager.LayoutParams相应的参数
         */
        // 设置window type
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else{
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // 设置图片格式，效果为背景透明
        wmParams.format = 1;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL ;
        // FLAG_NOT_FOCUSABLE leaves key input with the activity below, and FLAG_NOT_TOUCH_MODAL
        // passes touches outside the view to windows behind it.
        wmParams.flags = wmParams.flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE ;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP; // 调整悬浮窗口至左上角
        // 以屏幕左上角为原点，设置x、y初始值
        wmParams.x = 0;
        wmParams.y = 0;
        // 设置悬浮窗口长宽数据
        wmParams.width = 100;
        wmParams.height = 100;

        // The view is created with the application context, not with this activity.
        fsv =new FloatingWindowView(this.getApplicationContext());
        fsv.setBackgroundColor(ContextCompat.getColor(this,R.color.colorBlack));
        fsv.setImageResource(R.drawable.arrowdown);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Each restart makes a new attempt to add the floating view.
        ShowFloatingWnd();
    }

    private void ShowFloatingWnd() {
        // Any exception from addView, for example when overlay permission is missing or the view
        // is already attached, is caught and only logged.
        try {
            wm.addView(fsv,wmParams);
        }catch (Exception e){
            Clog.v("ADD_fsv_无权限"+e.getMessage());
        }
    }
    /**
     * From API 19 the answer comes from checkOp; below that it tests bit 27 of the application
     * info flags.
     */
    public static boolean isFloatWindowOpAllowed(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return checkOp(context, 24); // AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
        } else {
            if ((context.getApplicationInfo().flags & 1 << 27) == 1 << 27) {
                return true;
            } else {
                return false;
            }
        }
    }
    /**
     * Calls AppOpsManager's checkOp(int, int, String) by reflection with the calling uid and this
     * package, and returns true only for MODE_ALLOWED; a reflection failure or an API level below
     * 19 yields false.
     */
    public static boolean checkOp(Context context, int op) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            try {
                Class.forName(manager.getClass().getName());
                java.lang.reflect.Method method = manager.getClass().getDeclaredMethod("checkOp", int.class, int.class,
                        String.class);
                int property = (Integer) method.invoke(manager, op,
                        Binder.getCallingUid(), context.getPackageName());
                Log.e("399", " property: "+property);
                if (AppOpsManager.MODE_ALLOWED == property) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e("399", "Below API 19 cannot invoke!");
        }
        return false;
    }


    /**
     * Shows the dialog only when the op is not yet allowed; the dialog is created in onCreate, so
     * this must run after it.
     */
    public void requestPermission() {
        if (!isFloatWindowOpAllowed(this)) {
            dialog.show();
        }
    }
    /**
     * First tries a vendor permission-editor activity for this package; if none exists,
     * ActivityNotFoundException falls back to the standard app details screen. Both use code 11 so
     * onActivityResult re-checks the op.
     */
    public void openSetting() {
        try {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
            intent.putExtra("extra_pkgname", getPackageName());
            startActivityForResult(intent,11);
        }catch (ActivityNotFoundException e){
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent,11);
        }
    }
}
