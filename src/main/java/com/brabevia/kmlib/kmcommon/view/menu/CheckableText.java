/*
 * Menu item that shows an optional icon and text in a CheckedTextView, reusing the passed view
 * when it already is a CheckedTextView.
 */
package com.brabevia.kmlib.kmcommon.view.menu;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmcommon.view.KMView;

public class CheckableText extends CheckableBase {
    public CheckableText(int text) {
        this(null, text);
    }

    public CheckableText(CharSequence text) {
        this(null, text);
    }

    /**
     * Both fields are Object, so the int constructor boxes its argument into text and KMView turns
     * whatever is stored into a drawable or shown text.
     */
    public CheckableText(Object icon, Object text) {
        this.icon = icon;
        this.text = text;
    }

    /**
     * Subclasses can override this to change what is displayed without changing the stored text.
     */
    protected Object getShownText() {
        return text;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        CheckedTextView text;
        if (convertView instanceof CheckedTextView) {
            text = (CheckedTextView) convertView;
        } else {
            text = (CheckedTextView) mInflater.inflate(R.layout.view_checkable_text, null);
        }
        Drawable drawable = KMView.getDrawable(text, icon);
        // The icon goes in the left slot and the other three slots are cleared on each bind, so a
        // recycled view keeps no old drawables.
        text.setCompoundDrawables(drawable, null, null, null);
        KMView.setViewContent(text, getShownText());
        return text;
    }

    public Object icon;
    public Object text;
}
