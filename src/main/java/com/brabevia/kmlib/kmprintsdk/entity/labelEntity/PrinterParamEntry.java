package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

/**
 * LabelEntity格式的高级打印机设置项
 */
public class PrinterParamEntry {
}
