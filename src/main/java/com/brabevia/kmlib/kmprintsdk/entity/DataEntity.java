/*
 * Holds the name and value cells that DataRow.get(name) searches in order.
 */
package com.brabevia.kmlib.kmprintsdk.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 一条打印数据：名称/值列表
 */
public class DataEntity {
    public List<DataCell> attrs = new ArrayList<>();
}
