/*
 * Base for menu items that build their own row view. getView calls the subclass's initView, tags
 * the result with the item and runs postInitView, which by default makes the item its own click
 * listener. refreshView rebinds an existing view in place and succeeds only when that view has a
 * ViewGroup parent.
 */
package com.brabevia.kmlib.kmcommon.view.menu;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public abstract class ItemBase implements View.OnClickListener {
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = initView(convertView, parent);
        if (view == null) {
            return null;
        }

        // The tag lets code that holds only the view get back to the item behind it.
        view.setTag(this);
        postInitView(view);
        return view;
    }

    public View getView(ViewGroup parent) {
        return getView(0, null, parent);
    }

    public View getViewAndAdd(ViewGroup parent) {
        if (parent == null) {
            return null;
        }

        View view = getView(parent);
        if (view != null) {
            parent.addView(view);
        }

        return view;
    }

    public boolean refreshView(View baseView) {
        if (baseView == null) {
            return false;
        }

        ViewGroup parent = null;
        ViewParent p = baseView.getParent();
        if (p instanceof ViewGroup) {
            parent = (ViewGroup) p;
        } else {
            return false;
        }

        // Unlike getView, no tag or listener step runs here, so refresh only rebinds content.
        View view = initView(baseView, parent);
        return (view != null);
    }

    protected void postInitView(View convertView) {
        convertView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

    }

    protected abstract View initView(View convertView, ViewGroup parent);
}
