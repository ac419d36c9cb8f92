/*
 * Gson bean for an app entry: JSON keys appID, name and description fill the fields, and toString
 * shows the name.
 */
package com.brabevia.kmeditor.appchain.project;

import com.google.gson.annotations.SerializedName;
import com.brabevia.kmeditor.bean.BeanBase;

public class AppInfo extends BeanBase {

    @SerializedName("appID")
    public String appId;

    @SerializedName("name")
    public String appName;

    @SerializedName("description")
    public String appDescription;

    /**
     * Gson uses this constructor, so absent keys keep these defaults.
     */
    public AppInfo() {
        appId = "999999";
        appName = "未定义";
    }

    @Override
    public String toString() {
        return appName;
    }
}
