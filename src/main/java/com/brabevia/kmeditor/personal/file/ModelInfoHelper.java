/*
 * Shows a toast with the model id when a thumbnail is long-pressed.
 */
package com.brabevia.kmeditor.personal.file;

import com.brabevia.kmeditor.bean.BeanModel;

import app.util.ToastUtil;

class ModelInfoHelper {

    public static void showModelInfo(BeanModel od) {
        ToastUtil.showText("显示模板信息" + od.getModelId());
    }
}
