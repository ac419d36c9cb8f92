/*
 * Base Application that keeps static handles to the running Application, the current and launch
 * activities and a list and stack of added activities. Registered lifecycle callbacks count
 * started activities to tell when the app goes to the background or comes back, and report both to
 * one StartStopListener. onCreate applies the stored language to the resource configuration, and
 * onConfigurationChanged applies it again. Static checks combine the debuggable flag, a resource
 * string and the signing certificate to detect a development build. The user fields move between
 * ClientInfo and a preferences file named after the app label.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.WindowManager;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.common.Clang;

import app.screen.ScreenUtil;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import javax.security.auth.x500.X500Principal;

public class KMApplication extends Application
{
    /**
     * Display names that setLanguage maps to locales; applyLanguage falls back to the first one
     * when nothing is stored.
     */
    public static String[] languageNames;
    /**
     * Stored by the constructor, or filled lazily by getApplication through reflection; each
     * static check returns false while it is null.
     */
    protected static Application application;
    /**
     * Subject that hasDebugSignature compares against each signing certificate of the package.
     */
    protected static final X500Principal debugCertPrincipal;
    /**
     * Holds each added activity once, because addActivity checks indexOf before adding.
     */
    public static ArrayList<Activity> activities;
    private static KMApplication instance;
    private static WeakReference<Activity> currentActivity;
    private static WeakReference<Activity> launchActivity;
    /**
     * Created on the first addActivity; unlike activities, it receives a push for every add,
     * repeats included.
     */
    private static Stack<Activity> activityStack;

    public Locale locale = null; // 当前设置的语言
    /**
     * Static, so the process has a single listener and the last setStartStopListener call replaces
     * the previous one.
     */
    protected static StartStopListener lifecycleListener;

    private String prefix;
    private String suffix;

    /**
     * Activities between onStart and onStop; the app counts as in the background only after this
     * drops to zero.
     */
    private int startedCount = 0;

    private boolean inBackground = false;

    protected ClientInfo userInfo;

    /**
     * Runs before onCreate, so static helpers already see the application before onCreate starts.
     */
    public KMApplication()
    {
        new WindowManager.LayoutParams();
        userInfo = new ClientInfo();
        application = this;
    }

    /**
     * Reads the saved "LANGUAGE" name; a first run gets the default, so the app starts in
     * simplified Chinese.
     */
    private void applyLanguage()
    {
        String language = PrefsHelper.getInstance().getString("LANGUAGE", "简体中文");
        setLanguage(language);
    }

    /**
     * Runs when the class loads, which is before any constructor, so the null set here never
     * overwrites the instance that the constructor stores.
     */
    static
    {
        languageNames = new String[] { "简体中文", "繁体中文", "英语", "日语", "韩语", "泰语" };

        application = null;

        debugCertPrincipal = new X500Principal("CN=Android Debug,O=Android,C=US");

        activities = new ArrayList<Activity>();
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit of the manifest flags; any exception counts as not debuggable.
     */
    public static boolean isDebuggable()
    {
        if (application == null)
        {
            return false;
        }
        try
        {
            return (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        catch (Throwable ex)
        {
            return false;
        }
    }

    /**
     * True when any of the three checks passes; evaluation stops at the first one that does.
     */
    public static boolean isDevelopBuild()
    {
        if (application == null)
        {
            return false;
        }
        return isDebuggable() || hasDebuggableResource() || hasDebugSignature();
    }

    /**
     * Looks through up to 100 running tasks and reports true when the top or base activity of any
     * of them belongs to this package.
     */
    private boolean isAppInForeground(Context context)
    {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Returns a list of the tasks that are currently running
        List<ActivityManager.RunningTaskInfo> appProcesses = activityManager.getRunningTasks(100);

        String packageName = getAppPackageName(context);
        for (ActivityManager.RunningTaskInfo app : appProcesses)
        {
            final String topActivityPackageName = app.topActivity.getPackageName();
            final String basePackageName = app.baseActivity.getPackageName();
            if (topActivityPackageName.equals(packageName) || basePackageName.equals(packageName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses each signature as an X.509 certificate and returns true on the first whose subject
     * equals debugCertPrincipal; any failure during lookup or parsing gives false.
     */
    public static boolean hasDebugSignature()
    {
        if (application == null)
        {
            return false;
        }
        try
        {
            PackageManager packageManager = application.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;

            for (int i = 0; i < signatures.length; i++)
            {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
                X509Certificate cert = (X509Certificate) certFactory.generateCertificate(stream);
                X500Principal principal = cert.getSubjectX500Principal();

                if (principal.equals(debugCertPrincipal))
                {
                    return true;
                }
            }
        }
        catch (Throwable ex)
        {
            // ignore
        }
        return false;
    }

    /**
     * The flag comes from the R.string.debuggable text as read by BooleanParser; if the lookup
     * throws, the result is false.
     */
    public static boolean hasDebuggableResource()
    {
        if (application == null)
        {
            return false;
        }
        try
        {
            Resources resources = application.getResources();
            String text = resources.getString(R.string.debuggable);
            return BooleanParser.parse(text);
        }
        catch (Throwable ex)
        {
            return false;
        }
    }

    /**
     * Held weakly so the activity can still be collected; getLaunchActivity then returns null.
     */
    public static void setLaunchActivity(Activity launchActivity)
    {
        KMApplication.launchActivity = new WeakReference<>(launchActivity);
    }

    /**
     * A null argument leaves the previous current activity in place.
     */
    public static void setCurrentActivity(Activity activity)
    {
        if (activity == null)
        {
            return;
        }
        currentActivity = new WeakReference<>(activity);
        activity.getClass().getName();
    }

    /**
     * From API 24 the public setter is used; older levels write the locale field directly.
     */
    private static void setConfigLocale(Configuration config, Locale locale)
    {
        if (Build.VERSION.SDK_INT >= 24)
        {
            config.setLocale(locale);
        }
        else
        {
            config.locale = locale;
        }
    }

    /**
     * From API 24 the first entry of the locale list is the active locale.
     */
    private static Locale getConfigLocale(Configuration config)
    {
        if (Build.VERSION.SDK_INT >= 24)
        {
            return config.getLocales().get(0);
        }
        else
        {
            return config.locale;
        }
    }

    /**
     * The base context's resources are updated in place using the current display metrics, on
     * every API level.
     */
    private void applyConfiguration(Configuration config)
    {
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Called twice with the same activity, this keeps one entry in activities but two on
     * activityStack.
     */
    public static void addActivity(Activity activity)
    {
        if (activity == null)
        {
            return;
        }

        if (activities.indexOf(activity) < 0)
        {
            activities.add(activity);
        }

        if (activityStack == null)
        {
            activityStack = new Stack<>();
        }

        activityStack.add(activity);
    }

    /**
     * Each remove drops one occurrence only, so an activity pushed twice stays on the stack once.
     */
    public static void removeActivity(Activity activity)
    {
        activities.remove(activity);
        activityStack.remove(activity);
    }

    public static void ignoreActivity(Activity activity)
    {
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    public String getPrefix()
    {
        return prefix;
    }

    /**
     * Returns false only for a null or empty name; every other name, recognised or not, ends with
     * true.
     */
    public boolean setLanguage(String language)
    {
        boolean ok = false;
        Resources resources = getAppContext().getResources();
        Configuration config = resources.getConfiguration();

        // Language and country come from the resource configuration, while oldLocale is Clang's
        // view; both appear in the log.
        String oldLanguage = getConfigLocale(config).getLanguage();
        String oldCountry = getConfigLocale(config).getCountry();
        Locale oldLocale = Clang.getAppLocale();

        MessageLog.logPlain("语言(设置前):" + oldLanguage + "(" + oldCountry + ")," + oldLocale + "-->" + language);

        if (TextUtils.isEmpty(language))
        {
            return ok;
        }

        // Returns true without touching the configuration when the argument equals the current
        // language code.
        if (oldLanguage.equals(language))
        {
            return true;
        }

        switch (language)
        {
            case "简体中文":
                locale = Locale.SIMPLIFIED_CHINESE;
                break;

            case "繁体中文":
                locale = Locale.TRADITIONAL_CHINESE;
                break;

            case "英语":
                locale = Locale.ENGLISH;
                break;

            case "日语":
                locale = Locale.JAPANESE;
                break;

            case "韩语":
                locale = Locale.KOREAN;
                break;

            // Thai is built with country and variant "TH", so it has no Locale constant.
            case "泰语":
                locale = new Locale("th", "TH", "TH");
                break;

            // Any name not listed, for example "德语", falls back to simplified Chinese.
            default:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
        }

        // The locale is written into the configuration before it is applied, so the base resources
        // pick it up at once.
        setConfigLocale(config, locale);
        applyConfiguration(config);

        // From API 24 the default locale list and the JVM default Locale are replaced as well, so
        // default-locale formatting follows the chosen language too.
        if (Build.VERSION.SDK_INT >= 24)
        {
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);
            Locale.setDefault(locale);
            createConfigurationContext(config);
        }

        MessageLog.logPlain("语言(设置后):" + getConfigLocale(config).getLanguage() + "(" + getConfigLocale(config).getCountry() + ")," + Clang.getAppLocale());

        ok = true;

        return ok;
    }

    public void setSuffix(String suffix)
    {
        this.suffix = suffix;
    }

    public void setStartStopListener(StartStopListener listener)
    {
        lifecycleListener = listener;
    }

    /**
     * Foreground and background detection rests on the start and stop counting below, not on pause
     * and resume.
     */
    private void registerLifecycleCallbacks()
    {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {
            }

            @Override
            public void onActivityStarted(Activity activity)
            {
                // When A opens B, B starts (count 2) before A stops (1), so moving between screens
                // never reaches zero; onStart fires only when the count returns to 1 after a
                // recorded background, so the very first launch does not fire it.
                startedCount++;
                if (startedCount == 1 && inBackground)
                {
                    inBackground = false;
                    MessageLog.logVerbose("KMApplication", "*onActivityStarted: 转前台(" + activity.getLocalClassName() + ")");
                    if (lifecycleListener != null)
                    {
                        lifecycleListener.onStart();
                    }
                }
                else
                {
                    MessageLog.logVerbose("KMApplication", "*onActivityStarted(" + startedCount + ")->" + activity.getLocalClassName());
                }
            }

            @Override
            public void onActivityResumed(Activity activity)
            {
                if (activity != null)
                {
                    // Every resume becomes the current activity, so getCurrentActivity follows the
                    // screen without callers having to use setCurrentActivity.
                    currentActivity = new WeakReference<>(activity);
                    currentActivity.get().getClass().getName();
                }
            }

            @Override
            public void onActivityPaused(Activity activity)
            {
            }

            @Override
            public void onActivityStopped(Activity activity)
            {
                startedCount--;
                // Reports background once: the count must reach zero, the app must not already be
                // marked, and a running task must still hold the package.
                if (startedCount <= 0 && !inBackground && isAppInForeground(activity))
                {
                    MessageLog.logVerbose("KMApplication", "onActivityStopped: 转后台(" + activity.getLocalClassName() + ")");
                    inBackground = true;
                    if (lifecycleListener != null)
                    {
                        lifecycleListener.onStop();
                    }
                }
                else
                {
                    MessageLog.logVerbose("KMApplication", "*onActivityStopped(" + startedCount + ")<--" + activity.getLocalClassName());
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState)
            {
            }

            @Override
            public void onActivityDestroyed(Activity activity)
            {
            }
        });
    }

    /**
     * A system configuration change such as rotation brings back the system locale; once
     * setLanguage has chosen one, it is written back here, and while locale is null the system
     * choice stays.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (locale != null)
        {
            Locale.setDefault(locale);

            setConfigLocale(newConfig, locale);

            applyConfiguration(newConfig);
        }
    }

    /**
     * The instance is stored first so getInstance works in subclass onCreate code. Callbacks are
     * registered before any activity starts, and the log view is attached before the first log
     * line.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        instance = this;

        registerLifecycleCallbacks();

        MessageLog.attachView("", null);

        MessageLog.logPlain("APP-" + getAppLabel() + "(" + getPackageName() + ") 启动");

        ScreenUtil.init(this);

        applyLanguage();

        // The builder has nothing enabled, so the VM policy set here detects no violations and
        // replaces any earlier one.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        MessageLog.logDebug("KMApplication", "Application onLowMemory()");
    }

    @Override
    public void onTerminate()
    {
        MessageLog.logDebug("KMApplication", "Application onTerminate()");
        super.onTerminate();
    }

    /**
     * Returns the cached application, or else asks ActivityThread.currentApplication by reflection
     * and caches the answer; a failure is logged and the current value, possibly null, is
     * returned.
     */
    public static Application getApplication()
    {
        if (application != null)
        {
            return application;
        }

        try
        {
            Class<?> ActivityThread = Class.forName("android.app.ActivityThread");
            Method method = ReflectUtils.findMethod(ActivityThread, "currentApplication", null);
            if (method == null)
            {
                MessageLog.logError("Get method android.app.ActivityThread.currentApplication failed!");
            }
            else
            {
                application = (Application) method.invoke(null, (Object[]) null);
                return application;
            }
        }
        catch (ClassNotFoundException e)
        {
            MessageLog.logError("ClassNotFoundException: android.app.ActivityThread");
        }
        catch (Throwable ex)
        {
            MessageLog.logErrorTagged("KMApplication.getApplication() failed for %s", ex.toString());
        }
        return application;
    }

    /**
     * Null until onCreate has run.
     */
    public static KMApplication getInstance()
    {
        return instance;
    }

    public static Context getAppContext()
    {
        return getApplication();
    }

    /**
     * Gives an empty string when there is no application or the label lookup or String cast
     * throws.
     */
    public static String getAppLabel()
    {
        Application application = getApplication();

        if (application == null)
        {
            return "";
        }

        PackageManager packageManager = application.getPackageManager();
        try
        {
            ApplicationInfo applicationInfo = application.getApplicationInfo();
            return (String) packageManager.getApplicationLabel(applicationInfo);
        }
        catch (Exception e)
        {
            MessageLog.logDebug("KMApplication", "Exception=" + e.toString());
            return "";
        }
    }

    /**
     * Plain concatenation with the value from setPrefix; withSuffix does the same with setSuffix.
     */
    public String withPrefix(String text)
    {
        return prefix + text;
    }

    public String withSuffix(String text)
    {
        return suffix + text;
    }

    public static Activity getCurrentActivity()
    {
        return currentActivity != null ? currentActivity.get() : null;
    }

    public static Activity getLaunchActivity()
    {
        if (launchActivity == null)
        {
            return null;
        }
        return launchActivity.get();
    }

    /**
     * @return the package name of the target application
     */
    public static synchronized String getAppPackageName(Context context)
    {
        // Reads the name back through PackageManager; on any failure it prints the trace and gives
        // null.
        try
        {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pi.packageName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Logged in means the "userid" value, kept in ClientInfo's download-url field by loadUserInfo,
     * is non-empty.
     */
    public boolean isLoggedIn()
    {
        return !TextUtils.isEmpty(getUserId_2());
    }

    /**
     * Recreated lazily, so callers never get null.
     */
    public ClientInfo getUserInfo()
    {
        if (userInfo == null)
        {
            userInfo = new ClientInfo();
        }
        return userInfo;
    }

    // getUserId() would clash with ContextWrapper.getUserId() (int)
    public String getUserId_2()
    {
        // Returns the download-url field, which loadUserInfo fills from the "userid" key.
        return getUserInfo().getDownloadUrl();
    }

    public String getUid()
    {
        ClientInfo userInfo = getUserInfo();
        // Returns the latest-version field, which loadUserInfo fills from the "uid" key.
        return userInfo.getLatestVersion();
    }

    /**
     * Reads from the preferences file named after getAppLabel; a missing key gives "" or 0 for
     * score. Each key goes to one ClientInfo setter, in the same pairs that saveUserInfo writes,
     * so a save followed by a load brings the same values back.
     */
    public void loadUserInfo()
    {
        ClientInfo userInfo = getUserInfo();
        PrefsHelper prefs = new PrefsHelper(getAppLabel());
        userInfo.setAppName(prefs.getString("type", ""));
        userInfo.setLatestVersion(prefs.getString("uid", ""));
        userInfo.setDownloadUrl(prefs.getString("userid", ""));
        userInfo.setChannel(prefs.getString("phone", ""));
        userInfo.setFileHash(prefs.getString("account", ""));
        userInfo.setDescription(prefs.getString("token", ""));
        userInfo.setReleaseNotes(prefs.getString("title", ""));
        userInfo.setFileSize(prefs.getInt("score", 0));
        userInfo.setPackageName(prefs.getString("photo", ""));
        userInfo.setCertificate(prefs.getString("email", ""));
    }

    /**
     * Writes the same key and field pairs as loadUserInfo, then commits once at the end so all the
     * fields are saved together.
     */
    public void saveUserInfo()
    {
        ClientInfo userInfo = getUserInfo();
        PrefsHelper prefs = new PrefsHelper(getAppLabel());
        prefs.putString2("type", userInfo.getAppName());
        prefs.putString2("uid", userInfo.getLatestVersion());
        prefs.putString2("userid", userInfo.getDownloadUrl());
        prefs.putString2("phone", userInfo.getChannel());
        prefs.putString2("account", userInfo.getFileHash());
        prefs.putString2("token", userInfo.getDescription());
        prefs.putString2("title", userInfo.getReleaseNotes());
        prefs.putString2("photo", userInfo.getPackageName());
        prefs.putString2("email", userInfo.getCertificate());
        prefs.putInt2("score", userInfo.getFileSize());
        prefs.commit();
    }
}
