/*
 * Builds the list of label types from a JSON array read from kmlabeltype.json under the given
 * asset path. Each object in the array becomes one LabelType. Its keys, except the one holding the
 * label list, become property entries, and PrintType or CodeType also sets the type string. Each
 * label in that list becomes a FieldMapping whose rules map printer types to paths, each with a
 * print count.
 */
package app.table;

import android.content.Context;

import app.element.FieldMapping;

import com.brabevia.kmlib.kmprintsdk.utils.AssetsReader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabelType {
    public String type;
    public List<Entry> properties;
    public ArrayList<FieldMapping> labels;



    /**
     * Every object must hold the label-list key with an array, and every label must hold a
     * LabelContent array; otherwise get throws a JSONException that reaches the caller, as does a
     * file that is not a JSON array.
     */
    public static List<LabelType> loadLabelTypes(Context context,String path) throws JSONException {
        List<LabelType> typelist=new ArrayList<>();

        String filename=path+"/kmlabeltype.json";
        String json= AssetsReader.getTextFromFile(context,filename,"UTF-8","");
        JSONArray array=new JSONArray(json);

        for(int i=0;i<array.length();i++){
            LabelType type=new LabelType();
            type.type="";
            type.properties=new ArrayList<>();
            type.labels=new ArrayList<>();

            JSONObject obj = (JSONObject) array.get(i);

            Iterator<String> it = obj.keys();
            while (it.hasNext()) { //遍历JSONObject
                String key = it.next();
                // this key holds the label list, not a property
                if(key.equals("fa2105bc-073b-4545-b436-d3d578a2e73f"))
                    continue;
                Entry prop=new Entry(key,obj.getString(key));
                type.properties.add(prop);
                // When both keys are present, the one iterated last sets type, in the order that
                // JSONObject.keys gives.
                if(key.equalsIgnoreCase("PrintType")||key.equalsIgnoreCase("CodeType")){
                    type.type=obj.getString(key);
                }
            }
            JSONArray labels=(JSONArray) obj.get("fa2105bc-073b-4545-b436-d3d578a2e73f");
            for(int k=0;k<labels.length();k++){
                JSONObject label=(JSONObject) labels.get(k);
                FieldMapping mapping=new FieldMapping();
                label.optString("LabelID");
                mapping.name=label.optString("LabelName");
                mapping.rules=new ArrayList<>();
                JSONArray contents=(JSONArray) label.get("LabelContent");
                for(int l=0;l<contents.length();l++){
                    String content=contents.getString(l);
                    FieldMapping.Rule rule;
                    // An element whose text contains a brace is read as an object. printtimes
                    // defaults to 1, a printer array gives one type-to-path mapping per printer,
                    // and without that array the single path is mapped to "Any".
                    if(content.contains("{")){
                        JSONObject content1=contents.getJSONObject(l);
                        int times=1;
                        if(content1.has("printtimes")){
                            times=content1.getInt("printtimes");
                        }
                        rule=new FieldMapping.Rule(times);
                        if(content1.has("printer")){
                            JSONArray printers=(JSONArray) content1.get("printer");
                            for(int p=0;p<printers.length();p++){
                                JSONObject printer=printers.getJSONObject(p);
                                rule.addMapping(printer.getString("type"),printer.getString("path"));
                            }

                        }
                        else {
                            rule.addMapping("Any",content1.getString("path"));
                        }

                    }
                    else{
                        // A plain string is a path, printed once for any printer type.
                        rule=new FieldMapping.Rule(1);
                        rule.addMapping("Any",content);

                    }
                    mapping.rules.add(rule);
                }
                type.labels.add(mapping);
            }
            typelist.add(type);
        }


        return typelist;
    }
}
