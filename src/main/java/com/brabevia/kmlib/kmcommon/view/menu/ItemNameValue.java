/*
 * Name/value row with an optional leading icon and an end icon whose visibility can be set.
 * Constructors lead into the four-argument form or set the fields directly. initView inflates
 * layout_item_namevalue when no view is passed in, then binds the icon, name and value through
 * KMView.
 */
package com.brabevia.kmlib.kmcommon.view.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmcommon.view.KMView;

public class ItemNameValue extends ItemBase {
    public ItemNameValue(int itemName) {
        this(null, itemName, null);
    }

    public ItemNameValue(CharSequence itemName) {
        this(null, itemName, null);
    }

    /**
     * endVisible is a View visibility constant such as View.GONE, applied to the end icon.
     */
    public ItemNameValue(CharSequence itemName, int endVisible) {
        this(null, itemName, null, endVisible);
    }

    public ItemNameValue(int itemName, CharSequence itemValue) {
        this(null, itemName, itemValue);
    }

    /**
     * Both ints are boxed and passed through, so KMView receives them as Integer objects.
     */
    public ItemNameValue(int itemName, int itemValue) {
        this(null, Integer.valueOf(itemName), Integer.valueOf(itemValue));
    }

    public ItemNameValue(CharSequence itemName, CharSequence itemValue) {
        this(null, itemName, itemValue);
    }

    /**
     * Sets the fields directly, leaving endVisibility at its VISIBLE default.
     */
    public ItemNameValue(int icon, int itemName, CharSequence itemValue) {
        this.beginIcon = icon;
        this.itemName = itemName;
        this.itemValue = itemValue;
    }

    public ItemNameValue(Object itemName, Object itemValue) {
        this(null, itemName, itemValue);
    }

    public ItemNameValue(Object beginIcon, Object itemName, Object itemValue) {
        this(beginIcon, itemName, itemValue, View.VISIBLE);
    }

    public ItemNameValue(Object beginIcon, Object itemName, Object itemValue, int endVisible) {
        this.beginIcon = beginIcon;
        this.itemName = itemName;
        this.itemValue = itemValue;

        this.endVisibility = endVisible;
    }

    /**
     * Hook for subclasses to change the displayed name; the stored field stays unchanged.
     */
    protected Object getShownName() {
        return itemName;
    }

    protected Object getShownValue() {
        return itemValue;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        // A non-null convertView is reused without checking its layout; if it has no name view,
        // initView returns null and getView returns null as well.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_item_namevalue, null);
        }

        ImageView beginIcon = (ImageView) convertView.findViewById(R.id.listitem_icon_begin);
        TextView name = (TextView) convertView.findViewById(R.id.listitem_name);
        TextView value = (TextView) convertView.findViewById(R.id.listitem_value);
        ImageView endIcon = (ImageView) convertView.findViewById(R.id.listitem_icon_end);

        if (name == null) {
            return null;
        }

        // GONE rather than INVISIBLE frees the icon's space, and VISIBLE is set again explicitly
        // because a recycled row may have been hidden by an earlier item.
        if (this.beginIcon == null) {
            beginIcon.setVisibility(View.GONE);
        } else {
            beginIcon.setVisibility(View.VISIBLE);
            KMView.setViewContent(beginIcon, this.beginIcon);
        }

        KMView.setViewContent(name, getShownName());
        KMView.setViewContent(value, getShownValue());
        endIcon.setVisibility(endVisibility);
        return convertView;
    }

    /**
     * This default applies whenever a constructor sets the fields without the four-argument form.
     */
    public int endVisibility = View.VISIBLE;

    public Object beginIcon;
    public Object itemName;
    public Object itemValue;
}
