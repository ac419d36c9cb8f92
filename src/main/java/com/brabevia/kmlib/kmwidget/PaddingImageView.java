/*
 * Image view whose constructors all chain to the three-argument one, so every creation path runs
 * init. init hands the attribute set and this view to PaddingViewAttrs.obtainsAttrs.
 */
package com.brabevia.kmlib.kmwidget;

import android.content.Context;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Description:
 * 处理padding ImageView
 */
public class PaddingImageView extends AppCompatImageView {
    public PaddingImageView(Context context) {
        // Code-created views pass null attributes down the chain.
        this(context, null);
    }

    public PaddingImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaddingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        PaddingViewAttrs.obtainsAttrs(getContext(), this, attrs);
    }
}
