/*
 * Section header with an optional icon and a title, inflated from layout_item_titlebar unless a
 * view is passed in. It binds like ItemNameValue but overrides postInitView to clear the click
 * listener instead of registering the item.
 */
package com.brabevia.kmlib.kmcommon.view.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmcommon.view.KMView;

public class ItemTitleBar extends ItemBase {
    public ItemTitleBar(int titleName) {
        this(null, titleName);
    }

    public ItemTitleBar(CharSequence titleName) {
        this(null, titleName);
    }

    public ItemTitleBar(Object titleIcon, Object titleName) {
        this.titleIcon = titleIcon;
        this.titleName = titleName;
    }

    protected Object getShownName() {
        return titleName;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_item_titlebar, null);
        }

        ImageView icon = (ImageView) convertView.findViewById(R.id.listview_title_icon);
        TextView text = (TextView) convertView.findViewById(R.id.listview_title_name);

        // No title view means the passed view is not a title bar, and returning null makes getView
        // return null.
        if (text == null) {
            return null;
        }

        // Setting VISIBLE explicitly restores an icon that was hidden on a recycled header.
        if (titleIcon == null) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.VISIBLE);
            KMView.setViewContent(icon, titleIcon);
        }

        KMView.setViewContent(text, getShownName());
        return convertView;
    }

    @Override
    protected void postInitView(View convertView) {
        // Replaces the base behaviour so the header never has the item as its click listener.
        convertView.setOnClickListener(null);
    }

    public Object titleIcon;
    public Object titleName;
}
