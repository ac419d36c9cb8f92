/*
 * Shows the user's label template files in two lists, a private area whose database rows carry the
 * user's area code and a common area whose rows carry "common", and keeps the private list in step
 * with a cloud copy. loadModels fills privateModels or commonModels from the ModelInfo table, and
 * the adapter is then pointed at the list chosen by listMode. Most steps are chained through
 * messageHandler on the main looper: loading the private list with a callback sends 79 and 91, 91
 * starts syncWithCloud, whose reply sends 92, and 92 runs syncFiles to start uploads and
 * downloads. Network and download callbacks post back to the main looper before they touch the
 * lists or the counter views. onStart picks which list to load and show from saved preferences,
 * and onStop writes the current list mode back.
 */
package com.brabevia.kmeditor.personal.file;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.db.LabelManager;
import com.brabevia.kmeditor.db.ModelDatabase;
import com.brabevia.kmeditor.report.SyncService;
import com.brabevia.kmeditor.setting.CustomDialog;
import com.brabevia.kmeditor.share.ImportDialog;
import com.brabevia.kmeditor.share.ImportQueue;
import com.brabevia.kmeditor.share.ShareUtil;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.AppPaths;
import app.database.DatabaseManager;
import app.net.http.HttpClient;
import app.net.http.ImageLoader;
import app.net.http.NetworkCallback;
import app.net.http.RequestParams;
import app.screen.ScreenUtil;
import app.util.BitmapUtils;
import app.util.DeviceUtils;
import app.util.FileUtils2;
import app.util.JsonWrapper;
import app.util.KMApplication;
import app.util.Logger;
import app.util.Md5Utils;
import app.util.PrefsHelper;
import app.util.StringUtils;
import app.util.ToastUtil;
import app.print.progress.ConfirmDialog;
import app.table.XlsdCodec;
import app.element.Label;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns both lists, their counter views and the sync state; it is also the click
 * listener for the toolbar views registered in onCreate.
 */
public class KMLocalFileActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Directory for this user's private files, taken from the area code in onCreate; downloads are
     * written here and clearLocalData empties it.
     */
    private String localDirectory;
    /**
     * Login state read once in onCreate; moveModel does nothing while it is false, and onStart
     * uses it to choose the owner of imported files.
     */
    private boolean loggedIn;
    public SwipeMenuListView listView;
    public LocalFileAdapter adapter;
    public SwipeMenuCreator menuCreator;
    private TextView areaText;
    /**
     * Also used as the userid filter for private rows in loadModels and as the path segment that
     * moveModel inserts or removes.
     */
    private String areaCode; // 本地路径的子目录，即当前用户的uid

    /**
     * The ordinal of the current mode is stored in preferences by onStop and read back by index in
     * onStart, so reordering these constants changes what a stored value restores to.
     */
    private enum ListMode {
        COMMON, PRIVATE, UNDEFINE
    }

    /**
     * Starts as UNDEFINE, which every check here treats like COMMON, so the adapter created in
     * onCreate begins on commonModels.
     */
    private ListMode listMode = ListMode.UNDEFINE;
    /**
     * Only restored from and saved to preferences in onStart and onStop; nothing else here reads
     * it.
     */
    private String currentType;
    /**
     * Sent as the user id in cloud requests; an empty value blocks favouriting in loveModel and in
     * the love button handler.
     */
    private String userId; // 当前用户

    /**
     * Flipped by the select-all view; true marks every item of the visible list as selected, false
     * clears them all.
     */
    private boolean selectAllToggled; // 全选/全撤状态
    public ImageView selectAllIcon;
    public TextView selectAllText;
    private TextView totalText;
    private TextView localText;
    private TextView cloudText;
    private TextView syncText;
    private TextView deleteText;
    private TextView selectText;
    private LinearLayout cloudLayout;
    /**
     * Refilled in place by loadModels and also changed by download, delete and cloud-list
     * callbacks; modelIndexMap stores positions in this list.
     */
    public List<BeanModel> privateModels;
    public List<BeanModel> commonModels;
    /**
     * Obtained in onCreate; while it is null, loadModels, clearLocalData and onStart return
     * without doing anything.
     */
    private SQLiteDatabase database;
    private TextView msgText; // 同步文件信息
    private ImageView noFileIcon; // 空白区的背景图
    private ImageView personIcon;
    private ImageView commonIcon;
    /**
     * Total, local and sync counts are recomputed from flags by updateCounters, while cloudCount
     * and deleteCount are set only by syncWithCloud and markUploaded.
     */
    private int totalCount;
    private int localCount;
    private int cloudCount;
    private int deleteCount;
    private int syncCount;

    /**
     * 初始化左滑菜单
     */
    private void initSwipeMenu() {
        menuCreator = new SwipeMenuCreator()
        {

            @Override
            public void create(SwipeMenu menu)
            {
                // Each item gets a 90 dp width converted to pixels, a colored background, a white
                // 18-size title and an icon.
                Context context = getApplicationContext();
                SwipeMenuItem openItem = new SwipeMenuItem(context);
                openItem.setBackground(new ColorDrawable(Color.rgb(0xC9,
                        0xC9, 0xCE)));
                openItem.setWidth(ScreenUtil
                        .dpToPx(90.0F));
                openItem.setTitle("详情");
                openItem.setTitleColor(Color.WHITE);
                openItem.setTitleSize(18);
                openItem.setIcon(
                        R.drawable.search);

                menu.addMenuItem(openItem);

                SwipeMenuItem loveItem = new SwipeMenuItem(context);
                loveItem.setBackground(new ColorDrawable(Color.rgb(0x19,
                        0xC9, 0xCE)));
                loveItem.setWidth(ScreenUtil
                        .dpToPx(90.0F));
                loveItem.setTitle("心仪");
                loveItem.setTitleColor(Color.WHITE);
                loveItem.setTitleSize(18);
                loveItem.setIcon(
                        R.drawable.n_favorite);

                // Added second, so a favourite tap arrives with index 1.
                menu.addMenuItem(loveItem);

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(context);
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(ScreenUtil
                        .dpToPx(90.0F));
                // set a title
                deleteItem.setTitle("删除");
                // The delete item is the third added and arrives with index 2; the move item after
                // it arrives with index 3.
                deleteItem.setTitleColor(Color.WHITE);
                deleteItem.setTitleSize(18);
                deleteItem.setIcon(
                        R.drawable.n_delete);
                // add to menu
                menu.addMenuItem(deleteItem);

                // create "move" item
                SwipeMenuItem item2 = new SwipeMenuItem(context);
                // set item background
                item2.setBackground(new ColorDrawable(Color.rgb(0xC9,
                        0x5F, 0x25)));
                // set item width
                item2.setWidth(ScreenUtil
                        .dpToPx(90.0F));
                // set a title
                item2.setTitle("迁移");
                item2.setTitleColor(Color.WHITE);
                item2.setTitleSize(18);
                item2.setIcon(
                        R.drawable.n_recover);
                // add to menu
                menu.addMenuItem(item2);
            }
        };
    }

    /**
     * Main-looper handler that serialises list and view updates. Code 1 shows text in msgText, 2
     * redraws and recounts, 3001 recounts only, 91 and 92 are the two steps of the cloud sync
     * chain, 77 and 99 reload both lists, 79 and 78 show the private or common list, and 81 drops
     * one private entry by id. The adapter is handed this handler too.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler(Looper.getMainLooper())
    {

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 1: // 显示信息
                    msgText.setText(msg.obj.toString());
                    break;
                case 2: // 刷新列表
                    adapter.notifyDataSetChanged();
                    updateCounters();
                    break;
                case 3001:
                    updateCounters();
                    break;
                // Sent by loadModels after a private load with callback; it writes the fresh
                // counts, then starts the cloud list request whose reply sends 92.
                case 91:
                    totalText.setText(String.valueOf(totalCount));
                    localText.setText(String.valueOf(localCount));
                    adapter.notifyDataSetChanged();
                    syncWithCloud();
                    break;
                // Sent once the cloud list has been merged into the flags; the recount here
                // replaces the syncCount that syncWithCloud computed with a count of visible items
                // whose flag is not 5.
                case 92:
                    adapter.notifyDataSetChanged();
                    updateCounters();
                    // syncFiles runs on the main thread. Upload and download results come back
                    // through posts to the main looper.
                    syncFiles();
                    break;
                // Reloads private silently and common with callback, so the common list ends up
                // shown through message 78.
                case 77:
                    loadPrivateFiles(false);
                    loadCommonFiles(true);
                    break;
                // Reloads common silently and private with callback, so the private list is shown
                // (79) and the cloud check runs again (91).
                case 99:
                    loadPrivateFiles(true);
                    loadCommonFiles(false);
                    break;
                case 79:
                    showPrivateList(true);
                    break;
                case 78:
                    showCommonList(true);
                    break;
                // Sent once per id by deleteCloudFile after a successful multi-file delete.
                case 81:
                    String number = (String) msg.obj;
                    removeModelById(number);
                    break;
                default:
                    break;
            }
        }

    };


    /**
     * Asks the user to confirm deleting one model and queues it in toDeleteModels when
     * ConfirmDialog.confirm returns -1. The prompt prefix follows the flag: 0 means local only, 2
     * means cloud only, and any other flag means both. For example, flag 2 with label "A" gives
     * "删除云端:A".
     */
    private void addToDeleteList(BeanModel model)
    {
        String prefix = "删除本地及云端:";
        switch (model.getFlag())
        {
            case 0:
                prefix = "删除本地:";
                break;
            case 2:
                prefix = "删除云端:";
                break;
        }
        prefix += model.getLabelName();
        if (ConfirmDialog.confirm(prefix) == -1) {
            toDeleteModels.add(model);
        }
    }

    // 删除其中一个项目
    private void removeModelById(String number)
    {
        for (int i = 0; i < privateModels.size(); i++)
        {
            if (privateModels.get(i).getModelId().equals(number))
            {
                privateModels.remove(i);
                break;
            }
        }
    }

    /**
     * 在后台线程中下载一个文件
     *
     * @param number 下载的模型数字ID
     */
    private void downloadModel(final String number)
    {
        // For userId "u1" and number "42" this gives fileDownUrl + "?userId=u1&fileId=42".
        final String url = AppConfig.fileDownUrl
                + "?userId=" + userId + "&fileId=" + number;
        final String filename = number + ".xlsd";
        Logger.logPlain("下载:" + filename);
        Message msg = new Message();
        msg.what = 1;
        msg.obj = "下载" + number;

        messageHandler.sendMessage(msg);
        new Thread()
        {
            @Override
            public void run()
            {
                ImageLoader.getInstance().downloadFile(url, localDirectory,
                        filename, new ImageLoader.DownloadCallback()
                        {

                            @Override
                            public void onSuccess(File file)
                            {
                                // The callback's thread is not this activity's, so the result is
                                // handled through a post to the main looper, where the list and
                                // counter views can be changed.
                                Handler handler = new Handler(
                                        getMainLooper());
                                handler.post(() -> {
                                    String path = file
                                            .getAbsolutePath(); // 文件绝对路径
                                    Logger.logPlain("下载成功!" + path + "-->"
                                            + file.length());
                                    // A zero-length download is treated as a broken cloud copy:
                                    // the cloud record is deleted and no list or database update
                                    // follows.
                                    long fileSize = file.length();
                                    if (fileSize == 0)
                                    {
                                        Logger.logPlain("文件为空");
                                        deleteCloudFile(number, 0, false);
                                        return;
                                    }
                                    // Registers the downloaded file for this area, then reads the
                                    // row back to get a full model; if that row cannot be found
                                    // the list is left unchanged.
                                    ModelDatabase.saveModelFile(areaCode,
                                            path, 5);
                                    int found = -1;
                                    BeanModel beanModel = ModelDatabase
                                            .findModelByIdAndUser(
                                                    number, areaCode);
                                    if (beanModel == null)
                                    {
                                        Logger.logPlain(
                                                "标签" + number + "获取信息有误!" + path);
                                        return;
                                    }
                                    // If the preview cannot be read, the model is still merged,
                                    // just without an image.
                                    try
                                    {
                                        beanModel.setLabelimg(XlsdCodec
                                                .loadPreviewBitmap(path));
                                    } catch (Exception e)
                                    {
                                        // 预览图加载失败时不影响后续处理
                                    }
                                    // An existing entry for this id, such as a cloud-only
                                    // placeholder, keeps its place and object and only takes the
                                    // new image and path.
                                    for (int i = 0; i < privateModels
                                            .size(); i++)
                                    {
                                        BeanModel model = privateModels
                                                .get(i);
                                        if (number
                                                .equals(model
                                                        .getModelId()))
                                        {
                                            // 找到了
                                            found = i;
                                            model.setLabelimg(beanModel
                                                    .getLabelimg());
                                            model.setFilePath(beanModel.getFilePath());
                                            break;
                                        }
                                    }
                                    // A model not yet in the list is appended and counted here as
                                    // one more local file and one fewer pending sync.
                                    if (found == -1)
                                    { // 列表中没有，作为新的本地文件加入
                                        Logger.logPlain("新增本地!" + number);
                                        localCount++; // 本地已有的文件
                                        syncCount--; // 同步中的文件
                                        privateModels.add(beanModel);
                                        localText.setText(String.valueOf(localCount));
                                        syncText.setText(String.valueOf(syncCount));
                                    }
                                    adapter.notifyDataSetChanged();
                                    // Then moves a flag 2 or 3 entry with this id to 5; for other
                                    // flags markDownloaded makes no change.
                                    markDownloaded(number); // 修改列表为已经添加
                                });
                            }

                            @Override
                            public void onProgress(int i)
                            {

                            }

                            // On failure the model's flag is not changed, so a later syncFiles
                            // call will try the download again.
                            @Override
                            public void onError(Exception e)
                            {
                                Logger.logPlain("下载失败：" + e.getMessage());
                                new Handler(getMainLooper()).post(
                                        () -> ToastUtil.showText("下载失败 请稍后重试!!!"));
                            }
                        });
            }
        }.start();
    }

    /**
     * 删除多个文件
     */
    private void deleteSelected()
    {
        int sz = toDeleteModels.size();
        if (sz <= 0)
        {
            ToastUtil.showText("未选择文件删除");
            return;
        }
        Logger.logPlain("将删除" + sz + "个文件");
        BeanModel model;
        if (listMode == ListMode.COMMON)
        {
            for (int i = 0; i < sz; i++)
            {
                model = toDeleteModels.get(i);
                Logger.logPlain("删除本地文件:" + model.getModelId());
                LabelManager.deleteLabel(model.getModelId());
                commonModels.remove(model);
            }
            showCommonList(true);
        } else
        { // 删除私有文件，需要删除云端
            // With pendingRequests at 0, the failure path in deleteCloudFile reaches its threshold
            // on the first failure and reloads the lists.
            pendingRequests = 0;
            // For two queued models "a" and "b" the request's fileId becomes ["a","b"].
            JSONArray dels = new JSONArray();
            for (int i = 0; i < sz; i++)
            {
                dels.put(toDeleteModels.get(i).getModelId());
            }
            String modelids = dels.toString();
            Logger.logPlain("删除云端文件:" + modelids);
            deleteCloudFile(modelids, 0, true);
            // Redraws the private list at once, before the cloud reply arrives; entries disappear
            // later through messages 81 and 99.
            showPrivateList(true);
        }
    }

    // 在公有和私有文件中移动标签
    // 私有区的标签复制到公共区
    // 公共区的移到个人名下
    private void moveModel(String modelId, BeanModel item, boolean moveToPrivate)
    {
        if (loggedIn == false)
        {
            return; //未登陆 无法执行这一操作
        }
        //弹出确认框
        if (moveToPrivate)
        {
            if (ConfirmDialog.confirm("从公共区移到私有区") != -1)
            {
                return;
            }
            // 从公共区移到个人名下
            SyncService.pause();

            try
            {
                String src = item.getFilePath();
                // Every "/labels" segment gets the area code in front of it; with area code "u7",
                // "/base/labels/a.xlsd" becomes "/base/u7/labels/a.xlsd". The file is moved, its
                // row reassigned and uploaded, then message 99 shows the private list.
                String dest = src.replace("/labels", "/"
                        + areaCode + "/labels");
                FileUtils2.moveFile(src, dest);
                ModelDatabase.updateUserAndPath(modelId, areaCode, dest);
                uploadModel(dest, modelId, item.labelName);//上传
                this.messageHandler.sendEmptyMessage(99);
            } finally
            {
                SyncService.resumeSync();
            }
        } else
        {
            if (
                    ConfirmDialog.confirm("从私有区移到公共区") != -1) {
                return;
            }
            // 从个人名下移回公共区
            SyncService.pause();
            try
            {
                String src = item.getFilePath();
                // This rewrite removes the area segment, turning "/base/u7/labels/a.xlsd" into
                // "/base/labels/a.xlsd". The file is copied, so the private file stays on disk
                // while the cloud copy is deleted and the row is reassigned to "common".
                String dest = src.replace("/" + areaCode + "/", "/");
                FileUtils2.copyFile(src, dest);
                deleteCloudFile(modelId, 0, false);
                ModelDatabase.updateUserAndPath(modelId, "common", dest);
                // Reloads both lists with the common one shown.
                messageHandler.sendEmptyMessage(77);
            } finally
            {
                SyncService.resumeSync();
            }
        }
    }

    /**
     * Parses an external template file and stores it under the given owner with a fresh random
     * model id and the template's own name. A non-null result from exportLabel counts as success;
     * a file that does not parse or an export that returns null is logged as a failure.
     */
    private void importLabelTemplate(String owner, String path)
    {
        Logger.logPlain("!!外部导入标签模板" + path);
        Label tpl = XlsdCodec.loadFile(path);
        if (tpl != null)
        {
            String label_name = tpl.name;
            String modelId = StringUtils.randomUuid();
            if (LabelManager.exportLabel(tpl, owner, modelId, label_name, 0) != null)
            {
                return;
            }
        }
        Logger.logPlain("导入文件失败");
    }

    /**
     * 重建通用标签文件索引
     * 1. 其它模块的标签复制过来
     * 2. 删除user = common的标签索引
     * 3. 重新加载标签并建立索引，自动加入标签库
     *
     * @return 公共目录不可写或数据库不可用时为false
     */
    public static boolean rebuildCommonIndex()
    {
        String path = AppPaths.getUserPath("");
        File obj = new File(path);
        // A non-writable folder shows a dialog and returns false, which makes onStart retry the
        // rebuild on its next run.
        if (!obj.canWrite())
        {
            ConfirmDialog.confirm("公共标签目录无法写！");
            return false;
        }
        // 复制非公共目录的标签过来
        String disk = Environment.getExternalStorageDirectory()
                .getAbsolutePath();
        String folders[] = new String[]{"/KMUserApp", "/KMPrintApp",
                "/KMRfidApp", "/EApp"};
        // The bound of 4 matches the length of folders.
        for (int i = 0; i < 4; i++)
        {
            String path2 = disk + folders[i]; // 需要遍历的目录
            // Skips the folder that is itself the common folder, so its files are not moved onto
            // themselves.
            if (path2.equals(path))
                continue;
            File xdlFolder = new File(path2);
            if (xdlFolder.exists())
            {
                File files[] = xdlFolder.listFiles();
                // A folder whose listing is null or empty is deleted rather than scanned.
                if (files == null || files.length <= 0)
                {
                    xdlFolder.delete();
                } else
                {
                    for (File file : files)
                    {
                        String name = file.getName();
                        String ext = FileUtils2.guessExtension(name);
                        if (ext.equals(".xlsd") || ext.equals(".png")
                                || ext.equals(".xml")
                                || ext.equals(AppPaths.defaultExt))
                        {
                            // A .png file is stored under the same base name with
                            // AppPaths.defaultExt.
                            if (ext.equalsIgnoreCase(".png"))
                            {
                                name = FileUtils2.getFileName(name)
                                        + AppPaths.defaultExt;
                            }
                            // The name returned by createFileInDir for the common folder is
                            // appended to that folder's path to form the destination.
                            String dst = path + FileUtils2
                                    .createFileInDir(path, name);
                            FileUtils2.moveFileByCopy(file, new File(dst));
                        }
                    }
                }
            }
        }
        SQLiteDatabase db = DatabaseManager.getDatabase();
        if (db == null)
        {
            return false;
        }

        // 删除公共标签记录
        db.execSQL("delete from ModelInfo where userid='' or userid='common'");
        // 加入新的标签
        File files[] = obj.listFiles();
        if (files != null && files.length > 0)
        {
            Logger.logPlain("共找到" + files.length + "个公共文件");
            int idx = 0;
            for (File file : files)
            {
                idx++;
                String filePath = file.getAbsolutePath();
                String fileName = FileUtils2.getFileName(String.valueOf(file));
                // Only .xlsd and .xml files are indexed; other moved files stay in the folder
                // without a row.
                if (fileName == null || !(fileName.endsWith(".xlsd")
                        || fileName.endsWith(".xml")))
                {
                    continue;
                }
                // The MD5 is taken before parsing and stored with the row for later comparison
                // with the cloud copy.
                String _md5 = Md5Utils.md5(file); // 文件的MD5, 用于云端文件同步
                Label tpl = XlsdCodec.loadFile(filePath);
                if (tpl == null)
                {
                    Logger.logPlain("文件" + filePath + "格式错误");
                    continue;
                }
                {
                    BeanModel model = new BeanModel();
                    String labelName = tpl.name;
                    String labelSize = tpl.width + "x" + tpl.height;
                    // The printer rotation and print density from the template are passed to
                    // insertModel in these two positions.
                    int empty = tpl.printer.rotation;
                    int density = tpl.printDensity;
                    model.setFileName(labelName + ".xlsd");
                    model.setFileTime(String.valueOf(file.lastModified()));
                    model.setFilePath(filePath);
                    model.setLocalMd5(_md5);
                    model.setFlag(0);
                    model.setCloudTime("");
                    // A row is inserted only when the template carries a model id and no row with
                    // that id is found; otherwise it is logged as already present.
                    if (!TextUtils.isEmpty(tpl.modelId)
                            && ModelDatabase.findModelByIdAndUser(tpl.modelId, null) == null)
                    {
                        ModelDatabase.insertModel("common", tpl.modelId, tpl.name, labelSize, empty, density, filePath,
                                _md5, tpl.description, 0);
                        ModelDatabase.findModelByIdAndUser(tpl.modelId, null);
                        Logger.logPlain("标签入库[" + idx + "]" + tpl.modelId);
                    }
                    else {
                        Logger.logPlain("已在库：" + tpl.modelId);
                    }
                }
            }
            Logger.logPlain("重整完成");
        }
        return true;
    }

    /**
     * 更新公共区的标签列表
     */
    private void loadCommonFiles(boolean update)
    {
        Logger.logPlain("load 公共文件");
        loadModels(true, update);
    }

    /**
     * 私有区或公共区列表的数据加载
     *
     * @param isCommon ：使用公共区
     * @param callback ：需要回调刷新列表
     */
    private void loadModels(boolean isCommon, boolean callback)
    {
        if (database == null)
        {
            return;
        }
        List<BeanModel> beanModels = isCommon ? commonModels : privateModels;
        beanModels.clear();

        if (isCommon == false)
        {
            // The private index map is replaced before the loop, so each id maps to its position
            // in privateModels as loaded here.
            modelIndexMap = new HashMap<>();
        }
        String condition[] = new String[]{isCommon ? "common" : areaCode};
        Cursor cursor = database.query("ModelInfo",
                new String[]{"modelId", "labelname", "localMD5",
                        "localPath", "LabelSize", "createdate"},
                "userid=?", condition, null, null, "_id");
        int idx = 0;
        while (cursor.moveToNext())
        {
            String path = cursor.getString(3);
            BeanModel model = new BeanModel();
            model.setmodelId(cursor.getString(0));
            model.setLabelName(cursor.getString(1));
            model.setLocalMd5(cursor.getString(2));
            model.setFilePath(cursor.getString(3));
            model.setLabelsize(cursor.getString(4));
            model.setFileTime(StringUtils.formatDateTimeMillis(cursor.getLong(5)));
            model.setCloudTime("");
            // Every loaded model starts at flag 0 with no cloud time; until syncWithCloud runs,
            // syncFiles treats all of them as needing upload.
            model.setFlag(0);
            beanModels.add(model);
            // 加载标签预览图
            model.setLabelimg(XlsdCodec.loadPreviewBitmap(path));
            if (isCommon == false)
            {
                modelIndexMap.put(model.getModelId(), idx);
            }
            idx++;
        }
        cursor.close();
        if (isCommon == false)
        { // 只有私有区有同步功能
            // Sets the total from the row count for the private list; updateCounters later
            // recounts it from whichever list is visible.
            totalCount = idx;
            if (callback)
            {
                // 79 is queued before 91, so the adapter already holds the new private list when
                // 91 writes the counts and starts the cloud request.
                messageHandler.sendEmptyMessage(79);
                messageHandler.sendEmptyMessage(91);
            }
        } else if (callback)
        {
            messageHandler.sendEmptyMessage(78);
        }
    }

    /**
     * 更新私有区的标签列表
     */
    private void loadPrivateFiles(boolean update)
    {
        Logger.logPlain("load 私有文件");
        loadModels(false, update);
    }

    /**
     * 删除所有本地数据
     */
    private void clearLocalData()
    {
        if (database == null)
        {
            return;
        }
        // 删除记录
        int count = database.delete("ModelInfo", "modelid is null",
                null);
        Logger.logPlain("删除" + count + "条空记录");
        count = database.delete("ModelInfo", "userid=?",
                new String[]{userId});
        Logger.logPlain("删除" + count + "条用户" + userId + "的记录");
        // 删除文件
        FileUtils2.deleteDirectoryContents(localDirectory);
        // 更新列表
        messageHandler.post(() -> loadPrivateFiles(true));
        setResult(Activity.RESULT_OK);
        messageHandler.sendEmptyMessage(99);
    }

    /**
     * Counters for cloud delete replies; deleteCloudFile's failure path sends message 99 once
     * completedRequests reaches pendingRequests.
     */
    int pendingRequests = 0;
    int completedRequests = 0;
    /**
     * Maps model id to its position in privateModels at the last private load; entries appended
     * later, such as cloud-only ones or new downloads, are not in it.
     */
    Map<String, Integer> modelIndexMap = new HashMap<String, Integer>();

    /**
     * 把云端备份的文件状态更新到列表
     */
    private void syncWithCloud()
    {
        if (KMApplication.getInstance().isLoggedIn() == false)
        {
            return;
        }
        Logger.logPlain("私有文件数：= " + privateModels.size() + "----"
                + modelIndexMap.size());
        Logger.logPlain("检查用户" + KMApplication.getInstance().getUid()
                + "在云端的文件");
        RequestParams requestParams = new RequestParams();
        requestParams.put("userId", userId);
        requestParams.put("self", 1);
        requestParams.put("spotId", DeviceUtils.getDeviceId());
        // The request sends time 0 and self 1 along with the user and device ids.
        requestParams.put("time", 0);
        HttpClient.requestWithCallback(this, AppConfig.fileListUrl,
                requestParams, new NetworkCallback() {
                    @Override
                    public void onData(String s) {
                        if (s == null) {
                            return;
                        }


                        try {
                            JsonWrapper json = new JsonWrapper(s);
                            String status = json.getString("status");
                            // Only a status of "1" is handled; any other status ends the sync
                            // chain without sending 92.
                            if (status.equals("1")) {
                                String contents = json.getString("content");
                                syncCount = 0;
                                deleteCount = 0;
                                JSONArray items = new JSONArray(contents);
                                cloudCount = items.length();
                                for (int i = 0; i < cloudCount; i++) {
                                    JSONObject jobj = items.getJSONObject(i);
                                    BeanModel cloudModel = new BeanModel(jobj);
                                    String modelid = cloudModel.getModelId();
                                    // For two flag 4 items, one of which matches a local model,
                                    // deleteCount ends at 2 and syncCount rises by 1.
                                    if (cloudModel.getFlag() == 4) {
                                        Integer idx = modelIndexMap.get(modelid);
                                        // The bounds check is needed because privateModels can
                                        // shrink after the map is built, through removeModelById.
                                        if (idx != null && idx < privateModels.size()) { // 本地有
                                            final BeanModel model = privateModels.get(idx);
                                            model.setFlag(4);
                                            syncCount++; //需要同步的
                                        }
                                        deleteCount++;
                                    }
                                    else {
                                        Integer idx = modelIndexMap.get(modelid);
                                        if (idx != null) { //本地有
                                            if (idx >= privateModels.size()) {
                                                Logger.logPlain("FFF" + modelid + "->" + modelIndexMap.size());
                                                continue;
                                            }
                                            final BeanModel model = privateModels.get(idx);
                                            model.setCloudMd5(cloudModel.getCloudMd5());
                                            model.setCloudTime(cloudModel.getCloudTime());
                                            // CheckSync decides from the copied cloud values; when
                                            // it returns false the model is skipped and not
                                            // counted.
                                            boolean needSync = model.CheckSync();
                                            if (!needSync) {
                                                continue;
                                            }
                                        } else { //云端有 本地无
                                            Logger.logPlain("只在云端:" + modelid);
                                            cloudModel.setCloudTime(cloudModel.getCloudTime());
                                            cloudModel.setFlag(2); //只在云端
                                            Handler handler = new Handler(getMainLooper());
                                            // The append is posted to the main looper. Cloud-only
                                            // items have flag 2, so the flag 0 count below never
                                            // includes them either way.
                                            handler.post(() -> {
                                                privateModels.add(cloudModel);
                                                // the adapter shows a copy of the list
                                                if (listMode == ListMode.PRIVATE) adapter.setModels(privateModels);
                                            });
                                        }
                                        syncCount++;
                                    }

                                }
                                for (BeanModel model : privateModels) { //本地需要上传的
                                    if (model.getFlag() == 0) {
                                        syncCount++;
                                    }
                                }
                                messageHandler.sendEmptyMessage(92);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 同步文件列表中本地和云端都有的文件
     */
    private void syncFiles()
    {
        Logger.logPlain("检查是否要上传或下载");
        if (KMApplication.getInstance().isLoggedIn() == false)
        {
            return;
        }
        int count = 0;
        for (BeanModel model : privateModels)
        {
            if (model.getFlag() == 0 || model.getFlag() == 1)
            {
                uploadModel(model.getFilePath(), model.getModelId(),
                        model.getLabelName());
                count++;
            }
        }
        Logger.logPlain(count == 0 ? "无文件需上传！！" : "需上传文件数=" + count);

        count = 0;
        for (BeanModel model : privateModels)
        { // 文件同步
            if (model.getFlag() == 2 || model.getFlag() == 3)
            {
                downloadModel(model.getModelId());
                count++;
            }
        }
        Logger.logPlain(count == 0 ? "无文件需下载！！" : "需下载文件数=" + count);

        count = 0;
        for (BeanModel model : privateModels)
        { // 文件同步
            if (model.getFlag() == 4)
            {

                Logger.logPlain("需删除文件" + model.getModelId());
                count++;
            }
        }
        Logger.logPlain(count == 0 ? "无文件需删除！！" : "需删除文件数=" + count);
    }

    /**
     * Wires the swipe menu and long press. The position from a swipe is used as an index into the
     * list selected by listMode, which assumes the adapter shows that list in the same order.
     */
    private void setupListListeners(final SwipeMenuListView list)
    {

        list.setOnMenuItemClickListener((position, menu, index) ->
        {
            Logger.logPlain("侧滑！Click");
            BeanModel item = (listMode == ListMode.PRIVATE
                    ? privateModels
                    : commonModels).get(position);
            switch (index)
            {
                case 0:
                    ModelInfoHelper.showModelInfo(item);
                    break;
                // After the favourite request starts, privateModels is reloaded from the database
                // without a display message, which resets every private flag to 0.
                case 1:
                    loveModel(item);
                    loadPrivateFiles(false);
                    break;
                // The queue is cleared first so only this item can be deleted; if the user
                // declines the prompt, deleteSelected finds the queue empty and shows its toast.
                case 2:
                    toDeleteModels.clear();
                    addToDeleteList(item);
                    deleteSelected();
                    break;
                case 3:
                    // Being on any list other than the private one means the item moves into the
                    // private area.
                    moveModel(item.getModelId(), item, listMode != ListMode.PRIVATE);
                    break;
                default:
                    break;
            }
            return false;
        });
        // Returning false leaves the long press unconsumed.
        list.setOnItemLongClickListener((parent, view, position, id) ->
        {
            privateModels.size();
            return false;
        });

    }

    /**
     * 心仪
     */
    private void loveModel(BeanModel item)
    {
        if (TextUtils.isEmpty(userId))
        {
            ConfirmDialog.showMessage("需要登陆才能心仪此标签");
            return;
        }
        String filePath = item.getFilePath();
        if (filePath == null)
        {
            Logger.logPlain("PATH is null");
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        File file = new File(filePath);
        // A new id is made on every call, so favouriting the same label twice sends two different
        // ids.
        String fileId = StringUtils.randomUuid();

        params.put("img", BitmapUtils.toBase64(item.getLabelimg(), false));
        params.put("userId", userId);
        params.put("fileId", fileId);
        params.put("fileName", item.getLabelName());
        params.put("size", item.getLabelsize());
        HttpClient.upload(this, AppConfig.favouriteUpUrl, file, "", params,
                new NetworkCallback() {
                    @Override
                    public void onData(String s) {
                        String code;
                        try {
                            JSONObject json = new JSONObject(s);
                            code = json.getString("fileId");
                        } catch (JSONException e) {
                            Logger.logPlain("云端应答：" + s + e.getMessage());
                            code = "-6";
                        }
                        // For example a reply {"fileId":"-4"} is logged as a failure, while
                        // {"fileId":"abc"} counts as success.
                        switch (code) {
                            case "-1":
                            case "-2":
                            case "-4":
                            case "-5":
                            case "-6":
                                Logger.logPlain("上传失败：" + code + "->" + s);
                                break;
                            default:
                                new Handler(getMainLooper())
                                        .post(
                                                () -> {
                                                    ToastUtil.showText("心仪成功");
                                                    messageHandler.sendEmptyMessage(2);
                                                });
                                break;
                        }
                    }
                });
    }

    /**
     * 下载后标记列表中的文件已同步
     *
     * @param number 标签ID
     */
    private void markDownloaded(String number)
    {
        int idx = 0;
        while (idx < privateModels.size())
        {
            BeanModel model = privateModels.get(idx);
            if (model.getModelId().equals(number))
            {
                switch (model.getFlag())
                {
                    case 2: // 本地不存在，云端存在
                        model.setFlag(5); // 下载成功
                        localCount++;
                        syncCount--;
                        localText.setText(String.valueOf(localCount));
                        syncText.setText(String.valueOf(syncCount));
                        break;
                    case 3:
                        model.setFlag(5); // 下载成功
                        syncCount--;
                        syncText.setText(String.valueOf(syncCount));
                        break;
                    default:
                        return;
                }
                messageHandler.sendEmptyMessage(2);
                break;
            }
            idx++;
        }
    }

    /**
     * Upload counterpart of markDownloaded: flag 0 becomes 5 and adds one cloud file, flag 1
     * becomes 5, both remove one pending sync, and other flags return without a refresh.
     */
    private void markUploaded(String number)
    {
        int idx = 0;
        while (idx < privateModels.size())
        {
            BeanModel model = privateModels.get(idx);
            if (model.getModelId().equals(number))
            {
                switch (model.getFlag())
                {
                    case 0: // 本地存在，云端缺少
                        model.setFlag(5); // 上传成功
                        cloudCount++;
                        syncCount--;
                        cloudText.setText(String.valueOf(cloudCount));
                        syncText.setText(String.valueOf(syncCount));
                        break;
                    case 1:
                        model.setFlag(5); // 上传成功
                        syncCount--;
                        syncText.setText(String.valueOf(syncCount));
                        break;
                    default:
                        return;
                }
                messageHandler.sendEmptyMessage(2);
                break;
            }
            idx++;
        }
    }

    /**
     * 显示公共列表
     */
    private void showCommonList(boolean force)
    {
        if (listMode == ListMode.COMMON && force == false)
        {
            return;
        }
        listMode = ListMode.COMMON;
        adapter.setModels(commonModels);
        adapter.notifyDataSetChanged();
        commonIcon.setImageResource(R.drawable.m_common_on);
        personIcon.setImageResource(R.drawable.m_personoff);
        areaText.setText("公共");
        cloudLayout.setVisibility(View.INVISIBLE);
        updateCounters();
    }

    /**
     * 更新列表项的数量计数
     */
    private void updateCounters()
    {
        List<BeanModel> beanModels = listMode == ListMode.PRIVATE
                ? privateModels
                : commonModels;
        totalCount = beanModels.size();
        localCount = 0;
        syncCount = 0;
        int selCount = 0;
        for (BeanModel model : beanModels)
        {
            if (model.selected)
                selCount++;
            int file = model.getFlag();
            if (file != 5) // 需要同步
                syncCount++;
            if (file != 2) // 含本地有的文件
                localCount++;
        }

        selectText.setText(String.valueOf(selCount));
        totalText.setText(String.valueOf(totalCount));
        localText.setText(String.valueOf(localCount));
        cloudText.setText(String.valueOf(cloudCount));
        deleteText.setText(String.valueOf(deleteCount));
        syncText.setText(String.valueOf(syncCount));
    }

    /**
     * 显示私有区列表
     */
    private void showPrivateList(boolean force)
    {
        if (listMode == ListMode.PRIVATE && force == false)
        {
            return;
        }
        listMode = ListMode.PRIVATE;
        commonIcon.setImageResource(R.drawable.m_common_off);
        personIcon.setImageResource(R.drawable.m_personon);
        adapter.setModels(privateModels);
        adapter.notifyDataSetChanged();
        areaText.setText("私有");
        cloudLayout.setVisibility(View.VISIBLE);
        updateCounters();
    }

    /**
     * 上传一个标签
     *
     * @param path      标签整路径
     * @param modelid   标签ID
     * @param labelName 标签名称
     */
    private void uploadModel(String path, String modelid, final String labelName)
    {
        File file = new File(path);
        if (!file.exists())
        {
            Logger.logPlain("待上传的文件：" + path + "(" + labelName + ")不存在");
            return;
        }

        String extraInfo = null;
        try
        {
            // For user "u1", id "m9" and name "A B" this builds "u1|m9|A+B"; UTF-8 is a charset
            // every Java platform must support.
            extraInfo = userId + "|" + modelid + "|"
                    + URLEncoder.encode(labelName, "UTF-8");
        } catch (UnsupportedEncodingException e1)
        {
            e1.printStackTrace();
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("modelid", modelid);
        params.put("labelname", labelName);
        params.put("userid", userId);
        params.put("spotid", DeviceUtils.getDeviceId());
        HttpClient.upload(this, AppConfig.fileUpUrl, file, extraInfo, params,
                new NetworkCallback() {
                    @Override
                    public void onData(String s) {
                        String code;
                        try {
                            JSONObject json = new JSONObject(s);
                            code = json.getString("fileId");
                        } catch (JSONException e) {
                            Logger.logPlain("上传应答：" + s);
                            Logger.logPlain("申请：" + path);
                            Logger.logPlain("错误：" + e.getMessage());
                            code = "-3";
                        }
                        // Code -2 ends with no log; -1, -3 (also used for unparsable replies) and
                        // -4 to -6 are logged; any other fileId counts as success.
                        switch (code) {
                            case "-2":
                                break;
                            case "-1":
                            case "-3":
                            case "-4":
                            case "-5":
                            case "-6":
                                Logger.logPlain(
                                        "上传文件：" + path + "(" + userId + ":" + modelid + ")"
                                                + labelName + "--> 失败"
                                                + code + "," + s);
                                break;
                            default:
                                new Handler(getMainLooper())
                                        .post(
                                                () -> {
                                                    ToastUtil.showText(
                                                            "上传成功" + modelid);
                                                    markUploaded(modelid);
                                                });
                                break;
                        }
                    }
                });
    }

    /**
     * 删除云端文件
     *
     * @param modelId    模板ID，多个文件时为ID的JSON数组
     * @param flag       状态码
     * @param bMultiFile modelId是否为多个文件的JSON数组
     */
    public void deleteCloudFile(final String modelId, final int flag,
                                final boolean bMultiFile)
    {
        RequestParams params = new RequestParams();
        params.put("userId", ((KMApplication) getApplication()).getUserId_2());
        params.put("fileId", modelId);
        params.put("flag", String.valueOf(flag));

        HttpClient.requestWithCallback(this, AppConfig.fileUrl + "/del", params,
                new NetworkCallback() {
                    @Override
                    public void onData(String s) {
                        completedRequests++;
                        // Stays empty when the reply is not valid JSON, which shows up as an empty
                        // error code in the toast.
                        String status = "";
                        try {
                            JSONObject json = new JSONObject(s);
                            status = json.getString("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!status.equals("1")) {
                            ToastUtil.showText("云端删除未成功，错误码=" + status);
                        } else {
                            ToastUtil.showText("云端已删除：");
                            if (bMultiFile) {
                                try {
                                    // modelId is parsed again as the array built in
                                    // deleteSelected; for ["a","b"] both labels are deleted for
                                    // this area and two 81 messages are queued.
                                    JSONArray files = new JSONArray(modelId);
                                    for (int i = 0; i < files.length(); i++) {
                                        LabelManager.deleteLabelWithPath((String) files.get(i), areaCode);
                                        Message msg = new Message();
                                        msg.what = 81;
                                        msg.obj = files.getString(i);
                                        messageHandler.sendMessage(msg);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // This is sent after any 81 messages on the same handler, so the entries
                        // are removed before the lists are reloaded.
                        messageHandler.sendEmptyMessage(99);
                        SyncService.triggerSync("标签");
                    }

                    @Override
                    public void onResponse(String s, HttpClient.ResultCode failure) {
                        if (++completedRequests >= pendingRequests) {
                            messageHandler.sendEmptyMessage(99);
                        }
                        ToastUtil.showText("云端删除未成功，错误=" + s);
                    }
                });
    }

    /**
     * Queue of models to delete, filled by addToDeleteList or the delete button and read by
     * deleteSelected; both callers clear it before filling.
     */
    List<BeanModel> toDeleteModels = new ArrayList<BeanModel>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_file;
    }

    /**
     * Called on a worker thread from the clear-cloud dialog. It asks the server to erase all of
     * this user's cloud files and, on status "1", shows the empty-list image and closes the screen
     * on the main looper.
     */
    public void resetCloudData()
    {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        HttpClient.requestWithCallback(this, AppConfig.fileUrl + "/reset",
                params, new NetworkCallback() {
                    @Override
                    public void onData(String s) {
                        String status = "";
                        try {
                            JSONObject json = new JSONObject(s);
                            status = json.getString("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (status.equals("1")) {
                            ToastUtil.showText("成功清除所有数据！！！");
                            new Handler(getMainLooper())
                                    .post(
                                            () -> {
                                                noFileIcon.setVisibility(View.VISIBLE);
                                                finish();
                                            });
                        } else {
                            ToastUtil.showText("清除失败，请重试！！！");
                        }
                    }
                });
    }

    /**
     * activity 回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case KMConfig.VV_IMPORTFILE_SCANCODE: // 扫描
                if (resultCode != Activity.RESULT_OK)
                {
                    return;
                }
                Bundle bd = data.getExtras();
                if (bd == null)
                {
                    return;
                }
                String modelId = bd.getString("result");
                if (modelId != null)
                {
                    ImportQueue.downloadFile(this, null, true, modelId);
                }
                return;
            case 101:
                return;
            default:
                break;
        }
        com.solvaria.widget.picker.file.FilePickerHelper.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * 按钮动作
     */
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // Bulk actions except favouriting read their selection from the list that is currently
        // shown.
        List<BeanModel> beanList = (listMode == ListMode.PRIVATE?privateModels : commonModels);
        switch (id)
        {
            // Rebuilds the common index, then reloads common with callback so the common list is
            // shown.
            case R.id.btn_reorder:
                rebuildCommonIndex();
                loadCommonFiles(true);
                break;
            case R.id.btn_cloudclear: // 清空云端
                CustomDialog.Builder builder = new CustomDialog.Builder(this);
                builder.setMessage("清空云端文件后 不可恢复 是否要进行清空所有云端文件的操作");
                builder.setTitle("清空云端");
                builder.setPositiveButton("确定",
                        (dialog, which) -> {
                            // The reset request is started on a new thread, so the dialog closes
                            // without waiting for it.
                            new Thread(this::resetCloudData).start();
                            dialog.dismiss();
                        });

                builder.setNegativeButton("取消",
                        (dialog, which) -> dialog.dismiss());

                builder.create().show();
                break;
            case R.id.btn_localclear: // 清空本地
                builder = new CustomDialog.Builder(this);
                builder.setMessage("未上传文件将不可恢复，是否继续");
                builder.setTitle("清空本地");
                builder.setPositiveButton("确定",
                        (dialog, which) -> {
                            new Thread(
                                    this::clearLocalData).start();
                            dialog.dismiss();
                        });

                builder.setNegativeButton("取消",
                        (dialog, which) -> dialog.dismiss());

                builder.create().show();
                break;
            case R.id.btn_sync: // 激活文件同步:
                // Runs transfers from the current flags without asking the cloud for a fresh list
                // first.
                syncFiles();
                break;
            case R.id.iv_person:
                showPrivateList(false);
                break;
            case R.id.iv_common:
                showCommonList(false);
                break;
            // Collects the selected models of the visible list and deletes them after a single
            // confirmation that must return -1.
            case R.id.iv_delete:
                toDeleteModels.clear();
                for (BeanModel model : beanList)
                {
                    if (model.selected == false)
                        continue;
                    toDeleteModels.add(model);
                }
                {
                    int size = toDeleteModels.size();
                    if (size > 0)
                    {
                        if (ConfirmDialog.confirm("要删除" + size + "个标签") == -1) {
                            deleteSelected();
                        }
                    }
                    break;
                }
            case R.id.iv_love: // 心仪
                if (TextUtils.isEmpty(userId))
                {
                    ConfirmDialog.showMessage("需要登陆才能心仪");
                    break;
                }

                int items = 0;
                // Favouriting looks only at selected private models, whichever list is shown; the
                // toast counts requests started, not confirmed successes.
                for (BeanModel model : privateModels)
                {
                    if (model.selected == false)
                    {
                        continue;
                    }
                    loveModel(model);
                    items++;
                }
                ToastUtil.showText(items == 0 ? "未选择文件心仪, 只有私有文件才能心仪" : "共心仪" + items + "个文件");
                break;
            case R.id.ll_all: // 全选/全撤
                // Each tap flips the state and sets every item in the visible list to match, then
                // updates the icon, text and counters.
                selectAllToggled = !selectAllToggled;
                if (selectAllToggled == false)
                {
                    for (int i = 0; i < beanList.size(); i++)
                    {
                        beanList.get(i).selected = false;
                    }
                    selectAllIcon.setImageResource(R.drawable.n_select_off);
                    selectAllText.setText("全撤");
                } else
                {
                    for (int i = 0; i < beanList.size(); i++)
                    {
                        beanList.get(i).selected = true;
                    }
                    selectAllIcon.setImageResource(R.drawable.n_select_on);
                    selectAllText.setText("全选");
                }
                adapter.notifyDataSetChanged();
                updateCounters();
                break;
            case R.id.iv_import:
                // Opens the import dialog; on its next run, onStart imports any files left pending
                // in ImportQueue.
                new ImportDialog().show(this, ImportQueue.ImportType.ASLABELFILE, false);
                break;
            case R.id.iv_share:
                // Gathers the file paths of selected models in the visible list and hands them to
                // the share helper, or shows a toast when none are selected.
                items = 0;
                List<String> paths = new ArrayList<>();
                for (BeanModel model : beanList)
                {
                    if (model.selected == false)
                    {
                        continue;
                    }
                    paths.add(model.getFilePath());
                    items++;
                }
                if (items == 0)
                {
                    ToastUtil.showText("未选择文件分享");
                    break;
                }
                ShareUtil.shareFiles(KMLocalFileActivity.this, paths);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        userId = KMApplication.getInstance().getUserId_2();
        areaCode = KMApplication.getInstance().getUid();
        loggedIn = KMApplication.getInstance().isLoggedIn();

        localDirectory = AppPaths.getUserPath(areaCode);
        // Logged-out users get no private-area button, so the private list cannot be opened.
        if (KMApplication.getInstance().isLoggedIn() == false) {
            ViewUtil.setVisibility(this, R.id.iv_person, View.GONE);
        }
        selectAllToggled = false;
        selectAllIcon = (ImageView) findViewById(R.id.iv_all);
        selectAllText = (TextView) findViewById(R.id.tv_all);

        noFileIcon = (ImageView) findViewById(R.id.iv_show_no_file);
        areaText = (TextView) findViewById(R.id.tv_area);
        totalText = (TextView) findViewById(R.id.tv_total); // 标签数量
        localText = (TextView) findViewById(R.id.tv_local); // 本机已有文件
        cloudText = (TextView) findViewById(R.id.tv_cloud);
        syncText = (TextView) findViewById(R.id.tv_sync);
        deleteText = (TextView) findViewById(R.id.tv_delete);
        selectText = (TextView) findViewById(R.id.tv_select); // 选中的文件数
        cloudLayout = (LinearLayout) findViewById(R.id.ll_cloud);
        msgText = (TextView) findViewById(R.id.tvMsg); // 日志
        ViewUtil.setOnClickListener(this, R.id.ll_all, this); // 全选按钮
        personIcon = (ImageView) ViewUtil.setOnClickListener(this, R.id.iv_person, this); // 个人
        commonIcon = (ImageView) ViewUtil.setOnClickListener(this, R.id.iv_common, this); // 公共
        Button syncButton = (Button) findViewById(R.id.btn_sync);

        ViewUtil.setOnClickListener(this, R.id.btn_sync, this);
        ViewUtil.setOnClickListener(this, R.id.btn_localclear, this);
        ViewUtil.setOnClickListener(this, R.id.btn_cloudclear, this);
        ViewUtil.setOnClickListener(this, R.id.iv_delete, this);
        ViewUtil.setOnClickListener(this, R.id.iv_import, this);
        ViewUtil.setOnClickListener(this, R.id.iv_share, this);
        ViewUtil.setOnClickListener(this, R.id.iv_love, this);
        ViewUtil.setOnClickListener(this, R.id.btn_reorder, this);

        privateModels = new ArrayList<BeanModel>();
        commonModels = new ArrayList<BeanModel>();
        // listMode is still UNDEFINE here, so the adapter starts with commonModels.
        adapter = new LocalFileAdapter(this, listMode == ListMode.PRIVATE
                ? privateModels
                : commonModels, messageHandler);

        listView = (SwipeMenuListView) findViewById(R.id.lv_myfiles_swipe);
        // Without the list view, no swipe menu or list listeners are set up.
        if (listView != null) {
            listView.setAdapter(adapter);
            initSwipeMenu();
            listView.setMenuCreator(menuCreator);
            setupListListeners(listView);
        }
        setHeaderTitle("");

        database = DatabaseManager.getDatabase();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (database == null)
        {
            return;
        }
        PrefsHelper prefs = PrefsHelper.getInstance();
        if (prefs.getBoolean("FILE_COMMON_CHANGED", false) == false)
        {
            // 将非公共目录的标签文件复制过来并重建索引
            if (rebuildCommonIndex())
            {
                prefs.putBoolean2("FILE_COMMON_CHANGED", true);
                prefs.commit();
            }
        }
        if (ImportQueue.hasPending())
        {
            List<String> pending = ImportQueue.getPendingFiles();
            for (String path : pending)
            {
                importLabelTemplate(loggedIn ? areaCode : "common", path);
            }
            ImportQueue.clearPending();
            if (loggedIn)
                loadPrivateFiles(true);
            else
                loadCommonFiles(true);
        } else
        { // 从存储中恢复
            PrefsHelper wf = PrefsHelper.getInstance();
            // Stored values come from onStop's ordinal; a missing value gives 0, which is COMMON.
            ListMode currentPage = ListMode.values()[wf.getInt(
                    "KMFILE_CURRENTPAGE", 0)];
            currentType = wf.getString("KMFILE_CURRENTTYPE", "");
            boolean loadPrivate = false;
            if (currentPage == ListMode.PRIVATE && KMApplication.getInstance().isLoggedIn())
            {
                loadPrivate = true;
            }

            // For a saved PRIVATE page with a logged-in user, common loads silently and private
            // loads with callback, which sends 79 and 91; any other saved page, UNDEFINE included,
            // shows the common list.
            loadCommonFiles(!loadPrivate);
            loadPrivateFiles(loadPrivate);
        }
    }

    @Override
    public void onStop()
    {
        PrefsHelper wf = PrefsHelper.getInstance();
        wf.putInt2("KMFILE_CURRENTPAGE", listMode.ordinal());
        wf.putString2("KMFILE_CURRENTTYPE", currentType);
        wf.commit();
        super.onStop();
    }
}
