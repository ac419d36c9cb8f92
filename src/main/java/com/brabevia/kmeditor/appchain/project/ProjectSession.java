/*
 * Holds the current project selection in static fields: restore reads the four ids from
 * preferences and marks the session initialized, and persist writes them back under the same keys
 * and commits. The stored group id is also the one ProjectGroup.setCurrentId restores.
 */
package com.brabevia.kmeditor.appchain.project;

import android.graphics.Bitmap;

import app.util.MessageLog;
import app.util.PrefsHelper;
import com.brabevia.kmeditor.AppConfig;

public class ProjectSession {
    public static String projectAct;
    public static String groupId;
    public static String projectId;
    public static String projectItemId;

    public static Bitmap thumbnail; // 当前工程缩略图
    public static Question projectInfo; // 当前工程信息
    public static boolean initialized = false;

    /**
     * Example: act a, group g1, project p2 and item i3 give a/g1-p2-i3; a field still null appears
     * as the text null.
     */
    public static String getProjectPath() {
        return projectAct + "/" + getProjectKey();
    }

    public static String getProjectKey() {
        return groupId + "-" + projectId + "-" + projectItemId;
    }

    public static String getEmbedDir() {
        return AppConfig.getAppChainDir("common") + "/embed";
    }

    public static void restore() {
        initialized = true;
        PrefsHelper pref = PrefsHelper.getInstance();
        // Each read passes an empty string as its default for a missing key.
        projectAct = pref.getString("PROJECTACT", "");
        groupId = pref.getString("PROJECTGROUPID", "");
        projectId = pref.getString("PROJECTID", "");
        projectItemId = pref.getString("PROJECTITEMID", "");
    }

    public static void persist() {
        PrefsHelper pref = PrefsHelper.getInstance();
        pref.putString2("PROJECTGROUPID", groupId);
        pref.putString2("PROJECTID", projectId);
        pref.putString2("PROJECTITEMID", projectItemId);
        pref.putString2("PROJECTACT", projectAct);
        pref.commit();

        MessageLog.logPlain("SAVE-->" + getProjectPath());
    }
}
