/*
 * Runs the app's startup permission chain and environment setup on an Activity, in the order
 * storage, camera, location, overlay. At each step the code moves on if the permission is already
 * granted, or requests it and resumes from doRequestPermissionsResult, which the Activity must
 * call with its results. Request codes KMConfig.VV_PERMISSIONREQUEST1 to 4 tie each request to its
 * next step. setupEnvironment runs once storage has been handled and prepares paths, assets, image
 * loading, fonts and the label database. A separate helper reports whether the installed
 * versionCode is newer than the one last recorded in default SharedPreferences.
 */
package com.brabevia.kmeditor.core;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;

import com.brabevia.kmeditor.database.KMModelLabelDBHelper;
import com.brabevia.kmeditor.tool.utility;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.Clocation;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.Ctm;
import com.brabevia.kmlib.kmcommon.common.KMAssets;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmpresent.KMPrintFonts;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class KMPermissions {

    /**
     * Requested together under VV_PERMISSIONREQUEST1 when write access to external storage is
     * missing.
     */
    private static String[] PERMISSIONS_STORAGE = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Requested as one batch under VV_PERMISSIONREQUEST3, but only ACCESS_FINE_LOCATION is checked
     * to decide whether to ask.
     */
    private static String[] PERMISSIONS_LOCATION = {
            Manifest.permission.BLUETOOTH_PRIVILEGED,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
            };

    private static String[] PERMISSIONS_FLOATWINDOW = {
            Manifest.permission.SYSTEM_ALERT_WINDOW

    };

    /**
     * Entry point of the chain: with storage already granted, setup and the camera check run at
     * once; otherwise they run later from doRequestPermissionsResult on VV_PERMISSIONREQUEST1. Any
     * exception is logged and ends the chain.
     */
    public static void verifyPermissions(Activity context) {

        try {
            int permission = ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Clog.v("存取权限:"+toString(permission));
            if (permission != PackageManager.PERMISSION_GRANTED ) {
                Clog.v("正在申请存取权限");
                // We don't have permission so prompt the user
                KMToast.show( "本应用需要存储权限，以便保存你编辑的标签等内容");
                // The system dialog is asynchronous, so nothing else runs here until the Activity
                // forwards the result.
                context.requestPermissions(PERMISSIONS_STORAGE,KMConfig.VV_PERMISSIONREQUEST1);
            }else {
                setupEnvironment(context);
                verifyCameraPermission(context);
            }
        }catch(Exception ex){
            Clog.v("文件读写权限"+ ex.getMessage());
        }

    }

    /**
     * 初始化程序运行环境
     * @param context
     */
    private static void  setupEnvironment(Activity context){

        // Set only when the stored APPVERSION differs from the current versionName and storage
        // access is granted. It controls the one-time asset copy below.
        boolean install =false;

        KMConfig.setContentPath(Environment.getExternalStorageDirectory().getAbsolutePath());

        Clog.v("版本检查");
        try {
            utility.appVersion= context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
            String savedversion= KMini.getInstance().getString("APPVERSION","");
            // Example: a stored "" on first install differs from a current "1.2", so with storage
            // granted the run count resets to 1, "1.2" is stored and install is set; the next
            // launch with the same version skips the copy. Without write permission nothing is
            // stored, so the copy is tried again on a later call.
            if(!savedversion.equals(utility.appVersion)
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                //版本改变
                KMini.getInstance().putInt("APPRUNCOUNT",1);
                KMini.getInstance().putStr("APPVERSION",utility.appVersion);
                KMini.getInstance().commit();
                install=true;
            }

        } catch (PackageManager.NameNotFoundException e) {
        }

        //初始化参数
        utility.showVersion(context,true);

        // Font and data assets are copied only after a version change, so new assets reach the
        // device after an upgrade.
        if(install){

            //复制字体
            KMAssets.copyFilesFromAssets(context,"font",KMConfig.getFontPath());
            KMAssets.copyFilesFromAssets(context,"data",KMConfig.getDataPath());
        }


        // 创建ImageLoaderConfiguration
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(context);
        //Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(configuration);

        // These initialisers run on every call, whether or not assets were copied above.
        Ctm.init(context);
        KMPrintFonts.init(context);

        KMModelLabelDBHelper.DBInit(context);
    }

    /**
     * Second link: a granted camera goes straight to the location check; otherwise the location
     * check waits for the VV_PERMISSIONREQUEST2 result.
     */
    private static void verifyCameraPermission(Activity context){
        try {
            int permission = context.checkSelfPermission(android.Manifest.permission.CAMERA);
            Clog.v("拍照权限:" + toString(permission));
            if (permission != PackageManager.PERMISSION_GRANTED) {
                Clog.v("正在申请拍照权限");
                // We don't have permission so prompt the user
                KMToast.show("本应用需要拍照权限，以便用于扫码，拍照等");
                context.requestPermissions(new String[]{android.Manifest.permission.CAMERA},KMConfig.VV_PERMISSIONREQUEST2);
            }else {
                verifyLocationPermission(context);
            }
        }catch(Exception ex){
            Clog.v("拍照权限"+ ex.getMessage());
        }
    }

    private static void verifyLocationPermission(Activity context){
        try {
            int permission = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            Clog.v("定位权限:" + toString(permission));
            // Location monitoring starts only when fine location is already granted; after a
            // request, the result leads to the overlay check instead, and monitoring is not
            // started from there.
            if (permission == PackageManager.PERMISSION_GRANTED) {
                Clocation.init(context);
                Clocation.startMonitor();

                Clog.v("权限检查完毕");
            } else {
                context.requestPermissions(PERMISSIONS_LOCATION, KMConfig.VV_PERMISSIONREQUEST3);
            }
        }catch(Exception ex){
            Clog.v("定位权限"+ ex.getMessage());
        }
    }

    /**
     * Reached only from the VV_PERMISSIONREQUEST3 result; SYSTEM_ALERT_WINDOW is checked as a
     * runtime permission and requested under VV_PERMISSIONREQUEST4 when missing.
     */
    private static void verifyOverlayPermission(Activity context){

        int permission = ActivityCompat.checkSelfPermission(context,Manifest.permission.SYSTEM_ALERT_WINDOW);
        Clog.v("浮窗权限:"+toString(permission));
        if(permission!= PackageManager.PERMISSION_GRANTED) {
            Clog.v("申请浮窗权限");
            // We don't have permission so prompt the user
            context.requestPermissions(PERMISSIONS_FLOATWINDOW, KMConfig.VV_PERMISSIONREQUEST4);
        }else{
            Clog.v("权限检查完毕");
        }
    }

    /**
     * Opens the system overlay settings screen for this package when drawing overlays is not
     * allowed.
     */
    private static void getOverlayPermission(Activity context){
        if(!Settings.canDrawOverlays(context.getApplicationContext())){
            Clog.v("浮窗权限2");
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivityForResult(intent,0);
        }
    }

    /**
     * The chain continues from the request code alone; the grant result is only logged, so a
     * denied permission still moves on, e.g. refusing storage still runs setupEnvironment and then
     * the camera check. Unknown codes do nothing.
     */
    public static void doRequestPermissionsResult(Activity context,int requestCode, String[] permissions, int[] grantResults ){

        //用户拒绝权限
        if(grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
            Clog.v("权限被拒绝");

        }else{
            Clog.v("权限："+permissions[0]+":"+requestCode);
        }
        switch (requestCode) {
            case KMConfig.VV_PERMISSIONREQUEST1:
                //请求到存取权限
                setupEnvironment(context);//初始化程序运行环境
                verifyCameraPermission(context);
                break;
            case KMConfig.VV_PERMISSIONREQUEST2:
                //请求到拍照权限
                verifyLocationPermission(context);
                break;
            case KMConfig.VV_PERMISSIONREQUEST3:
                //请求到定位权限
                verifyOverlayPermission(context);
                break;
            case KMConfig.VV_PERMISSIONREQUEST4:
                //请求到悬浮窗权限
                Clog.v("权限检查完毕");

                break;
        }
    }


    //检测程序是否是第一次启动
    public static boolean firstRunForTheVersion(Activity context) {
        PackageInfo pi=null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final int versionCode = pi.versionCode;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Stores the new versionCode and returns true only when it exceeds the saved one (default
        // 0): saved 5 and installed 6 gives true and saves 6, so the next call returns false. This
        // key is separate from the APPVERSION string kept in KMini.
        if (versionCode > pref.getInt("VERSION_KEY", 0)) {
            pref.edit().putInt("VERSION_KEY", versionCode).commit();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turns a checkSelfPermission result into a log label: 0, the value of
     * PackageManager.PERMISSION_GRANTED, reads as granted, and every other value, such as
     * PERMISSION_DENIED (-1), as not granted.
     */
    private static String toString(int _result){
        String inf="未授权";
        switch (_result){
            case 0:
                inf="已授权";
                break;
        }
        return inf;
    }

}
