package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

/**
 * LabelEntity格式的标签头
 */
public class LabelHeaderEntity {
}
