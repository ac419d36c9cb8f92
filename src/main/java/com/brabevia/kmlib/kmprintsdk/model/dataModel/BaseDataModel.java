/*
 * Defines what every data model must supply (records from an Activity, records parsed from a
 * string, and a type name) and gives subclasses a shared JSON reader. parseJson expects a
 * top-level array of flat objects. It turns each object into one DataEntity whose attrs hold one
 * DataCell per key and value, in input order.
 */
package com.brabevia.kmlib.kmprintsdk.model.dataModel;

import android.app.Activity;
import android.util.JsonReader;

import com.brabevia.kmlib.kmprintsdk.entity.DataCell;
import com.brabevia.kmlib.kmprintsdk.entity.DataEntity;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public  abstract  class BaseDataModel {
    public abstract List<DataEntity> getData(Activity context);
    public abstract List<DataEntity> getData(String dataStr);
    public abstract String getTypeName();
    public  List<DataEntity> parseJson(String jsonStr)
    {


        List<DataEntity> retList=new ArrayList<>();

        JsonReader reader=new JsonReader(new StringReader(jsonStr));
        try {
            reader.beginArray();
            while (reader.hasNext())
            {
                reader.beginObject();
                DataEntity dataEntity=new DataEntity();
                dataEntity.attrs=new ArrayList<>();
                // Repeated "text" keys get a running suffix and keep their own case, so "text",
                // "Text" in one object become "text1", "Text2".
                int textCount=1;
                while (reader.hasNext())
                {
                    String name=reader.nextName();
                    // nextString reads strings and numbers as text, so every value must be one of
                    // those.
                    String value=reader.nextString();
                    if(name.toLowerCase().equals("text")) {
                        name=name+textCount;
                        textCount++;
                    }
                    DataCell cell=new DataCell(name,value);
                    dataEntity.attrs.add(cell);
                }
                reader.endObject();
                retList.add(dataEntity);
            }
            reader.endArray();
        } catch (IOException e) {
            // Malformed JSON raises an IOException subtype, and the result is then null rather
            // than a partial list.
            return null;
        }
        return retList;
    }

}
