/*
 * Finds the app's activities by reading the platform window manager's internals through
 * reflection. getWindowManager2 obtains the global window manager object, and getViewInfos reads
 * its mRoots field and wraps each root in a ViewInfo. getTopActivity and getMainActivity pick the
 * last or first root that has an activity, with fallbacks from KMApplication. Failures are logged
 * through logger and turned into null instead of being thrown.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import app.util.KMApplication;
import app.util.Logger;
import app.util.MessageLog;
import app.util.ReflectUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public abstract class WindowUtil {
    public static final Logger logger = Logger.getLogger("KMWindow");

    /**
     * Roots are read from last to first, and the first one with an activity wins. The KMApplication
     * fallback applies only when roots exist but none has an activity. A null or empty list
     * returns null.
     */
    @Nullable
    public static Activity getTopActivity() {
        ArrayList<ViewInfo> events = getViewInfos();
        if ((events == null) || (events.size() <= 0))
            return null;
        int i = events.size() - 1;
        while (i >= 0) {
            Activity result = events.get(i).activity;
            if (result != null)
                return result;
            i--;
        }
        return KMApplication.getCurrentActivity();
    }
    @Nullable
    public static Activity getMainActivity() {
        // Scans roots from first to last, so the first root in mRoots with an activity wins.
        // Unlike getTopActivity, a null or empty list also falls back, here to KMApplication's
        // launch activity.
        ArrayList<ViewInfo> events = getViewInfos();
        if ((events != null) && (events.size() > 0)) {
            MessageLog.logPlain("getMainActivity="+events.size());
            for (int i = 0; i < events.size(); i++) {
                Activity result = events.get(i).activity;
                if (result != null)
                    return result;

            }
        }
        return KMApplication.getLaunchActivity();
    }

    public static @Nullable ArrayList<ViewInfo> getViewInfos() {
        Object windowManager = getWindowManager2();
        if (windowManager == null)
            return null;
        // A null mRoots field yields this empty list instead of null, which getTopActivity then
        // reports as null.
        ArrayList<ViewInfo> result = new ArrayList<ViewInfo>();
        try {
            // mRoots is read as an array when the manager is a WindowManager and as an Iterable
            // otherwise. If the field has the other shape, the cast throws ClassCastException and
            // the whole call returns null.
            if (windowManager instanceof WindowManager) {
                Object[] roots = (Object[]) ReflectUtils.getField(windowManager, "mRoots");
                if (roots != null){
                    for (int i = 0; i < roots.length; i++) {
                        Object root = roots[i];
                        // Each root is wrapped on its own, so a root that cannot be read, for
                        // example one whose mView is null, is logged and skipped while the rest
                        // are kept.
                        try {
                            result.add(new ViewInfo(root));
                        } catch (Throwable ignored) {
                            logger.verboseFormatted("KMWindow.getViewInfos() new ViewInfo(%s) failed.", root);
                        }
                    }
                }
            } else {
                Iterable<?> roots = (Iterable<?>) ReflectUtils.getField(windowManager, "mRoots");
                if (roots != null) {
                    for (Object root : roots) {
                        try {
                            result.add(new ViewInfo(root));
                        } catch (Throwable ignored) {
                            logger.verboseFormatted("KMWindow.getViewInfos() new ViewInfo(%s) failed.", root);
                        }
                    }
                }
            }
        } catch (ClassCastException e) {
            logger.infoFormatted("KMWindow.getViewInfos() failed for %s", e.toString());
            return null;
        } catch (Throwable e) {
            logger.infoFormatted("KMWindow.getViewInfos() failed for %s", e.toString());
            return null;
        }
        return result;
    }

    /**
     * Tries android.view.WindowManagerGlobal.getInstance first and
     * android.view.WindowManagerImpl.getDefault only when that class is absent. Once a class is
     * found, any failure to find or call its method returns null without trying the other.
     */
    public static @Nullable Object getWindowManager2() {
        Class<?> clsWnd = null;
        try {
            clsWnd = Class.forName("android.view.WindowManagerGlobal");
            logger.debug("getWindowManager() with android.view.WindowManagerGlobal");
        } catch (ClassNotFoundException ignored) {
            logger.debug("getWindowManager() without android.view.WindowManagerGlobal");
        }
        Object result = null;
        if (clsWnd != null) {
            Method method = ReflectUtils.findMethod(clsWnd, "getInstance", null);
            if (method == null) {
                logger.info("getWindowManager() failed for getInstance failed.");
                return null;
            }
            try {
                // invoke(null) calls the method statically; an exception thrown inside getInstance
                // arrives wrapped in InvocationTargetException.
                result = method.invoke(null);
            } catch (IllegalArgumentException ignored) {
                logger.info("getWindowManager() failed for getInstance failed for IllegalArgumentException.");
                return null;
            } catch (IllegalAccessException ignored) {
                logger.info("getWindowManager() failed for getInstance failed for IllegalAccessException.");
                return null;
            } catch (InvocationTargetException ignored) {
                logger.info("getWindowManager() failed for getInstance failed for InvocationTargetException.");
                return null;
            }
        } else {
            try {
                clsWnd = Class.forName("android.view.WindowManagerImpl");
            } catch (ClassNotFoundException ignored) {
                logger.info("KMWindow.getWindowManager() failed for android.view.WindowManagerImpl class not found.");
                return null;
            }
            Method method = ReflectUtils.findMethod(clsWnd, "getDefault", null);
            if (method == null) {
                logger.info("KMWindow.getWindowManager() failed for getDefault failed.");
                return null;
            }
            try {
                result = method.invoke(null);
            } catch (IllegalArgumentException ignored) {
                logger.info("KMWindow.getWindowManager() failed for getDefault failed for IllegalArgumentException.");
                return null;
            } catch (IllegalAccessException ignored) {
                logger.info("KMWindow.getWindowManager() failed for getDefault failed for IllegalAccessException.");
                return null;
            } catch (InvocationTargetException ignored) {
                logger.info("KMWindow.getWindowManager() failed for getDefault failed for InvocationTargetException.");
                return null;
            }
        }
        // A null result from the call is logged but still returned.
        if (result == null)
            logger.info("KMWindow.getWindowManager() failed for return value is null.");
        return result;
    }

    /**
     * Snapshot of one window root, read at construction: its root view, that view's context, the
     * activity KMContext derives from it, the root's mAppVisible flag and the activity title.
     */
    public static class ViewInfo {
        public final Object root;
        public final View view;
        public final Context context;
        public final Activity activity;
        public final boolean appVisible;
        public final CharSequence title;

        public ViewInfo(Object wc) {
            this.root = wc;
            this.appVisible = ReflectUtils.getBooleanField(this.root, "mAppVisible");
            this.view = (View) ReflectUtils.getField(this.root, "mView");
            // Throws NullPointerException when mView is null; getViewInfos catches this and skips
            // the root.
            this.context = this.view.getContext();
            this.activity = KMContext.getActivity(this.context);
            this.title = this.activity == null ? null : this.activity.getTitle();
        }

        /**
         * A task id of 0 stands for a root with no activity.
         */
        public int getTaskId() {
            return this.activity == null ? 0 : this.activity.getTaskId();
        }

        @Override
        public String toString() {
            // For a visible root without an activity this gives ViewInfo.<context class>
            // [TaskId=0, mTitle=null, mAppVisible=true].
            return String.format("ViewInfo.%s [TaskId=%d, mTitle=%s, mAppVisible=%s]",
                    this.context == null ? null : this.context.getClass().getSimpleName(),
                    this.getTaskId(), this.title, this.appVisible);
        }
    }
}
