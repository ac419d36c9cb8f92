/*
 * Shows the user's label template files as one list that merges rows of the local ModelInfo table
 * with the server's file list, and lets the user sync, favourite, share, import and delete them.
 * Each refresh goes through getUserFileList: getLocalFile rebuilds fileNameList and the
 * modelId-to-position map midx from the database, then, when a user id is present, the server list
 * is merged in by setting integer flags on entries. The merge sends MSG_REFRESHALL, whose handler
 * starts SyncUpDown, which requests an upload or download for each flagged entry. The upload,
 * download, list and delete callbacks post their work to the main looper before changing
 * fileNameList, the counters or the views, and m_handler is the shared route for refreshes.
 * Deletions remove database rows first, then count server replies to decide when to reload the
 * whole list.
 */
package com.brabevia.kmeditor.personal;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.adapter.ListView_LocalFile_Adapter;
import com.brabevia.kmeditor.bean.Cjson;
import com.brabevia.kmeditor.bean.ModelFileInfo;
import com.brabevia.kmeditor.core.KMEditorGlobal;
import com.brabevia.kmeditor.database.KMModelLabelDBExt;
import com.brabevia.kmeditor.database.KMModelLabelDBHelper;
import com.brabevia.kmeditor.kmimport.DialogFileImport;
import com.brabevia.kmeditor.share.ShareUtil;
import com.brabevia.kmeditor.setting.CustomDialog;
import com.brabevia.kmeditor.tool.AsyncHttpCallback;
import com.brabevia.kmeditor.tool.AsyncHttpUtil;
import com.brabevia.kmeditor.ui.KMBaseActivity;
import com.brabevia.kmlib.dialog.DialogPrompt;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmcommon.common.KMFile;
import com.brabevia.kmlib.kmcommon.common.KMMD5;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmcommon.database.KMSQLite;
import com.brabevia.kmlib.kmcommon.utils.Base64Utils;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.brabevia.kmlib.kmprintsdk.entity.LabelXml;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ModelLabel;
import com.brabevia.okhttp.DownloadUtil;
import com.brabevia.okhttp.OkHttpUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the toolbar clicks itself (registered in onCreate) and owns fileNameList, which the
 * adapter, the swipe menu and the network callbacks read and change by position.
 */
public class KMLocalFileActivity extends KMBaseActivity implements View.OnClickListener {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_file;
    }

    public ImageView iv_all;
    public TextView tv_all;
    private ImageView iv_show_no_file;
    /**
     * The counter views show the numTotal, numLocal, numCloud and numSync fields, but
     * getUserFileList writes tv_sync from its own local count, so the view and numSync can differ
     * until setSelectedNum recounts.
     */
    private TextView tv_total;
    private TextView tv_local;
    private TextView tv_cloud;
    private TextView tv_sync;
    private TextView tv_select;
    private TextView tvMsg;
    public Button btn_sync;

    /**
     * Backs the adapter. Entries come from getLocalFile (database rows, flag 0) and from the cloud
     * merge (cloud-only entries, flag 1). midx and the swipe menu both index into it, so removing
     * or reordering entries changes what those positions refer to.
     */
    public List<ModelFileInfo> fileNameList;
    public SwipeMenuCreator creator;

    /**
     * Read once in onCreate; an empty value means not logged in, which makes getUserFileList skip
     * the server and the favourite actions refuse.
     */
    private String m_userid;
    private String curType = "";

    private String noUserPath = KMConfig.getCommonLabelPath();
    /**
     * Folder that rejustLabelList scans, that downloads are written into and that ClearLocalLabels
     * empties.
     */
    private String curUserPath = KMConfig.getLabelPath();

    /**
     * Select-all state; it is flipped before use, so the first tap on ll_all selects every entry.
     */
    private boolean bAll = false;

    /**
     * Message codes for m_handler: MSG_REFRESHALL redraws and also starts a sync pass,
     * MSG_REFRESHONE only redraws and recounts, MSG_REFRESHWHOLE reloads from database and server.
     */
    private static final int MSG_REFRESHALL = 0;
    private static final int MSG_SHOWMSG = 1;
    private static final int MSG_REFRESHONE = 2;
    private static final int MSG_REFRESHWHOLE = 99;

    public ListView_LocalFile_Adapter adapterLocalFile;
    public SwipeMenuListView lv_myfiles_swipe;

    private static final String TABLE_NAME = "ModelInfo";
    List<ModelFileInfo> m_deletedModels = new ArrayList<>();//待删除列表
    /**
     * Both are reset by doDeleteLabel before a batch; the reply handlers in deleteServerFileList
     * compare them to decide when the whole list is reloaded.
     */
    int m_shouldDeleteCloud = 0;//待删除云端文件总数
    int m_DeletedCloud = 0;//删除云端成功文件数
    private int numTotal;//总文件数
    private int numCloud;//云端文件数
    private int numLocal;//本地文件数
    private int numSync;//不同步数

    /**
     * Rebuilt by getLocalFile; its positions are only valid for the list as built there, so the
     * cloud merge relies on running right after it. When two rows share a modelId, the later row's
     * position wins.
     */
    Map<String, Integer> midx = new HashMap<>();//modelid:索引Map

    /**
     * Shared database handle; each method here that queries or deletes through mdb directly
     * returns early when it is null.
     */
    private SQLiteDatabase mdb;

    /**
     * Wires views and click targets, then, once until the FILES_REJUST preference is cleared,
     * rebuilds the database from the label folder before the adapter is created. The list itself
     * is filled later by onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_userid = AppKMEditor.getInstance().getUserId_2();
        iv_all = findViewById(R.id.iv_all);
        tv_all = findViewById(R.id.tv_all);
        iv_show_no_file = findViewById(R.id.iv_show_no_file);
        tv_total = findViewById(R.id.tv_total);
        tv_local = findViewById(R.id.tv_local);
        tv_cloud = findViewById(R.id.tv_cloud);
        tv_sync = findViewById(R.id.tv_sync);
        tv_select = findViewById(R.id.tv_select);
        tvMsg = findViewById(R.id.tvMsg);
        btn_sync = findViewById(R.id.btn_sync);

        KMView.setOnclicker(this,R.id.btn_sync,this);
        KMView.setOnclicker(this,R.id.btn_reorder,this);
        KMView.setOnclicker(this,R.id.btn_localclear,this);
        KMView.setOnclicker(this,R.id.btn_cloudclear,this);
        KMView.setOnclicker(this,R.id.iv_delete,this);
        KMView.setOnclicker(this,R.id.iv_love,this);
        KMView.setOnclicker(this,R.id.iv_share,this);
        KMView.setOnclicker(this,R.id.iv_import,this);
        KMView.setOnclicker(this,R.id.ll_all,this);

        // Must be assigned before rejustLabelList runs, since that method does nothing when mdb is
        // null.
        mdb = KMSQLite.getInstance().getDB();

        KMini pim = KMini.getInstance();
        // The preference is written only after the rebuild returns, so a first run that stops
        // during the rebuild repeats it next time.
        if (pim.getBool("FILES_REJUST", false) == false) {
            //进来矫正一次
            rejustLabelList();
            pim.putBool("FILES_REJUST", true);
            pim.commit();
        }
        fileNameList = new ArrayList<ModelFileInfo>();
        adapterLocalFile = new ListView_LocalFile_Adapter(this, fileNameList, m_handler);
        lv_myfiles_swipe = (SwipeMenuListView) findViewById(R.id.lv_myfiles_swipe);
        // Guarded so a layout without the swipe list still starts; creatSwipeMenu must run before
        // setMenuCreator because it is what assigns creator.
        if (lv_myfiles_swipe != null) {
            lv_myfiles_swipe.setAdapter(adapterLocalFile);
            creatSwipeMenu();
            lv_myfiles_swipe.setMenuCreator(creator);
            onSwipeMenuClicker(lv_myfiles_swipe);
        }
        setBackHome();
    }

    /**
     * When KMEditorGlobal.g_curpath names a label file, its parsed metadata, MD5 and modification
     * time are saved to the database before the list is reloaded, so the edited label shows
     * current values.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(KMEditorGlobal.g_curpath)) {
            Clog.v("!!目录" + KMEditorGlobal.g_curpath);
            // A null result means the file could not be parsed; then nothing is saved and
            // g_curpath is kept.
            ModelLabel modelLabel = LabelXml.loadLabelFromFile(KMEditorGlobal.g_curpath);
            if (modelLabel != null) {
                String labelname = modelLabel.LabelName;
                String modelSize = modelLabel.getLabelSize();
                int width = modelLabel.printerInfo.PrintDirect;
                int high = modelLabel.PrintDensity;
                File f = new File(KMEditorGlobal.g_curpath);
                String newMd5 = KMMD5.getFileMD5(f);
                long newTime = f.lastModified();
                KMModelLabelDBHelper.DBSaveModelInfo(modelLabel.ModelId, labelname, modelSize, width, high, KMEditorGlobal.g_curpath, newMd5, modelLabel.Description, newTime);
                // Cleared only after a successful parse, so an unreadable path is tried again on
                // every resume.
                KMEditorGlobal.g_curpath = "";
            }
        }
        // Runs on every resume, so the list and counters are rebuilt and, once the server list
        // arrives, a sync pass follows each return to this screen.
        getUserFileList();//获取文件列表
    }

    /**
     * 在主线程中完成文件一致性检查
     */
    private void chkAllFiles() {
        // The sync pass runs on the UI thread, where fileNameList is changed; each upload or
        // download request it starts per flagged entry is asynchronous.
        SyncUpDown();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_sync:///同步
                SyncUpDown();
                break;
            case R.id.btn_reorder://重排序
                // The table is rebuilt from the label folder first so the reload below sees the
                // folder's current files.
                rejustLabelList();
                getUserFileList();
                break;
            case R.id.btn_localclear://清空本地
                CustomDialog.Builder m_localBulider = new CustomDialog.Builder(this);
                m_localBulider.setMessage("未上传文件将不可恢复，是否继续");
                m_localBulider.setTitle("清空本地");
                m_localBulider.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // ClearLocalLabels runs on a worker thread and reports back through
                        // m_handler messages.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ClearLocalLabels();
                            }
                        }).start();
                        dialog.dismiss();
                    }
                });
                m_localBulider.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                m_localBulider.create().show();
                break;
            case R.id.btn_cloudclear://清空云端
                CustomDialog.Builder m_cloudBulider = new CustomDialog.Builder(this);
                m_cloudBulider.setMessage("清空云端文件后 不可恢复 是否要进行清空所有云端文件的操作");
                m_cloudBulider.setTitle("清空云端");
                m_cloudBulider.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The server reset runs on a worker thread; ClearCloudFiles itself starts
                        // one more thread for the request.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ClearCloudFiles();
                            }
                        }).start();
                        dialog.dismiss();
                    }
                });
                m_cloudBulider.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                m_cloudBulider.create().show();
                break;
            case R.id.ll_all:
                // Every entry gets the same value, so cnt below ends up either 0 or the list size;
                // e.g. five entries give "5" after selecting and "0" after clearing.
                bAll = !bAll;
                if (bAll == false) {
                    for (int i = 0; i < fileNameList.size(); i++)
                        fileNameList.get(i).selected = false;
                    iv_all.setImageResource(R.drawable.n_select0);
                    tv_all.setText("全不选");
                } else {
                    for (int i = 0; i < fileNameList.size(); i++)
                        fileNameList.get(i).selected = true;
                    iv_all.setImageResource(R.drawable.n_select1);
                    tv_all.setText("全选");
                }
                int cnt = 0;
                for (int i = 0; i < fileNameList.size(); i++)
                    if (fileNameList.get(i).selected) cnt++;
                tv_select.setText(cnt + "");
                adapterLocalFile.notifyDataSetChanged();
                break;
            case R.id.iv_delete://删除
                // Starts a fresh batch: DeleteLabel asks once per selected entry and queues only
                // confirmed ones, then doDeleteLabel processes the queue once.
                m_deletedModels.clear();
                for (ModelFileInfo info : fileNameList) {
                    if (info.selected == false) continue;
                    DeleteLabel(info);
                }
                doDeleteLabel();
                break;
            case R.id.iv_love://心仪
                if (TextUtils.isEmpty(m_userid)) {
                    DialogPrompt.Prompt("需要登陆才能心仪");
                    break;
                }
                // idx counts requests sent, not successes; the reload right after runs before the
                // asynchronous uploads answer.
                int idx = 0;
                for (ModelFileInfo info : fileNameList) {
                    if (info.selected == false) continue;
                    UploadLabelAsLove(info);
                    idx++;
                }
                if (idx == 0) {
                    KMToast.show("未选择文件心仪");
                } else {
                    KMToast.show("共心仪" + idx + "个文件");
                    getUserFileList();
                }
                break;
            case R.id.iv_share://分享
                ArrayList<String> filelst = new ArrayList<>();
                for (ModelFileInfo info : fileNameList) {
                    if (info.selected == false) continue;
                    filelst.add(info.getFilePath());
                }
                if (filelst.size() == 0) {
                    KMToast.show("未选择文件分享");
                    return;
                }
                ShareUtil.shareFiles(this, filelst);
                break;
            case R.id.iv_import:
                new DialogFileImport().show(this, 0);
                break;
        }
    }

    /**
     * 检测是否要同步
     */
    private void SyncUpDown() {
        // One pass over fileNameList per action: flags 0 and 2 get an upload request, 1 and 3 a
        // download request, and flag 4 is only counted and logged, not acted on. Requests are
        // asynchronous, so the counts are of requests started; results come back through
        // setUpldSuccess and setDnldSuccess. Example: flags [0, 1, 5, 4] start one upload and one
        // download and log one deletion.
        Clog.v("检查是否要上传");
        int upCnt = 0, downCnt = 0, deleteCnt = 0;//需要上传、下载、删除的文件数
        for (ModelFileInfo info : fileNameList) {
            int flag = info.getFlag();
            if (flag == 0 || flag == 2) {
                upldLabelFile(info.getFilePath(), info.getModelId(), info.getLabelName());
                upCnt++;
            }
        }
        if (upCnt == 0) Clog.v("无文件需上传！！");
        else Clog.v("需上传文件数=" + upCnt);
        Clog.v("检查是否下载文件！");
        for (ModelFileInfo info : fileNameList) {
            int flag = info.getFlag();
            if (flag == 1 || flag == 3) {
                dnldLabelFile(info.getModelId());
                downCnt++;
            }
        }
        if (downCnt == 0) Clog.v("无文件需下载！！");
        else Clog.v("需下载文件数=" + downCnt);
        Clog.v("检查是否要删除文件！");
        for (ModelFileInfo info : fileNameList) {
            int flag = info.getFlag();
            if (flag == 4) deleteCnt++;
        }
        if (deleteCnt == 0) Clog.v("无文件需删除！！");
        else Clog.v("需删除文件数=" + deleteCnt);
    }

    /**
     * 确认后将文件加入待删除列表
     */
    private void DeleteLabel(ModelFileInfo info) {
        // The prompt text follows the flag: 0 names the local copy, 1 the cloud copy, any other
        // flag both. info is queued in m_deletedModels only when DialogPrompt.YesNo returns
        // BUTTON_POSITIVE; any other answer leaves the queue unchanged.
        String message = "";
        int flag = info.getFlag();
        switch (flag) {
            case 0:
                message = "删除本地:";
                break;
            case 1:
                message = "删除云端:";
                break;
            default:
                message = "删除本地及云端:";
                break;
        }
        message += (info.getLabelName());
        int select = DialogPrompt.YesNo(message);
        if (select != DialogInterface.BUTTON_POSITIVE) return;
        m_deletedModels.add(info);
    }

    /**
     * Every queued entry loses its database row through KMModelLabelDBExt.delete; entries that may
     * exist on the server (logged in and flag not 0) are also sent to deleteServerFileList. With
     * no server work the list is reloaded at once, otherwise the reply that completes the batch
     * triggers it. Example: three queued entries with flags 0, 1, 5 while logged in give
     * m_shouldDeleteCloud = 2.
     */
    private void doDeleteLabel() {
        int sz = m_deletedModels.size();
        if (sz <= 0) {
            KMToast.show("未选择文件删除");
            return;
        }
        Clog.v("将删除" + sz + "个文件");
        // Must be reset before any request goes out, because replies increment m_DeletedCloud and
        // compare it with m_shouldDeleteCloud.
        m_shouldDeleteCloud = 0;
        m_DeletedCloud = 0;
        List<ModelFileInfo> cloudIdss = new ArrayList<>();//云端需要删除的modelid
        for (int i = 0; i < sz; i++) {
            ModelFileInfo info = m_deletedModels.get(i);
            Clog.v("删除本地文件:" + info.getModelId());
            KMModelLabelDBExt.delete(info.getModelId());//本地删除
            // An entry with flag 0 was loaded only from the database, so it gets no server
            // request.
            if (!TextUtils.isEmpty(m_userid) && info.getFlag() != 0) {//有登录，且非仅本地文件
                cloudIdss.add(info);
                m_shouldDeleteCloud++;
            }
        }

        if (m_shouldDeleteCloud == 0) {
            getUserFileList();
            return;
        }
        Clog.v("删除云端文件数:" + m_shouldDeleteCloud);
        // Each request passes 0 as the flag rather than the entry's own flag, unlike the
        // swipe-menu delete.
        for (int i = 0; i < m_shouldDeleteCloud; i++) {
            ModelFileInfo info = cloudIdss.get(i);
            String fileid = info.getModelId();
            String labelName = info.getLabelName();
            int flag = info.getFlag();
            deleteServerFileList(fileid, labelName, 0);
        }
    }

    /**
     * 单个上传心仪
     */
    private void UploadLabelAsLove(ModelFileInfo info) {
        // Posts the label file with a new random fileId, its name, its size and a Base64 thumbnail
        // to the favourites endpoint. The reply's fileId string decides the outcome: -1, -2, -4,
        // -5 and -6 are logged as failures (-6 is also used when the reply is not JSON); any other
        // value counts as success.
        if (TextUtils.isEmpty(m_userid)) {
            DialogPrompt.Prompt("需要登陆才能心仪");
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        // Checked before building the request, so an entry without a path sends nothing.
        if (info.getFilePath() == null) {
            Clog.v("PATH is null");
            return;
        }
        File upload = new File(info.getFilePath());
        String fileid = KMString.genUUID();
        String title = info.getLabelName();
        String descrbe = info.getLabelsize();
        String imgbase64 = Base64Utils.bitmapToBase64(info.getLabelimg(), false);

        params.put("img", imgbase64);
        params.put("userId", m_userid);
        params.put("fileId", fileid);
        params.put("fileName", info.getLabelName());
        params.put("size", info.getLabelsize());

        AsyncHttpUtil.requestByPostFile(this, KMConfig.urlfavouriteup, upload, "", params, new AsyncHttpCallback() {
            @Override
            public void back(String res, int error) {
                // By the callback's convention error 0 is the failure case, and res is only
                // logged.
                if (error == 0) {//失败
                    Clog.v(res);
                    return;
                }
                String descb = "";
                try {
                    JSONObject testjson = new JSONObject(res);
                    descb = testjson.getString("fileId");
                } catch (JSONException e) {
                    Clog.v("应答：" + res);
                    Clog.v(e.getMessage());
                    descb = "-6";
                }
                int err = -1;
                switch (descb) {
                    case "-1":
                        err = 0;
                        break;
                    case "-2":
                        err = 1;
                        break;
                    case "-4":
                        err = 2;
                        break;
                    case "-5":
                        err = 3;
                        break;
                    case "-6":
                        err = 4;
                        break;
                }
                if (err == 0 || err == 1 || err == 2 || err == 3 || err == 4) {
                    Clog.v("上传失败：" + descb + "->" + res);
                } else {//成功
                    // Switched to the main looper before touching views; MSG_REFRESHONE then
                    // redraws and recounts.
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            KMToast.show("上传成功");
                            iv_show_no_file.setVisibility(View.GONE);
                            m_handler.sendEmptyMessage(MSG_REFRESHONE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Created together with the activity on the main thread, so messages sent from worker threads
     * (ClearLocalLabels, dnldLabelFile) are handled on the UI thread in the order they were sent.
     */
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESHALL://刷新列表
                    adapterLocalFile.notifyDataSetChanged();
                    // MSG_REFRESHALL always chains into a sync pass, so anything that sends it
                    // also starts uploads and downloads for flagged entries.
                    numTotal = fileNameList.size();
                    tv_total.setText(numTotal + "");
                    chkAllFiles();
                    break;
                case MSG_SHOWMSG://显示文件信息
                    tvMsg.setText(msg.obj.toString());
                    break;
                case MSG_REFRESHONE:
                    adapterLocalFile.notifyDataSetChanged();
                    setSelectedNum();
                    break;
                case MSG_REFRESHWHOLE:
                    getUserFileList();
                    break;
                // 3001 has no named constant here; it only recounts the selection and flag totals.
                case 3001://刷新选中数
                    setSelectedNum();
                    break;
            }
        }
    };

    /**
     * 重建文件列表
     */
    private void rejustLabelList() {
        // Replaces the ModelInfo table with one row per parseable .xlsd file in curUserPath. The
        // table is emptied before the folder is checked, so a missing or empty folder leaves it
        // empty; files that LabelXml cannot parse are logged and skipped.
        if (mdb == null) return;
        mdb.execSQL("delete from ModelInfo");//清空数据库
        File[] files = new File(curUserPath).listFiles();
        if (files == null || files.length <= 0) return;
        int len = files.length;
        for (int i = 0; i < len; i++) {
            File file = files[i];

            String filepath = file.getAbsolutePath();
            String filename = KMFile.getFileName(String.valueOf(file));
            if (filename == null || filename.endsWith(".xlsd") == false) {
                continue;
            }
            String md5 = KMMD5.getFileMD5(file);
            long timestamp = file.lastModified();
            ModelLabel modelLabel = LabelXml.loadLabelFromFile(filepath);
            if (modelLabel == null) {
                Clog.v("文件" + filename + "格式错误");
                continue;
            }
            ModelFileInfo info = new ModelFileInfo();
            String labelName = modelLabel.LabelName;
            // Stored as TWidth x THeight, e.g. 40 and 30 give "40x30"; onResume stores
            // getLabelSize() instead.
            String modelSize = modelLabel.TWidth + "x" + modelLabel.THeight;
            int width = modelLabel.printerInfo.PrintDirect;
            int high = modelLabel.PrintDensity;
            info.setFileName(labelName + ".xlsd");
            info.setFileTime(String.valueOf(file.lastModified()));
            info.setFilePath(filepath);
            info.setLocalMd5(md5);
            info.setFlag(0);
            info.setCloudTime("");
            KMModelLabelDBHelper.DBSaveModelInfo(modelLabel.ModelId, modelLabel.LabelName, modelSize, width, high, filepath, md5, modelLabel.Description, timestamp);
        }
    }

    /**
     * 获取本地+云端的条码列表时使用
     */
    private void getUserFileList() {
        // Works in two phases: getLocalFile rebuilds the list synchronously from the database,
        // then, when logged in, the server list is requested and merged on the main thread.
        // Without a login, or when the request fails, returns null or yields invalid JSON,
        // MSG_REFRESHALL is never sent, so no sync pass runs.
        getLocalFile(); // 加载本地数据库列表
        adapterLocalFile.notifyDataSetChanged();
        if (TextUtils.isEmpty(m_userid)) { // 还没登录的话只显示本地的条码列表
            return;
        }
        Clog.v("检查用户" + m_userid + "在云端的文件");
        Map<String, Object> params = new HashMap<>();
        params.put("userId", m_userid);
        AsyncHttpUtil.requestByPost(this, KMConfig.urlfilelist, params, new AsyncHttpCallback() {
            @Override
            public void back(String res, int error) {
                // Returns before posting, so a failed request leaves the local-only list on
                // screen.
                if (error == 0 || res == null) return;//0代表错误
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Cjson tCjson = new Cjson(res);
                            String status = tCjson.getStr("status");//成功与否
                            String content = tCjson.getStr("content");//内容
                            // A status other than 1 still sends MSG_REFRESHALL, so the local
                            // entries alone go through a sync pass.
                            if (!status.equals("1")) {//失败
                                m_handler.sendEmptyMessage(MSG_REFRESHALL);
                                return;
                            }
                            JSONArray array = new JSONArray(content);
                            // The raw entry count, including entries whose flag is 0.
                            numCloud = array.length();
                            int numCloudNotSync = 0;
                            for (int i = 0; i < numCloud; i++) {
                                JSONObject cloudinfoobj = array.getJSONObject(i);
                                ModelFileInfo info = new ModelFileInfo(cloudinfoobj);
                                String modelid = info.getModelId();
                                // A cloud entry with flag 0 only matters when its modelId is
                                // listed locally; that local entry is marked 4, and this branch
                                // never adds to numCloudNotSync.
                                if (info.getFlag() == 0) {//云端已删除,但本地存在
                                    Integer ii = midx.get(modelid);//云端中已删除文件
                                    if (ii == null) continue;
                                    fileNameList.get(ii).setFlag(4);//需要删除
                                } else {
                                    // For a listed modelId the cloud MD5 and time are copied onto
                                    // the local entry and CheckSync decides; a true result skips
                                    // counting.
                                    Integer ii = midx.get(modelid);
                                    if (ii != null) {//本地有文件
                                        ModelFileInfo ii_localinfo = fileNameList.get(ii);

                                        ii_localinfo.setCloudMd5(info.getCloudMd5());
                                        ii_localinfo.setCloudTime(info.getCloudTime());
                                        if (ii_localinfo.CheckSync()) continue;
                                    } else {//本地无,仅云端有这个文件
                                        Clog.v("只在云端:" + modelid);
                                        info.setCloudTime(info.getCloudTime());
                                        info.setFlag(1);
                                        // Appended after the entries midx points at, so the
                                        // earlier positions stay valid during the loop.
                                        fileNameList.add(info);
                                    }
                                    numCloudNotSync++;
                                }
                            }
                            // Adds the entries still flagged 0 after the merge. Example: no local
                            // rows and two cloud entries with non-zero flags give two appended
                            // flag-1 entries, none at 0, so tv_sync shows 2.
                            for (ModelFileInfo ii_localinfo : fileNameList) {
                                if (ii_localinfo.getFlag() == 0) numCloudNotSync++;
                            }
                            Clog.v("需要同步：" + numCloudNotSync);
                            tv_cloud.setText(numCloud + "");
                            tv_sync.setText(numCloudNotSync + "");
                            m_handler.sendEmptyMessage(MSG_REFRESHALL);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

    }

    /**
     * 获取本地列表
     */
    private void getLocalFile() {
        // Resets the list, midx and the cloud and sync labels, then adds one flag-0 entry per
        // ModelInfo row in _id order, reading columns by their positions in the projection (0
        // modelId through 5 createdate). Each entry's thumbnail is loaded from its file path on
        // the calling thread.
        if (mdb == null) return;
        fileNameList.clear();
        midx = new HashMap<>();
        tv_cloud.setText("0");
        tv_sync.setText("0");
        Cursor cursor = mdb.query(TABLE_NAME, new String[]{"modelId", "labelname", "localMD5", "localPath", "LabelSize", "createdate"}, "", null,
                null, null, "_id");
        // numLocal doubles as the next list position, so midx maps each modelId to its index; e.g.
        // the third row gets index 2 and numLocal ends at the row count.
        numLocal = 0;
        while (cursor.moveToNext()) {
            String filepath = cursor.getString(3);
            ModelFileInfo info = new ModelFileInfo();
            info.setmodelId(cursor.getString(0));
            info.setLabelName(cursor.getString(1));
            info.setLocalMd5(cursor.getString(2));
            info.setFilePath(cursor.getString(3));
            info.setLabelsize(cursor.getString(4));
            info.setFileTime(KMString.getNormalTime(cursor.getLong(5)));
            info.setCloudTime("");
            info.setFlag(0);
            fileNameList.add(info);

            // filepath is column 3, the same value stored with setFilePath above.
            Bitmap bmp = LabelXml.loadPngFromPath(filepath);
            info.setLabelimg(bmp);

            midx.put(info.getModelId(), numLocal++);
        }
        cursor.close();
        numTotal = numLocal;
        tv_total.setText(String.valueOf(numTotal));
        tv_local.setText(String.valueOf(numLocal));
    }

    /**
     * 上传单个模板
     */
    private void upldLabelFile(final String fileName, final String modelid, final String labelname) {
        // Sends one label file to the upload endpoint, with m_userid, modelid and labelname joined
        // by | as the text part (e.g. "u1|m9|Box"). A missing file is logged and nothing is sent.
        File uploadFile = new File(fileName);
        if (uploadFile.exists() == false) {
            Clog.v("待上传的文件：" + fileName + "(" + labelname + ")不存在");
            return;
        }
        String strContent = m_userid + "|" + modelid + "|" + labelname;
        Map<String, Object> params = new HashMap<>();
        AsyncHttpUtil.requestByPostFile(this, KMConfig.urlfileup, uploadFile, strContent, params, new AsyncHttpCallback() {
            @Override
            public void back(String res, int error) {
                if (error == 0)//失败
                {
                    Clog.v(res);
                    return;
                }
                String descb = "";
                try {
                    JSONObject testjson = new JSONObject(res);
                    descb = testjson.getString("fileId");
                } catch (JSONException e) {
                    Clog.v("上传应答：" + res);
                    Clog.v("申请：" + fileName);
                    Clog.v("错误：" + e.getMessage());
                    descb = "-3";
                }
                // The reply's fileId maps to codes: -2 returns silently, -1, -4, -5 and -6 are
                // logged as failures, and any other fileId is treated as success and marks the
                // entry through setUpldSuccess on the main thread.
                int err = -1;
                switch (descb) {
                    case "-1":
                        err = 3;
                        break;
                    case "-2":
                        err = 0;
                        break;
                    case "-4":
                        err = 4;
                        break;
                    case "-5":
                        err = 2;
                        break;
                    case "-6":
                        err = 1;
                        break;
                }
                if (err == 0) return;
                if (err == 1 || err == 2 || err == 3 || err == 4) {
                    Clog.v("上传文件：" + fileName + "(" + m_userid + ":" + modelid + ")" + labelname + "--> 失败" + descb + "," + res);
                } else {
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            KMToast.show("上传成功" + modelid);
                            setUpldSuccess(modelid);//所选条码变为云端
                        }
                    });
                }
            }

        });
    }


    /**
     * Finds the first entry with this modelId and moves flag 0 or 2 to 5; flag 0 also counts one
     * more cloud file. Other flags are left alone. The decremented numSync is shown at once, but
     * MSG_REFRESHONE makes setSelectedNum recount it from the flags, and that recount is what
     * remains.
     */
    private void setUpldSuccess(String modelid) {//上传成功后更新条目状态
        for (int i = 0; i < fileNameList.size(); i++) {
            ModelFileInfo info = fileNameList.get(i);
            String mid = info.getModelId();
            if (mid.equals(modelid)) {
                int flag = info.getFlag();
                if (flag == 0) {
                    info.setFlag(5);//本地变云端
                    numCloud++;
                    tv_cloud.setText(numCloud + "");
                    numSync--;
                    tv_sync.setText(numSync + "");
                    m_handler.sendEmptyMessage(MSG_REFRESHONE);
                } else if (flag == 2)
                {
                    info.setFlag(5);//无需同步
                    numSync--;
                    tv_sync.setText(numSync + "");
                    m_handler.sendEmptyMessage(MSG_REFRESHONE);
                }
                break;
            }
        }
    }

    /**
     * Same pattern as setUpldSuccess for downloads: flag 1 becomes 5 and counts one more local
     * file, flag 3 becomes 5, other flags are unchanged, and only the first entry with this
     * modelId is touched.
     */
    private void setDnldSuccess(String modelid) {//下载成功后更新条目状态
        for (int i = 0; i < fileNameList.size(); i++) {
            ModelFileInfo info = fileNameList.get(i);
            String mid = info.getModelId();
            if (mid.equals(modelid)) {
                int flag = info.getFlag();
                if (flag == 1)
                {
                    info.setFlag(5);//云端变本地
                    numLocal++;
                    tv_local.setText(numLocal + "");
                    numSync--;
                    tv_sync.setText(numSync + "");
                    m_handler.sendEmptyMessage(MSG_REFRESHONE);
                } else if (flag == 3) {
                    info.setFlag(5);//云端变本地
                    numSync--;
                    tv_sync.setText(numSync + "");
                    m_handler.sendEmptyMessage(MSG_REFRESHONE);
                }
                break;
            }
        }
    }

    /**
     * Posts userId, fileId, fileName and flag to the delete endpoint from a new thread; both
     * outcomes are posted to the main looper, where m_DeletedCloud is incremented, so a failure
     * still counts toward the batch. On status 1 the entry is also removed from fileNameList.
     * Example: with m_shouldDeleteCloud = 3, the first two successes redraw with MSG_REFRESHONE
     * and the third reloads everything.
     */
    public void deleteServerFileList(String fileId, String labelName, int flags) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                // The user id is taken from the application object at call time, not from
                // m_userid.
                params.put("userId", ((KMApplication) getApplication()).getUserId_2());
                params.put("fileId", fileId);
                params.put("fileName", labelName);
                params.put("flag", String.valueOf(flags));
                OkHttpUtil.post(KMConfig.urlfile + "/del", params, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                m_DeletedCloud++;
                                // Failures count toward the batch so that a failed request does
                                // not hold back the final reload.
                                if (m_DeletedCloud >= m_shouldDeleteCloud) {
                                    m_handler.sendEmptyMessage(MSG_REFRESHWHOLE);
                                }
                                KMToast.show("云端删除未成功，错误码=" + e.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String rspBody = response.body().string();
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                m_DeletedCloud++;
                                String status = "";
                                try {
                                    JSONObject jsbean = new JSONObject(rspBody);
                                    // A body that is not JSON or lacks status leaves status empty,
                                    // which is then reported as a failure.
                                    status = jsbean.getString("status");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (status.equals("1")) {//删除成功
                                    KMToast.show("删除成功" + labelName);
                                    deleteFromList(fileId);
                                    if (m_DeletedCloud < m_shouldDeleteCloud) m_handler.sendEmptyMessage(MSG_REFRESHONE);
                                } else KMToast.show("云端删除未成功，错误码=" + status);
                                // Compares against the counts set by the last doDeleteLabel; the
                                // swipe-menu delete calls this method without resetting them, so
                                // from the initial 0 and 0 its first reply already reloads.
                                if (m_DeletedCloud >= m_shouldDeleteCloud) {//全部删除后刷新列表
                                    m_handler.sendEmptyMessage(MSG_REFRESHWHOLE);
                                }
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Removes only the first entry whose modelId equals fileId; later entries shift down by one,
     * so midx positions past it no longer match until getLocalFile rebuilds them.
     */
    private void deleteFromList(String fileId) {///删除fileid在内存中的记录
        for (int i = 0; i < fileNameList.size(); i++) {
            ModelFileInfo info = fileNameList.get(i);
            String fileidd = info.getModelId();
            if (fileidd.equals(fileId)) {
                fileNameList.remove(i);
                break;
            }
        }
    }

    /**
     * Downloads one label by modelId into curUserPath as <fileid>.xlsd, after showing a status
     * line through MSG_SHOWMSG. On success, on the main thread, the file is registered in the
     * database, its row is read back, and the matching entry is updated in place or a new one is
     * appended. A failure only shows a toast and leaves the flag as it was.
     */
    private void dnldLabelFile(final String fileid) {//下载文件
        // fileid and m_userid are concatenated into the query string as they are.
        String downurl = KMConfig.urlfiledown + "?userId=" + m_userid + "&fileId=" + fileid;
        String filename = fileid + ".xlsd";
        Message msg = new Message();
        msg.what = MSG_SHOWMSG;
        msg.obj = "下载" + fileid;
        m_handler.sendMessage(msg);

        new Thread() {
            @Override
            public void run() {
                // The download is started from its own thread; the listener's callbacks post to
                // the main looper before touching the list or views.
                DownloadUtil.get().download(downurl, curUserPath, filename,
                        new DownloadUtil.OnDownloadListener() {
                            @Override
                            public void onDownloadSuccess(File file) {
                                new Handler(getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String curNewPath = file.getAbsolutePath();
                                        Clog.v("下载成功!" + curNewPath);
                                        // The database row is written first so
                                        // getLabelFileInfoByModelId can read it back below.
                                        KMModelLabelDBHelper.saveLabelFileInfo(curNewPath);//保存数据库
                                        Cursor cursor = KMModelLabelDBHelper.getLabelFileInfoByModelId(fileid);
                                        cursor.moveToFirst();
                                        ModelFileInfo info = new ModelFileInfo();
                                        boolean bNew = true;
                                        for (int i = 0; i < fileNameList.size(); i++) {
                                            ModelFileInfo listed = fileNameList.get(i);
                                            String fileidd = listed.getModelId();
                                            if (fileid.equals(fileidd)) {
                                                info = listed;
                                                bNew = false;
                                                break;
                                            }
                                        }
                                        // Runs before the fields are refilled: an existing entry
                                        // is counted here by its old flag, while a new entry is
                                        // not in the list yet and is counted in the bNew branch
                                        // instead.
                                        setDnldSuccess(fileid);//所选条码变为本地
                                        // Columns 0 to 4 are read by position from the helper's
                                        // cursor; any exception here, including one from an empty
                                        // cursor, is swallowed and leaves the entry partly filled.
                                        try {
                                            info.setmodelId(cursor.getString(0));
                                            info.setLabelName(cursor.getString(1));
                                            info.setLocalMd5(cursor.getString(2));
                                            info.setFilePath(cursor.getString(3));
                                            info.setFileTime(KMString.getNormalTime(cursor.getLong(4)));
                                            info.setCloudTime("");
                                            info.setFlag(5);

                                            Bitmap tmpbmp = LabelXml.loadPngFromPath(curNewPath);
                                            info.setLabelimg(tmpbmp);
                                        } catch (Exception e) {
                                        }
                                        cursor.close();
                                        // Only an entry not already listed is appended, so a
                                        // download never adds a second entry for the same modelId.
                                        if (bNew) {
                                            Clog.v("新增本地!" + fileid);
                                            numLocal++;
                                            numSync--;
                                            fileNameList.add(info);
                                            tv_local.setText(String.valueOf(numLocal));
                                            tv_sync.setText(String.valueOf(numSync));
                                        }
                                        adapterLocalFile.notifyDataSetChanged();
                                    }
                                });
                            }

                            @Override
                            public void onDownloadFailed(Exception e) {
                                new Handler(getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        KMToast.show("下载失败 请稍后重试!!!");
                                    }
                                });
                            }

                            @Override
                            public void onDownloading(int progress) {
                            }
                        });
            }
        }.start();
    }


    /**
     * Replaces fileNameList with the server entries only, without local rows and without any flag
     * set here, then after a one-second pause sends MSG_REFRESHALL, which redraws and runs a sync
     * pass over those entries. Network failures are ignored; the list is cleared before the status
     * is checked, so a status other than 1 leaves it empty with no refresh message.
     */
    public void getServerUpSuccess() //重新获取云端文件列表
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId", m_userid);
                OkHttpUtil.post(KMConfig.urlfilelist, params, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String rspBody = response.body().string();
                        try {
                            fileNameList.clear();
                            JSONObject jsbean = new JSONObject(rspBody);
                            String status = jsbean.getString("status");
                            String content = jsbean.getString("content");
                            if (status.equals("1")) {
                                JSONArray array = new JSONArray(content);
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject cloudinfoobj = array.getJSONObject(i);
                                    ModelFileInfo info = new ModelFileInfo(cloudinfoobj);
                                    fileNameList.add(info);
                                }
                                Thread.sleep(1000);
                                m_handler.sendEmptyMessage(MSG_REFRESHALL);
                            }
                        } catch (JSONException | InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }


    /**
     * Asks the server to reset all files of m_userid. Status 1 shows the empty-list image and
     * finishes the activity on the main thread; any other status, including a reply that is not
     * JSON, shows a retry toast; a network failure is only logged.
     */
    public void ClearCloudFiles() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId", m_userid);
                OkHttpUtil.post(KMConfig.urlfile + "/reset", params, new Callback() {

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String rspBody = response.body().string();
                        String status = "";
                        try {
                            JSONObject jsbean = new JSONObject(rspBody);
                            status = jsbean.getString("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (status.equals("1")) {
                            KMToast.show("成功清除所有数据！！！");

                            new Handler(getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    iv_show_no_file.setVisibility(View.VISIBLE);
                                    KMLocalFileActivity.this.finish();
                                }
                            });
                        } else
                            KMToast.show("清除失败，请重试！！！");
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("login error", "onFailure: ", e);

                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the worker thread started from the clear-local dialog. It deletes rows with no
     * modelid and rows owned by m_userid, empties curUserPath, and marks the result OK for the
     * caller.
     */
    private void ClearLocalLabels() {
        if (mdb == null) return;
        int c = mdb.delete(TABLE_NAME, "modelid is null", null);
        Clog.v("删除" + c + "条空记录");
        c = mdb.delete(TABLE_NAME, "userid=?", new String[]{m_userid});
        Clog.v("删除" + c + "条用户" + m_userid + "的记录");
        KMFile.clearDir(curUserPath);

        // The two messages are handled in this order on the main thread: MSG_REFRESHWHOLE reloads
        // from the now-empty table, then MSG_REFRESHALL redraws and runs a sync pass. When logged
        // in, the server reply to that reload appends the cloud entries as flag 1 and starts their
        // downloads.
        m_handler.sendEmptyMessage(MSG_REFRESHWHOLE);
        setResult(RESULT_OK);
        m_handler.sendEmptyMessage(MSG_REFRESHALL);
    }


    /**
     * Deletes only the ModelInfo rows for this modelid; the label file and fileNameList are left
     * unchanged.
     */
    public void RemoveLocalLabel(String fileid) {
        if (mdb == null) return;
        mdb.delete(TABLE_NAME, "modelid=?", new String[]{fileid});
    }

    /**
     * Builds the same three-item menu for every row: sync, favourite and delete, in that order.
     * That order is the index onSwipeMenuClicker switches on, so inserting or moving an item
     * changes which action runs. Each item is 90dp wide, converted to pixels.
     */
    private void creatSwipeMenu() {
        // step 1. create a MenuCreator
        creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                Context ctx = getApplicationContext();
                // create "sync" item
                SwipeMenuItem openItem = new SwipeMenuItem(ctx);
                // set item background
                openItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9,
                        0xCE)));
                // set item width
                openItem.setWidth(UnitConvert.dip2px(90));
                // set item title
                openItem.setTitle("同步");
                // set item title fontsize
                openItem.setTitleColor(Color.WHITE);
                openItem.setTitleSize(18);
                // add to menu
                menu.addMenuItem(openItem);

                SwipeMenuItem friendItem = new SwipeMenuItem(ctx);
                friendItem.setBackground(new ColorDrawable(Color.rgb(0x19, 0xC9,
                        0xCE)));
                friendItem.setWidth(UnitConvert.dip2px(90));
                friendItem.setTitle("心仪");
                friendItem.setTitleSize(18);
                friendItem.setIcon(R.drawable.n_person);
                friendItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(friendItem);

                SwipeMenuItem deleteItem = new SwipeMenuItem(ctx);
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(UnitConvert.dip2px(90));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);

                menu.addMenuItem(deleteItem);
            }
        };
    }

    /**
     * 菜单点击事件
     */
    private void onSwipeMenuClicker(SwipeMenuListView view) {
        // step 2. listener item click event
        view.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            // position indexes fileNameList directly, so it relies on the adapter showing the list
            // in the same order. Index 0 syncs one entry by its flag the way SyncUpDown does, 1
            // favourites it, 2 deletes it. Returning false lets the library close the menu after
            // the click.
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                ModelFileInfo info = fileNameList.get(position);
                switch (index) {
                    case 0://同步
                        int flag = info.getFlag();
                        switch (flag) {
                            case 0:
                                upldLabelFile(info.getFilePath(), info.getModelId(), info.getLabelName());
                                Clog.v("上传文件", info.getModelId());
                                KMToast.show("上传文件");
                                break;
                            case 2:
                                upldLabelFile(info.getFilePath(), info.getModelId(), info.getLabelName());
                                Clog.v("上传文件", info.getModelId());
                                KMToast.show("上传文件");
                                break;
                            case 1:
                            case 3:
                                String modelid = info.getModelId();
                                Clog.v("下载文件", modelid);
                                dnldLabelFile(modelid);
                                KMToast.show("下载文件");
                                break;
                            default:
                                KMToast.show("无需同步");
                                break;
                        }
                        break;
                    // The reload is requested right away, before the favourite upload answers.
                    case 1:
                        UploadLabelAsLove(info);
                        getUserFileList();
                        break;
                    case 2:// delete
                        String fileid = info.getModelId();
                        int flags = info.getFlag();
                        String labelName = info.getLabelName();
                        // When logged in, the server delete is sent directly with the entry's own
                        // flag, skipping the confirmation prompt and the local database delete;
                        // when logged out, the confirm-then-delete path runs for this one entry.
                        AppKMEditor ma = (AppKMEditor) getApplication();
                        if (ma.isLogin()) {
                            deleteServerFileList(fileid, labelName, flags);
                        } else {
                            DeleteLabel(info);
                            doDeleteLabel();
                        }
                        break;
                }
                return false;
            }
        });

        // Long presses are left unhandled; returning false lets the list treat them as ordinary
        // presses.
        view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= fileNameList.size())
                {
                }
                return false;//长按事件
            }
        });
    }

    /**
     * Recomputes the counters from flags: numSync counts entries not at 5 and numLocal counts
     * entries not at 1. Example: flags [0, 1, 5] with one entry selected give total 3, local 2,
     * sync 2, selected 1. numCloud and tv_cloud are not touched here.
     */
    private void setSelectedNum() {
        int selectednum = 0;
        numTotal = fileNameList.size();
        numLocal = 0;
        numSync = 0;//待处理
        for (ModelFileInfo info : fileNameList) {
            if (info.selected) selectednum++;
            int flag = info.getFlag();
            if (flag != 5) numSync++;
            if (flag != 1) numLocal++;//仅云端不算
        }
        tv_select.setText(selectednum + "");
        tv_total.setText(numTotal + "");
        tv_local.setText(numLocal + "");
        tv_sync.setText(numSync + "");
    }

    /**
     * 处理导入结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful scan-code import is handled: the "result" string from the extras goes
        // to DialogFileImport.DownLoading; other request codes and missing extras are ignored.
        if (resultCode != RESULT_OK) return;
        if (requestCode == KMConfig.VV_IMPORTFILE_SCANCODE) {
            Bundle bundle = data.getExtras();
            if (bundle == null) return;
            String cmd = bundle.getString("result");
            DialogFileImport.DownLoading(this,cmd);
        }
    }
}
