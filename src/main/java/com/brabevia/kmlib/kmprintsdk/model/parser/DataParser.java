/*
 * Interface for turning data text into records, each record a list of name-value entries.
 */
package com.brabevia.kmlib.kmprintsdk.model.parser;

import app.table.EntryList;

import java.util.List;

/**
 * 把数据文本解析成记录列表，每条记录为 名称-值 列表
 */
public interface DataParser {
    List<EntryList> parse(String text);
}
