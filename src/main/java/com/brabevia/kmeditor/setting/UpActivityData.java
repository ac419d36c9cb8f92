/*
 * Callback contract with one method that takes an id and four strings, and three methods that take
 * nothing.
 */
package com.brabevia.kmeditor.setting;

/**
 * 列表项回调界面：弹出该项的操作对话框
 */
public interface UpActivityData {
    void getDialog(String projectid, String field1, String field2, String field3, String field4);

    void visibleUi();

    void goneUi();

    void upDataUi();
}
