/*
 * Describes one template: identity and version strings, file path, an optional preview bitmap,
 * text metadata and its list of field definitions.
 */
package com.brabevia.kmeditor.pkgproject.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class ModelInfo {
    public int modelType;
    public String id;
    public String modelName;
    public String code;
    public String version;
    public String filePath;
    // 缩略图预览
    public Bitmap preview;
    public String remark;
    public String author;
    public String description;
    // 字段集合
    public List<ModelItemInfo> fields;
    /**
     * fields starts as an empty list, so callers can add to it without a null check.
     */
    public ModelInfo() {
        fields = new ArrayList<>();
    }
}
