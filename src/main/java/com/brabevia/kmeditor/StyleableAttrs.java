/*
 * Re-exports the generated R.styleable arrays under one class; each constant refers to the same
 * array object as R, not a copy.
 */
package com.brabevia.kmeditor;

/**
 * 自定义控件的样式属性数组(R.styleable),控件按下标读取各属性
 */
public final class StyleableAttrs {
    public static final int[] KMQuantityView = R.styleable.KMQuantityView;
    public static final int[] KMMultiCheckView = R.styleable.KMMultiCheckView;
    public static final int[] RulerAttr = R.styleable.RulerAttr;
    public static final int[] ImagePhoto = R.styleable.ImagePhoto;
    public static final int[] BitmapScrollPicker = R.styleable.BitmapScrollPicker;
    public static final int[] CircleTextView = R.styleable.CircleTextView;
}
