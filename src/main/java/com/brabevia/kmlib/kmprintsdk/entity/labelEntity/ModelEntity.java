/*
 * Plain holder for a model ID, label name and content strings.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import java.util.ArrayList;

public class ModelEntity {
    public String ModelID;
    public String LabelName;
    public ArrayList<String> LabelContent;
}
