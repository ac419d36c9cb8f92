/*
 * Shows, hides or toggles the soft keyboard through InputMethodManager. showkeyboard remembers its
 * view so that hidekeyboard(null) can later hide the keyboard for that same view. The
 * hide-by-Context variant instead uses the Activity's decor view window.
 */
package com.brabevia.kmlib.kmwidget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;

import com.brabevia.kmlib.kmcommon.common.Clog;

/**
 * 软键盘显示/隐藏工具
 */
public class KeyboardUtils {
    /**
     * Weak, so the remembered view and its context can still be garbage-collected.
     */
    private static WeakReference<View> lastView;

    /**
     * 显示键盘
     *
     * @param view 当前View 也就是焦点View
     */
    public static void showkeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            lastView = new WeakReference<>(view);
            view.requestFocus();
            // Logs the boolean returned by showSoftInput.
            Clog.v("显示键盘!!!!" + imm.showSoftInput(view, 0));
        } else {
            Clog.v("显示键盘未实施");
        }
    }

    /**
     * 隐藏键盘,点击非焦点外部区域隐藏键盘
     *
     * @param view 显示键盘的view
     */
    public static void hidekeyboard(View view) {
        // A null view falls back to the remembered one once, clearing it. If that view was
        // collected, get returns null and nothing is hidden.
        if (view == null) {
            if (lastView != null) {
                view = lastView.get();
                lastView = null;
            } else {
                return;
            }
        }
        if (view != null) {
            InputMethodManager imm2 = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm2 != null) {
                imm2.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public static void hidekeyboard(Context context) {
        // The context must be an Activity for this cast.
        Activity activity = (Activity) context;
        View currentLinearL = activity.getWindow().peekDecorView();
        // peekDecorView is null before the window's decor exists, and then nothing is done.
        if (currentLinearL != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentLinearL.getWindowToken(), 0);
        }
    }

    /**
     * 显示/关闭键盘
     */
    public static void togglesoftinput(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(0, 0);
        }
    }
}
