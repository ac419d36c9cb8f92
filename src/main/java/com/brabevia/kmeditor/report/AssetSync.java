/*
 * Asks the server which asset categories changed and reacts to each category whose reported update
 * time is newer than the time stored in preferences. For most categories it sends the asset
 * broadcast naming that category; for the logo category it clears two cached strings instead. It
 * then stores the new time. prepare is the only hook that does work: it requests storage
 * permission, starts the asynchronous server check and marks the task checked straight away,
 * without waiting for the reply. The stored per-category times stop the same update from being
 * announced twice.
 */
package com.brabevia.kmeditor.report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brabevia.kmeditor.AppConfig;

import app.util.KMApplication;
import app.net.http.NetworkCallback;
import app.net.http.HttpClient;
import app.net.http.RequestParams;
import app.util.Logger;
import app.util.DeviceUtils;
import app.util.JsonWrapper;
import app.util.PrefsHelper;
import app.permission.PermissionCallback;
import app.permission.StoragePermission;
import app.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AssetSync extends SyncTask {

    public AssetSync(KMApplication application) {
        super(application);
        // SyncJob's constructor overwrites taskName with its own name argument, and load and save
        // use that name, so this value does not decide which database row is used.
        taskName = "assetcheck";
        SyncTask.SyncType type = SyncTask.SyncType.SYNCOTHER;
    }


    @Override
    public void prepare() {
        KMApplication application = KMApplication.getInstance();
        LOG.info("####-PREPARE_" + taskName + "_" + application.isLoggedIn());
        // markChecked runs as soon as the request is started, so the job's next due time counts
        // from now even if the permission prompt or the server reply comes later.
        checkAssets(KMApplication.getCurrentActivity(), true);
        markChecked();
    }

    @Override
    public void process() {

    }


    @Override
    public void notifyResult() {

    }

    @Override
    public void upload() {
    }



    /**
     * The check only starts from a permission callback: onResult calls requestAssetCheck, and
     * onDenied only shows a toast.
     */
    public void checkAssets(Activity activity, boolean updateNow) {
        StoragePermission.request(activity, new PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                requestAssetCheck(activity, updateNow);
            }

            @Override
            public void onDenied() {
                ToastUtil.show("在设置-应用-e维护-权限中开启存储权限，以正常使用文件目录等功能");
            }
        });
    }
    /**
     * Posts the user id and device id to /asset/checkall and handles the reply in the callbacks
     * below, so no result reaches the calling sync thread.
     */
    private void requestAssetCheck(final Context context, final boolean updateNow) {
        RequestParams params = new RequestParams();
        params.put("userid", KMApplication.getInstance().getUserId_2());
        params.put("spotid", DeviceUtils.getDeviceId());
        HttpClient.requestWithCallback(context, AppConfig.serverUrl + "/asset/checkall", params, new NetworkCallback() {
            @Override
            public void onResponse(String error, HttpClient.ResultCode errorNo) {
                // The failure path only logs, so no stored time changes and the next due run asks
                // again.
                Logger.logPlain("资源检查失败：" + error);
            }

            @Override
            public void onData(String result) {
                try {
                    JsonWrapper json = new JsonWrapper(result);
                    JSONArray array = json.getArray("data");
                    // A missing or empty data array means every category is already current.
                    if (array == null || array.length() == 0) {
                        //已是最新,
                        return;
                    }
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        String assetName = o.optString("assetName");
                        long time = o.optLong("lastupdateTime");
                        // Names that match no case are ignored. A repeated name is harmless,
                        // because the first entry stores its time and an entry with an equal or
                        // older time then returns early. A missing lastupdateTime reads as 0 and
                        // is also skipped, since the stored time never starts below 0.
                        switch (assetName) {
                            case "广告":
                                updateBanner(time);
                                break;
                            case "文件":
                                updateFiles(time);
                                break;
                            case "字库":
                                updateFonts(time);
                                break;
                            case "边框":
                                updateFrames(time);
                                break;
                            case "徽标":
                                updateLogos(time);
                                break;
                            case "模板":
                                updateModels(time);
                                break;
                        }
                    }
                } catch (JSONException e) {
                    // A malformed entry ends the loop, but categories already handled keep their
                    // new stored times.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Example: stored 100 and reported 150 sends the broadcast and stores 150; a later report of
     * 150 returns early because 150 >= 150.
     */
    private void updateBanner(long time) {
        PrefsHelper config = PrefsHelper.getInstance();
        long old = config.getLong("banner_update", 0L);
        if (old >= time)
            return;
        Logger.logPlain("广告已更新：" + old + "<->" + time);
        Intent intent = new Intent("com.brabevia.kmeditor.asset");
        intent.putExtra("assetType", "广告");
        // The broadcast goes out before the new time is committed. If the commit never happens,
        // the next check broadcasts the same update again rather than losing it.
        KMApplication.getInstance().sendBroadcast(intent);

        PrefsHelper config2 = PrefsHelper.getInstance();
        config2.putLong("banner_update", time);
        config2.commit();
    }

    private void updateFiles(long time) {
        PrefsHelper config = PrefsHelper.getInstance();
        // The file category follows the same compare, broadcast, store sequence under its own
        // preference key, so each category is tracked on its own.
        long old = config.getLong("file_update", 0L);
        if (old >= time)
            return;
        //启动广播，刷新文件
        Logger.logPlain("云端文件已更新");
        Intent intent = new Intent("com.brabevia.kmeditor.asset");
        intent.putExtra("assetType", "文件");
        KMApplication.getInstance().sendBroadcast(intent);

        PrefsHelper config2 = PrefsHelper.getInstance();
        config2.putLong("file_update", time);
        config2.commit();
    }

    private void updateFonts(long time) {
        PrefsHelper config = PrefsHelper.getInstance();
        long old = config.getLong("font_update", 0L);
        if (old >= time)
            return;
        Logger.logPlain("字库已更新");
        //启动广播，
        Intent intent = new Intent("com.brabevia.kmeditor.asset");
        intent.putExtra("assetType", "字库");
        KMApplication.getInstance().sendBroadcast(intent);
        PrefsHelper config2 = PrefsHelper.getInstance();
        config2.putLong("font_update", time);
        config2.commit();
    }

    /**
     * The frame category uses the same rule with frame_update as its key.
     */
    private void updateFrames(long time) {
        PrefsHelper config = PrefsHelper.getInstance();
        long old = config.getLong("frame_update", 0L);
        if (old >= time)
            return;
        Logger.logPlain("边框已更新");
        Intent intent = new Intent("com.brabevia.kmeditor.asset");
        intent.putExtra("assetType", "边框");
        KMApplication.getInstance().sendBroadcast(intent);
        PrefsHelper config2 = PrefsHelper.getInstance();
        config2.putLong("frame_update", time);
        config2.commit();
    }

    /**
     * Unlike the other categories, the logo category sends no broadcast. It blanks logo_top and
     * logo_tree and stores the new time in the same commit.
     */
    private void updateLogos(long time) {
        PrefsHelper config = PrefsHelper.getInstance();
        long old = config.getLong("logo_update", 0L);
        if (old >= time)
            return;
        Logger.logPlain("徽标已更新");

        PrefsHelper config2 = PrefsHelper.getInstance();
        config2.putString("logo_top", "");
        config2.putString("logo_tree", "");
        config2.putLong("logo_update", time);
        config2.commit();
    }

    /**
     * The template category broadcasts under its own name, then stores the new time in
     * model_update.
     */
    private void updateModels(long time) {
        PrefsHelper config = PrefsHelper.getInstance();
        long old = config.getLong("model_update", 0L);
        if (old >= time)
            return;
        Logger.logPlain("云端模板已更新");
        Intent intent = new Intent("com.brabevia.kmeditor.asset");
        intent.putExtra("assetType", "模板");
        KMApplication.getInstance().sendBroadcast(intent);
        PrefsHelper config2 = PrefsHelper.getInstance();
        config2.putLong("model_update", time);
        config2.commit();
    }

}
