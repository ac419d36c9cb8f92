/*
 * A DataParser that also supplies readDefault, which returns entry lists for a given activity.
 */
package com.brabevia.kmlib.kmprintsdk.model.data;

import android.app.Activity;

import com.brabevia.kmlib.kmprintsdk.model.parser.DataParser;

import app.table.EntryList;

import java.util.List;

/**
 * 打印数据的来源：缺省数据或解析给定的数据文本
 */
public interface PrintDataProvider extends DataParser {
    List<EntryList> readDefault(Activity activity);
}
