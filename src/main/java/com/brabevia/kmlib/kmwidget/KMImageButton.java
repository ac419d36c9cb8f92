/*
 * Image button that adds only a two-argument constructor to AppCompatImageButton.
 */
package com.brabevia.kmlib.kmwidget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * 图片按钮
 */
public class KMImageButton extends AppCompatImageButton {
    public KMImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
