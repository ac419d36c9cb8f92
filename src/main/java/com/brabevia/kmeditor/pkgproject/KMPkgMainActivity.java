/*
 * Shows a user's package projects fetched from a server and filtered by user group, and lets the
 * user open, build, download, copy, delete or version a package. onCreate reads the user id, binds
 * the views and loads the group list; once groups arrive, the group message fills the combo box
 * and clicks the refresh button, which requests the project list. Network callbacks hand results
 * back through the shared handler, runOnUiThread or main-looper handlers before touching views.
 * The projects list is shared with the adapter and is only replaced in place on the handler. The
 * bottom action menu opens through onSave, and its entries call the request methods below.
 */
package com.brabevia.kmeditor.pkgproject;

import com.brabevia.kmlib.kmapi.KMConfig;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.listutil.WaveSwipeRefreshLayout;
import com.brabevia.kmeditor.personal.j.GroupInfo;
import com.brabevia.kmeditor.pkgproject.adapter.PackageAdapter;
import com.brabevia.kmeditor.pkgproject.model.KeyInfo;
import com.brabevia.kmeditor.setting.CustomDialog;
import com.brabevia.kmeditor.setting.BottomMenuDialog;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmlib.kmwidget.KMComboBox;

import app.AppPaths;
import app.net.http.CloudCallback;
import app.net.http.HttpClient;
import app.net.http.HttpUtil2;
import app.net.http.ImageLoader;
import app.net.http.NetworkCallback;
import app.net.http.NetworkUtil;
import app.net.http.RequestParams;
import app.screen.ScreenUtil;
import app.util.KMApplication;
import app.util.JsonWrapper;
import app.util.PrefsHelper;
import app.util.StringUtils;
import app.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KMPkgMainActivity extends BaseActivity implements View.OnClickListener, SaveCallback, WaveSwipeRefreshLayout.OnRefreshListener {
    /**
     * Backing list owned by projectAdapter; it is cleared and refilled in place, never reassigned
     * after initViews, so the adapter keeps seeing the same list.
     */
    private List<KeyInfo> projects;
    private SwipeMenuListView projectList;
    private SwipeMenuCreator menuCreator;
    private PackageAdapter projectAdapter;
    private String userId;
    /**
     * Group id sent with every list request; loadGroups resets it to the global default and the
     * combo listener replaces it with the chosen group's id.
     */
    private String userGroup;
    String groupFilter;

    private TextView pkgNameView, updateTimeView, versionView;
    private LinearLayout upView;
    private ImageView upDataIcon;
    private WaveSwipeRefreshLayout swipeRefresh;
    private ImageView emptyView;
    private ImageView refreshButton;
    private KMComboBox groupCombo;
    /**
     * Package id restored from saved preferences in initViews; the go button passes it to the
     * detail screen.
     */
    private String pkgId;

    /**
     * Same order as the combo entries built for message 113, so a combo position indexes straight
     * into this list.
     */
    private List<GroupInfo> groups = new ArrayList<GroupInfo>();

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 111:
                    // The empty image is hidden even if the list in the message has no rows, for
                    // example after a parse error on the first entry.
                    emptyView.setVisibility(View.GONE);
                    projects.clear();
                    projects.addAll((List<KeyInfo>) msg.obj);
                    projectAdapter.notifyDataSetChanged();
                    break;
                case 112:
                    emptyView.setVisibility(View.VISIBLE);
                    projects.clear();
                    projectAdapter.notifyDataSetChanged();
                    break;
                case 113:
                    List<String> data = new ArrayList<String>();

                    // Names are taken in list order so combo position i maps to groups.get(i).
                    for(int i = 0; i < groups.size(); i++){
                        data.add(groups.get(i).name);
                    }

                    // The combo is only filled and a refresh started when at least one group
                    // exists; loadGroups always adds the default entry before this message is
                    // sent.
                    if(data.size()>0){
                        groupCombo.setData(data);
                        groupCombo.setSelected(0);
                        // Goes through onClick's refresh branch, so the list loads for the current
                        // userGroup.
                        refreshButton.performClick();
                    }


                default:
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_kmpkg_main;
    }

    /**
     * Resets the groups to a single global entry, then asks the server for the user's groups and
     * sends message 113 once the reply has been parsed. Needs groupCombo and userId set first,
     * which initViews and onCreate provide.
     */
    private void loadGroups(){
        groups.clear();
        GroupInfo g1 = new GroupInfo();
        // Id and name use the same constant, so selecting this entry sends that constant as the
        // group filter.
        g1.id = "全局";
        g1.name = "全局";
        groups.add(g1);
        groupCombo.setSelected(0);

        // Resets the filter to the global default before any reply arrives, so a refresh before
        // then lists global projects.
        userGroup = "全局";

        // Offline, only the default entry exists and message 113 is never sent, so no automatic
        // refresh happens.
        if (!NetworkUtil.isNetworkConnected(this)){
            return;
        }

        RequestParams requestParams = new RequestParams();
        requestParams.put("userId", userId);

        String url = KMConfig.serverUrl("http://203.0.113.10:8085/user/grouplistbyuser");
        HttpClient.requestWithCallback(this, url, requestParams, new CloudCallback() {
            @Override
            public void handleResult(JsonWrapper obj) {
                JSONArray array = obj.getArray("data");
                if (array != null) {
                    for(int i = 0; i < array.length(); i++){
                        // A malformed entry is skipped and the rest of the array is still read.
                        try {
                            JsonWrapper userjson = new JsonWrapper(array.getJSONObject(i));

                            GroupInfo g1 = new GroupInfo();
                            g1.id = userjson.getString("groupid");
                            g1.name = userjson.getString("groupname");
                            String groupowner = userjson.getString("groupowner");
                            int status = userjson.getInt("status");

                            groups.add(g1);
                        } catch (JSONException e) {
                        }
                    }
                }
                // Sent even when data is missing, so the combo still gets at least the default
                // entry and a refresh starts.
                handler.sendEmptyMessage(113);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHeaderTitle("对接包管理");
        // Must run before initViews, whose loadGroups call sends userId in its request.
        userId = KMApplication.getInstance().getUserId_2();
        initViews();
        // Called after initViews because the animation targets upDataIcon, which initViews binds.
        startSpin();
    }

    private void bindListListeners(SwipeMenuListView listview) {

        // Index is the swipe button position: 0 is the first button created in createSwipeMenu;
        // other indexes do nothing here. Returning false lets the list close the menu.
        listview.setOnMenuItemClickListener((position, menu, index) -> {
            switch (index) {
                case 0:
                    // Maps the KeyInfo fields back to what loadProjectList stored: attr is the id,
                    // keyB the name, keyC the printers, keyA the mark and server the version.
                    KeyInfo item = projects.get(position);
                    String id = item.attr;
                    String name = item.keyB;
                    String printers = item.keyC;
                    String mark = item.keyA;
                    Intent it = new Intent(KMPkgMainActivity.this, KMPkgMainDetailActivity.class);
                    it.putExtra("isNew", false);
                    it.putExtra("pkgId", id);
                    it.putExtra("pkgName", name);
                    it.putExtra("pkgVersion", item.server);
                    it.putExtra("printers", printers);
                    it.putExtra("mark", mark);
                    startActivity(it);
                    break;
            }
            return false;
        });

        listview.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {

            }

            @Override
            public void onSwipeEnd(int position) {

            }
        });

        listview.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {
            @Override
            public void onMenuOpen(int position) {

            }

            @Override
            public void onMenuClose(int position) {

            }
        });

        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long press unconsumed.
                Toast.makeText(getApplicationContext(), position + " long click", Toast.LENGTH_SHORT).show();
                return false;
            }
        });
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        switch (id) {
            case R.id.iv_new:
                Intent it = new Intent(KMPkgMainActivity.this, KMPkgMainDetailActivity.class);
                it.putExtra("isNew", "true");
                startActivity(it);
                break;
            case R.id.iv_go:
                // Nothing happens until a package name has been shown, which only the saved
                // preference in initViews sets.
                if(StringUtils.isNullOrEmpty(pkgNameView.getText().toString()))
                    return;
                it = new Intent(KMPkgMainActivity.this, KMPkgMainDetailActivity.class);
                it.putExtra("isNew", false);
                it.putExtra("pkgId", pkgId);
                it.putExtra("pkgName", pkgNameView.getText().toString());
                it.putExtra("pkgVersion", versionView.getText().toString());
                startActivity(it);
                break;
            case R.id.iv_refresh:
                // Uses the current userGroup, so a refresh keeps the group picked in the combo.
                loadProjectList(userId, userGroup);
                break;
            default:
                break;
        }
    }

    public void reloadProjects(){
        // Reads the user id again before loading, so a refresh after copying picks up the current
        // account id.
        userId = KMApplication.getInstance().getUserId_2();

        loadProjectList(userId, userGroup);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads when the user comes back, for example from the detail or new version screens, so
        // edits show up.
        loadProjectList(userId, userGroup);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // Shows the refresh indicator at once; refreshDelayed hides it after its delay.
            swipeRefresh.setRefreshing(true);
            refreshDelayed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Waits 3000 ms, then starts the list request and hides the indicator; the indicator goes away
     * when the request is sent, not when the reply is shown.
     */
    private void refreshDelayed(){
        new Handler().postDelayed(() -> {
            loadProjectList(userId, userGroup);
            swipeRefresh.setRefreshing(false);
        }, 3000);
    }

    /**
     * Turns upDataIcon through one full turn in 1000 ms at constant speed; onAnimationEnd calls
     * this again with a new animator, so the icon keeps spinning for as long as animations run.
     */
    private void startSpin(){
        //创建一个ObjectAnimator对象，下面的属性中有一个rotation，在rotation下面有一数值在0到360之间变换
        ObjectAnimator animator
                = ObjectAnimator.ofFloat(upDataIcon, "rotation", 0f, 360f);
        //LinearInterpolator为匀速效果,Accelerate为加速效果,Decelerate为减速效果.
        animator.setInterpolator(new LinearInterpolator());

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                //匀速转动
                startSpin();
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        animator.setDuration(1000);
        animator.start();
    }

    @Override
    public void onRefresh() {
        refreshDelayed();
    }

    /**
     * Posts to the main looper, so it can be called from any thread; used as a busy overlay while
     * a copy is running.
     */
    public void showUpView() {
        Handler mHandler = new Handler(getMainLooper());
        mHandler.post(new Runnable() {
            public void run() {
                upView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Posted like showUpView so network callbacks can call it straight away.
     */
    public void hideUpView() {
        Handler mHandler = new Handler(getMainLooper());
        mHandler.post(new Runnable() {
            public void run() {
                upView.setVisibility(View.GONE);
            }
        });
    }

    // 从服务器端载入项目列表
    public void loadProjectList(String userId, String userGroup) {
        // Each call sends the user id and group id; the reply is expected to have a status and a
        // JSON array string under content.
        RequestParams requestParams = new RequestParams();
        requestParams.put("userId", userId);
        requestParams.put("userGroup", userGroup);

        String url = AppConfig.serverUrl + "/pkgproject/list";
        // Parsing happens in the callback; only handler messages touch the views.
        HttpClient.requestWithCallback(this, url, requestParams, new NetworkCallback() {
            @Override
            public void onData(final String result) {
                // The rows are handed to the handler, which swaps them in on the main thread.
                List<KeyInfo> rows = new ArrayList<KeyInfo>();
                try {
                    JsonWrapper obj = new JsonWrapper(result);
                    String ret = obj.getString("status");

                    // Status 0 empties the list and shows the empty image; any status other than 0
                    // or 1 sends no message, so the list stays as it was.
                    if(ret.equals("0")){
                        handler.sendEmptyMessage(112);
                    }else if(ret.equals("1")) {
                        String ps = obj.getString("content");
                        JSONArray list = new JSONArray(ps);

                        for(int i = 0; i < list.length(); i++) {
                            JSONObject jo = list.getJSONObject(i);

                            KeyInfo p = new KeyInfo();
                            // Each row keeps id, mark, name, printers, add time and version in
                            // KeyInfo's generic fields; bindListListeners reads them back with the
                            // same mapping.
                            p.attr = jo.getString("id");
                            p.keyA = jo.getString("mark");
                            p.keyB = jo.getString("name");
                            p.keyC = jo.getString("printers");
                            p.keyD = jo.getString("addTime");
                            p.server = jo.getString("version");
                            rows.add(p);
                        }

                        handler.obtainMessage(111, rows).sendToTarget();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a parse error the rows read before it are still shown, for example two
                    // good rows followed by a bad one shows two rows.
                    handler.obtainMessage(111, rows).sendToTarget();
                }
            }
        });
    }

    // 删除一个项目
    public void deleteProject(String userId, String projectId) {
        // The request runs on a new thread; inside the lambda this is still the activity, which is
        // passed to the callback that gets the delete result.
        new Thread(() -> {
            Map<String , String> map = new HashMap<String, String>();
            map.put("userId", userId);
            map.put("id", projectId);

            String url = AppConfig.serverUrl + "/project/delete";
            HttpUtil2.httpGet(url, map, new DeleteVersionCallback(this) );
        }).start();
    }

    // 复制一个项目
    public void copyProject(String id, String projectName, String userId, String mark, String printers, String versionNum) {
        // Copies the project on the server using the given name, mark, printers and version
        // number.
        RequestParams requestParams = new RequestParams();
        requestParams.put("userId", userId);
        requestParams.put("id", id);
        requestParams.put("projectName", projectName);
        requestParams.put("mark", mark);
        requestParams.put("printers", printers);
        requestParams.put("versionNum", versionNum);

        String url = AppConfig.serverUrl + "/pkgproject/copy";
        HttpClient.requestWithCallback(this, url, requestParams, new NetworkCallback() {
            @Override
            public void onData(final String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    String ret = obj.getString("status");
                    // Status 1 hides the overlay, reloads the list and shows the success toast;
                    // any other status hides the overlay and shows the failure toast; a parse
                    // error only prints the trace.
                    if(ret.equals("1")) {
                        runOnUiThread(() -> {
                            hideUpView();
                            reloadProjects();
                            Toast.makeText(KMPkgMainActivity.this, "复制项目成功！！", Toast.LENGTH_SHORT).show();
                        });
                    }else{
                        runOnUiThread(() -> {
                            hideUpView();
                            Toast.makeText(KMPkgMainActivity.this, "复制项目失败！！", Toast.LENGTH_SHORT).show();
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks the server to build the package for this project and version; the result is only
     * reported as a toast.
     */
    public void requestPack(String pid, String version, String userId){
        RequestParams requestParams = new RequestParams();
        requestParams.put("pid", pid);
        requestParams.put("version", version);
        requestParams.put("userId", userId);

        String url = KMConfig.serverUrl("http://203.0.113.10:8085/version/pack");
        HttpClient.requestWithCallback(this, url, requestParams, new NetworkCallback() {
            @Override
            public void onData(final String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    String ret = obj.getString("status");
                    // Status 1 means the build was queued, 2 that one is already being built, 0
                    // that marking failed; other statuses show nothing.
                    if(ret.equals("1")) {
                        ToastUtil.showText("标记成功 正在打包 请稍后。。。");
                    }else if(ret.equals("2")){
                        ToastUtil.showText("正在生成对接包！！！");
                    }else if(ret.equals("0")){
                        ToastUtil.showText("标记失败 请重试！！！");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks how the package build stands and reacts by status, starting the download when it is
     * ready.
     */
    public void queryPackStatus(String pid, String version, String userId){
        String url = KMConfig.serverUrl("http://203.0.113.10:8085/version/QueryPack");
        RequestParams requestParams = new RequestParams();
        requestParams.put("userId", userId);
        requestParams.put("pid", pid);
        requestParams.put("version", version);
//用户id 项目id 对接包版本
        HttpClient.requestWithCallback(this, url, requestParams, new NetworkCallback() {
            @Override
            public void onData(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String ret = jsonObject.getString("status");
                    if(ret.equals("0")) {
                        String msg = "暂无对接包生成！！！";
                        runOnUiThread(() -> Toast.makeText(KMPkgMainActivity.this, msg, Toast.LENGTH_SHORT).show());
                    }else if(ret.equals("1")){
                        String msg = "正在下载 请稍后！！！";
                        runOnUiThread(() -> Toast.makeText(KMPkgMainActivity.this, msg, Toast.LENGTH_SHORT).show());
                        // Status 1 downloads the zip into the user's directory under a fixed file
                        // name, so each download replaces the name used by the one before.
                        downloadPack(KMConfig.serverUrl("http://192.168.31.228:8080/version/downPackZip?pid=" + pid + "&version=" + version + "&userId=" + userId), "TestPack.zip");
                    }else if(ret.equals("-4")){
                        String msg = "打包异常 请检查模板文档！！！";
                        runOnUiThread(() -> Toast.makeText(KMPkgMainActivity.this, msg, Toast.LENGTH_SHORT).show());
                    }else if(ret.equals("2")){
                        // Status 2 reports the queue position and three minutes per place ahead:
                        // index 4 shows position 4 and an estimate of 12 minutes.
                        int index = jsonObject.getInt("index");
                        String msg = "处于打包队列第" + String.valueOf(index) + "个,预计" + String.valueOf(index*3) + "分钟后开始打包！！";
                        runOnUiThread(() -> Toast.makeText(KMPkgMainActivity.this, msg, Toast.LENGTH_SHORT).show());
                    }else if(ret.equals("3")){
                        // Status 3 gives the seconds spent building so far in index.
                        String index = String.valueOf(jsonObject.getInt("index"));
                        String msg = "正在打包 已耗时" + index + "秒！！";
                        runOnUiThread(() -> Toast.makeText(KMPkgMainActivity.this, msg, Toast.LENGTH_SHORT).show());
                    }else{
                        // Unknown statuses are ignored silently.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
}

    /**
     * Builds the creator the list uses for each row's swipe menu: two 80 dp buttons, the first an
     * edit button (index 0 in bindListListeners) and the second a version list button. Must run
     * before setMenuCreator, which reads menuCreator.
     */
    private void createSwipeMenu() { //左右滑动出现编辑和版本列表按钮

        menuCreator = menu -> {
            // set item background
            SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());
            openItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9,
                    0xCE
            )));
            // set item width
            openItem.setWidth(ScreenUtil.dpToPx(80));
            // set item title
            openItem.setTitle("编辑");
            // set item title fontsize
            openItem.setTitleSize(14);
            // set item title font color
            openItem.setTitleColor(Color.WHITE);
            // add to menu
            menu.addMenuItem(openItem);

            // create "version list" item
            SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
            // set item background
            deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                    0x3F, 0x25
            )));
            // set item width
            deleteItem.setWidth(ScreenUtil.dpToPx(80));
            // set item title
            deleteItem.setTitle("进入版本列表");
            // set item title fontsize
            deleteItem.setTitleSize(14);
            // set item title font color
            deleteItem.setTitleColor(Color.WHITE);
            // add to menu
            menu.addMenuItem(deleteItem);
        };
    }

    /**
     * Called back with a package's data to open the bottom action menu; the position of each entry
     * in items is the case number handled below, and every choice, including cancel, dismisses the
     * dialog.
     */
    @Override
    public void onSave(String pkgId, String pkgName, String version, String mark, String printer) {
        String[] items = {"下载对接包并设为当前","生成项目的对接包","编辑项目","复制项目", "删除项目","新增项目版本", "取消"};
        BottomMenuDialog view = new BottomMenuDialog(KMPkgMainActivity.this, items);

        view.setOnItemClickListener(position -> {
            switch(position){
                case 0: //下载对接包并设为当前
                    // The download action first checks the build status; queryPackStatus only
                    // downloads when the server says the package is ready.
                    queryPackStatus(pkgId, printer, userId);

                    break;
                case 1:
                    requestPack(pkgId, printer, userId);
                    break;
                case 2: //编辑项目
                    Intent it1 = new Intent(KMPkgMainActivity.this, KMPkgMainDetailActivity.class);
                    it1.putExtra("isNew", false);
                    it1.putExtra("pkgId", pkgId);
                    it1.putExtra("pkgName", pkgName);
                    it1.putExtra("pkgVersion", printer);
                    it1.putExtra("printers", mark);
                    it1.putExtra("mark", version);

                    startActivity(it1);
                    break;
                case 3: // 复制
                    // The overlay is shown before the copy request; copyProject's callback hides
                    // it again.
                    showUpView();
                    copyProject(pkgId, pkgName, userId, version, mark, printer);

                    break;
                case 4: //刪除
                    // Deletion only runs after the user confirms in this dialog; cancelling just
                    // closes it.
                    CustomDialog.Builder dl = new CustomDialog.Builder(
                            KMPkgMainActivity.this);
                    dl.setMessage("删除项目后 不可恢复 是否要进行删除此项目");
                    dl.setTitle("您正在进行删除项目的操作");
                    dl.setPositiveButton("确定",
                            (dialog1, which) -> {
                                dialog1.dismiss();
                                deleteProject(userId, pkgId);
                            });
                    dl.setNegativeButton("取消",
                            (dialog2, which) -> dialog2.dismiss());
                    dl.create().show();
                    break;
                case 5: //新增项目版本
                    Intent it = new Intent(KMPkgMainActivity.this, KMPkgVersionNewActivity.class);
                    it.putExtra("pid", pkgId);
                    startActivity(it);
                    break;
                default:
                    break;
            }
            view.dismiss();
        });

        view.show();
    }

    /**
     * Runs the download on a new thread; the result callbacks post their toasts to the main looper
     * because they may run off the UI thread.
     */
    public void downloadPack(String path, String fileName) {
        new Thread() {
            @Override
            public void run() {
                // Saves into the current user's directory under fileName; progress is ignored.
                ImageLoader.getInstance().downloadFile(path, AppPaths.getUserDir(KMApplication.getInstance().getUid()), fileName, new ImageLoader.DownloadCallback() {

                    @Override
                    public void onError(Exception e1) {
                        Handler mainHandler = new Handler(getMainLooper());

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(KMPkgMainActivity.this, "下载失败 请稍后重试!!!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onSuccess(File file1) {
                        Handler mainHandler = new Handler(getMainLooper());

                        mainHandler.post(() -> Toast.makeText(KMPkgMainActivity.this, "下载完成!!!", Toast.LENGTH_SHORT).show());
                    }
                });
            }
        }.start();
    }

    /**
     * Binds views and listeners in an order that matters: projects must exist before the adapter,
     * menuCreator before setMenuCreator, and groupCombo and refreshButton before loadGroups, whose
     * reply uses both.
     */
    private void initViews() {
        pkgNameView = (TextView) findViewById(R.id.tv_curpkgname);
        updateTimeView = (TextView) findViewById(R.id.tv_updtime);
        versionView = (TextView) findViewById(R.id.tv_version);

        com.brabevia.kmlib.kmcommon.view.ViewUtil.setOnClickListener(this, R.id.iv_go, this);

        groupCombo = (KMComboBox)findViewById(R.id.kcusergroup);
        // Picking a group stores its id as the filter and reloads right away, so later refreshes
        // keep that group.
        groupCombo.setListViewOnClickListener(position -> {
            String groupid = groups.get(position).id;

            userGroup = groupid;
            loadProjectList(userId, groupid);
        });

        com.brabevia.kmlib.kmcommon.view.ViewUtil.setOnClickListener(this, R.id.iv_new, this);

        // The returned view is kept so message 113 can click it to start the first load.
        refreshButton = (ImageView) com.brabevia.kmlib.kmcommon.view.ViewUtil.setOnClickListener(this, R.id.iv_refresh, this);

        emptyView = (ImageView) findViewById(R.id.iv_noproject);

        swipeRefresh = (WaveSwipeRefreshLayout) findViewById(R.id.main_swipe);
        swipeRefresh.setColorSchemeColors(Color.WHITE, Color.WHITE);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setWaveColor(Color.argb(100, 255, 0, 0));

        projectList = (SwipeMenuListView) findViewById(R.id.lv_project);
        upView = (LinearLayout) findViewById(R.id.ll_show_upView);
        upDataIcon = (ImageView) findViewById(R.id.iv_upData);

        projects = new ArrayList<KeyInfo>();

        projectAdapter = new PackageAdapter(projects, getApplication(), KMPkgMainActivity.this);


        projectList.setAdapter(projectAdapter);
        createSwipeMenu();
        projectList.setOnItemClickListener((parent, view, position, id) -> {
                // Each tap only changes the refresh wave colour to a new randomly derived value.
                swipeRefresh.setWaveColor(new Random().nextInt(0xFFFFFF) + 2131099744);
        });
        projectList.setMenuCreator(menuCreator);
        bindListListeners(projectList);

        loadGroups();

        // The saved entry is comma-separated as id, name, version and update time, for example
        // "7,Demo,v2,t" sets pkgId to 7 and shows Demo, v2 and t.
        String str = PrefsHelper.getInstance().getString("SAVED_CURPKGINFO", null);
        if(str != null){
            String infos[] = str.split(",");
            // With fewer than four fields nothing is restored and the header stays blank, which
            // also keeps the go button from doing anything.
            if(infos.length < 4){
                return;
            }
            pkgId = infos[0];
            pkgNameView.setText(infos[1]);
            versionView.setText(infos[2]);
            updateTimeView.setText(infos[3]);
        }
    }
}
