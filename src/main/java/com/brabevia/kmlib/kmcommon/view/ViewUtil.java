/*
 * Static helpers that look up views by id in an Activity, Dialog or parent View, then set text,
 * listeners or visibility, doing nothing when the id is not found. Other helpers read text and
 * integer tags, start a marquee, and search a view tree for the first view of a given class. They
 * return null, an empty string or -1 for missing input.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brabevia.kmlib.kmwidget.KMLongClickImageView;

import app.util.Logger;

public abstract class ViewUtil {

    static {
        Logger.getLogger("KMView");
    }

    public static void setLongClickRepeatListener(View v, int id, KMLongClickImageView.RepeatListener onClickListener, int lag) {
        // The view at id must be a KMLongClickImageView or this assignment throws
        // ClassCastException; a missing id is skipped.
        KMLongClickImageView view = v.findViewById(id);
        if(view != null)
            view.setRepeat(onClickListener,lag);
    }

    /**
     * Returns an empty string when the id is missing or names a view that is not a TextView.
     */
    public static String getTextOfView(View v,int id) {
        View view = v.findViewById(id);
        if(view instanceof TextView){
            TextView textView= (TextView) view;
            return textView.getText().toString();
        }
        return "";
    }

    public static void setLongClickListener(Activity ac, int id, View.OnLongClickListener onClickListener) {
        View view = ac.findViewById(id);
        if(view!=null)
            view.setOnLongClickListener(onClickListener);
    }

    public static void setTouchListener(Dialog ac, int id, View.OnTouchListener onTouchListener) {
        View view = ac.findViewById(id);
        if(view!=null)
            view.setOnTouchListener(onTouchListener);
    }

    public static void setTextOfView(Activity ac, int id, String text) {

        View view = ac.findViewById(id);
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setText(text);
        }
    }

    public static void setTextOfView(View ac, int id, String text) {

        View view = ac.findViewById(id);
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setText(text);
        }
    }

    /**
     * Parses the tag's string form. A tag of "12" or Integer 12 both give 12, while a missing
     * view, no tag, an empty string or "abc" give -1, so a real tag of -1 looks the same as a
     * failure.
     */
    public static int getTagInt(@Nullable View v) {
        if (v == null)
            return -1;
        Object tag = v.getTag();
        if (tag == null)
            return -1;
        String text = tag.toString();
        if (text.length() == 0)
            return -1;
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return -1;
        }
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> V findChildOfType(@Nullable View v, @NonNull Class<V> type, boolean recursive) {
        if (v == null || type == null)
            return null;
        if (!(v instanceof ViewGroup))
            return null;
        ViewGroup vg = (ViewGroup) v;
        int i = 0;
        int k = vg.getChildCount();
        while (i < k) {
            View child = vg.getChildAt(i);
            if (child != null) {
                // isAssignableFrom matches subclasses too, so asking for TextView also returns a
                // Button.
                if (type.isAssignableFrom(child.getClass()))
                    return (V) child;
                if (recursive) {
                    V result = findChildOfType(child, type, recursive);
                    if (result != null)
                        return result;
                }
            }
            i++;
        }
        return null;
    }

    /**
     * Searches the whole tree and returns v itself when it already has the type.
     */
    public static <V extends View> V findViewOfType(View v, Class<V> type) {
        return findViewOfTypeOrSelf(v, type, true);
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> V findViewOfTypeOrSelf(@Nullable View v, @NonNull Class<V> type, boolean recursive) {
        if (v == null || type == null)
            return null;
        if (!type.isAssignableFrom(v.getClass()))
            return findChildOfType(v, type, recursive);
        return (V) v;
    }

    /**
     * A null activity or any Throwable during the lookup yields null.
     */
    public static <V extends View> V findViewSafe(Activity parent, int id) {
        if (parent == null)
            return null;
        try {
            return parent.findViewById(id);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static String getTextString(@Nullable TextView tv) {
        if (tv == null)
            return "";
        CharSequence text = tv.getText();
        if (text == null)
            return "";
        return text.toString();
    }

    @Nullable
    public static <T extends View> T setOnClickListener(Activity v, int id, View.OnClickListener listener) {
        T view = v.findViewById(id);
        if (view != null)
            view.setOnClickListener(listener);
        return view;
    }

    @Nullable
    public static <T extends View> T setOnClickListener(Dialog v, int id, View.OnClickListener listener) {
        T view = v.findViewById(id);
        if (view != null)
            view.setOnClickListener(listener);
        return view;
    }

    @Nullable
    public static <T extends View> T setOnClickListener(View v, int id, View.OnClickListener listener) {
        T view = v.findViewById(id);
        if (view != null)
            view.setOnClickListener(listener);
        return view;
    }

    @Nullable
    public static <T extends View> T setTextAndGet(Activity v, int id, String text) {
        T view = v.findViewById(id);
        // Text is set only on a TextView, but the view is returned whatever its type.
        if ((view != null) && (view instanceof TextView)) {
            TextView tv = (TextView) view;
            tv.setText(text);
        }
        return view;
    }

    public static void setTextOfDialog(Dialog view, int id, String text) {
        // Unlike setTextOfView, a view at id that is not a TextView throws ClassCastException here
        // instead of being skipped.
        TextView tv = view.findViewById(id);
        if (tv != null)
            tv.setText(text);
    }

    public static void setTextOfView2(View v, int id, String text) {
        TextView tv = v.findViewById(id);
        if (tv != null)
            tv.setText(text);
    }

    /**
     * setSelected(true) starts the marquee, which runs only on a selected or focused view; a
     * repeatCount of -1 repeats it without end.
     */
    public static void setMarquee(TextView tv, int repeatCount) {
        if (tv == null)
            return;
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tv.setMarqueeRepeatLimit(repeatCount);
        tv.setSelected(true);
    }

    public static void setVisibility(Activity v, int id, int vis) {
        View view = v.findViewById(id);
        if (view != null)
            view.setVisibility(vis);
    }

    public static void setVisibility(View v, int id, int vis) {
        View view = v.findViewById(id);
        if (view != null)
            view.setVisibility(vis);
    }
}
