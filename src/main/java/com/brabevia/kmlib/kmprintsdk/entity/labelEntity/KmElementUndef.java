/*
 * Element with no fields of its own, built by passing null to ElementBase.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

/**
 * LabelEntity格式中未定义类型的元素，解析时跳过
 */
public class KmElementUndef extends ElementBase {
    public KmElementUndef() {
        super(null);
    }
}
