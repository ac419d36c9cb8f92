/*
 * Resolves Android contexts for the rest of the library. getActivity unwraps a Context to its
 * Activity, either directly or, for the internal decor context class, by reading its window field
 * through reflection and asking that window for its context. The other getters return the active
 * or main activity held by KMWindow, or the application context from KMApplication.
 * getMainOrAppContext tries the main activity first and falls back to the application context.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.app.Activity;
import android.content.Context;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class KMContext {

    public static Activity getActivity(Context context) {

        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context.getClass().getName().contains("com.android.internal.policy.DecorContext")) {
            try {
                Field mActivityField = context.getClass().getDeclaredField("mPhoneWindow");
                mActivityField.setAccessible(true);
                Object windowObj = mActivityField.get(context);
                Method getContextMethod = windowObj.getClass().getMethod("getContext");
                // If the window's context is not an Activity, the cast throws ClassCastException.
                // The catch below turns that into a logged null result, the same as a missing
                // field or method.
                return (Activity) getContextMethod.invoke(windowObj);
            } catch (Exception e) {
                Clog.v("获取当前主窗口" + e.getMessage());
                return null;
            }
        }
        return null;
    }

    public static Context getActiveContext() {
        // 优先返回当前活动窗口
        return KMWindow.getActiveActivity();
    }

    public static Context getMainContext() {
        // 优先返回当前主窗口
        return KMWindow.getMainActivity();
    }

    public static Context getApplicationContext() {
        // 最后返回应用全局有效的环境
        return KMApplication.getContext();
    }

    /**
     * 获取主窗口或应用有效的环境
     */
    public static Context getMainOrAppContext() {
        Context ctx = getMainContext();
        if (ctx == null) {
            ctx = getApplicationContext();
        }
        return ctx;
    }
}
