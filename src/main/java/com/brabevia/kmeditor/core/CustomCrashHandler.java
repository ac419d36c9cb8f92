/*
 * Catches uncaught exceptions for the whole process and turns each one into a crash report before
 * the app exits. setCustomCrashHanler must run first: it stores the context and the application
 * and installs the single shared instance as the default handler. On a crash, saveCrashInfo builds
 * a text report from a timestamp, package and device details, available memory and the stack
 * trace. It writes the report through Clog and posts it, with device identifiers, to the server's
 * SaveLog endpoint. The handler then shows a toast, waits two seconds and calls exit on the
 * application.
 */
package com.brabevia.kmeditor.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.Formatter;

import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.Ctm;
import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.net.KMHttpUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class CustomCrashHandler implements Thread.UncaughtExceptionHandler {

    // CrashHandler instance
    private static CustomCrashHandler mInstance = new CustomCrashHandler();
    // 程序的Context对象
    private Context mContext;
    /**
     * Cast from the application context, so the app must run as AppKMEditor.
     */
    private AppKMEditor myApp;

    private CustomCrashHandler() {
    }

    /**
     * get instance reference
     */
    public static CustomCrashHandler getInstance() {
        return mInstance;
    }

    /**
     * init
     *
     * @param context
     */
    public void setCustomCrashHanler(Context context) {
        mContext = context;
        // Throws ClassCastException when the application is not an AppKMEditor.
        myApp = (AppKMEditor) context.getApplicationContext();
        // set the default exception handler
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * If there is an exception, the program exits with this method
     */
    @Override
    public void uncaughtException(Thread thread, final Throwable throwable) {
        // Relies on mContext, so a crash before setCustomCrashHanler has run fails here with a
        // NullPointerException.
        saveCrashInfo(mContext, throwable);
        KMToast.show("抱歉遭遇异常，即将退出！" + KMApplication.getCurrentActName() + throwable.getMessage());
        try {
            // Waits 2000 ms before exiting; an interrupt cuts the wait short and is ignored.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }
        myApp.exit();
    }

    private HashMap<String, String> obtainSimpleInfo(Context context) {
        HashMap<String, String> map = new HashMap<String, String>();
        PackageManager mPackageManager = context.getPackageManager();
        PackageInfo mPackageInfo = null;
        try {
            // This is the first call in the try, so if the package is not found the map comes back
            // empty.
            mPackageInfo = mPackageManager.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES);
            map.put("versionName", mPackageInfo.versionName);
            // Every value except versionName and memory gets a leading underscore; for example,
            // versionCode 12 is stored as "_12".
            map.put("versionCode", "_" + mPackageInfo.versionCode);

            map.put("Build_version", "_" + Build.VERSION.RELEASE);
            map.put("CPU ABI", "_" + Build.CPU_ABI);

            map.put("Vendor", "_" + Build.MANUFACTURER);

            map.put("MODEL", "_" + Build.MODEL);
            map.put("SDK_INT", "_" + Build.VERSION.SDK_INT);
            map.put("PRODUCT", "_" + Build.PRODUCT);

            map.put("Activity", "_" + KMApplication.getCurrentActName());

            map.put("Memory_", getAvailMemory());

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return map;
    }

    private String getAvailMemory() {// 获取android当前可用内存大小
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        // mContext must be a ContextWrapper, which Activity and Application both are; the result
        // is a readable size string.
        return Formatter.formatFileSize(((ContextWrapper) mContext).getBaseContext(), mi.availMem);// 将获取的内存大小规格化
    }

    /**
     * save now exception info
     *
     * @param ctx
     */
    private void saveCrashInfo(Context ctx, Throwable exception) {
        String crashinfo = KMString.getShortTime();
        StringBuffer sb = new StringBuffer();
        sb.append(crashinfo);
        sb.append("CRASH!!!\n");
        HashMap<String, String> infomap = obtainSimpleInfo(ctx);

        // HashMap order is unspecified, so the key lines can appear in any order in the report.
        for (Map.Entry<String, String> entry : infomap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key);
            sb.append(" = ");
            sb.append(value);
            sb.append("\n");
        }

        String result = obtainExceptionInfo(exception);
        sb.append(result);
        Clog.outF(sb);
        sendCrashInfotoClund(sb);
    }

    /**
     * 获取Exception的StackTrace
     */
    public static String obtainExceptionInfo(Throwable throwable) {
        StringWriter mStringWriter = new StringWriter();
        PrintWriter mPrintWriter = new PrintWriter(mStringWriter);
        // printStackTrace also writes the chain of causes, so the whole chain ends up in the
        // string.
        throwable.printStackTrace(mPrintWriter);
        mPrintWriter.close();
        return mStringWriter.toString();
    }

    private void sendCrashInfotoClund(StringBuffer sb) {
        PackageInfo pi = null;
        PackageManager pm = mContext.getPackageManager();
        try {
            pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Hashtable rejects null values, so each put here needs a non-null value.
        Map<String, Object> map = new Hashtable<>();
        if (pi != null) {
            map.put("pkg", pi.packageName);
        }
        map.put("imsi", Ctm.getimsi());
        map.put("imei", Ctm.getimei());
        map.put("msg", sb.toString());
        String saveaddr = KMConfig.HttpServer + "/SaveLog";
        KMHttpUtil util = new KMHttpUtil();
        // No listener is passed, so the outcome of the upload is never observed.
        util.asyncRequest(saveaddr,"POST", map, null);
    }
}
