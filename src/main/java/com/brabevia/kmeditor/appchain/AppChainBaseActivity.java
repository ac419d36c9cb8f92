/*
 * Moves the user around a chain of pages: group list, group info, project list, project detail,
 * item list and item detail, plus an embedded main page. ProjectSession.projectAct holds the page
 * type last recorded by recordPageIfChain and is persisted. launchChainActivity reopens that page
 * when entered from outside the chain; from inside the chain it defers to navigateUpChain, which
 * goes one level up. Each subclass's onCreate restores the session if needed, then applies any
 * group, project or item id passed in the intent before showing the session key as subtitle.
 */
package com.brabevia.kmeditor.appchain;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brabevia.kmeditor.MainActivity;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.project.ChainProject;
import com.brabevia.kmeditor.appchain.project.ChainManager;
import com.brabevia.kmeditor.appchain.project.ProjectGroup;
import com.brabevia.kmeditor.appchain.project.ProjectSession;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.util.Logger;

public abstract class AppChainBaseActivity extends BaseActivity {

    //启动正确的列表或内容页方法
    public static void launchChainActivity(Activity activity) {
        // Called from a page already inside the chain, "launch" means going up one level rather
        // than reopening the saved page.
        if (activity instanceof AppChainBaseActivity) {
            Logger.logPlain("转应用链上级-->" + ProjectSession.getProjectPath());
            navigateUpChain(activity);
            return;
        }

        // The saved page type is only meaningful once the session is loaded, so restore it before
        // reading projectAct.
        if (!ProjectSession.initialized) {
            ProjectSession.restore();
        }
        Logger.logPlain("外部转应用链->" + ProjectSession.getProjectPath());

        Intent launchIntent = new Intent();
        // Maps the recorded page type to its activity; any other value, including an unset one,
        // opens AppChainMainActivity, so for example "GROUPLIST" lands there through the default
        // branch.
        switch (ProjectSession.projectAct) {
            case "GROUP":
                launchIntent.setClass(activity, AppChainInfoActivity.class);
                break;
            case "GROUPIST":
                launchIntent.setClass(activity, AppChainMainActivity.class);
                break;
            case "ITEM":
                launchIntent.setClass(activity, AppItemDetailActivity.class);
                break;
            case "ITEMLIST":
                launchIntent.setClass(activity, AppItemAlistActivity.class);
                break;
            case "PROJECT":
                launchIntent.setClass(activity, AppInfoDetailActivity.class);
                break;
            case "PROJECTLIST":
                launchIntent.setClass(activity, AppInfoAlistActivity.class);
                break;
            case "DEFAULT":
                launchIntent.setClass(activity, AppEmbedMainActivity.class);
                break;
            default:
                launchIntent.setClass(activity, AppChainMainActivity.class);
                break;
        }

        // The caller is finished so the chain replaces it on the back stack, except MainActivity,
        // which stays underneath.
        activity.startActivity(launchIntent);
        //完全进入应用链模式，添加finish。
        if (!(activity instanceof MainActivity)) activity.finish();

    }

    //记录页面（当页面是AL的目标页面时）
    public static void recordPageIfChain(Activity activity) {
        // Pages outside the chain are ignored so they never overwrite the saved chain position.
        if (!(activity instanceof AppChainBaseActivity)) return;

        recordPageType(activity);
    }

    private static void recordPageType(Activity activity) {


        // Each chain page type maps to one projectAct value; a chain page matching none of these
        // returns early without persisting.
        if (activity instanceof AppChainMainActivity) {
            ProjectSession.projectAct = "GROUPLIST";
        } else if (activity instanceof AppChainInfoActivity) {
            ProjectSession.projectAct = "GROUP";
        } else if (activity instanceof AppInfoAlistActivity) {
            ProjectSession.projectAct = "PROJECTLIST";
        } else if (activity instanceof AppInfoDetailActivity) {
            ProjectSession.projectAct = "PROJECT";
        } else if (activity instanceof AppItemAlistActivity) {
            ProjectSession.projectAct = "ITEMLIST";
        } else if (activity instanceof AppItemDetailActivity) {
            ProjectSession.projectAct = "ITEM";
        } else if (activity instanceof AppEmbedMainActivity) {
            ProjectSession.projectAct = "DEFAULT";
        }else {
            return;
        }


       //存回即用
        ProjectSession.persist();

    }


    /**
     * Opens the parent page and finishes the current one, for example item detail goes to item
     * list and item list goes to project detail. The group list is the top, so it returns without
     * starting or finishing anything.
     */
    public static void navigateUpChain(Activity currentActivity) {
        Intent upIntent = new Intent();

        switch (currentActivity) {
            case AppEmbedMainActivity appEmbedMainActivity -> upIntent.setClass(currentActivity,
                    AppChainMainActivity.class);
            case AppItemDetailActivity appItemDetailActivity -> upIntent.setClass(currentActivity,
                    AppItemAlistActivity.class);
            case AppItemAlistActivity appItemAlistActivity -> upIntent.setClass(currentActivity,
                    AppInfoDetailActivity.class);
            case AppInfoDetailActivity appInfoDetailActivity -> upIntent.setClass(currentActivity,
                    AppInfoAlistActivity.class);
            case AppInfoAlistActivity appInfoAlistActivity -> upIntent.setClass(currentActivity,
                    AppChainInfoActivity.class);
            case AppChainInfoActivity appChainInfoActivity -> upIntent.setClass(currentActivity,
                    AppChainMainActivity.class);
            case AppChainMainActivity appChainMainActivity -> {
                return;
            }
            default -> {
            }
        }

        currentActivity.startActivity(upIntent);
        currentActivity.finish();
        Logger.logPlain("UP-->" + ProjectSession.getProjectPath());

    }

    protected void updateSubtitle() {
        ViewUtil.setTextAndGet(this, R.id.subtitle, ProjectSession.getProjectKey());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session is restored before the extras below are applied, so the ids from the intent
        // are set on a loaded session and the subtitle reads the result.
        if (!ProjectSession.initialized) {
            ProjectSession.restore();
        }

        Intent intent = getIntent();

        // Each id extra is optional and independent; only the levels present in the intent are
        // switched, the others keep their session values.
        if (intent.hasExtra("PROJECTGROUPID")) {

            //切换目录
            ProjectGroup.setCurrentId(getIntent().getStringExtra("PROJECTGROUPID"));
        }

        if (intent.hasExtra("PROJECTID")) {
            ChainProject.setCurrentProjectId(getIntent().getStringExtra("PROJECTID"));
        }

        if (intent.hasExtra("PROJECTITEMID")) {
            ChainManager.setCurrentId(getIntent().getStringExtra("PROJECTITEMID"));
        }

        updateSubtitle();


    }


}
