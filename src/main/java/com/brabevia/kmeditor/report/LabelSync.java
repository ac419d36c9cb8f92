/*
 * Reconciles the logged-in user's label model files with the cloud. prepare fetches the models
 * changed since lastTime and deletes those the cloud flags as deleted. It downloads new or
 * cloud-newer files into the user's directory and uploads local-newer ones. It then moves lastTime
 * one second past the newest cloud time and saves it. upload separately pushes up to 100 models
 * that the local database lists as unsynced. Downloads run on the calling sync thread. Uploads
 * finish in HttpClient callbacks, which set the model's sync flag to 9 on success or when the
 * cloud already has the file.
 */
package com.brabevia.kmeditor.report;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.db.LabelManager;
import com.brabevia.kmeditor.db.ModelDatabase;

import app.AppPaths;
import app.crypto.PrinterManager;
import app.net.http.FileDownloader;
import app.net.http.NetworkCallback;
import app.net.http.HttpClient;
import app.net.http.RequestParams;
import app.net.http.ApiClient;
import app.util.KMApplication;
import app.util.StringUtils;
import app.util.DeviceUtils;
import app.util.JsonWrapper;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LabelSync extends SyncTask {

    /**
     * Number of entries in the last reply with status 1; it keeps its old value when the request
     * fails.
     */
    public int total;

    public LabelSync(KMApplication application) {
        super(application);
        taskName = "labels";
        SyncTask.SyncType type = SyncTask.SyncType.SYNCOTHER;
    }

    @Override
    public void prepare() {
        KMApplication application = KMApplication.getInstance();
        LOG.info("####-PREPARE_" + taskName + "_" + application.isLoggedIn());
        // Logged-out runs still mark the task checked, so the job waits a full period instead of
        // retrying every round.
        if (!application.isLoggedIn()) {
            markChecked();
            return;
        }
        String work_code = application.getUid();
        String user_id = application.getUserId_2();

        LOG.info("检查用户[" + work_code + "]在云端的文件");
        //从云端获取当前用户的文件列表
        RequestParams params = new RequestParams();
        params.put("userId", user_id);
        params.put("spotId", DeviceUtils.getDeviceId());
        // lastTime passes through seconds and back before it is sent. lastSeconds keeps the same
        // value as a number and tracks the newest cloud time seen.
        String last=lastTime;
        String lastSecondsText=StringUtils.chineseDateToUnixSeconds(last);
        long lastSeconds=StringUtils.parseLongSafe(lastSecondsText);
        // After this reassignment, lastTime holds the RFC-formatted text, and markChecked below
        // persists it in that form.
        lastTime = StringUtils.formatRFCFromTimeStampSeconds(lastSecondsText);

        params.put("date", lastTime);//上次同步的时间
        String res = new ApiClient().post(app, AppConfig.modelListUrl, params);

        LOG.info("应答=" + res);
        // Marking the task checked before reading the reply means a null response or a bad status
        // still delays the next attempt by the job period.
        markChecked();//先刷新时间

        if (res == null) {
            return;
        }

        int ChuiXin = 0;

        try {
            JsonWrapper json = new JsonWrapper(res);
            String status = json.getString("status");
            // Any status other than "1" ends the run here without reaching the final save, so
            // lastTime stays at the value markChecked already stored.
            if (!status.equals("1")) {
                return;
            }
            String content = json.getString("content");
            JSONArray array = new JSONArray(content);
            total = array.length();
            LOG.info("云端总更新数：" + total);

            for (int jj = 0; jj < total; jj++) {
                JSONObject o = array.getJSONObject(jj);
                BeanModel model = new BeanModel(o);


                String fileid = model.getModelId();
                String cloudTime = model.getCloudTime();
                //总更新
                long cloudUpdateTime= StringUtils.parseLongSafe(StringUtils.chineseDateToUnixSeconds(cloudTime));
                // Keeps the watermark one past the newest cloud time. For example, lastSeconds at 90
                // with cloud times 100 and 250 ends at 251.
                if(cloudUpdateTime>=lastSeconds){
                    lastSeconds=cloudUpdateTime+1;
                }
                // A model flagged as deleted in the cloud is removed locally and needs no further
                // comparison.
                if (model.getFlag() == BeanModel.FILE_CLOUD_DELETED) {

                    //远端已删除，本地也删除
                    LOG.info("云端已删除：" + fileid);
                    LabelManager.deleteLabelWithPath(fileid, work_code);
                    continue;
                }

                //本地如果存在，需要更新
                BeanModel fileModel = ModelDatabase.findModel(fileid);
            // cloudHasUpdate comes from CheckSync after the local record has been given the cloud
            // md5 and time. The local flag read next then decides whether to upload or download.
            boolean cloudHasUpdate=false;
                if (fileModel != null ) {
                    fileModel.setCloudMd5(model.getCloudMd5());
                    fileModel.setCloudTime(cloudTime);
                    cloudHasUpdate=fileModel.CheckSync();

                    if(cloudHasUpdate){
                        // ChuiXin counts every model that needs a transfer in either direction; it
                        // is used only for the log line.
                        ChuiXin += 1;
                        if (fileModel.getFlag() == BeanModel.FILE_LOCAL_NEWER) {
                            //本地有更新需要上传到云端
                            uploadModel(fileModel);
                        } else {
                            //云端有更新需要下载到本地
                            downloadModel(model);
                        }
                    }
                } else {
                    //本地不存在,需要下载
                    downloadModel(model);
                    // A model with no local record is always downloaded and counted.
                    ChuiXin += 1;
                }

            }
        } catch (JSONException e) {
            // A JSON error abandons the remaining entries. lastSeconds has already advanced for
            // the entries processed before it, and that progress is still saved below.
            e.printStackTrace();
        }

        //再一次更新，，总更新
        lastTime = StringUtils.formatRFCFromTimeStampSeconds(String.valueOf(lastSeconds));
        LOG.info("本次同步数=" + ChuiXin+",最后时间="+lastTime);

        save();
    }

    @Override
    public void process() {

    }

    @Override
    public void notifyResult() {

    }



    /**
     * Downloads the cloud copy of a model to fileid + ".xlsd" inside the user's folder, creating
     * the folder first if it is missing. The database record and the labels-changed broadcast
     * happen only when the download reports success.
     */
    private void downloadModel(BeanModel model) {
        //更新本地的模板
        LOG.info("云端更新:" + model.modelid + "-->执行下载");
        String fileid = model.modelid;

        String work_code = KMApplication.getInstance().getUid();
        String user_id = KMApplication.getInstance().getUserId_2();

        //文件路径
        String filepath = AppConfig.modelDownloadUrl + "?userId=" + user_id + "&fileId=" + fileid;

        String local_name = fileid + ".xlsd";

        //文件夹路径
        String folder = AppPaths.getUserDir(work_code);
        java.io.File folderFile = new java.io.File(folder);
        if (!folderFile.exists()) {
            if (!folderFile.mkdirs()) {
                LOG.info("无法创建目录" + folder);
                return;
            }
        }

        LOG.info("开始下载:" + local_name);
        String local_path = folder + local_name;

        java.io.File local_file = new java.io.File(local_path);
        // Refuses a target whose canonical path falls outside the user folder, for example a file
        // id containing "../".
        if (!isInsideDir(folderFile, local_file)) {
            LOG.info("无效的文件名:" + local_name);
            return;
        }
        URL url = null;
        try {
            url = new URL(filepath);
            if (FileDownloader.downloadToFile(url, local_file)) {
                LOG.info("下载成功!" + local_path);
                //文件下载成功
                //入库
                ModelDatabase.saveModelFile(work_code, local_path, BeanModel.FILE_SYNCED);
                // The broadcast follows the database save, so receivers see the model already
                // recorded as synced.
                PrinterManager.broadcastLabelsChanged(fileid);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }


    }

    /**
     * Compares canonical paths with a trailing separator forced onto the base. Without it,
     * "/data/u1" would match "/data/u12/x". Any IOException while resolving a path counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Uploads a local model file with its id, label name, user id and device id. When the file is
     * missing, it returns without changing the sync flag, so the model stays listed as unsynced.
     */
    private void uploadModel(BeanModel model) {
        //本地有新的，上传到服务器
        LOG.info("本地更新：" + model.modelid + "-->需要上传");
        String user_id = KMApplication.getInstance().getUserId_2();
        String file_path = model.localPath;

        String model_id = model.modelid;

        String basename = model.labelName;

        File file = new File(file_path);
        if (!file.exists()) {
            LOG.info("待上传的文件：" + file_path + "(" + basename + ")不存在");
            return;
        }


        // The upload name joins user id, model id and the URL-encoded label name with "|".
        String rawName = user_id + "|" + model_id + "|" + URLEncoder.encode(basename);

        Map<String, Object> others = new HashMap<>();
        others.put("modelid", model_id);
        others.put("labelname", basename);
        others.put("userid", user_id);
        others.put("spotid", DeviceUtils.getDeviceId());

        String url = AppConfig.modelUploadUrl;


        HttpClient.upload(
                KMApplication.getInstance(),
                url,
                file,
                rawName,
                others,
                new NetworkCallback() {
                    @Override
                    public void onData(String result) {

                        String error = "-3";

                        try {
                            JSONObject jb = new JSONObject(result);
                            error = jb.getString("status");
                        } catch (JSONException e) {
                            LOG.info("上传应答：" + result);
                            LOG.info("申请：" + file_path);
                            LOG.info("错误：" + e.getMessage());
                            return;
                        }

                        // Statuses -4, -5, -6 and -1 return without updating the flag, so the
                        // model is picked up again by a later upload run. Status -2 means the
                        // cloud already has the file and is treated like success; every other
                        // status also counts as success.
                        switch (error) {
                            case "-4":
                            case "-5":
                            case "-6":
                            case "-1":
                                LOG.info("上传文件：" + file_path + "--> 失败" + error + "," + result);
                                return;
                            case "-2":
                                LOG.info("云端已有" + file_path);
                                break;
                            default:
                                LOG.info("上传成功" + file_path);
                                break;
                        }

                        // Flag 9 is the value this callback writes for a model the cloud now
                        // holds.
                        ModelDatabase.updateSyncFlag(model_id, 9);
                    }
                }
        );
    }

    @Override
    public void upload() {
        KMApplication application = KMApplication.getInstance();
        LOG.info("####-UpldData" + taskName + "_" + application.isLoggedIn());
        if (!application.isLoggedIn()) {
            return;
        }
        // Caps one upload run at 100 models; any beyond that are left for later runs.
        int once = 100;
        String work_code = KMApplication.getInstance().getUid();
        List<BeanModel> list = ModelDatabase.listUnsyncedModels(work_code, once);
        for (BeanModel model : list) {
            uploadModel(model);
        }
    }
}
