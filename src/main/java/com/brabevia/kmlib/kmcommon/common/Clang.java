/*
 * Resolves the app's display language from a code stored through KMini under "LOCAL_LOANGUAGE" and
 * writes it into the app's resource configuration. setUserLanguageLocale stores a code and then
 * calls setApplicationLanguage, which reads it back through getUserLanguageLocale; getAppLocale
 * and getLocalSaveLanguage report the result.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class Clang {
    // 获取用户手动切换的语言
    private static Locale getUserLanguageLocale() {
        String userLoc = KMini.getInstance().getString("LOCAL_LOANGUAGE", "zh");
        Locale loc;
        switch (userLoc) {
            case "":
                return getSystemLocale();
            case "en":
            case "us":
                loc = Locale.ENGLISH;
                break;
            case "jp":
                loc = Locale.JAPANESE;
                break;
            case "tw":
                loc = Locale.TRADITIONAL_CHINESE;
                break;
            case "zh":
            default:
                loc = Locale.CHINESE;
                break;
        }
        return loc;
    }

    /**
     * 设置语言
     */

    public static void setUserLanguageLocale(Context context, String lo) {
        KMini.getInstance().putStr("LOCAL_LOANGUAGE", lo);
        setApplicationLanguage(context);
    }

    /**
     * A null context is ignored. The locale is written into the context's shared Resources
     * configuration, so later lookups through those resources use it.
     */
    public static void setApplicationLanguage(Context context) {
        if (context == null) {
            return;
        }
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = getUserLanguageLocale();
        Clog.d("SNN", "修改的 语言 : " + locale.getLanguage());
        // Above 23 means API 24 and later. There the locale also goes through a LocaleList and the
        // process defaults; both branches update the shared resources in place.
        if (Build.VERSION.SDK_INT > 23) {// Android N及以上需重新创建一个Context对象
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            Locale.setDefault(locale);
            context.createConfigurationContext(configuration);
        } else {
            configuration.locale = locale;
        }
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }


    /**
     * 获取APP当前显示的语言信息
     */

    public static Locale getAppLocale() {
        Locale locale;
        if (Build.VERSION.SDK_INT > 23) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        return locale;
    }
    /**
     * Reads the system-wide configuration, which updating the app's resources leaves alone, so
     * this keeps the device language after a user switch.
     */
    public static Locale getSystemLocale() {
        Configuration config = Resources.getSystem().getConfiguration();
        Locale locale = config.locale;
        Clog.d("SNN", "系统获取  ：getLanguage : " + Locale.getDefault().getLanguage());
        return locale;
    }

    /**
     * Because Locale.TRADITIONAL_CHINESE also reports language "zh", a stored "tw" gives "zh-CN"
     * as well. Other languages, such as a system locale "fr", pass through unchanged.
     */
    public static String getLocalSaveLanguage(Context context) {
        String language = getUserLanguageLocale().getLanguage();
        if (language.equals("zh")) {
            language = "zh-CN";
        } else if (language.equals("en")) {
            language = "en";
        } else if (language.equals("ja")) {
            language = "ja";
        }
        return language;
    }
}
