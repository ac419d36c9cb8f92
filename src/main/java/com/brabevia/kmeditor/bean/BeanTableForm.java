/*
 * A form cell for the IForm table: how many columns and rows it spans, how its text aligns, and a
 * name that can be changed. The shorter constructors default to a 1×1 span and centred alignment.
 */
package com.brabevia.kmeditor.bean;

import android.graphics.Paint;

import com.brabevia.form.data.form.IForm;

/**
 * 表单单元格：名称、所占列数行数及对齐方式
 */
public class BeanTableForm implements IForm {
    /**
     * One shared instance; calling setName on it changes every cell that uses Empty.
     */
    public static final BeanTableForm Empty = new BeanTableForm("", Paint.Align.CENTER);

    private final int spanWidthSize;
    private final int spanHeightSize;
    private final Paint.Align align;
    /**
     * The only mutable field; span and alignment are fixed at construction.
     */
    private String name;

    public BeanTableForm(String name, Paint.Align align) {
        this(1, 1, name, align);
    }

    public BeanTableForm(int spanWidthSize, int spanHeightSize, String name) {
        this(spanWidthSize, spanHeightSize, name, Paint.Align.CENTER);
    }

    public BeanTableForm(int spanWidthSize, int spanHeightSize, String name, Paint.Align align) {
        this.spanWidthSize = spanWidthSize;
        this.spanHeightSize = spanHeightSize;
        this.name = name;
        this.align = align;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getSpanWidthSize() {
        return spanWidthSize;
    }

    @Override
    public int getSpanHeightSize() {
        return spanHeightSize;
    }

    @Override
    public Paint.Align getAlign() {
        return align;
    }
}
