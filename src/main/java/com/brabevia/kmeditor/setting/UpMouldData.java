/*
 * Callback contract with a reload method that takes no arguments and an edit method that takes
 * five strings.
 */
package com.brabevia.kmeditor.setting;

/**
 * 适配器回调界面：重新装入列表
 */
public interface UpMouldData {
    void getMouldlList();

    void editLable(String key1, String value1, String key2, String value2, String id);
}
