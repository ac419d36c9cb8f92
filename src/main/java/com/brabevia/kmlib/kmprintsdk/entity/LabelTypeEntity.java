/*
 * Reads the list of label types from a JSON array in the assets and matches their conditions
 * against name/value pairs. In each object the plain keys are conditions, and one fixed key holds
 * the templates.
 */
package com.brabevia.kmlib.kmprintsdk.entity;

import android.content.Context;

import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ModelEntity;
import com.brabevia.kmlib.kmprintsdk.utils.AssetsReader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述:保存标签类型的条件及模板
 */

public class LabelTypeEntity {

    /**
     * Key of the template array in each JSON object; every other key in the object is taken as a
     * condition.
     */
    private final static String default_Key = "fa2105bc-073b-4545-b436-d3d578a2e73f";
    public List<PropCell> condition;
    public ArrayList<ModelEntity> models;

    /**
     * 从assets中的kmlabeltype.json(或labeltype.txt)读取标签类型清单
     *
     * @throws JSONException
     */
    public static List<LabelTypeEntity> getPropListEntityForReader(Context context) throws JSONException {

        //返回逻辑:  先读取清单; 再读取模板
        String jsonString = AssetsReader.getTextFromFile(context, "kmlabeltype.json", "UTF-8", "");
        // The second asset is read only when the first yields an empty string.
        if (jsonString.equals(""))
            jsonString = AssetsReader.getTextFromFile(context, "labeltype.txt", "UTF-8", "");

        JSONArray jsonArray = new JSONArray(jsonString);
        List<LabelTypeEntity> models = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {

            LabelTypeEntity cell = new LabelTypeEntity();
            cell.condition = new ArrayList<>();
            cell.models = new ArrayList<>();
            //每一行的结果
            JSONObject obj = (JSONObject) jsonArray.get(i);
            Iterator<String> stringIterator = obj.keys();
            while (stringIterator.hasNext()) {
                final String key = stringIterator.next();
                if (!key.equals(default_Key))
                    cell.condition.add(new PropCell(key, obj.getString(key)));
            }

            //最后的模板类型(有可能是多个)
            JSONArray models_array = (JSONArray) obj.get(default_Key);
            // Each template needs LabelName, ModelID and a LabelContent array of strings; an
            // object lacking the template key or any of these fields raises a JSONException that
            // ends the whole read.
            for (int j = 0; j < models_array.length(); j++) {

                JSONObject mdl = (JSONObject) models_array.get(j);

                ModelEntity model = new ModelEntity();
                model.LabelName = mdl.getString("LabelName");
                model.ModelID = mdl.getString("ModelID");
                model.LabelContent = new ArrayList<>();

                JSONArray content_array = (JSONArray) mdl.get("LabelContent");
                for (int k = 0; k < content_array.length(); k++) {
                    final String conten = content_array.getString(k);
                    model.LabelContent.add(conten);
                }
                cell.models.add(model);
            }
            //添加一行
            models.add(cell);
        }
        return models;
    }

    /**
     * Takes the first condition whose name matches the pair's key, ignoring case, and returns true
     * when both values are null or they are equal. So ("size", "A4") matches a condition Size=A4,
     * and ("Color", null) matches when no Color condition exists.
     */
    public boolean isSameAs(Map.Entry<String, String> pair) {

        String key = pair.getKey();
        String value = pair.getValue();
        String value2 = null;
        for (int i = 0; i < condition.size(); i++) {

            if (condition.get(i).getName().equalsIgnoreCase(key)) {
                value2 = condition.get(i).getValue();
                break;
            }
        }
        //相等,key对应的Value都没有
        if (value == null && value2 == null)
            return true;
        else
            //不相等,key对应的Value都有; 且值一样
            return value != null && value.equals(value2);
    }

    /**
     * Unlike isSameAs, the name and the value must both match exactly, case included, on some one
     * condition.
     */
    public Boolean checkCondition(String name, String value) {
        for (PropCell cell : condition) {
            if (cell.getName().equals(name) && cell.getValue().equals(value))
                return true;
        }
        return false;
    }
}
