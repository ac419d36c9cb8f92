/*
 * Picks whether Data Matrix encoding adds a minimum-size hint taken from the requested area.
 */
package com.brabevia.kmlib.kmcommon.helper;

/**
 * 数据矩阵正方形码最小尺寸设置类型
 */

public enum EMinSizeType {
    TYPE_MIN, TYPE_AUTO
}
