/*
 * Converts XmlDataModel rows into EntryList records. Both parse and readDefault take DataEntity
 * rows from a new XmlDataModel, one from text and one from the Activity, and send them through
 * toEntries. toEntries copies each row's attrs, in order, into Entry name-value pairs.
 */
package com.brabevia.kmlib.kmprintsdk.model.parser;

import android.app.Activity;

import com.brabevia.kmlib.kmprintsdk.entity.DataCell;
import com.brabevia.kmlib.kmprintsdk.entity.DataEntity;
import com.brabevia.kmlib.kmprintsdk.model.data.PrintDataProvider;
import com.brabevia.kmlib.kmprintsdk.model.dataModel.XmlDataModel;

import app.table.Entry;
import app.table.EntryList;

import java.util.ArrayList;
import java.util.List;

/**
 * XML数据：由 XmlDataModel 解析，每个数据项成为一条记录
 */
public class XmlDataParser implements PrintDataProvider {
    @Override
    public List<EntryList> parse(String text) {
        return toEntries(new XmlDataModel().getData(text));
    }

    @Override
    public List<EntryList> readDefault(Activity activity) {
        return toEntries(new XmlDataModel().getData(activity));
    }

    /**
     * A null row list gives null rather than an empty list, so callers must check. A row with no
     * attrs becomes an empty EntryList.
     */
    private static List<EntryList> toEntries(List<DataEntity> rows) {
        if (rows == null) return null;
        List<EntryList> result = new ArrayList<>();
        for (DataEntity row : rows) {
            EntryList list = new EntryList();
            for (DataCell cell : row.attrs) list.add(new Entry(cell.getName(), cell.getValue()));
            result.add(list);
        }
        return result;
    }
}
