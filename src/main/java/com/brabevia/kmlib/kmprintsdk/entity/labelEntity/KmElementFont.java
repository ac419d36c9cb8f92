/*
 * Base for font elements built without a source: it passes null, ELEMENTTYPE.UNDEF and fixed
 * defaults to ElementFont, and adds fontWidthScale, which defaults to 1.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

/**
 * LabelEntity格式中字体类元素的基类：无标签的构造，另有字宽缩放
 */
public abstract class KmElementFont extends ElementFont {
    @LabelAnnotation(name = "fontWidthScale", type = "Float", def = "1")
    public float fontWidthScale = 1f; //字宽缩放

    public KmElementFont() {
        super(null, ELEMENTTYPE.UNDEF, "", 0, 0, 1, 1, 1);
    }
}
