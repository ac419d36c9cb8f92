/*
 * Keeps process-wide application state in static fields and offers helpers around it. Activities
 * are reported through the static appAddActivity, appStartActivity and appDestroyActivity calls.
 * These feed a deduplicated list and a stack, which popActivity, popAllActivityExceptThe, exit and
 * HaltSystemThread then use to finish activities in bulk. The language chosen by name in
 * setLanguage is kept in m_locale and reapplied on configuration changes. Flag bits live in
 * sFlags, and each change broadcasts only the bits that flipped. Other helpers read package, icon,
 * version and debuggable state, many of them through sApp, which the constructor sets and
 * getApplication can fill by reflection.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import javax.security.auth.x500.X500Principal;

/**
 * Application subclass that keeps process-wide state in statics: the current and main activity, an
 * activity list and stack for finishing activities in bulk, the chosen locale, and a flag word
 * whose changes are broadcast through GlobalIntent. It extends the newer generation's
 * app.util.KMApplication, whose onCreate registers the lifecycle callbacks and applies the saved
 * language, so both generations' casts of the one Application hold.
 */
public class KMApplication extends app.util.KMApplication{
    /**
     * Set only by setMain; none of the lifecycle code here updates it.
     */
    static private Activity mainActivity = null;
    /**
     * Written in onActivityResumed; currentActivity holds a strong reference to the same activity.
     */
    private static WeakReference<Activity> sCurrentActivityWeakRef= null;
    /**
     * Class name of the last activity passed to appStartActivity or resumed in the callbacks,
     * returned by getCurrentActName; null until one of those runs.
     */
    private static String currentActName;
    static private Activity currentActivity = null;
    private static final String TAG = "KMApplication";
    /**
     * Resource id stored by setTitle and returned by getTitle; 0 until set.
     */
    private static int resTitles= 0;
    /**
     * setFlag and resetFlag pass it event code 1 together with the bits added or the bits removed.
     */
    public final static ProcessIntent GlobalIntent = new ProcessIntent();

    /**
     * Display names matched by the switch in setLanguage; any other name falls back to simplified
     * Chinese there.
     */
    public static String[] appLangs = {"简体中文", "繁体中文", "英语", "日语", "韩语", "泰语"};
    /**
     * Set by the constructor; getApplication fills it by reflection only while it is still null.
     */
    protected static Application sApp = null;
    /**
     * Bit set read by hasFlag and changed only inside the synchronized setFlag and resetFlag.
     */
    protected static volatile int sFlags = 0;

    /**
     * Runs before onCreate, so sApp is available from construction on.
     */
    public KMApplication() {
        super();
        sApp = this;
        // One user record for both generations: the base class loads and saves it.
        userInfo = m_userInfo;
    }

    @Override
    public void onCreate() {
        // The base onCreate registers the foreground/background counting, applies the saved
        // language (through setLanguage below) and sets the VmPolicy; those run once, there.
        super.onCreate();

        Clog.init("", null);
        Clog.v("APP-"+getAppName()+"("+getPackageName()+") 启动");
        UnitConvert.init(this);
    }
    /**
     * Started-minus-stopped activity count kept by the callbacks in doRegisterActivityLifeCycle.
     */
    private int countActivity = 0;
    /**
     * True once the count reached zero while a task of this package was running; cleared when the
     * count returns to 1.
     */
    private boolean isBackground = false;

    /**
     * Registers callbacks that track foreground and background from the started/stopped count, and
     * tell onApplicationBkg of each transition when a listener is set.
     */
    private void doRegisterActivityLifeCycle() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                countActivity++;
                // Only the first start after a background transition counts as coming to the
                // front, e.g. the count going from 0 to 1 with isBackground true.
                if (countActivity == 1 && isBackground) {
                    isBackground = false;
                    Clog.V(TAG,"*onActivityStarted: 应用进入前台("+activity.getLocalClassName()+")");
                    if(onApplicationBkg!=null) onApplicationBkg.onFront();
                } else {
                    Clog.V(TAG,"*onActivityStarted("+countActivity+")->"+activity.getLocalClassName());
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if(activity!=null){
                    //将该Activity设置为当前Activity
                    sCurrentActivityWeakRef = new WeakReference<Activity>(activity);
                    currentActivity = sCurrentActivityWeakRef.get();
                    currentActName = currentActivity.getClass().getName();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                countActivity--;
                // Going to the background needs a count at or below zero, isBackground still
                // false, and isRun finding a task of this package; a second stop at zero only
                // logs.
                if (countActivity <= 0 && !isBackground && isRun(activity)) {
                    Clog.V(TAG,"onActivityStopped: 应用进入后台("+activity.getLocalClassName()+")");
                    isBackground = true;
                    if(onApplicationBkg!=null) onApplicationBkg.onBackground();
                } else {
                    Clog.V(TAG,"*onActivityStopped("+countActivity+")-->"+activity.getLocalClassName());
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

        });
    }

    /**
     * Scans up to 100 running tasks and reports whether any task has a top or base activity from
     * this package; newer platforms may return only the caller's own tasks.
     */
    private boolean isRun(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(100);

        // getPackageName(Context) returns null on failure; equals(null) then never matches, and
        // the scan returns false.
        String packageName = getPackageName(context);
        for (ActivityManager.RunningTaskInfo info : runningTaskInfos) {
            String topActivityName = info.topActivity.getPackageName();
            String baseActivityName = info.baseActivity.getPackageName();
            if (topActivityName.equals(packageName) || baseActivityName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /*
     * 配置app默认语言
     */
    private void initLocale() {
        // Reads the saved language name with 简体中文 as the fallback and hands it to setLanguage.
        String defIndex = KMini.getInstance().getString("LANGUAGE", "简体中文");
        setLanguage(defIndex);
    }

    /**
     * Locale chosen by the last switch in setLanguage; while null, onConfigurationChanged leaves
     * the configuration alone.
     */
    public Locale m_locale=null;
    protected  TUserInfo m_userInfo=new TUserInfo();
    /**
     * Takes a display name from appLangs, not a language code. Empty input returns false and every
     * other input returns true. Names outside the switch map to Locale.SIMPLIFIED_CHINESE, so "德语"
     * sets zh_CN.
     */
    public boolean setLanguage(String index) {
        Resources resources = getContext().getResources();
        Configuration configuration = getContext().getResources().getConfiguration();
        String curLanguage = getSystemLocale(configuration).getLanguage();
        String nation=getSystemLocale(configuration).getCountry();
        Locale defLocale = Clang.getAppLocale();
        Clog.v("语言(设置前):"+curLanguage+"("+nation+"),"+defLocale+"-->"+index);
        if (TextUtils.isEmpty(index)) {
            return false;
        }
        // curLanguage is a code such as "zh", so this early return happens only when the passed
        // string equals that code.
        if (curLanguage.equals(index)) {
            return true;
        }

        // The default label shares the simplified Chinese branch and every branch breaks, so the
        // order of the cases does not matter.
        switch (index) {
            case "繁体中文":
                m_locale = Locale.TRADITIONAL_CHINESE;
                break;
            case "英语":
                m_locale = Locale.ENGLISH;
                break;
            case "简体中文":
            default:
                m_locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "日语":
                m_locale = Locale.JAPANESE;
                break;
            case "韩语":
                m_locale = Locale.KOREAN;
                break;
            case "泰语":
                // Thai is built from language th, country TH and variant TH, because Locale has no
                // constant for it.
                m_locale = new Locale("th","TH","TH");
                break;
        }

        // locale is the inherited field, and it is set before the configuration is touched.
        locale = m_locale;
        setSystemLocale(configuration, m_locale);
        updateConfiguration(configuration);
        // 设置系统及应用默认语言
        if(android.os.Build.VERSION.SDK_INT>= 24) {
            LocaleList localeList=new LocaleList(m_locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            Locale.setDefault(m_locale);
            createConfigurationContext(configuration);
        }else{
            Resources ress = getBaseContext().getResources();
            DisplayMetrics dm = ress.getDisplayMetrics();
            configuration.locale = m_locale;
            ress.updateConfiguration(configuration, dm);
        }

        Clog.v("语言(设置后):"+getSystemLocale(configuration).getLanguage()+"("+getSystemLocale(configuration).getCountry()+"),"+Clang.getAppLocale());

        return true;
    }

    /**
     * Reads the base context's current configuration, so it reflects what setLanguage applied to
     * the base resources.
     */
    public String getLanguage() {
        Configuration configuration = getBaseContext().getResources().getConfiguration();
        Locale locale = getSystemLocale(configuration);
        return locale.getLanguage();
    }

    /**
     * From Android N the first entry of the locale list is the primary locale; earlier versions
     * have only the single locale field.
     */
    private static Locale getSystemLocale(Configuration configuration) {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        } else {
            return configuration.locale;
        }
    }

    private static void setSystemLocale(Configuration configuration, Locale locale) {
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.N){
            configuration.setLocale(locale);
        }else{
            configuration.locale = locale;
        }
    }

    /**
     * On N and up a configuration context is created from the base context; below N the base
     * resources are updated in place.
     */
    private void updateConfiguration(Configuration configuration) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context context = getBaseContext().createConfigurationContext(configuration);
        }else {
            getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * A system change such as a new system language would otherwise replace the app locale, so
     * m_locale is reapplied to the JVM default and to the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(m_locale!= null){
            Locale.setDefault(m_locale);
            setSystemLocale(newConfig, m_locale);
            updateConfiguration(newConfig);
        }
    }
    /**
     * One shared instance: every call to getMywmParams returns this same object, so a change made
     * by one caller is seen by all.
     */
    private WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
    public WindowManager.LayoutParams getMywmParams(){
        return wmParams;
    }

    // 延时关闭所有Activity，回到桌面后退出进程
    Runnable HaltSystemThread= new Runnable( ) {
        @Override
        public void run( ){
            try {
                // Waits 2 seconds before finishing activities, then 1 second after sending the
                // home intent before System.exit(0). Both sleeps block whichever thread runs this,
                // and an interrupt only cuts a wait short.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The count is read once, and the loop finishes each activity listed at that moment.
            int count = activity_list.size();
            for (int i = 0; i < count; ++i) {
                activity_list.get(i).finish();
            }

            Intent MyIntent = new Intent(Intent.ACTION_MAIN);
            MyIntent.addCategory(Intent.CATEGORY_HOME);
            // FLAG_ACTIVITY_NEW_TASK is required because the Application context, not an activity,
            // starts the home screen.
            MyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(MyIntent);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            System.exit(0);
        }
    };

    public void UserExitDialog(){
    }

    /** 全局Activity容器变量，用于app退出时finish该容器所有activity **/
    public static ArrayList<Activity> activity_list = new ArrayList<Activity>();

    /**
     * Created lazily by appAddActivity; appDestroyActivity, popActivity and
     * popAllActivityExceptThe read it and expect that call to have happened first.
     */
    private static Stack<Activity> activityStack;

    /**
     * A null activity is ignored. activity_list skips duplicates but the stack does not, so adding
     * the same activity twice pushes it twice.
     */
    public static void appAddActivity(Activity activity) {
        if(activity==null) return ;
        if (activity_list.indexOf(activity) < 0) {
            activity_list.add(activity);
        }
        if(activityStack==null) activityStack=new Stack<>();
        activityStack.add(activity);
    }

    /**
     * Records the activity for getCurrentActName only; it does not add it to the list or the
     * stack.
     */
    public static void appStartActivity(Activity activity) {
        if(activity==null) return ;
        currentActivity = activity;
        currentActName = currentActivity.getClass().getName();
    }
    public static void appStopActivity(Activity activity) {
    }

    /**
     * Removes one occurrence from each container, so an activity pushed twice keeps its second
     * stack entry.
     */
    public static void appDestroyActivity(Activity activity) {
        activity_list.remove(activity);
        activityStack.remove(activity);
    }
    /**
     * 弹出栈顶Activity并finish
     */
    public static void popActivity() {
        // Stack.pop throws EmptyStackException when the stack is empty, and the popped activity
        // stays in activity_list.
        Activity activity = activityStack.pop();
        if (activity != null) {
            activity.finish();
        }
    }

    public static void setMain(Activity mainActivity){
        KMApplication.mainActivity = mainActivity;
    }

    public static Activity getMain(){
        return mainActivity;
    }

    /**
     * Delegates to the base class, so the currentActivity field set in this class is not what this
     * returns.
     */
    public static Activity getCurrentActivity() {
        return app.util.KMApplication.getCurrentActivity();
    }

    public static String getCurrentActName(){
        return currentActName;
    }

    /**
     * 依次弹出并finish栈内的Activity
     */
    public static void popAllActivityExceptThe(Class<?> cls) {
        // Pops from the top until it reaches a null entry or an activity whose class equals cls
        // exactly; a subclass does not stop it. That activity and those below it stay. For a stack
        // Main, A, B with cls Main, B is finished and then A.
        while (!activityStack.isEmpty()) {
            Activity activity = activityStack.peek();
            if (activity == null || activity.getClass().equals(cls)) {
                break;
            }
            activity_list.remove(activity);
            activityStack.pop();
            activity.finish();
        }
    }

    public static void setTitle(int titles) {
        resTitles = titles;
    }

    public static int getTitle(){
        return resTitles;
    }

    /**
     * Finishes every listed activity and exits at once, without HaltSystemThread's delays or its
     * home-screen step.
     */
    public void exit(){
        int count = activity_list.size();
        for (int i = 0; i < count; ++i) {
            activity_list.get(i).finish();
        }
        System.exit(0);
    }


    /**
     * Checks only the top activity of the first returned task, by substring match on its short
     * class name; "Main" matches both ".MainActivity" and "ui.MainActivity".
     */
    public static boolean isForeground(Context context, String className) {
        if (context == null || TextUtils.isEmpty(className)) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am
                .getRunningTasks(1);
        if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
            ComponentName cpn = runningTaskInfos.get(0).topActivity;
            if (cpn.getShortClassName().contains(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取应用程序名称.
     */
    public static String getAppName() {
        // Returns "" when no Application can be found and null when the label lookup throws;
        // getApplication also fills the sApp used below.
        if (getApplication() == null) return "";

        PackageManager packageManager = sApp.getPackageManager();
        String applicationName = "";
        try {
            // getApplicationLabel returns a CharSequence, and a ClassCastException from this cast
            // lands in the catch.
            applicationName = (String) packageManager.getApplicationLabel(sApp.getApplicationInfo());
        } catch (Exception e) {
            Clog.d(TAG, "Exception=" + e.toString());
            return null;
        }
        return applicationName;
    }

    /**
     * 获取软件版本名称
     * @return versionName 版本名称
     */
    public synchronized String getVersionName()
    {
        try {
            // Returns null when the lookup throws; getVersionCode below returns 0 in the same
            // case.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取软件版本号
     */
    public synchronized int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
    /**
     * 获取软件包名
     */
    public static synchronized String getPackageName(Context context) {
        try {
            // Looks the package up by its own name and returns the name from PackageInfo, or null
            // when the lookup throws.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Returns the icon's own bitmap when it is a BitmapDrawable; otherwise draws it into a new
     * ARGB_8888 bitmap of its intrinsic size.
     */
    public static synchronized Bitmap getBitmap() {
        ApplicationInfo applicationInfo=null;
        PackageManager mPackageManager=null;
        try {

            mPackageManager=sApp.getApplicationContext().getPackageManager();
            applicationInfo=mPackageManager.getApplicationInfo(sApp.getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {

        }
        Drawable d = mPackageManager.getApplicationIcon(applicationInfo);
        if (d instanceof BitmapDrawable) return ((BitmapDrawable) d).getBitmap();
        Bitmap bmp = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);
        return bmp;
    }

    /**
     * Uses the instance saved by the constructor. Only when that is null does it call the hidden
     * ActivityThread.currentApplication by reflection and cache the result. Failures are logged
     * and leave sApp null.
     */
    public static Application getApplication() {
        if(sApp==null){
            try {
                Class<?> clazz = Class.forName("android.app.ActivityThread");
                Method method = KMClass.getMethod(clazz, "currentApplication", (Class<?>[]) null);
                if (method == null) {
                    Clog.e("Get method android.app.ActivityThread.currentApplication failed!");
                } else {
                    sApp = (Application) method.invoke(null, (Object[]) null);
                }
            } catch (ClassNotFoundException e) {
                Clog.e("ClassNotFoundException: android.app.ActivityThread");
            } catch (Throwable e) {
                Clog.e("KMApplication.getApplication() failed for %s", e.toString());
            }
        }

        return sApp;
    }

    public static Context getContext() {
        return getApplication();
    }

    /**
     * Subject name of the certificate in the default Android debug keystore, compared in
     * isSignKeyDebuggable.
     */
    protected static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

    /**
     * True when any of three checks holds, tried in order: manifest flag, string resource, signing
     * certificate. The certificate parse runs only when the first two are false.
     */
    public static boolean isDebuggable() {
        if(sApp == null) {
            return false;
        } else {
            return !isAppInfoDebuggable() && !isStringDebuggable()?isSignKeyDebuggable():true;
        }
    }

    public static PackageInfo getPackageInfo() {
        return getPackageInfo(getContext());
    }

    public static PackageInfo getPackageInfo(Context context) {
        return context == null?null:getPackageInfo(context, context.getPackageName());
    }

    public static PackageInfo getPackageInfo(String packageName) {
        return getPackageInfo(null, packageName);
    }

    /**
     * A null context falls back to the application context; an empty name, a missing context or an
     * unknown package all give null.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        if(TextUtils.isEmpty(packageName)) {
            return null;
        } else {
            Context ctx = context;
            if(context == null) {
                ctx = getContext();
                if(ctx == null) {
                    return null;
                }
            }

            PackageManager pm = ctx.getPackageManager();

            try {
                return pm.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Clog.e("KMApplication.getPackageInfo(" + packageName + ") failed for NameNotFoundException");
                return null;
            }
        }
    }

    public static boolean isAppInfoDebuggable() {
        if(sApp == null) {
            return false;
        } else {
            try {
                // 2 is ApplicationInfo.FLAG_DEBUGGABLE, which reflects android:debuggable in the
                // manifest.
                return (sApp.getApplicationInfo().flags & 2) != 0;
            } catch (Throwable e) {
                return false;
            }
        }
    }

    public static boolean isStringDebuggable() {
        if(sApp == null) {
            return false;
        } else {
            try {
                // Reads the library's debuggable string resource; any failure, such as a missing
                // resource, counts as false.
                return KMBoolean.valueOf(sApp.getResources().getString(R.string.debuggable));
            } catch (Throwable e) {
                return false;
            }
        }
    }

    public static boolean isSignKeyDebuggable() {
        if(sApp == null) {
            return false;
        } else {
            try {
                // 64 is PackageManager.GET_SIGNATURES, needed for the signatures array to be
                // filled in.
                Signature[] signatures = sApp.getPackageManager().getPackageInfo(sApp.getPackageName(), 64).signatures;

                // Each signature is parsed as an X.509 certificate, and the first whose subject
                // equals DEBUG_DN returns true. A parse failure ends the whole check with false.
                for(int i = 0; i < signatures.length; ++i) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(signatures[i].toByteArray());
                    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                    X509Certificate cert = (X509Certificate)certFactory.generateCertificate(bais);
                    if(cert.getSubjectX500Principal().equals(DEBUG_DN)) {
                        return true;
                    }
                }

                return false;
            } catch (Throwable e) {
                return false;
            }
        }
    }

    /**
     * All bits of flag must be set: with sFlags 0b0101, hasFlag(0b0100) is true and
     * hasFlag(0b0110) is false. Flag 0 always gives true.
     */
    public static synchronized boolean hasFlag(int flag) {
        return (sFlags & flag) == flag;
    }

    /**
     * Broadcasts only newly set bits: sFlags 0b0101 with flag 0b0011 becomes 0b0111 and sends
     * ~0b0101 & 0b0111 = 0b0010 as added bits. Setting bits that are already on sends nothing.
     */
    public static synchronized void setFlag(int flag) {
        int temp = sFlags;
        sFlags |= flag;
        if(temp != sFlags) {
            GlobalIntent.sendBroadcast(1, ~temp & sFlags, 0);
        }

    }

    /**
     * Broadcasts only bits actually cleared: sFlags 0b0111 with flag 0b0110 becomes 0b0001 and
     * sends 0b0111 & ~0b0001 = 0b0110 as removed bits.
     */
    public static synchronized void resetFlag(int flag) {
        int temp = sFlags;
        sFlags &= ~flag;
        if(temp != sFlags) {
            GlobalIntent.sendBroadcast(1, 0, temp & ~sFlags);
        }

    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Clog.d(TAG, "Application onLowMemory()");
    }

    public void onTerminate() {
        Clog.d(TAG, "Application onTerminate()");
        super.onTerminate();
    }

    /**
     * Walks the hidden framework fields mLoadedApk, mActivityThread and mActivities, and collects
     * the activity field of each record. Returns null when any field is missing or inaccessible,
     * and an empty list when mActivities is not a Map.
     */
    public static List<Activity> getActivitiesByApplication(Application application) {
        List<Activity> list = new ArrayList<>();

        try {
            Field loadedApkField = Application.class.getDeclaredField("mLoadedApk");
            loadedApkField.setAccessible(true);
            Object loadedApk = loadedApkField.get(application);
            Field mActivityThreadField = loadedApk.getClass().getDeclaredField("mActivityThread");
            mActivityThreadField.setAccessible(true);
            Object activityThread = mActivityThreadField.get(loadedApk);
            Field mActivitiesField = activityThread.getClass().getDeclaredField("mActivities");
            mActivitiesField.setAccessible(true);
            Object mActivities = mActivitiesField.get(activityThread);
            if(mActivities instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) mActivities).entrySet()) {
                    Object activityRecord = entry.getValue();
                    Class activityRecordClass = activityRecord.getClass();
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity)activityField.get(activityRecord);
                    list.add(activity);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            list = null;
        }

        return list;
    }

    /**
     * Static, so the listener set through any instance is the one the lifecycle callbacks notify.
     */
    protected static OnApplicationBkg onApplicationBkg = null;


    public void setOnApplicationBkg(OnApplicationBkg application) {
        onApplicationBkg = application;
    }

    /**
     * Keeps m_userInfo and the inherited userInfo pointing to the same object.
     */
    public void setUserInfo(TUserInfo rowItem)
    {
        m_userInfo=rowItem;
        userInfo=rowItem;
    }

    /**
     * Replaces a null record with an empty TUserInfo through setUserInfo, so both fields stay in
     * step and callers never get null.
     */
    public TUserInfo getUserInfo()
    {
        if(m_userInfo==null) setUserInfo(new TUserInfo());
        return m_userInfo;
    }

    public String getUserId_2(){
        return getUserInfo().getUid();
    }

    public Object getSpotid(){
        return getUserInfo().getSpotid();
    }

    /**
     * Logged in means the user record has a non-empty uid.
     */
    public boolean isLogin(){
        return !TextUtils.isEmpty(getUserId_2());
    }
}
